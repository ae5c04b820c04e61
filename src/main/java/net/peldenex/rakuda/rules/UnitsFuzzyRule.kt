/*
 * Adjusts a heat map, indexed by code point position, around numbers followed by unit suffixes.
 * Boundaries of an optional unit prefix, the digit run and the suffix are heated, and positions
 * inside them are cooled. execute finds the earliest suffix, getIndexOfCountablePrefixTo walks
 * back over digits, and HeatMapUtils applies the multipliers.
 */
package net.peldenex.rakuda.rules

import java.util.TreeSet
import kotlin.streams.toList
import net.peldenex.rakuda.extras.Constants
import net.peldenex.rakuda.utils.HeatMapUtils

class UnitsFuzzyRule : FuzzyRule {
    override val name: String get() = "Units"
    override val version: Long get() = 1L
    override val childCount: Int get() = 0
    override val children: List<FuzzyRule>? get() = null
    /**
     * Digit set used by the backward scan, seeded from Constants.kanjiDigits.
     */
    private val acceptableDigitCharacters: TreeSet<Int> = TreeSet(Constants.kanjiDigits)

    init {
        // ASCII digits 0-9
        acceptableDigitCharacters.addAll(setOf(48, 49, 50, 51, 52, 53, 54, 55, 56, 57))
        // Full-width digits 0-9
        acceptableDigitCharacters.addAll(setOf(65296, 65297, 65298, 65299, 65300, 65301, 65302, 65303, 65304, 65305))
    }

    override fun execute(
        text: String,
        heatMap: ArrayList<Double>,
        treatPunctuationAsToken: Boolean
    ) {
        if (text.isEmpty()) return
        val cps = text.codePoints().toList()

        val heatFactor = Constants.TokenizationLikelihood.Double.factor
        val coolFactor = Constants.TokenizationLikelihood.Halve.factor

        var index = 0
        while (index in 0 until cps.size) {
            var bestContender: Pair<String, Int>? = null
            val charactersRemaining = cps.size - index
            for (unitSuffix in Constants.unitSuffixes) {
                if (unitSuffix.length > charactersRemaining) continue
                val i = text.indexOf(unitSuffix, index)
                // Keeps the earliest match; at an equal position the longer suffix wins, so "ab"
                // beats "a" when both start at 3.
                if (i != -1 && (bestContender == null || i < bestContender.second || (unitSuffix.length > bestContender.first.length && i == bestContender.second))) {
                    bestContender = Pair(unitSuffix, i)
                }
            }
            if (bestContender == null) break

            val startIndex = getIndexOfCountablePrefixTo(cps, bestContender.second)
            // -1 means nothing precedes the suffix; a start equal to the match means the preceding
            // character is neither digit nor prefix; both skip heating.
            if (startIndex != -1 && startIndex != bestContender.second) {

                var leftEdgeIndex = startIndex
                var rightEdgeIndex = -1

                val cp = cps[startIndex]
                if (Constants.unitPrefixes.contains(cp)){
                    leftEdgeIndex = startIndex
                    rightEdgeIndex = startIndex + 1
                    // A prefix gets both of its edges heated, and the digit run then begins after
                    // it.
                    HeatMapUtils.heatEdgesAndCoolCoreOf(heatMap, leftEdgeIndex, rightEdgeIndex, heatFactor, coolFactor)
                    leftEdgeIndex = rightEdgeIndex
                }

                rightEdgeIndex = bestContender.second

                // Example: in "x12ab" with suffix "ab" and x neither digit nor prefix, start is 1,
                // so entries 1 and 3 are heated and 2 is cooled; the next call heats 3 again,
                // cools 4 and skips 5 in a five-entry map.
                HeatMapUtils.heatEdgesAndCoolCoreOf(heatMap, leftEdgeIndex, rightEdgeIndex, heatFactor, coolFactor)

                leftEdgeIndex = rightEdgeIndex
                rightEdgeIndex = bestContender.second + bestContender.first.length

                HeatMapUtils.heatEdgesAndCoolCoreOf(heatMap, leftEdgeIndex, rightEdgeIndex, heatFactor, coolFactor)

                index = rightEdgeIndex
                continue
            }
            // With no countable prefix, index steps one position, so the same match is found again
            // until index passes it.
            index++
        }
    }

    private fun getIndexOfCountablePrefixTo(text: List<Int>, priorToIndex: Int): Int {
        var isAcceptableDigit: Boolean? = null
        for (index in priorToIndex - 1 downTo 0) {
            val cp = text[index]
            isAcceptableDigit = acceptableDigitCharacters.contains(cp)
            if (!isAcceptableDigit) {
                return if (Constants.unitPrefixes.contains(cp)) index else index + 1
            }
        }
        // A scan that reaches position 0 through digits only returns 0; a priorToIndex of 0 never
        // enters the loop and yields -1.
        return if (isAcceptableDigit == true) 0 else -1
    }
}
