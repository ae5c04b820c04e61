/*
 * Drives the running main window of the program under test through Swing and the pub-sub hub,
 * checking what each action makes visible. Every test reads the window shared through
 * ProgramUnderTest, so tests that need a fresh tab or a known position set it up first rather than
 * assuming an empty window. Swing state is read and changed only inside invokeAndWait or
 * awaitOnUi, and asynchronous results are awaited instead of read once. The last tests check
 * single-instance locking, both inside this JVM and from a child JVM started with SecondProcess.
 */
package ui

import com.formdev.flatlaf.extras.FlatSVGIcon
import core.Recorder
import it.sauronsoftware.junique.AlreadyLockedException
import it.sauronsoftware.junique.JUnique
import java.awt.Point
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.PubSubTopics as CorePubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillDownloadIndexFileMessage
import net.peldenex.momiji.app.ui.custom.PerLongProcessDetailsPanel
import net.peldenex.momiji.app.ui.main.LongProcessProgressWindow
import net.peldenex.momiji.app.ui.main.MainWindow
import net.peldenex.momiji.app.ui.main.SearchResultPane
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.CallingCardEdition
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.pubsub.PubSubHub
import org.junit.jupiter.api.Test
import ui.ProgramUnderTest.awaitOnUi

class MainWindowTest {
    private val window = ProgramUnderTest.mainWindow

    @Test
    fun `the main window opens showing its search field and its first tab`() {
        assertTrue(awaitOnUi { window.isShowing && window.searchTextField!!.isShowing })
        // Tab components and titles are Swing state, so they are read on the event dispatch
        // thread.
        SwingUtilities.invokeAndWait {
            val tabs = window.searchResultsTabbedPane!!
            assertTrue(tabs.isShowing)
            assertIs<SearchResultPane>(tabs.getComponentAt(0))
            assertEquals("New", tabs.getTitleAt(0))
        }
    }

    @Test
    fun `a search typed into the field reaches the results list of the open tab`() {
        // In a tab of its own, opened the way the toolbar's New Tab button does it.
        var tabCount = 0
        // The tab count is taken before the click so the check below holds however many tabs
        // earlier tests left open; the new tab is expected at index tabCount and selected.
        SwingUtilities.invokeAndWait {
            tabCount = window.searchResultsTabbedPane!!.tabCount
            window.toolBarNewSearchTabButton!!.doClick()
        }
        assertTrue(awaitOnUi {
            window.searchResultsTabbedPane!!.let { it.tabCount == tabCount + 1 && it.selectedIndex == tabCount }
        })

        SwingUtilities.invokeAndWait {
            window.searchTextField!!.text = "wikipedia maple"
            // postActionEvent fires the field's action listeners just as pressing Enter does.
            window.searchTextField!!.postActionEvent() // Enter
        }

        // The site searches answer every query locally; the Wikipedia one links the article.
        val pane = { window.searchResultsTabbedPane!!.getComponentAt(tabCount) as SearchResultPane }
        assertTrue(awaitOnUi {
            val model = pane().resultsList!!.model
            (0 until model.size).any {
                (model.getElementAt(it) as? SiteSearchResult)?.url?.endsWith("wikipedia.org/wiki/maple") == true
            }
        })
        SwingUtilities.invokeAndWait {
            val title = window.searchResultsTabbedPane!!.getTitleAt(tabCount)
            // The title is the query followed by the result count, e.g. five results give
            // "wikipedia maple (5)".
            assertEquals("wikipedia maple (${pane().resultsList!!.model.size})", title)
        }
    }

    @Test
    fun `with confirmation turned off, a bookmark the user deletes is deleted at once`() {
        // With confirmation off no dialog appears, so the delete request should lead straight to
        // the success message.
        AppProperties.lazyLoadProperties().setPreferToConfirmBeforeDeletingBookmarks(false)
        val uuid = UUID.randomUUID()
        // The recorder is set up before the request goes out, so a quick reply is not missed; use
        // closes it afterwards.
        Recorder(CorePubSubTopics.appDidSucceedToDeleteBookmark).use { recorder ->
            PubSubUserDidElectToDeleteBookmarkMessage(uuid, "main-window-delete").sendViaMainHub()
            // Matching on this test's own UUID keeps any other deletion from satisfying the wait.
            recorder.await<PubSubAppDidSucceedToDeleteBookmarkMessage>(CorePubSubTopics.appDidSucceedToDeleteBookmark) {
                it.uuid == uuid.toString()
            }
        }
    }

    @Test
    fun `running processes show on the toolbar, and their popup opens under the expand button sized to them`() {
        val panel = window.longProcessProgressView!!
        // single() fails if the toolbar panel holds no progress bar or more than one.
        val bar = { panel.components.filterIsInstance<JProgressBar>().single() }
        // An export has no count at first, so the bar runs without a percent.
        PubSubHub.sendBasicMessage(CorePubSubTopics.appWillBeginBookmarkExporting)
        assertTrue(awaitOnUi { panel.isVisible && bar().isIndeterminate })

        PubSubAppWillDownloadIndexFileMessage("popup.mif").sendViaMainHub()
        assertTrue(awaitOnUi { !bar().isIndeterminate })
        var button: JButton? = null
        // The window is moved to a known spot and the move is awaited, since placement may lag
        // behind setLocation.
        SwingUtilities.invokeAndWait { window.setLocation(120, 80) }
        assertTrue(awaitOnUi { window.locationOnScreen == Point(120, 80) })
        SwingUtilities.invokeAndWait {
            button = findButton(panel)!!
            button!!.doClick()
        }
        val popup = Window.getWindows().filterIsInstance<LongProcessProgressWindow>().single { it.isVisible }
        // The popup's right edge lines up with the button's right edge and its top with the
        // button's top, e.g. a 30-wide button at x 500 puts a 350-wide popup at x 180.
        assertTrue(awaitOnUi {
            popup.location == Point(button!!.locationOnScreen.x + button!!.width - 350, button!!.locationOnScreen.y)
        })
        // A third process joins the open popup, which grows to hold its panels.
        PubSubAppWillDownloadIndexFileMessage("popup2.mif").sendViaMainHub()
        val panels = {
            (popup.contentPane.getComponent(0) as java.awt.Container).components.filterIsInstance<PerLongProcessDetailsPanel>()
        }
        // Three panels: the export and the two downloads.
        assertTrue(awaitOnUi { panels().size == 3 })
        // Height is the panels' preferred heights plus 40, e.g. three 60-high panels give 220.
        assertTrue(awaitOnUi { popup.height == panels().sumOf { it.preferredSize.height } + 40 })

        // 1.0 marks each download complete; once the export also finishes, no process is left, so
        // both the toolbar panel and the popup should hide.
        PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage("popup.mif", 1.0).sendViaMainHub()
        PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage("popup2.mif", 1.0).sendViaMainHub()
        PubSubHub.sendBasicMessage(CorePubSubTopics.appDidFinishBookmarkExporting)
        assertTrue(awaitOnUi { !panel.isVisible && !popup.isVisible })
    }

    @Test
    fun `a calling card without a favicon shows the globe, not the favicon of the card shown before it`() {
        val png = File(ProgramUnderTest.home, "favicon.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        // A performer that does nothing and returns null is enough for a card built only to be
        // shown.
        val noDeepFields = object : ActionPerformer {
            override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? = null
        }
        // Only the favicon map differs between the two cards built here.
        fun card(favicon: Map<String, String>?) = CallingCardResult(
            noDeepFields, UUID.randomUUID(), 0.0, CallingCardEdition.Full, TreeMap(mapOf("en" to "Card")),
            CallingCardCustomerTier.Full, favicon, mapOf(), mapOf(), null, mapOf("en" to ThreeList()), TreeMap(), 0, 0, 0
        )
        val pane = window.searchResultsTabbedPane!!.getComponentAt(0) as SearchResultPane
        val favicon = { pane.fullCallingCardInfoPanel!!.lazyInitFavicon(pane.fullCallingCardInfoPanel!!) }
        SwingUtilities.invokeAndWait { pane.showInfoPanelFor(card(mapOf("en" to png.toURI().toString())), pane.search) }
        // The file favicon is awaited, while the globe below is checked at once in the same EDT
        // task that shows the card.
        assertTrue(awaitOnUi { favicon().icon !is FlatSVGIcon })

        SwingUtilities.invokeAndWait {
            pane.showInfoPanelFor(card(null), pane.search)
            assertIs<FlatSVGIcon>(favicon().icon)
        }
    }

    @Test
    fun `a second main window in this process shows why and is refused`() {
        var failure: Throwable? = null
        // invokeLater, not invokeAndWait: the constructor blocks on a modal dialog, so waiting for
        // it would stop the test from ever pressing that dialog's button.
        SwingUtilities.invokeLater {
            try {
                MainWindow(Constants.appName)
            } catch (ex: Throwable) {
                failure = ex
            }
        }
        // The message dialog is modal; pressing its button lets construction go on to refuse.
        var dialog: JDialog? = null
        assertTrue(awaitOnUi {
            dialog = Window.getWindows().filterIsInstance<JDialog>()
                .firstOrNull { it.isShowing && it.isModal && it.owner !== window }
            dialog != null
        })
        SwingUtilities.invokeAndWait { findButton(dialog!!)!!.doClick() }
        assertTrue(awaitOnUi { failure != null })
        // After the dialog is dismissed the constructor is expected to throw
        // IllegalStateException.
        assertIs<IllegalStateException>(failure)
    }

    @Test
    fun `another process asking for the lock the main window holds gets AlreadyLockedException`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM shares this JVM's class path and the test home as user.home, and receives
        // the app id to lock on.
        val process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"),
            "-Duser.home=${ProgramUnderTest.home.absolutePath}",
            SecondProcess::class.java.name, Constants.appId
        ).redirectErrorStream(true).start()
        // waitFor returns false if the child is still running after 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        // Standard error is merged into this stream, so any stack trace from the child shows up in
        // the mismatch.
        assertEquals("AlreadyLockedException", process.inputStream.bufferedReader().readText().trim())
    }

    /**
     * Searches depth first and returns the first JButton in component order, or null if there is
     * none.
     */
    private fun findButton(container: java.awt.Container): JButton? {
        for (child in container.components) {
            if (child is JButton) return child
            if (child is java.awt.Container) findButton(child)?.let { return it }
        }
        return null
    }
}

/** Run in a second JVM: asks for the lock as MainWindow does and prints what happened. */
object SecondProcess {
    /**
     * JvmStatic gives the object a real static main, so the child JVM can start it by class name.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // Throws AlreadyLockedException when another process already holds the lock under this
            // id.
            JUnique.acquireLock(args[0])
            print("acquired")
        } catch (ex: AlreadyLockedException) {
            print("AlreadyLockedException")
        }
    }
}
