/*
 * Finds lexicon words in a text and marks them in the heat map, heating their edges and cooling
 * their interior. Entries are loaded once at construction from a classpath or file lexicon plus
 * supplemental tokens, and are grouped by first code point. execute scans left to right and takes
 * the longest entry that matches at each position. It then jumps past that entry and consumes any
 * matching suffix hints one code point at a time.
 */
package net.peldenex.rakuda.rules

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedHashSet
import java.util.TreeMap

import net.peldenex.rakuda.extras.Constants.CharacterSystem
import net.peldenex.rakuda.extras.Constants.Companion.getCharacterSystemFor
import net.peldenex.rakuda.extras.Constants.TokenizationLikelihood
import net.peldenex.rakuda.utils.HeatMapUtils.Companion.heat
import net.peldenex.rakuda.utils.HeatMapUtils.Companion.heatEdgesAndCoolCoreOf

class LexiconFuzzyRule(lexiconFilePath: String, supplementalTokens: Set<String>) : FuzzyRule {

    override val name = "Lexicon"
    override val version = 1L
    override val childCount = 0
    override val children: List<FuzzyRule>? = null

    private companion object {
        // The entry is the text before any hint markup ('[', '|' or ']').
        private fun getEntry(line: String): String? {
            if (line.isEmpty()) return null
            // For 食べる[て|た] the first markup index is 3, so the entry is 食べる; a markup-only line
            // yields an empty string, which callers drop.
            val hintIndex = line.indexOfAny(listOf("[", "|", "]"))
            if (hintIndex == -1) {
                return line.trim()
            }

            val entry = line.substring(0, hintIndex)
            return entry.trim()
        }
        // Suffix hints are the first code points of the '|'-separated items inside the brackets.
        private fun getSuffixHints(line: String): List<Int>? {
            if (line.isEmpty()) return null
            val openBracketIndex = line.indexOf('[')
            if (openBracketIndex == -1) return null
            val closeBracketIndex = line.indexOf(']')
            if (closeBracketIndex == -1) return null

            // Takes the text between the first '[' and the first ']'; for 食べる[て|た] that is て|た,
            // giving the code points of て and た in order.
            val hintText = line.substring(openBracketIndex + 1, closeBracketIndex)
            if (hintText.isEmpty()) return null
            val hints = hintText.split("|")
            val result = ArrayList<Int>()
            for (hint in hints) {
                result.add(hint.codePointAt(0))
            }
            return result
        }
    }

    // Lexicon entries with their suffix hints, keyed by the first code point of the entry.
    private val lexiconMap = TreeMap<Int, LinkedHashSet<Pair<String, List<Int>?>>>()

    init {
        initLexiconMap(lexiconFilePath, supplementalTokens)
    }

    private fun initLexiconMap(lexiconFilePath: String, supplementalTokens: Set<String>) {
        if (lexiconFilePath.isEmpty()) {
            try {
                // An empty path selects the bundled lexicon.txt; an IOException is only printed,
                // leaving whatever lines were already loaded.
                val input = this::class.java.classLoader.getResourceAsStream("lexicon.txt")
                val isr = InputStreamReader(input)
                val bisr = BufferedReader(isr)
                bisr.forEachLine { line ->
                    if (line.isNotEmpty()) {
                        val entry = getEntry(line)
                        val suffixHints = getSuffixHints(line)
                        if (!entry.isNullOrEmpty()) {
                            val firstCodePoint = entry.codePointAt(0)
                            // LinkedHashSet keeps file order, which decides ties between equally
                            // long matches, and drops an exact duplicate entry-and-hints pair.
                            val set = lexiconMap.getOrPut(firstCodePoint) { LinkedHashSet() }
                            set.add(Pair(entry, suffixHints))
                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } else {
            // Errors reading an explicit file are not caught here, so they propagate out of the
            // constructor.
            File(lexiconFilePath).forEachLine { line ->
                if (line.isNotEmpty()) {
                    val entry = getEntry(line)
                    val suffixHints = getSuffixHints(line)
                    if (!entry.isNullOrEmpty()) {
                        val firstCodePoint = entry.codePointAt(0)
                        val set = lexiconMap.getOrPut(firstCodePoint) { LinkedHashSet() }
                        set.add(Pair(entry, suffixHints))
                    }
                }
            }
        }
        for (token in supplementalTokens) {
            if (token.isEmpty()) continue
            val firstCodePoint = token.codePointAt(0)
            val set = lexiconMap.getOrPut(firstCodePoint) { LinkedHashSet() }
            // Supplemental tokens carry no suffix hints; a token equal to a lexicon entry that has
            // hints is kept as a second pair.
            set.add(Pair(token, null))
        }
    }

    override fun execute(text: String, heatMap: ArrayList<Double>, treatPunctuationAsToken: Boolean) {
        if (text.isEmpty()) return
        val codePoints = text.codePoints()
        val cps = arrayListOf<Int>()
        // Positions below are code-point indexes into cps, which is also how the other rules index
        // the heat map.
        codePoints.forEach { cp -> cps.add(cp) }
        val codePointCount = cps.size
        var textIndex = 0
        do {
            val cp = cps[textIndex]
            val set = lexiconMap[cp]
            if (set == null) {
                textIndex += 1
            } else {
                val charactersRemaining = codePointCount - textIndex
                var bestContender = Pair("", null as List<Int>?)
                for (entryAndSuffixHints in set) {
                    val entry = entryAndSuffixHints.first
                    // Entry lengths are counted in UTF-16 chars and compared with the number of
                    // code points left from textIndex.
                    if (entry.length > charactersRemaining) {
                        continue
                    }
                    var isMatching = true
                    // Because longer entries were skipped, finalIndex equals entry.lastIndex;
                    // index 0 is not compared because the map key already matched it.
                    val finalIndex = (charactersRemaining - 1).coerceAtMost(entry.lastIndex)
                    var index = 1
                    while (index <= finalIndex) {
                        val entryC = entry[index]
                        val textC = cps[index + textIndex]
                        if (entryC.code != textC) {
                            isMatching = false
                            break
                        }
                        if (index == finalIndex) break
                        ++index
                    }
                    // Only a strictly longer match wins, so when 食べ and 食べる both match 食べるた, 食べる
                    // is chosen, and of two equal-length matches the earlier one is kept.
                    if (isMatching && entry.length > bestContender.first.length) {
                        bestContender = entryAndSuffixHints
                    }
                }
                if (bestContender.first.isNotEmpty()) {
                    var heatFactor = TokenizationLikelihood.Quintuple.factor
                    val coolFactor = getCoolFactor(bestContender.first)
                    // getCoolFactor returns Respect only for all-hiragana entries, so those get
                    // half the edge heat.
                    if (coolFactor >= TokenizationLikelihood.Respect.factor) {
                        heatFactor *= 0.5
                    }
                    val prev = textIndex

                    // The word spans code-point indexes prev up to prev plus its length; textIndex
                    // then jumps there, so its inner code points never start a match.
                    heatEdgesAndCoolCoreOf(heatMap, prev, prev + bestContender.first.length, heatFactor, coolFactor)
                    textIndex += bestContender.first.length

                    val suffixHints = bestContender.second
                    if (suffixHints != null) {
                        // Hints are tried in list order, each at most once, and each match heats
                        // and consumes one code point: 食べるてた with hints て, た heats both, but hints
                        // た, て on the same text consume only て.
                        somewhere@ for (hint in suffixHints) {
                            // Once the end of the text is reached, the remaining hints are skipped
                            // without indexing past cps.
                            if (textIndex >= codePointCount) continue@somewhere
                            val hintContender = cps[textIndex]
                            if (hintContender == hint) {
                                heat(heatMap, textIndex, heatFactor)
                                textIndex++
                            }
                        }
                    }
                } else {
                    textIndex++
                }
            }
        } while (textIndex <= codePointCount - 1)
    }

    /**
     * Returns Quarterize as soon as any code point is outside full-width hiragana, and Respect
     * otherwise.
     */
    private fun getCoolFactor(text: String): Double {
        val codePoints = text.codePoints()
        for (cp in codePoints.iterator()) {
            if (getCharacterSystemFor(cp) != CharacterSystem.HiraganaZenkaku) {
                return TokenizationLikelihood.Quarterize.factor
            }
        }
        return TokenizationLikelihood.Respect.factor
    }
}
