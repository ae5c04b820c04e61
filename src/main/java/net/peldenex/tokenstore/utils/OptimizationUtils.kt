/*
 * Splits text into a tree of tokens and rebuilds text from stored token trees.
 * getBestTokenizationApproach recurses down to maxRecursionLevel, and at each level picks the
 * delimiter that yields the most non-empty pieces. It never reuses the delimiter the parent split
 * on. constructTextEntry and constructTextListEntry walk an Entry's tokens depth first through
 * appendToTokenStream and appendToTokenList. Those load the children of each non-leaf token in one
 * DbManager.getTokens batch and emit leaf text in tokenIds order, either joined with delimiters or
 * as a flat list.
 */
package net.peldenex.tokenstore.utils

import net.peldenex.tokenstore.engines.DbManager
import net.peldenex.tokenstore.models.Entry
import net.peldenex.tokenstore.models.TextEntry
import net.peldenex.tokenstore.models.Token
import net.peldenex.tokenstore.models.TokenizationApproach

class OptimizationUtils {
    companion object {
        fun getBestTokenizationApproach(
            token: Token,
            parentDelimiter: Char?,
            recursionLevel: Int,
            maxRecursionLevel: Int,
            availableDelimiters: Set<Char>
        ): TokenizationApproach
        {
            // Setup
            if (recursionLevel == maxRecursionLevel) {
                return TokenizationApproach(token, null)
            }

            // The set must be non-empty here, because first() throws on an empty set.
            if (availableDelimiters.size < 2) {
                // If we only have one delimiter, it can't be the delimiter that our parent used for splitting.
                val availableDelimiter = availableDelimiters.first()

                if (parentDelimiter != null && availableDelimiter == parentDelimiter) {
                    return TokenizationApproach(token, null)
                }
            }

            // If case we must remove a delimiter because a parent used it for splitting.
            var usableDelimiters = availableDelimiters

            if (parentDelimiter != null) {
                usableDelimiters = availableDelimiters.minus(parentDelimiter)
            }

            val text = token.content
            var largestSplit: List<String>? = null
            var largestSplitDelimiter: Char? = null

            // Attempt to split the text with each of our usable delimiters.
            // Nontrivial approaches mean more than 1 component after the split.
            for (delimiter in usableDelimiters) {
                if (text.contains(delimiter)) {
                    val split = text.split(delimiter)
                    // Drop empty components, e.g. from two delimiters next to each other.
                    val populatedSplit = mutableListOf<String>()
                    split.forEach {
                        if (it.isNotEmpty()) {
                            populatedSplit.add(it)
                        }
                    }
                    val splitCount = populatedSplit.size
                    if (splitCount < 2) {
                        continue
                    }
                    // Ties keep the earlier delimiter in set iteration order. For "a,b,c;d" with
                    // {',', ';'}: ',' gives [a, b, c;d] (3 pieces) and ';' gives [a,b,c, d] (2
                    // pieces), so ',' wins. The child "c;d" then splits on ';'.
                    if ((largestSplit?.count() ?: 0) >= splitCount) {
                        continue
                    }
                    else {
                        largestSplit = populatedSplit
                        largestSplitDelimiter = delimiter
                    }
                }
            }

            // Approach is trivial at this token level.
            if (largestSplit == null) {
                return TokenizationApproach(token, null)
            }

            val result = TokenizationApproach(token, largestSplitDelimiter)

            largestSplit.forEach {
                // Each child gets a fresh Token holding only its piece of text.
                val childToken = Token(content = it)
                val node = getBestTokenizationApproach(
                    childToken,
                    largestSplitDelimiter,
                    recursionLevel + 1,
                    maxRecursionLevel,
                    usableDelimiters)
                result.children.add(node)
            }

            return result
        }

        fun constructTextEntry(dbManager: DbManager, entry: Entry): TextEntry {
            val tokenStream = StringBuilder()
            val delimiter = entry.delimiter
            var appendDelimiter = false
            // The flag is false only for the first token, so the delimiter goes between tokens:
            // tokens "a" and "b" with ',' give "a,b".
            entry.tokens.forEach {token ->
                appendToTokenStream(dbManager, token, delimiter, appendDelimiter, tokenStream)
                appendDelimiter = true
            }
            return TextEntry(entry.id, entry.type, tokenStream.toString(), entry.delimiter)
        }

        fun constructTextListEntry(dbManager: DbManager, entry: Entry): List<String> {
            val tokenList = ArrayList<String>()
            entry.tokens.forEach {token ->
                appendToTokenList(dbManager, token, tokenList)
            }
            return tokenList
        }

        fun appendToTokenStream(dbManager: DbManager, token: Token, delimiter: Char?, appendDelimiter: Boolean, tokenStream: StringBuilder) {
            // The separator is written before this token's content. A nested token therefore gets
            // its parent's delimiter in front of its first child.
            if (delimiter != null && appendDelimiter) {
                tokenStream.append(delimiter)
            }
            if (token.isLeaf()) {
                // viewContent takes precedence over the raw content when it is set.
                val tokenContent = token.viewContent ?: token.content
                tokenStream.append(tokenContent)
            }
            else {
                val tokenIds = token.tokenIds
                // A non-leaf with no child ids adds nothing further, but any delimiter already
                // appended above stays in the stream.
                if (tokenIds == null ||  tokenIds.isEmpty()) {
                    return
                }
                // The children are fetched in one batch. Duplicate ids are fetched once but
                // emitted once per occurrence, because the loop walks the original list.
                val phrase = dbManager.getTokens(tokenIds.toSet())
                // This shadows the parameter, so separator tracking restarts at each nesting
                // level, and children are joined with this token's own delimiter.
                var appendDelimiter = false
                tokenIds.forEach { tokenId ->
                    val unLazyHook = phrase[tokenId] ?: throw IllegalStateException("Could not find token with ID $tokenId.")
                    appendToTokenStream(
                        dbManager,
                        unLazyHook,
                        token.delimiter,
                        appendDelimiter,
                        tokenStream)
                    appendDelimiter = true
                }
            }
        }

        /**
         * Delimiters are ignored here, so only leaf texts are collected, in depth-first order.
         */
        fun appendToTokenList(dbManager: DbManager, token: Token, tokenList: ArrayList<String>) {
            if (token.isLeaf()) {
                val tokenContent = token.viewContent ?: token.content
                tokenList.add(tokenContent)
            }
            else {
                val tokenIds = token.tokenIds
                if (tokenIds == null ||  tokenIds.isEmpty()) {
                    return
                }
                val phrase = dbManager.getTokens(tokenIds.toSet())
                tokenIds.forEach { tokenId ->
                    val unLazyHook = phrase[tokenId] ?: throw IllegalStateException("Could not find token with ID $tokenId.")
                    appendToTokenList(
                        dbManager,
                        unLazyHook,
                        tokenList)
                }
            }
        }
    }
}
