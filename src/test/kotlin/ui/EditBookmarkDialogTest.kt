/*
 * Checks that a bookmark can be edited right after it is added. The test subscribes to both
 * outcomes of a bookmark set and collects them in a blocking queue. It publishes an add request
 * and waits for success. It then publishes an edit request for a WebResult built from that
 * bookmark, finds the showing EditBookmarkDialog, renames the bookmark and clicks Edit. Finally it
 * expects a second success that carries the new title.
 */
package ui

import java.awt.Window
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momiji.app.ui.bookmarks.edit.EditBookmarkDialog
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToEditBookmarkMessage
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import org.junit.jupiter.api.Test
import ui.ProgramUnderTest.awaitOnUi

class EditBookmarkDialogTest {
    /**
     * Reading this starts the shared program if no earlier test has.
     */
    private val mainWindow = ProgramUnderTest.mainWindow

    @Test
    fun `an edit right after adding is saved`() {
        // A blocking queue lets the test thread wait, with a timeout, for outcomes that the hub
        // delivers on any thread.
        val outcomes = LinkedBlockingQueue<PubSubMessage>()
        val listener = object : PubSubSubscriber {
            override fun setUpSubscriptions() = PubSubHub.add(this)
            // The failure topic is included so that a failed save shows up as a wrong outcome
            // instead of a timeout.
            override fun getTopicsOfInterest(): Set<PubSubTopic> =
                setOf(PubSubTopics.appDidSucceedToSetBookmark, PubSubTopics.appDidFailToSetBookmark)
            override fun didReceive(message: PubSubMessage): Boolean = outcomes.add(message)
        }
        listener.setUpSubscriptions()
        try {
            val added = Bookmark(null, "Maple leaves", "https://example.org/maple", arrayListOf("autumn"), false)
            PubSubAppDidRequestSetBookmarkMessage(added, "test").sendViaMainHub()
            // poll returns null after 20 seconds, which also fails the is-check.
            assertTrue(outcomes.poll(20, TimeUnit.SECONDS) is PubSubAppDidSucceedToSetBookmarkMessage)

            // The bookmark's result as the list shows it after the add (MainWindowController).
            val result = WebResult(added.uuid!!, 0.0, TreeMap(mapOf("" to added.title)), added.url,
                LinkedHashSet(added.tags), TreeMap(), null, false, false, added.addedTimestamp,
                added.lastModifiedTimestamp, 0, LicenseFactory.getLicenseById(0)!!, false)
            PubSubUserDidElectToEditBookmarkMessage(result, "test").sendViaMainHub()
            var dialog: EditBookmarkDialog? = null
            assertTrue(awaitOnUi {
                dialog = Window.getWindows().filterIsInstance<EditBookmarkDialog>().firstOrNull { it.isShowing }
                dialog != null
            })
            SwingUtilities.invokeAndWait {
                dialog!!.field<JTextField>("nameTextField").text = "Red maple leaves"
                dialog!!.field<JButton>("editButton").doClick()
            }
            // assertNotNull fails on timeout and returns the message, so the title can be read
            // below.
            val outcome = assertNotNull(outcomes.poll(20, TimeUnit.SECONDS))
            assertTrue(outcome is PubSubAppDidSucceedToSetBookmarkMessage)
            assertEquals("Red maple leaves", outcome.bookmark.title)
        } finally {
            // The listener is removed even on failure, so later tests' saves don't pile up in this
            // queue.
            PubSubHub.remove(listener)
        }
    }

    private inline fun <reified T> EditBookmarkDialog.field(name: String): T =
        EditBookmarkDialog::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }
}
