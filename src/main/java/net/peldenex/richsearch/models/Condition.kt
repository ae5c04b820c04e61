/*
 * Search condition node holding either a text value or child conditions, never both.
 */
package net.peldenex.richsearch.models

class Condition (
    val startIndex: Int = -1,
    val operation: ConditionOperation = ConditionOperation.Unassigned,
    val type: ConditionType = ConditionType.Unassigned,
    val combination: ConditionCombination = ConditionCombination.Unassigned,
    val value: String? = null,
    children: List<Condition>? = null
) {
    val children = ArrayList<Condition>()

    init {
        // Empty strings and empty lists count as absent, so a value of "" with no children throws.
        if (value.isNullOrEmpty() == children.isNullOrEmpty()) {
            throw IllegalArgumentException("Either value must be populated or children must be, but not both nor neither.")
        }
        this.children.addAll(children?: emptyList())
    }
}
