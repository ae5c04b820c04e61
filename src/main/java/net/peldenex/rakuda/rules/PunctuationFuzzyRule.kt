/*
 * Marks boundaries between punctuation or whitespace and other code points, heating them only when
 * punctuation is treated as a token. Each code point gets Quintuple when its punctuation flag
 * differs from the previous one and Halve otherwise, index 0 included.
 */
package net.peldenex.rakuda.rules

import net.peldenex.rakuda.extras.Constants.Companion.foundInNumbers
import net.peldenex.rakuda.extras.Constants.Companion.whiteSpaceAndPunctuation
import net.peldenex.rakuda.extras.Constants.TokenizationLikelihood
import net.peldenex.rakuda.utils.HeatMapUtils.Companion.heat

class PunctuationFuzzyRule : FuzzyRule {

    override val name = "Punctuation"
    override val version = 1L
    override val childCount = 0
    override val children: List<FuzzyRule>? = null

    override fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean) {
        if (text.isEmpty()) {
            return
        }

        val codePoints = text.codePoints()
        var previousWasPunctuation: Boolean? = null
        var previousCp: Int? = null
        var index = 0
        codePoints.forEach { cp ->
            var isPunctuation = false
            var factor = TokenizationLikelihood.Halve.factor

            // A number character that follows another number character is not counted as punctuation.
            if (!(cp in foundInNumbers && previousCp != null && previousCp in foundInNumbers)) {
                if (cp in whiteSpaceAndPunctuation) {
                    isPunctuation = true
                }
            }

            // For a,b with the comma in whiteSpaceAndPunctuation, the flags go false, true, false,
            // so indexes 1 and 2 get Quintuple.
            if (previousWasPunctuation != null && previousWasPunctuation != isPunctuation) {
                factor = TokenizationLikelihood.Quintuple.factor
            }

            // When the flag is false the scan still runs but writes nothing, so this rule has no
            // effect.
            if (treatPunctuationAsToken) {
                heat(heatMap, index, factor)
            }

            previousWasPunctuation = isPunctuation
            previousCp = cp
            ++index
        }
    }
}
