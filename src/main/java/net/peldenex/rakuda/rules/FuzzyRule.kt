/*
 * Contract each scoring rule implements to add factors into a shared heat map.
 */
package net.peldenex.rakuda.rules

interface FuzzyRule {
    fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean)

    val name: String
    val version: Long
    val childCount: Int
    val children: List<FuzzyRule>?
}
