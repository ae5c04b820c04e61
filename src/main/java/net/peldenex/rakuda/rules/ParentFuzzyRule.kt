/*
 * Groups rules and runs each child in insertion order on the same text and heat map, so their heat
 * accumulates in that order.
 */
package net.peldenex.rakuda.rules

class ParentFuzzyRule: FuzzyRule {
    override val name = "Parent"
    override val version = 1L
    override val children = ArrayList<FuzzyRule>()
    /**
     * Read live from children, so it follows every add.
     */
    override val childCount: Int
        get() {
            return children.size
        }

    fun add(rule: FuzzyRule) {
        children.add(rule)
    }

    override fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean) {
        for (child in children) {
            child.execute(text,heatMap,treatPunctuationAsToken)
        }
    }

}
