/*
 * Parses an XML bookmark export with jsoup and treats each post element as one bookmark. It reads
 * the description, href, time, shared and tag attributes, ignoring case. The number of posts is
 * announced before the loop, and each bookmark is then published on the main hub. A failure on one
 * post publishes a failure topic and the loop goes on. If the parse fails or there are no posts, 0
 * is returned without any announcement.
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
import net.peldenex.pubsub.PubSubHub
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

class XmlBookmarkFileParser: BookmarkFileParser {
    override fun parse(filePath: String): Int {
        var processedCount = 0

        val doc: Document?
        val links: Elements
        val tagStopWords = TreeSet<String>()

        tagStopWords.addAll(Constants.basicEnglishStopWords)
        tagStopWords.addAll(Constants.basicJapaneseStopWords)

        try {
            doc = Jsoup.parse(File(filePath), "UTF-8")
            // Only elements named post are treated as bookmarks. Any other elements in the file
            // are ignored.
            links = doc.getElementsByTag("post")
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

            try {
                val link : Element = links[i]
                val attr = link.attributes()

                var title = attr.getIgnoreCase("description")
                title = HtmlEntityDecoder.decode(title).trim()
                // A missing attribute reads as an empty string rather than null.
                val url = attr.getIgnoreCase("href").trim()

                val timeAsString = attr.getIgnoreCase("time")
                // Any exception thrown while parsing the time is caught below, and the post is
                // counted as a failure.
                val timestamp = DateTimeUtils.parseISO8601DateTime(timeAsString)
                val shared = attr.getIgnoreCase("shared").lowercase().trim()
                val tagsAsString = attr.getIgnoreCase("tag")


                var addedTimestamp : Double = timestamp
                // Both timestamps start from the single time value.
                var lastModifiedTimestamp : Double = timestamp

                // Conditions to handle a bookmark's zero timestamp
                if (addedTimestamp == 0.0) {
                    // lastModifiedTimestamp starts equal to addedTimestamp, so it is zero only
                    // when addedTimestamp was. If time yields 0.0, both become the current time.
                    addedTimestamp = System.currentTimeMillis() / 1000.0
                }

                if (lastModifiedTimestamp == 0.0) {
                    lastModifiedTimestamp = addedTimestamp
                }



                // A missing shared attribute reads as an empty string, so the bookmark is public.
                // Only "no", after trimming and ignoring case, makes it private.
                val isPrivate = (shared == "no")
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
            }
            catch (ex: Exception) {
                // Failed posts are not counted, so the return value can be smaller than the
                // announced total.
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToImportSingleBookmark)
                ex.printStackTrace()
            }
        }

        return processedCount
    }
}
