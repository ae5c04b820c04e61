/*
 * Turns a bookmark export request into a Netscape bookmark HTML file and reports progress over the
 * pub-sub hub. The request handler does not export anything itself; it sends a get-all-bookmarks
 * message that names this object as the callback. The bookmarks and the filename arrive later
 * through didPerform. If no bookmark export long process is registered, export builds the whole
 * document in memory, one line per bookmark, and writes it in a single call.
 */
package net.peldenex.momijicore.processing.bookmark

import java.io.File
import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.data.LongProcess
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToExportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidExportSingleBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToExportSingleBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkExportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetAllBookmarksMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Handles requests to export bookmarks by calling into the data processor,
 * writing out a Netscape bookmarks HTML file.
 * */
class BookmarkExportFrontEnd: PubSubSubscriber, ActionCallback {

    /**
     * Registers with the hub as soon as an instance is built, so constructing one is enough to
     * start receiving export requests.
     */
    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appDidRequestBookmarkExporting)
    }
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for the export request topic it handles; any other topic is reported as
     * not consumed.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.appDidRequestBookmarkExporting) {
            handleAppDidRequestBookmarkExportingMessage(message)
        }
        else {
            return false
        }
        return true
    }

    /**
     * Second half of the export flow: the outputs are looked up under this object. A missing map,
     * an empty or missing bookmark list, or an empty filename ends the call without sending any
     * message.
     */
    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        val map = outputs?.get(this)
        if (map is Map<*, *>) {
            val outputMap = map as Map<String, Any?>
            val bookmarks = outputMap.getOrDefault("bookmarks", null) as List<Bookmark>?
            if (bookmarks.isNullOrEmpty()) {
                return
            }
            val filename = outputMap.getOrDefault("filename", null) as String?
            if (filename.isNullOrEmpty()) {
                return
            }
            val longProcessManager = LongProcessManager.sharedManager
            val onGoingExports = longProcessManager.getProcessesOfType(LongProcess.Type.BookmarkExport)
            // When an export process of this type is already registered, nothing is started and no
            // message is sent for this request.
            if (onGoingExports.isNullOrEmpty()) {
                PubSubHub.sendBasicMessage(PubSubTopics.appWillBeginBookmarkExporting)
                // Kick it off.
                export(bookmarks, filename)
            }
        }
    }

    /**
     * Passes the requested filename along in a get-all-bookmarks request so that the answer
     * returns to didPerform together with it.
     */
    private fun handleAppDidRequestBookmarkExportingMessage(message: PubSubMessage) {
        message as PubSubAppDidRequestBookmarkExportingMessage
        val filename = message.exportFilename
        val msg = PubSubAppDidRequestGetAllBookmarksMessage(this, filename, null)
        msg.sendViaMainHub()
    }

    /**
     * Runs on the thread that called didPerform. The finally block publishes the finish topic even
     * after a failed write, so listeners see the fail topic followed by the finish topic.
     */
    private fun export(bookmarks: List<Bookmark>, filename: String) {
        PubSubHub.sendBasicMessage(PubSubTopics.appDidBeginBookmarkExporting)
        PubSubAppDidDetermineCountOfBookmarksToExportMessage(bookmarks.count()).sendViaMainHub()
        try {
            val html = StringBuilder()
            html.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n")
            html.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n")
            html.append("<TITLE>Momiji Exported Bookmarks</TITLE>\n")
            html.append("<H1>Momiji Exported Bookmarks</H1>\n")
            html.append("<DL>\n")
            // exportBookmark escapes and appends each bookmark and catches its own errors, so one
            // bad bookmark does not stop the rest.
            for (bookmark in bookmarks) {
                exportBookmark(bookmark, html)
            }
            html.append("</DL>\n")
            html.append("<!-- Momiji Homepage: https://www.app-homepage.example/momiji/ -->\n")

            // stuff the contents of html into file, Kotlin style
            try {
                // A write error is printed and reported as an export failure rather than rethrown.
                File(filename).writeText(html.toString())
            } catch (err: Exception) {
                err.printStackTrace()
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailBookmarkExporting)
            }

        }
        finally {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFinishBookmarkExporting)
        }
    }

    /**
     * Builds the bookmark's line in a separate builder and appends it to html only once the line
     * is complete. An exception midway therefore leaves no partial line and sends a per-bookmark
     * failure message instead.
     */
    private fun exportBookmark(bookmark: Bookmark, html: StringBuilder) {
        val escapedHtml = StringBuilder()
        try {
            val escapedUrl = htmlEscape(bookmark.url)
            // A bookmark whose URL is empty is skipped and gets neither a success nor a failure
            // message.
            if (escapedUrl.isEmpty()) {
                return
            }
            val addDate: Double = DateTimeUtils.getSecondPrecisionTimestamp(bookmark.addedTimestamp)
            val lastModified: Double =
                DateTimeUtils.getSecondPrecisionTimestamp(bookmark.lastModifiedTimestamp)
            // The title and the tags go through the same escaping as the URL, so Tom & "Jerry" is
            // written as Tom &amp; &quot;Jerry&quot;.
            val escapedTitle = htmlEscape(bookmark.title)
            escapedHtml.append("\t<DT><A HREF=\"")
            escapedHtml.append(escapedUrl)
            escapedHtml.append("\" ADD_DATE=\"")
            escapedHtml.append(addDate)
            escapedHtml.append("\" LAST_MODIFIED=\"")
            escapedHtml.append(lastModified)
            escapedHtml.append("\" PRIVATE=\"")
            if (bookmark.isPrivate) {
                escapedHtml.append("1")
            } else {
                escapedHtml.append("0")
            }
            escapedHtml.append("\" TAGS=\"")
            // Tags are joined with commas and the trailing comma is removed: tags a and b give
            // "a,b," and then "a,b". A bookmark with no tags leaves TAGS empty.
            var deleteLastChar = false
            for (tag in bookmark.tags) {
                escapedHtml.append(htmlEscape(tag))
                escapedHtml.append(",")
                deleteLastChar = true
            }
            if (deleteLastChar) {
                escapedHtml.deleteCharAt(escapedHtml.lastIndex)
            }
            escapedHtml.append("\">")
            escapedHtml.append(escapedTitle)
            escapedHtml.append("</A> <!-- ")
            // Put UUID at the end, as a comment
            val uuid = bookmark.uuid
            escapedHtml.append(uuid.toString())
            escapedHtml.append(" -->\n")
            html.append(escapedHtml)
            PubSubAppDidExportSingleBookmarkMessage(bookmark).sendViaMainHub()
        }
        catch(err: Exception) {
            PubSubAppDidFailToExportSingleBookmarkMessage(bookmark).sendViaMainHub()
        }
    }

    /**
     * Converts special characters into entities, so HTML is valid. (Spaces do not
     * need to be escaped.)
     */
    private fun htmlEscape(text: String): String {
        // The ampersand must be replaced first; otherwise the ampersands in the entities added
        // below would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;") // this, at least, is xml
    }
}
