/*
 * Scores the boundary between adjacent code points by how their character system and concept
 * system change, writing one factor per code point into the heat map. execute walks the text once
 * and keeps the previous code point and its system pair, so each decision looks only at the
 * current and previous code point. Index 0 gets no heat. Every later code-point index gets exactly
 * one heat call: Halve, unless a scored switch picks another factor.
 */
package net.peldenex.rakuda.rules

import net.peldenex.rakuda.extras.Constants.CharacterSystem
import net.peldenex.rakuda.extras.Constants.Companion.foundInNumbers
import net.peldenex.rakuda.extras.Constants.Companion.getCharacterSystemFor
import net.peldenex.rakuda.extras.Constants.Companion.getConceptSystemFor
import net.peldenex.rakuda.extras.Constants.Companion.particles
import net.peldenex.rakuda.extras.Constants.ConceptSystem
import net.peldenex.rakuda.extras.Constants.TokenizationLikelihood
import net.peldenex.rakuda.utils.HeatMapUtils.Companion.heat

class CharacterSystemSwitchFuzzyRule : FuzzyRule {

    override val name = "CharacterSystemSwitch"
    override val version = 1L
    override val childCount = 0
    override val children: List<FuzzyRule>? = null

    override fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean) {

        if (text.isEmpty()) {
            return
        }

        val codePoints = text.codePoints()
        // Null only before the first code point, which is how the loop skips heating index 0.
        var previousSystem: Pair<CharacterSystem, ConceptSystem>? = null
        var previousCp: Int? = null
        var index = 0
        for (cp in codePoints.iterator()) {

            var factor = TokenizationLikelihood.Halve.factor
            val characterSystem = getCharacterSystemFor(cp)
            val conceptSystem = getConceptSystemFor(cp)

            if (characterSystem == CharacterSystem.Unassigned) {
                // Switches involving unassigned characters are not scored.
            } else if (previousSystem != null && previousSystem.first != CharacterSystem.Unassigned) {

                if (characterSystem != previousSystem.first || conceptSystem != previousSystem.second) {

                    // A ノ classified as Kanji after full-width katakana counts as no boundary and
                    // keeps Halve.
                    if (previousSystem.first == CharacterSystem.KatakanaZenkaku && characterSystem == CharacterSystem.Kanji && cp == 0x30CE) {  // ノ
                        factor = TokenizationLikelihood.Halve.factor
                    } else if (!particles.contains(cp) && previousSystem.first == CharacterSystem.Kanji && characterSystem == CharacterSystem.HiraganaZenkaku) {
                        // Kanji followed by Hiragana is respected, except for a small っ.
                        if (cp == 0x3063) {  // っ
                            factor = TokenizationLikelihood.Halve.factor
                        } else {
                            // For example, in 食べ the べ at index 1 gets Respect; particle code
                            // points skip this branch and fall through to the generic switch test.
                            factor = TokenizationLikelihood.Respect.factor
                        }
                    } else if ((!(cp in foundInNumbers && previousCp != null && previousCp in foundInNumbers)) &&
                        (conceptSystem != ConceptSystem.Punctuation && previousSystem.second != ConceptSystem.Punctuation || treatPunctuationAsToken)) {
                        // Reached only when the pair is not two number characters and neither side
                        // is punctuation, unless punctuation counts as tokens; otherwise the
                        // switch stays at Halve.
                        factor = TokenizationLikelihood.Double.factor
                        // Switches to or from emoji weigh twice as much.
                        if (previousSystem.first == CharacterSystem.Emoji || characterSystem == CharacterSystem.Emoji) {
                            factor *= 2.0
                        }
                    }
                }
            }

            if (previousSystem != null) {
                // The factor goes to the current index, which is the second code point of the
                // pair.
                heat(heatMap, index, factor)
            }

            previousSystem = Pair(characterSystem, conceptSystem)
            previousCp = cp
            index++
        }
    }
}
