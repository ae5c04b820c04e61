/*
 * Ways child conditions combine, each with a numeric id.
 */
package net.peldenex.richsearch.models

enum class ConditionCombination(
    val id: Int
) {
    Unassigned(0),
    And(1),
    Or(2),
}
