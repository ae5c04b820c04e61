/*
 * Text matching kinds for a condition, each with a numeric id.
 */
package net.peldenex.richsearch.models

enum class ConditionType(
    val id: Int
) {
    Unassigned(0),
    Contains(1),
    Matches(2),
    BeginsWith(3),
    EndsWith(4),
}
