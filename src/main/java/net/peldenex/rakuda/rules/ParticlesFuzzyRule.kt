/*
 * Heats each code point by whether it switches between particle and non-particle, with a boost
 * when と is followed by common follow-ups. Unlike the character-system rule, this rule heats index
 * 0 too, always with Halve, since it has no previous code point.
 */
package net.peldenex.rakuda.rules

import net.peldenex.rakuda.extras.Constants.Companion.particles
import net.peldenex.rakuda.extras.Constants.TokenizationLikelihood
import net.peldenex.rakuda.utils.HeatMapUtils.Companion.heat

class ParticlesFuzzyRule: FuzzyRule {
    override val name = "Particles"
    override val version = 1L
    override val childCount = 0
    override val children: List<FuzzyRule>? = null

    override fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean) {
        if (text.isEmpty()) {
            return
        }

        val codePoints = text.codePoints()
        var previousWasParticle: Boolean? = null
        var index = 0
        codePoints.forEach { cp ->
            var isParticle = false
            var factor = TokenizationLikelihood.Halve.factor

            if (particles.contains(cp)) {
                isParticle = true
            }

            // On a switch the base Double is multiplied by the と factor, which is Respect for
            // every other code point.
            if (previousWasParticle != null && previousWasParticle != isParticle) {
                factor = TokenizationLikelihood.Double.factor
                // nextIndex is a code-point index, but it is used as a char index into text and
                // compared against text.lastIndex.
                val f = getToFollowedByCommonSuffixFactor(cp, index+1, text)
                factor *= f
            }

            heat(heatMap, index, factor)

            previousWasParticle = isParticle
            ++index
        }
    }

    // Scores a と by the character that follows it.
    private fun getToFollowedByCommonSuffixFactor(cp: Int, nextIndex: Int, text: String): Double {
        if (cp != 0x3068) {  // と
            return TokenizationLikelihood.Respect.factor
        }

        // と needs at least two chars after it: in とは, lastIndex 1 minus nextIndex 1 gives 0, so
        // the result is Respect, while とは思 gives 1 and は returns Quintuple.
        val remaining = text.lastIndex - nextIndex
        if (remaining < 1) {
            return TokenizationLikelihood.Respect.factor
        }

        val nextCp = text.codePointAt(nextIndex)
        val incompatibleSet = setOf(
            0x3092  // を
        )

        if (incompatibleSet.contains(nextCp)) {
            return TokenizationLikelihood.Halve.factor
        }

        val compatibleSet = setOf(
            0x306F,  // は
            0x601D,  // 思
            0x9650,  // 限
            0x5206,  // 分
            0x4FE1,  // 信
            0x8A9E,  // 語
            0x8A00,  // 言
            0x8003,  // 考
            0x7533,  // 申
            0x3001  // 、
        )

        if (compatibleSet.contains(nextCp)) {
            return TokenizationLikelihood.Quintuple.factor
        }

        return TokenizationLikelihood.Respect.factor
    }
}
