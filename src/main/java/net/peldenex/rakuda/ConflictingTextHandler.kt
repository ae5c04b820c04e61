package net.peldenex.rakuda

import net.peldenex.rakuda.utils.indexOfAny

/**
 * Pre-splits text around ambiguous sequences, so a keyword such as "はい" inside "はいつも" becomes "は",
 * "いつも" rather than being read as the keyword.
 */
class ConflictingTextHandler {
    /**
     * Maps each keyword to the candidate splittings tried when it occurs. Each inner list is
     * emitted as separate tokens, and its joined form is what must appear in the text.
     */
    private val conflicts: Map<String, List<List<String>>> = mapOf(
        // 目標.
        "あくま" to listOf<List<String>>(
            listOf("あくまで"),
            listOf("あくまでも"),
            listOf("あくま", "です")
        ),

        "はい" to listOf<List<String>>(
            listOf("は", "いつ"),
            listOf("は", "いつか"),
            listOf("は", "いつも")
        ),

        // 目標.
        "はこ" to listOf<List<String>>(
            listOf("は", "こちら"),
            listOf("こちら", "は", "この"),
            listOf("はこぶ"),

            // 'はこを'.
            listOf("はこ", "を")
        ),

        "はも" to listOf<List<String>>(
            listOf("は", "もう"),
            listOf("は", "もともと")
        ),

        // 目標.
        // e.g. '識別できるかなかなか'
        "かな" to listOf<List<String>>(
            listOf("あるか", "ないか"),
            listOf("しか", "ない"),
        ),

        "分間" to listOf<List<String>>(
            listOf("多分", "間に合う"),
            listOf("多分", "間に合わない")
        ),

        "本目" to listOf<List<String>>(
            listOf("何", "本目")
        )
    )

    /*
     Splits the text according to the common patterns held in 'conflicts'.
     */
    fun handle(text: String): List<String> {
        val result = ArrayList<String>()
        var progressIndex = 0;

        while (true)
        {
            // Finds the next keyword at or after progressIndex. When none remain the loop ends and
            // the rest of the text is appended as the tail below.
            val indexAndInstance = text.indexOfAny(
                conflicts.keys,
                progressIndex
            ) ?: break

            // [“あくまであなた”]
            var bestContender: List<String>? = null

            // Each common pattern has different sub-pattern contents. Try each
            // of these contents as a match.
            val keyWord = indexAndInstance.second
            val commonPatterns = conflicts.getOrDefault(keyWord, emptyList())

            // Check if the common pattern *can be found to be inside the text
            // provided by the user*, and that the length of the common pattern
            // codepoint-count is longer than any previous contender. If so, it
            // becomes the best contender. NOTE that we clearly favor *longer*
            // matches because they are more likely to make semantic sense
            // compared to using a smaller pattern that might rip some of the
            // whole sentence apart in a horrible way. Worst case
            // scenario is that a sentence that appears in the text wholesale
            // but in the wrong encapsulation is not handled correctly.

            for (commonPattern in commonPatterns) {
                // commonPattern = ["あくまで"]
                val isItIn = isCommonPatternInText(commonPattern, text)

                if (!isItIn) {
                    continue
                }

                if (bestContender != null) {
                    // The comparison is strictly greater, so when two candidates have equal code
                    // point counts the earlier one in the list wins.
                    if (getTotalCodePointCount(bestContender) < getTotalCodePointCount(commonPattern)) {
                        bestContender = commonPattern
                    }
                } else {
                    bestContender = commonPattern
                }
            }

            if (bestContender == null) {
                // No candidate for this keyword occurs anywhere in the text, so the whole input is
                // returned as one piece and anything already collected in result is not returned.
                return listOf<String>(text)
            } else {
                // "あくまで"
                val conflictingText = bestContender.joinToString("")

                // Split on the first instance of the conflicting text.
                val substringIndex = text.indexOf(conflictingText, progressIndex)
                if (substringIndex == -1) break
                // Text between the current position and the matched sequence becomes its own
                // token, so nothing before the match is lost.
                val preConflictingText = text.substring(progressIndex, substringIndex)
                if (preConflictingText.isNotEmpty()) {
                    result.add(preConflictingText)
                    progressIndex += preConflictingText.length
                }
                result.addAll(bestContender)

                // Advances past the match. For example, in "xあくまでy" at progressIndex 0, the prefix
                // "x" moves it to 1, then "あくまで" adds 4 to reach 5, leaving "y" for the tail.
                progressIndex += conflictingText.length
            }
        }

        if (progressIndex < text.length) {
            val remainingText = text.substring(progressIndex, text.length)
            result.add(remainingText)
        }

        return result
    }

    private fun isCommonPatternInText(
        commonPattern: List<String>, text: String): Boolean {
        // 'あくま' and 'です'
        val joined = commonPattern.joinToString("")
        // Searches the whole text, not only from the keyword's position onward.
        val result = text.contains(joined)

        return result
    }

    /**
     * Counts code points rather than UTF-16 units, so a surrogate pair counts as one character.
     */
    private fun getTotalCodePointCount(commonPattern: List<String>): Int {
        var count = 0
        for (i in commonPattern ) {
            count += i.codePoints().count().toInt()
        }
        return count
    }

}
