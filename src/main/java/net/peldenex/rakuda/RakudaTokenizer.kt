/*
 * Tokenizes text by scoring every code point and cutting wherever a score reaches a threshold.
 * tokenize first lets ConflictingTextHandler pre-split known ambiguous spans and, in whitespace
 * mode, breaks the fragments on spaces. For each fragment it then builds a heat map that starts at
 * the Respect factor, and the parent fuzzy rule with its five child rules adjusts that map. The
 * text is split on the hot positions, and each call is timed and reported under a label that
 * contains the input.
 */
package net.peldenex.rakuda

import java.util.ArrayList
import java.util.StringTokenizer
import java.util.TreeSet

import net.peldenex.profiler.ProfileEventListener
import net.peldenex.profiler.format
import net.peldenex.rakuda.extras.Constants
import net.peldenex.rakuda.rules.CharacterSystemSwitchFuzzyRule
import net.peldenex.rakuda.rules.FuzzyRule
import net.peldenex.rakuda.rules.LexiconFuzzyRule
import net.peldenex.rakuda.rules.ParentFuzzyRule
import net.peldenex.rakuda.rules.ParticlesFuzzyRule
import net.peldenex.rakuda.rules.PunctuationFuzzyRule
import net.peldenex.rakuda.rules.UnitsFuzzyRule
import net.peldenex.texttokenizer.TextTokenizer

class RakudaTokenizer: TextTokenizer {
    var parentRule: FuzzyRule? = null

    val conflictingTextHandler: ConflictingTextHandler
    val tokenizationProfileEventListener: ProfileEventListener
    val supplementalTokens: TreeSet<String> = TreeSet<String>()

    constructor(supplementalTokens: Set<String>? = null, profileEventListener: ProfileEventListener? = null):
        this("", supplementalTokens, profileEventListener)

    // Initializing without a 'lexiconFilePath' means that you won't get full
    // functionality. Adding a 'profileEventListener' provides performance
    // related information associated with 'rakuda-tokenize (*)' events.
    constructor(
        lexiconFilePath: String,
        supplementalTokens: Set<String>? = null,
        profileEventListener: ProfileEventListener? = null) {


        // The set must be filled before lazyInitFuzzyRules runs, because that call hands this same
        // set to the LexiconFuzzyRule it creates; a null argument adds nothing.
        this.supplementalTokens.addAll(supplementalTokens ?: emptySet())
        lazyInitFuzzyRules(lexiconFilePath)

        conflictingTextHandler = ConflictingTextHandler()
        // A missing listener is replaced by TokenizationProfileEventListener(true), so this field
        // always holds a listener.
        tokenizationProfileEventListener = profileEventListener
            ?: TokenizationProfileEventListener(true)
    }

    fun tokenize(
        text: String,
        heatThreshold: Double = Constants.tokenizationHeatThreshold,
         treatWhitespaceAsToken: Boolean = false,
         treatPunctuationAsToken: Boolean = true): List<String> {
        val label = "rakuda-tokenize ($text)"
        val listener = tokenizationProfileEventListener

        var result: List<String>
        // Timestamps are epoch seconds with millisecond resolution, so the reported duration is in
        // seconds, e.g. 0.042 for 42 ms.
        val before = System.currentTimeMillis() / 1000.0

        // Empty input yields an empty list but is still timed and reported like any other call.
        if (text.isEmpty()) {
            result = emptyList()
        } else {
            // Each fragment from the handler is analysed on its own, so no token ever crosses a
            // fragment boundary.
            var postFiltration = applyConflictingTextPreFilter(text)

            // StringTokenizer with returnDelims true keeps each space, zenkaku space and
            // non-breaking space as its own fragment, e.g. "ab cd" becomes "ab", " ", "cd".
            if (treatWhitespaceAsToken) {
                postFiltration = tokenizeWhitespace(postFiltration)
            }

            result = this.execute(
                postFiltration, heatThreshold, treatWhitespaceAsToken, treatPunctuationAsToken)
        }

        val after = System.currentTimeMillis() / 1000.0
        val duration = after - before
        if (listener != null) {
            listener.didFinishEvent(label, duration, 1L)
        } else {
            val durationText = duration.format(3)
            println("[net.peldenex.profiler] $label - ${durationText}s")
        }

        return result
    }

    private fun applyConflictingTextPreFilter(text: String): List<String> {
        val result = conflictingTextHandler.handle(text)

        return result
    }

    private fun tokenizeWhitespace(texts: List<String>): List<String> {
        val result = ArrayList<String>()

        for (text in texts) {
            val st = StringTokenizer(
                text,
                " ${Constants.zenkakuSpace}${Constants.nonBreakingSpace}",
                true)
            for (token in st) {
                result.add(token.toString())
            }
        }

        return result
    }

    private fun execute(
        texts: List<String>, heatThreshold: Double, treatWhitespaceAsToken: Boolean,
         treatPunctuationAsToken: Boolean): List<String> {

        val tokens = ArrayList<String>()

        // " " & " ".
        val whitespaceCharSet = setOf(
            ' ', Constants.zenkakuSpace[0], Constants.nonBreakingSpace[0])

        for (text in texts) {
            val doAnalysesOnToken: Boolean

            // Only in whitespace mode is a one-character whitespace fragment passed through
            // unscored; any other fragment, a lone letter included, is analysed.
            if (treatWhitespaceAsToken && text.length == 1) {
                val c = text[0]
                doAnalysesOnToken = !whitespaceCharSet.contains(c)
            } else {
                doAnalysesOnToken = true
            }

            if (doAnalysesOnToken) {
                val heatMap = executeFuzzyLogic(text, treatPunctuationAsToken)
                val results = splitOnHotRegions(text, heatMap, heatThreshold)
                tokens.addAll(results)
            } else {
                tokens.add(text)
            }
        }

        return tokens;
    }

    private fun executeFuzzyLogic(
        text: String, treatPunctuationAsToken: Boolean): List<Double> {

        // One entry per code point rather than per UTF-16 char, so a surrogate pair counts once,
        // matching the code point walk in splitOnHotRegions; without a parentRule every entry
        // keeps the Respect factor.
        var codePointCount = text.codePoints().count().toInt()
        val heatMap = ArrayList<Double>(codePointCount)

        for (i in 0..codePointCount - 1) {
            heatMap.add(Constants.TokenizationLikelihood.Respect.factor)
        }

        // Make all the rules come back with their own fuzzy 'factor's.
        parentRule?.execute(text, heatMap, treatPunctuationAsToken)

        return heatMap;
    }

    private fun splitOnHotRegions(
        text: String, heatMap: List<Double>, heatThreshold: Double): List<String> {
        // A code point whose score reaches the threshold closes the token assembled so far and
        // starts a new one with itself. The first code point never cuts, because the continue
        // inside try still runs finally, which appends it and sets previousScore. Example with
        // threshold 0.5 and scores 0.1, 0.2, 0.9, 0.3 over "abcd": a and b accumulate, c emits
        // "ab" and starts a new token, d joins it, and the tail step emits "cd".
        val results = ArrayList<String>()
        var previousScore: Double? = null
        var assembledToken = ArrayList<Int>()

        val codePoints = text.codePoints()
        var index = 0
        for (cp in codePoints.iterator()) {
            val score = heatMap[index]

            try {
                if (previousScore == null) {
                    continue
                }

                // Once we find a 'lexicon' word we want to tokenize it and
                // clear. The user's heat threshold determines if it will be
                // used.
                if (score >= heatThreshold && index > 0) {
                    // Builds the token from code points and trims it, so edge whitespace is
                    // dropped and an all-whitespace token is skipped.
                    val sub = String(assembledToken.toIntArray(), 0, assembledToken.size).trim()
                    assembledToken.clear()
                    if (sub.isNotEmpty()) {
                        results.add(sub)
                    }
                }
            } finally {
                // To explain the below better. A 'lexiconFuzzyRule' may find a
                // hit in some grouping of characters, set the heat high, and
                // move the progress up and clear 'assembledToken'.
                assembledToken.add(cp)

                previousScore = score
                index += 1
            }
        }

        // Catch remaining in assembledToken.
        val sub = String(assembledToken.toIntArray(), 0, assembledToken.size).trim()
        if (sub.isNotEmpty()) {
            results.add(sub)
        }
        return results
    }

    fun lazyInitFuzzyRules(lexiconFilePath: String) {
        // Builds the rule tree only while parentRule is null, so a later call with another lexicon
        // path keeps the existing rules; the five rules are registered in this fixed order.
        if (parentRule == null) {
            val punctuationRule = PunctuationFuzzyRule()
            val characterSystemSwitchRule = CharacterSystemSwitchFuzzyRule()
            val particlesFuzzyRule = ParticlesFuzzyRule()
            val unitsFuzzyRule = UnitsFuzzyRule()
            val lexiconFuzzyRule = LexiconFuzzyRule(
                lexiconFilePath, supplementalTokens)
            val parentRule = ParentFuzzyRule()

            parentRule.add(rule = punctuationRule)
            parentRule.add(rule = characterSystemSwitchRule)
            parentRule.add(rule = particlesFuzzyRule)
            parentRule.add(rule = unitsFuzzyRule)
            parentRule.add(rule = lexiconFuzzyRule)

            this.parentRule = parentRule
        }
    }

    /**
     * Uses the default heat threshold; unlike the other overload, empty text returns here before
     * any timing, so no profile event is reported for it.
     */
    override fun tokenize(text: String, treatWhitespaceAsToken: Boolean, treatPunctuationAsToken: Boolean): List<String> {
        if (text.isEmpty())
        {
            return emptyList()
        }

        val result = tokenize(
            text, Constants.tokenizationHeatThreshold,
            treatWhitespaceAsToken, treatPunctuationAsToken)

        return result;
    }
}
