package ui

import java.awt.Window
import java.util.TreeMap
import java.util.UUID
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momiji.app.ui.callingcard.about.AboutDialog
import net.peldenex.momiji.app.ui.callingcard.about.AboutDialogController
import net.peldenex.momiji.app.ui.report.ReportResultDialog
import net.peldenex.momiji.app.ui.report.ReportResultDialogController
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.pubsub.PubSubHub
import org.junit.jupiter.api.Test
import ui.ProgramUnderTest.awaitOnUi

class ClosedDialogTest {
    private val mainWindow = ProgramUnderTest.mainWindow

    /**
     * Counts distinct subscriber objects across all topics, so a controller on several topics
     * counts once.
     */
    private fun subscribed(controllerClass: Class<*>) =
        PubSubHub.getTopicToSubscribersMap().values.flatten().distinct().count { controllerClass.isInstance(it) }

    /** Waits for the dialog the program opened and for its named button (kept in a private field) to show, clicks it and waits until the dialog is gone. */
    private fun clickAndAwaitClose(dialogClass: Class<out JDialog>, buttonField: String, beforeClick: () -> Unit = {}) {
        var dialog: JDialog? = null
        assertTrue(awaitOnUi {
            dialog = Window.getWindows().filterIsInstance(dialogClass).firstOrNull { it.isShowing }
            dialog != null
        })
        // Runs once the dialog shows, so messages sent here reach the open dialog's controller.
        beforeClick()
        val field = dialogClass.getDeclaredField(buttonField).apply { isAccessible = true }
        var button: JButton? = null
        // The field may still be null, or its button hidden, until the page holding it is built;
        // poll until it shows.
        assertTrue(awaitOnUi { button = field.get(dialog) as JButton?; button?.isShowing == true })
        SwingUtilities.invokeAndWait { button!!.doClick() }
        // isDisplayable turns false only on dispose, not when merely hidden.
        assertTrue(awaitOnUi { !dialog!!.isDisplayable })
    }

    @Test
    fun `a dialog closed by its controller leaves no controller subscribed`() {
        // Report, as the info panel's Report button does, then Cancel.
        val result = WebResult(UUID.randomUUID(), 0.0, TreeMap(mapOf("en" to "Maple viewing")), "https://maple.example/",
            LinkedHashSet(), TreeMap(), null, true, false, 0, 0, 0, LicenseFactory.getLicenseById(0)!!, false)
        // Sent from the event dispatch thread without waiting, so a modal dialog opened by the
        // handler does not hold up the test thread.
        SwingUtilities.invokeLater { PubSubUserDidElectToReportSearchResultMessage(result).sendViaMainHub() }
        clickAndAwaitClose(ReportResultDialog::class.java, "cancelButton")
        // Polled because the controller may leave the hub only after the dialog is gone.
        assertTrue(awaitOnUi { subscribed(ReportResultDialogController::class.java) == 0 })

        // The calling-card About dialog, closed by its button that shows the program's own card.
        // The button is on the tiers page, which the dialog's own button opens.
        PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectCallingCardAboutMenuItem)
        clickAndAwaitClose(AboutDialog::class.java, "seePath10CallingCardButton") {
            PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToSeeCallingCardTiers)
        }
        assertTrue(awaitOnUi { subscribed(AboutDialogController::class.java) == 0 })
    }
}
