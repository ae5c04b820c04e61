/*
 * Condition operations, each paired with a numeric id.
 */
package net.peldenex.richsearch.models

enum class ConditionOperation(
    val id: Int
) {
    Unassigned(0),
    True(1),
    False(4),
}
