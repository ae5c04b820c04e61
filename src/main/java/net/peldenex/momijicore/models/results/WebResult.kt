package net.peldenex.momijicore.models.results

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.contracts.HasObjectionableContent
import net.peldenex.momijicore.models.media.ContentType

class WebResult(
    uuid: UUID,
    ranking: Double,
    titles: TreeMap<String, String>,
    val url: String,
    val tags: LinkedHashSet<String>,
    val objectionableContent: TreeMap<String, Double>,
    contentType: ContentType? = ContentType.GenericWebPage,
    isCurated: Boolean,
    val isPrivate: Boolean,
    firstAddedTimestamp: Int,
    lastModifiedTimestamp: Int,
    removedTimestamp: Int,
    license: License,
    val isAssociatedToCallingCard: Boolean
): Result(
    uuid,
    ranking,
    titles,
    contentType ?: ContentType.GenericWebPage,
    isCurated,
    firstAddedTimestamp,
    lastModifiedTimestamp,
    removedTimestamp,
    license
), HasObjectionableContent {

    override val type: ResultType get() {
        return ResultType.Web
    }

    override fun toString(): String {
        return "<WebResult $url>"
    }

    /**
     * Built lazily. Search.lazyUpdateBookmarkResult clears it after changing titles and tags, so
     * the next text check collects them again.
     */
    internal var internalTexts: ArrayList<String>? = null

    // Titles, url and tags, collected once on first use, formatted as the token store formats them
    private fun getInternalTexts(): List<String> {
        // Unsynchronized, so two threads calling at once may each build the list, with the last
        // one kept.
        if(internalTexts == null){
            val result = ArrayList<String>()
            result.addAll(this.titles.values)
            result.add(this.url)
            result.addAll(this.tags)

            internalTexts = ArrayList(result.map { momijiTokenContentFormatter.format(it) })
        }
        return internalTexts!!
    }

    /**
     * Substring match on any title, the url or any tag, both sides formatted as the token store
     * formats them; an empty text matches whenever the list is non-empty.
     */
    override fun containsText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        for(internalText in getInternalTexts()){
            if(internalText.contains(comparableText, true)){
                return true
            }
        }
        return false
    }

    /**
     * Requires the whole of one collected text to equal the argument, ignoring case.
     */
    override fun matchesText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        for(internalText in getInternalTexts()){
            if(internalText.equals(comparableText, true)){
                return true
            }
        }
        return false
    }

    override fun beginsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        for(internalText in getInternalTexts()){
            if(internalText.startsWith(comparableText, true)){
                return true
            }
        }
        return false
    }

    override fun endsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        for(internalText in getInternalTexts()){
            if(internalText.endsWith(comparableText, true)){
                return true
            }
        }
        return false
    }

    /**
     * The language code is ignored, and every language gets the same scores.
     */
    override fun getObjectionableContent(languageCode: String): Map<String, Double> {
        return objectionableContent
    }
}
