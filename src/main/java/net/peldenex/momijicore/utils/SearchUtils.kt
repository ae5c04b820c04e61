package net.peldenex.momijicore.utils

import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionCombination
import net.peldenex.richsearch.models.ConditionOperation
import net.peldenex.richsearch.models.ConditionType

class SearchUtils {
    companion object {
        /**
         * Condition values that ask for results near the user. They are compared with whole
         * condition values, so "near me" only matches when quoted; unquoted it is the two values
         * "near" and "me", and "near" matches.
         */
        val proximityRelatedSearchTerms: Set<String> = setOf(
            "near",
            "nearby",
            "near me",
            "近く",
            "近くの"
        )

        /**
         * Plain space, U+3000 full-width space and U+00A0 no-break space, the separators the
         * search processors split queries on.
         */
        private val wordSeparators = charArrayOf(' ', '\u3000', '\u00A0')

        /**
         * Builds the words a site's own search box can take from a parsed condition, joined by
         * single spaces, with the keywords in keywordsToRemove left out.
         *
         * Returns null when the condition cannot be expressed as a plain list of words: any
         * negated node (NOT), any Or combination, or a begins-with/ends-with value. Quoted phrases
         * are kept as one term with their words in order. Returns an empty string when nothing is
         * left once the keywords are removed.
         *
         * A keyword is removed where it equals a whole unquoted word or a whole quoted phrase; a
         * keyword of several words is also removed where it appears as that run of unquoted words.
         */
        fun getSiteSearchCompatibleQuery(condition: Condition, keywordsToRemove: Set<String>): String? {
            val terms = ArrayList<QueryTerm>()
            if (!collectTerms(condition, terms)) {
                return null
            }
            return removeKeywords(terms, keywordsToRemove).joinToString(" ") { it.text }
        }

        private class QueryTerm(val text: String, val isPhrase: Boolean)

        /**
         * Appends the terms of condition in order; false when it holds something a site search
         * cannot express.
         */
        private fun collectTerms(condition: Condition, terms: MutableList<QueryTerm>): Boolean {
            /**
             * A False operation anywhere rejects the whole query, not just its own branch.
             */
            if (condition.operation == ConditionOperation.False) {
                return false
            }
            if (condition.combination == ConditionCombination.Or) {
                return false
            }

            val value = condition.value
            /**
             * A node without a value only groups its children. They are collected in order, so an
             * Or or BeginsWith deep inside still rejects everything.
             */
            if (value.isNullOrEmpty()) {
                for (child in condition.children) {
                    if (!collectTerms(child, terms)) {
                        return false
                    }
                }
                return true
            }

            when (condition.type) {
                ConditionType.Matches -> {
                    // The words are rejoined with single spaces, so a full-width space inside a
                    // quoted phrase becomes a plain one. A value of separators only adds no term.
                    val phrase = splitWords(value).joinToString(" ")
                    if (phrase.isNotEmpty()) {
                        terms.add(QueryTerm(phrase, true))
                    }
                }
                ConditionType.Contains, ConditionType.Unassigned -> {
                    // Each word becomes its own unquoted term, so single-word keywords can remove
                    // it.
                    for (word in splitWords(value)) {
                        terms.add(QueryTerm(word, false))
                    }
                }
                ConditionType.BeginsWith, ConditionType.EndsWith -> {
                    return false
                }
            }
            return true
        }

        private fun removeKeywords(terms: List<QueryTerm>, keywords: Set<String>): List<QueryTerm> {
            if (keywords.isEmpty()) {
                return terms
            }

            // Longest first, and tried before single words, so "near me" is removed whole even when
            // "near" is a keyword too.
            val multiWordKeywords = keywords.map { splitWords(it) }
                .filter { it.size > 1 }
                .sortedByDescending { it.size }

            val kept = ArrayList<QueryTerm>()
            var index = 0
            while (index < terms.size) {
                val term = terms[index]
                // A multi-word keyword matches only a run of consecutive unquoted terms. A quoted
                // phrase is compared whole by the contains check below.
                val matchedKeyword = multiWordKeywords.firstOrNull { keywordWords ->
                    keywordWords.indices.all { offset ->
                        val other = terms.getOrNull(index + offset)
                        other != null && !other.isPhrase && other.text == keywordWords[offset]
                    }
                }
                if (matchedKeyword != null) {
                    index += matchedKeyword.size
                    continue
                }
                // The comparison is exact and case-sensitive, so "Near" is kept when only "near"
                // is a keyword.
                if (keywords.contains(term.text)) {
                    index += 1
                    continue
                }

                kept.add(term)
                index += 1
            }
            return kept
        }

        private fun splitWords(text: String): List<String> {
            // Repeated, leading or trailing separators give empty pieces, which are dropped.
            return text.split(*wordSeparators).filter { it.isNotEmpty() }
        }
    }
}
