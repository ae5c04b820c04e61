/*
 * Presents the per-process details as a dialog owned by the main frame, titled with localized text
 * that falls back to "Processes". Closing it first tells the owning LongProcessProgressPanel
 * through windowIsDisposing, then disposes the dialog. It subscribes to PubSubHub on construction
 * and reloads its title whenever the preferred language setting changes.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Dimension
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.WindowConstants
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class LongProcessProgressWindow(owner: Frame, private val panel: LongProcessProgressPanel): JDialog(owner), PubSubSubscriber {
    companion object {
        private val topicsOfInterest = setOf(
                PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }
    init {
        val locale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("dialog.processes-title", locale, "Processes")
        setTitle(title)
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        addWindowListener(object: WindowAdapter() {
            // Runs before disposal, so the panel drops its reference to this dialog before it goes
            // away.
            override fun windowClosing(e: WindowEvent?) {
                panel.windowIsDisposing()
                e?.window?.dispose()
            }
        })
        // Default 350x90 size; LongProcessProgressPanel replaces all three values with a height
        // fitted to its content.
        minimumSize = Dimension(350, 90)
        preferredSize = Dimension(350, 90)
        maximumSize = Dimension(350, 90)
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for the language-setting topic.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        return when (topic) {
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                handleUserDidModifyPreferredLanguageSetting(message); true
            }
            else -> {
                false
            }
        }
    }

    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        // Reload dialog title
        resetTitleText()
    }

    private fun resetTitleText() {
        // The locale is read again on each call, so the title follows the latest setting.
        val preferredLocale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("dialog.processes-title", preferredLocale, "Processes")
        setTitle(title)
    }
}
