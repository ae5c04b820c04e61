/*
 * Parses an HTML bookmark export with jsoup and treats each A element as one bookmark. The title
 * comes from the link text, and HREF, ADD_DATE, LAST_MODIFIED, PRIVATE and TAGS are read as
 * attributes, ignoring case. The number of links is announced before the loop, and each bookmark
 * is then published on the main hub. A failure on one link publishes a failure topic and the loop
 * goes on. If the parse fails or no links are found, 0 is returned and no count message is sent.
 */
package net.peldenex.momijicore.processing.bookmark.parsers

import java.io.File
import java.util.TreeSet
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleBookmarkMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.profiler.format
import net.peldenex.pubsub.PubSubHub
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

class NetscapeHtmlBookmarkFileParser: BookmarkFileParser {

    override fun parse(filePath: String): Int {
        var processedCount = 0

        val doc: Document?
        val links: Elements
        // The stop-word set is rebuilt on every call.
        val tagStopWords = TreeSet<String>()

        tagStopWords.addAll(Constants.basicEnglishStopWords)
        tagStopWords.addAll(Constants.basicJapaneseStopWords)

        try {
            doc = Jsoup.parse(File(filePath), "UTF-8")
            // jsoup normalizes tag names, so this matches lowercase <a> as well.
            links = doc.getElementsByTag("A")
            if (links.isEmpty()) {
                return processedCount
            }
        }
        catch (ex: Exception){
            ex.printStackTrace()
            return processedCount
        }

        PubSubAppDidDetermineCountOfBookmarksToImportMessage(links.size).sendViaMainHub()

        for(i in 0 until links.size) {

            // Each link has its own try block, so one bad entry does not end the import.
            try {

                val t1: Double = System.currentTimeMillis() / 1000.0

                val link : Element = links[i]

                var title = link.text()
                title = HtmlEntityDecoder.decode(title).trim()
                // jsoup returns an empty string for a missing attribute, so a link without HREF
                // gets an empty url rather than failing.
                val url = link.attributes().getIgnoreCase("HREF").trim()


                val addDateAsString = link.attributes().getIgnoreCase("ADD_DATE")
                val lastModifiedAsString = link.attributes().getIgnoreCase("LAST_MODIFIED")
                val privateAsString = link.attributes().getIgnoreCase("PRIVATE")
                val tagsAsString = link.attributes().getIgnoreCase("TAGS")


                // Values are read as seconds. A missing or non-numeric attribute becomes null.
                var addedTimestamp : Double? = addDateAsString.toDoubleOrNull()
                var lastModifiedTimestamp : Double?  = lastModifiedAsString.toDoubleOrNull()

                // Conditions to handle bookmark's missing add_date or last_modified properties
                if (addedTimestamp == null || addedTimestamp == 0.0) {
                    // A missing or zero ADD_DATE falls back to the current time. If LAST_MODIFIED
                    // is also missing, the next branch copies that same value into it.
                    addedTimestamp = System.currentTimeMillis() / 1000.0
                }

                if (lastModifiedTimestamp == null || lastModifiedTimestamp == 0.0) {
                    lastModifiedTimestamp = addedTimestamp
                }



                // The comparison is exact: only the string "1" counts as private, and " 1" or
                // "true" do not.
                val isPrivate = (privateAsString == "1")
                val sanitizedTags = TagSanitizer.sanitize(tagsAsString, false, tagStopWords, true)

                val bookmark = Bookmark(
                    null,
                    title = title,
                    url = url,
                    tags = ArrayList(sanitizedTags),
                    isPrivate = isPrivate,
                    addedTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(addedTimestamp),
                    lastModifiedTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(lastModifiedTimestamp)
                )

                PubSubAppDidImportSingleBookmarkMessage(bookmark).sendViaMainHub()

                processedCount += 1

                // For performance profiling
                val t2: Double = System.currentTimeMillis() / 1000.0
                // The timing covers extraction, building and publishing for this one link.
                val tDiff: Double = t2 - t1
                println("[net.peldenex.profiler] import-bookmark-html - ${tDiff.format(3)}s")
            }
            catch (e: Exception) {
                // Failed links are not counted, so the announced total minus the return value
                // gives the number of failures.
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToImportSingleBookmark)
                e.printStackTrace()
            }
        }

        return processedCount
    }
}
