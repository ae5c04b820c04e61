/*
 * Tests the Add Bookmark dialog inside the running program. Each test opens the dialog by
 * publishing the menu item's topic, then waits for a showing AddBookmarkDialog. It fills the
 * dialog's private fields on the event dispatch thread and clicks its buttons. One test captures
 * the core's bookmark-set success message and then reads the saved row straight from the SQLite
 * file. The other tracks the URL advice text and the Add button after each edit.
 */
package ui

import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.sql.DriverManager
import javax.swing.JButton
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.bookmarks.add.AddBookmarkDialog
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import org.junit.jupiter.api.Test
import ui.ProgramUnderTest.awaitOnUi
import net.peldenex.momijicore.pubsub.PubSubTopics as CorePubSubTopics

class AddBookmarkDialogTest {
    /**
     * Reading this forces ProgramUnderTest's lazy start, so the shared program is up before any
     * dialog is requested.
     */
    private val mainWindow = ProgramUnderTest.mainWindow

    /** Opens the dialog as the Bookmarks menu's "Add Bookmark..." item does and waits for it. */
    private fun openDialog(): AddBookmarkDialog {
        // The dialog takes a URL from the clipboard; text that is no URL leaves the field empty.
        SwingUtilities.invokeAndWait {
            // This must run before the menu message; otherwise a URL left on the clipboard could
            // prefill the field and break the empty-field checks.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection("no url here"), null)
        }
        PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectAddBookmarkMenuItem)
        var dialog: AddBookmarkDialog? = null
        assertTrue(awaitOnUi {
            // Only a showing dialog counts, so a dialog that an earlier test left undisposed is
            // not picked up.
            dialog = Window.getWindows().filterIsInstance<AddBookmarkDialog>().firstOrNull { it.isShowing }
            dialog != null
        })
        return dialog!!
    }

    /** The dialog keeps its fields private; they are read by name. */
    private inline fun <reified T> AddBookmarkDialog.component(name: String): T =
        AddBookmarkDialog::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

    @Test
    fun `Add stores the typed bookmark in the bookmarks database`() {
        // The listener fills this list; single() below also fails if the add was published more
        // than once.
        val stored = mutableListOf<Bookmark>()
        val listener = object : PubSubSubscriber {
            override fun setUpSubscriptions() = PubSubHub.add(this)
            override fun getTopicsOfInterest(): Set<PubSubTopic> = setOf(CorePubSubTopics.appDidSucceedToSetBookmark)
            override fun didReceive(message: PubSubMessage): Boolean {
                stored += (message as PubSubAppDidSucceedToSetBookmarkMessage).bookmark
                return true
            }
        }
        // The listener subscribes before the dialog opens, so no success message can be missed.
        listener.setUpSubscriptions()
        try {
            AppProperties.lazyLoadProperties().setRemoveTrackingQueryParametersFromUrls(true)
            AppProperties.lazyLoadProperties().setPreferToAddPrivateBookmarks(true)
            val dialog = openDialog()
            SwingUtilities.invokeAndWait {
                dialog.component<JTextField>("nameTextField").text = "Maple leaves"
                dialog.component<JTextField>("urlTextField").text = "https://example.org/maple?utm_source=news&id=7"
                // The assertion below expects this to become [autumn, maple]: lowercased, with
                // "the" dropped.
                dialog.component<JTextField>("tagsTextField").text = "Autumn the maple"
                dialog.component<JButton>("addButton").doClick()
            }
            // The test waits for the dialog to close as well, so a later test cannot find it still
            // showing.
            assertTrue(awaitOnUi { stored.isNotEmpty() && !dialog.isShowing })
        } finally {
            // The listener is removed even when an assertion fails, so later saves don't land in
            // this list.
            PubSubHub.remove(listener)
        }

        val bookmark = stored.single()
        assertEquals("Maple leaves", bookmark.title)
        assertEquals("https://example.org/maple?id=7", bookmark.url)
        assertEquals(listOf("autumn", "maple"), bookmark.tags)
        val dbPath = "${EnvironmentUtils.getPerUserMomijiDataFolderPath()}/momiji-bookmarks.db"
        DriverManager.getConnection("jdbc:sqlite:$dbPath").use { connection ->
            val query = connection.prepareStatement("SELECT private, url_id FROM Bookmarks WHERE uuid = ?")
            // Rows are keyed by the UUID as bytes; assertNotNull fails if the saved bookmark has
            // no UUID.
            query.setBytes(1, UuidUtils.getAsByteArray(assertNotNull(bookmark.uuid).toString()))
            val row = query.executeQuery()
            assertTrue(row.next())
            assertEquals(1, row.getInt(1))
            assertTrue(row.getInt(2) > 0)
        }
    }

    @Test
    fun `the URL advice follows validation and only a valid URL enables Add`() {
        val dialog = openDialog()
        val locale = LocaleManager.getPreferredLocale()
        // Expected texts are looked up for the preferred locale, with English fallbacks, so the
        // checks hold in any preferred language.
        val input = UIResourceUtil.getLocalizedText("text.add-bookmark-dialog.url-advice-label-input", locale, "Input a URL above")
        val invalid = UIResourceUtil.getLocalizedText("text.add-bookmark-dialog.url-advice-label-invalid", locale, "Invalid URL")
        val valid = UIResourceUtil.getLocalizedText("text.add-bookmark-dialog.url-advice-label-valid", locale, "Valid URL")
        // Each assertion follows its assignment directly, so the dialog must update while the text
        // is being set.
        SwingUtilities.invokeAndWait {
            val url = dialog.component<JTextField>("urlTextField")
            val advice = dialog.component<JTextArea>("urlAdviceLabel")
            val add = dialog.component<JButton>("addButton")
            assertEquals("", url.text)
            assertFalse(add.isEnabled)

            url.text = "example.org/maple" // no scheme, so no host
            assertEquals(invalid, advice.text)
            assertFalse(add.isEnabled)

            url.text = "https://example.org/maple"
            assertEquals(valid, advice.text)
            assertTrue(add.isEnabled)

            // Clearing the field brings back the prompt text rather than the invalid message.
            url.text = ""
            assertEquals(input, advice.text)
            assertFalse(add.isEnabled)

            dialog.component<JButton>("cancelButton").doClick()
        }
        assertTrue(awaitOnUi { !dialog.isShowing })
    }
}
