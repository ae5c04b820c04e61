package net.peldenex.tagsanitizer

import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.tagsanitizer.extras.Constants

/**
 * Provides methods for sanitizing and normalizing tag strings.
 *
 * This class offers static-style helper functions to clean user-provided or raw tag input,
 * such as removing unwanted characters, normalizing case, filtering stop words,
 * and optionally filtering out meaningless numeric strings.
 *
 * It can process:
 * - Individual tag strings
 * - Lists of tag strings
 *
 * Tags are always returned as a sorted, unique set of sanitized strings.
 *
 * Accented characters (ğ, é, ñ, etc.) are replaced using [Constants.dropAccentCharactersMap].
 */
class TagSanitizer {
    companion object {
        private val WellRecognizedNumbers: Set<Int> = setOf(
            300,
            350,
            360,
            370,
            737,
            747,
            767,
            777,
            787,
            90210
        )

        /**
         * Sanitizes a single raw tag string into a normalized set of tokens.
         *
         * Processing steps:
         * 1. Optionally converts the string to lowercase.
         * 2. Removes special characters and whitespace.
         * 3. Splits the string into individual words.
         * 4. Filters out stop words.
         * 5. Optionally removes meaningless numeric strings if [filterMeaninglessNumbers] is true.
         *
         * @param tagCandidate The raw tag string to sanitize.
         * @param asLowercase If true, the string will be lowercased before processing (default is true).
         * @param stopWords A set of stop words to exclude from the result.
         * @param filterMeaninglessNumbers If true, removes meaningless numbers (e.g., "64", "55", "7").
         * @return A sorted set of valid, sanitized tag tokens.
         */
        fun sanitize(
            tagCandidate: String,
            asLowercase: Boolean = true,
            stopWords: Set<String>? = null,
            filterMeaninglessNumbers: Boolean = false
        ): Set<String> {
            //decode the source string
            var tagCandidate = HtmlEntityDecoder.decode(tagCandidate)
            // An empty decoded string yields an empty set without touching stop words or the token
            // loop.
            if (tagCandidate.isEmpty()) return setOf()
            val actionableStopWords = sortedSetOf<String>()
            // Stop words are lowercased only when the input is, so matching is case-insensitive
            // exactly when asLowercase is true; with asLowercase false, "The" and "the" are
            // distinct.
            stopWords?.forEach { stopWord ->
                if (asLowercase) actionableStopWords.add(stopWord.lowercase())
                else actionableStopWords.add(stopWord)
            }
            // A sorted set both removes duplicate tokens and orders them lexically, so "b a b"
            // yields [a, b].
            val output = sortedSetOf<String>()
            var existingResultCandidate = StringBuilder()

            // Lowercase the source string (if necessary)
            if (asLowercase) tagCandidate = tagCandidate.lowercase()

            //TODO potential performance improvements if we check
            // for any of separators or whitespaces
            tagCandidate.codePoints().forEach {
                // it is a codepoint Integer
                if (Constants.spacialCharacters.contains(it) || Constants.whitespace.contains(it)) {
                    //reached a "white space like" character
                    val tag = existingResultCandidate.toString().trim()
                    // A token is emitted only when it is non-empty, not a stop word, and not a
                    // filtered number; consecutive separators therefore produce no empty tokens.
                    if (tag.isNotEmpty()
                        && !(filterMeaninglessNumbers && isMeaninglessNumber(tag))
                        && !actionableStopWords.contains(tag)
                    ) {
                        output.add(tag)
                    }
                    // The builder is reset on every separator, whether or not the token was kept.
                    existingResultCandidate = StringBuilder()
                } else {
                    // it is an actual character we like
                    if (Constants.dropAccentCharactersMap.keys.contains(it)) {
                        // special chars like è ü ý ï etc.
                        val replacement = Constants.dropAccentCharactersMap[it]!!
                        // A replacement may be more than one character, so it is appended as a
                        // string rather than a code point.
                        existingResultCandidate.append(replacement)
                    } else {
                        // Appending by code point keeps characters outside the Basic Multilingual
                        // Plane intact instead of splitting surrogate pairs.
                        existingResultCandidate.appendCodePoint(it)
                    }
                }
            }
            //clean up leftovers
            val tag = existingResultCandidate.toString().trim()
            // The last token has no trailing separator, so it goes through the same checks here;
            // without this, "red blue" would lose "blue".
            if (tag.isNotEmpty()
                && !(filterMeaninglessNumbers && isMeaninglessNumber(tag))
                && !actionableStopWords.contains(tag)
            ) {
                output.add(tag)
            }
            return output
        }

        /**
         * Sanitizes a list of raw tag strings and returns a unified set of sanitized tokens.
         * Behaves like [sanitize], applied to each string of the list with the provided flags and stop words.
         *
         * @param tagCandidates The list of raw tag strings to sanitize.
         * @param asLowercase If true, each string is lowercased before splitting.
         * @param stopWords A set of stop words to exclude from the final output.
         * @param filterMeaninglessNumbers If true, removes meaningless numbers from the output.
         * @return A sorted set of sanitized tag tokens from all input strings.
         */
        fun sanitize(
            tagCandidates: List<String>,
            asLowercase: Boolean = true,
            stopWords: Set<String>? = null,
            filterMeaninglessNumbers: Boolean = false
        ): Set<String> {
            // Merging into one sorted set removes tokens repeated across inputs, so ["a b", "b c"]
            // yields [a, b, c].
            val output = sortedSetOf<String>()
            tagCandidates.forEach {
                val innerResult = sanitize(it, asLowercase, stopWords, filterMeaninglessNumbers)
                output.addAll(innerResult)
            }
            return output
        }

        /**
         * Returns true only for text that parses as an Int and is neither in 1900..2100 nor a
         * listed number, e.g. "64" is true, "2024" and "747" are false, "7a" is false.
         */
        private fun isMeaninglessNumber(text: String): Boolean {
            return try {
                // Convert the text to an integer
                val number = text.toInt()

                // Check if the number is a year-like or well-recognized number
                when {
                    // Bounds are inclusive, so 1900 and 2100 are both kept.
                    number in 1900..2100 -> false // Consider numbers between 1900 and 2100 as meaningful
                    WellRecognizedNumbers.contains(
                        number
                    ) -> false // Well-recognized numbers
                    else -> true // All other numbers are considered meaningless
                }
            } catch (e: Exception) {
                // If it's not a valid number, don't filter it
                false
            }
        }
    }
}
