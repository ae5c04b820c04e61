package net.peldenex.momijicore.processing.curated

import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.tokenization.UrlTokenizer
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager(
    private val tokenStore: TokenStore,
    private val textTokenizer: TextTokenizer,
    private val momijiTokenContentFormatter: MomijiTokenContentFormatter,
) : PubSubSubscriber {

    private fun getBlobListForSql(blobs: Collection<ByteArray>?): String? {
        // Lower-case hex digits, two per byte, for SQL blob literals
        fun ByteArray.toHex(): String = joinToString("") { eachByte -> "%02x".format(eachByte) }

        // Null and empty both yield null rather than an empty string, so callers never build an
        // empty IN list.
        if (blobs.isNullOrEmpty()) return null
        val sb = StringBuilder()
        for (blob in blobs) {
            sb.append("x'")
            sb.append(blob.toHex())
            sb.append("',")
        }
        // Drops the comma after the last literal; the list is known non-empty here, so at least
        // one comma exists. Two blobs give "x'0a',x'ff'".
        sb.deleteCharAt(sb.length - 1)
        return sb.toString()
    }

    private fun persistUrlToTokenStore(url: String): Int {
        if (url.isEmpty()) {
            return 0
        }

        val urlAvailableDelimiters = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(url)

        return tokenStore.set(
            tokens = urlTokens,
            entryType = TokenEntryTypes.Url.type,
            groupingDelimiter = '/',
            chunkingDelimiters = urlAvailableDelimiters,
            chunkingDelimiterMinOccurrences = 4,
        ) ?: 0
    }

    private fun persistSentenceToTokenStore(sentence: String): Int {
        // Entities are decoded before trimming, so a sentence made only of whitespace or decoded
        // blanks is rejected as empty.
        val actionableSentence = HtmlEntityDecoder.decode(sentence).trim()
        if (actionableSentence.isEmpty()) return 0

        val tokens = textTokenizer.tokenize(actionableSentence, trailing = true, capitalization = true)

        return tokenStore.set(
            tokens = tokens,
            entryType = TokenEntryTypes.Title.type,
            groupingDelimiter = null,
            chunkingDelimiterMinOccurrences = 1,
            tokenContentFormatter = momijiTokenContentFormatter,
        ) ?: 0
    }

    companion object
}
