/*
 * Drives bookmark import and export through the main hub as the app does. Each test writes a JSON,
 * XML or Netscape HTML file, sends an import request and waits for the finish message, then reads
 * the stored bookmarks back from searchFrontEndProcessor's bookmark database. The announced count
 * covers every entry read, so entries with a missing or unreadable time are counted but not
 * stored. The HTML test also exports, deletes one bookmark and re-imports the export, to show that
 * its fields survive the round trip.
 */
package core

import java.io.File
import java.nio.file.Files

import kotlin.test.assertEquals
import kotlin.test.assertTrue

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailBookmarkImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkExportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToDeleteBookmarkMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubMessage
import org.junit.jupiter.api.Test

class BookmarkImportExportTest {
    /**
     * A new temporary folder is made for each test instance, so file names may repeat across
     * tests.
     */
    private val folder: File = Files.createTempDirectory("momiji-bookmark-files").toFile()

    /**
     * singleOrNull gives null both when no bookmark has the URL and when more than one has it.
     */
    private fun stored(url: String): Bookmark? =
        CoreHarness.searchFrontEndProcessor.bookmarksDbManager.getAllBookmarks(null).singleOrNull { it.url == url }

    /** Imports the file through BookmarkImportFrontEnd and returns the count it announced. */
    private fun import(file: File): Int {
        // The harness is built first so the front ends are subscribed before the request is sent.
        CoreHarness.start()
        // Both topics are recorded. The count message arrives while await is waiting for the
        // finish, and await keeps it in the recorder's list, where drain then finds it. single
        // throws unless exactly one count was announced.
        Recorder(PubSubTopics.appDidDetermineCountOfBookmarksToImport, PubSubTopics.appDidFinishBookmarkImporting).use { recorder ->
            PubSubAppDidRequestBookmarkImportingMessage(file.absolutePath).sendViaMainHub()
            recorder.await<PubSubMessage>(PubSubTopics.appDidFinishBookmarkImporting)
            return recorder.drain().filterIsInstance<PubSubAppDidDetermineCountOfBookmarksToImportMessage>().single().count
        }
    }

    /**
     * Times are compared at minute precision, so the expected value goes through the same
     * conversion.
     */
    private val minute = DateTimeUtils.getMinutePrecisionTimestamp(DateTimeUtils.parseISO8601DateTime("2024-05-06T07:08:00Z"))

    @Test
    fun `a JSON export is imported`() {
        val file = File(folder, "pinboard.json")
        file.writeText("""[
            {"href":"https://json.example/one","description":"Tea &amp; cakes","tags":"tea cakes","time":"2024-05-06T07:08:00Z","shared":"no"},
            {"href":"https://json.example/two","description":"Second","tags":"second","time":"2024-05-06T07:08:00Z","shared":"yes"},
            {"href":"https://json.example/incomplete","description":"No time, so skipped","tags":"x","shared":"yes"}
        ]""")

        // Three entries are counted but only two are stored; the entry without a time is skipped.
        assertEquals(3, import(file))

        val one = stored("https://json.example/one")!!
        assertEquals("Tea & cakes", one.title)
        assertEquals(listOf("cakes", "tea"), one.tags.sorted())
        // "shared":"no" is read as private and "yes" as not private.
        assertTrue(one.isPrivate)
        assertEquals(minute, one.addedTimestamp)
        assertEquals(false, stored("https://json.example/two")!!.isPrivate)
        assertEquals(null, stored("https://json.example/incomplete"))

        // A byte-order mark and a line break before the array, as editors save it.
        val saved = File(folder, "saved.json")
        saved.writeText("\uFEFF\n[{\"href\":\"https://json.example/saved\",\"description\":\"Saved\",\"tags\":\"s\",\"time\":\"2024-05-06T07:08:00Z\",\"shared\":\"yes\"}]")
        // A count of 1 shows that the mark and the line break did not stop the array from being
        // read.
        assertEquals(1, import(saved))
        assertEquals("Saved", stored("https://json.example/saved")!!.title)
    }

    @Test
    fun `an XML export is imported`() {
        val file = File(folder, "pinboard.xml")
        file.writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <posts user="someone">
              <post href="https://xml.example/one" description="Rivers &amp; bridges" tag="rivers bridges" time="2024-05-06T07:08:00Z" shared="no"/>
              <post href="https://xml.example/two" description="Bad time" tag="bad" time="yesterday" shared="yes"/>
            </posts>""")

        // Both posts are counted, but the one whose time is "yesterday" cannot be parsed and is
        // not stored.
        assertEquals(2, import(file))

        val one = stored("https://xml.example/one")!!
        // Entities in the attributes are decoded in the stored title, and the space-separated tag
        // attribute is split into separate tags.
        assertEquals("Rivers & bridges", one.title)
        assertEquals(listOf("bridges", "rivers"), one.tags.sorted())
        assertTrue(one.isPrivate)
        assertEquals(minute, one.lastModifiedTimestamp)
        assertEquals(null, stored("https://xml.example/two"))
    }

    @Test
    fun `bookmarks are exported as Netscape HTML and the export imports back`() {
        val source = File(folder, "browser.html")
        source.writeText("""<!DOCTYPE NETSCAPE-Bookmark-file-1>
            <DL><p>
            <DT><A HREF="https://html.example/one" ADD_DATE="1714979280" LAST_MODIFIED="1714979400" PRIVATE="1" TAGS="lanterns,festival">Lanterns &lt;festival&gt;</A>
            <DT><A HREF="https://html.example/two" ADD_DATE="1714979280">Second link</A>
            </DL><p>""")
        // In this format TAGS is comma-separated, and PRIVATE="1" marks the bookmark private.
        assertEquals(2, import(source))
        val one = stored("https://html.example/one")!!
        assertEquals("Lanterns <festival>", one.title)
        assertEquals(listOf("festival", "lanterns"), one.tags.sorted())
        assertTrue(one.isPrivate)
        assertEquals(DateTimeUtils.getMinutePrecisionTimestamp(1714979400.0), one.lastModifiedTimestamp)
        // Without LAST_MODIFIED the add date is used.
        assertEquals(stored("https://html.example/two")!!.addedTimestamp, stored("https://html.example/two")!!.lastModifiedTimestamp)

        val export = File(folder, "export.html")
        Recorder(PubSubTopics.appDidFinishBookmarkExporting).use { recorder ->
            PubSubAppDidRequestBookmarkExportingMessage(export.absolutePath).sendViaMainHub()
            recorder.await<PubSubMessage>(PubSubTopics.appDidFinishBookmarkExporting)
        }
        val html = export.readText()
        assertTrue(html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"))
        assertTrue(html.contains("HREF=\"https://html.example/one\""), html)
        // The export escapes the title again and follows each link with the bookmark's uuid in an
        // HTML comment.
        assertTrue(html.contains(">Lanterns &lt;festival&gt;</A> <!-- ${one.uuid} -->"), html)

        // Deleted, then restored from the exported file with the same fields.
        Recorder(PubSubTopics.appDidSucceedToDeleteBookmark).use { recorder ->
            PubSubAppDidRequestToDeleteBookmarkMessage(one.uuid.toString(), "export-test").sendViaMainHub()
            // The test waits for the deletion to succeed before checking that the URL is gone.
            recorder.await<PubSubAppDidSucceedToDeleteBookmarkMessage>(PubSubTopics.appDidSucceedToDeleteBookmark)
        }
        assertEquals(null, stored("https://html.example/one"))
        import(export)
        val restored = stored("https://html.example/one")!!
        // Comparing two lists shows every field when one of them differs; the uuid itself is not
        // compared.
        assertEquals(listOf(one.title, one.tags.sorted(), one.isPrivate, one.addedTimestamp, one.lastModifiedTimestamp),
            listOf(restored.title, restored.tags.sorted(), restored.isPrivate, restored.addedTimestamp, restored.lastModifiedTimestamp))
    }

    @Test
    fun `a missing file fails the import`() {
        // The import helper is not used here because it waits for the finish topic and a count,
        // while this case expects only the failure message.
        CoreHarness.start()
        val missing = File(folder, "missing.json").absolutePath
        Recorder(PubSubTopics.appDidFailBookmarkImporting).use { recorder ->
            PubSubAppDidRequestBookmarkImportingMessage(missing).sendViaMainHub()
            val failure = recorder.await<PubSubAppDidFailBookmarkImportingMessage>(PubSubTopics.appDidFailBookmarkImporting)
            assertEquals(missing, failure.filePath)
            assertEquals(PubSubAppDidFailBookmarkImportingMessage.ErrorCode.NonExistentFile, failure.errorCode)
        }
    }
}
