/*
 * Provides a text field whose background, text, selection and selected-text colors come from theme
 * labels resolved against the current UI mode. Each label falls back to a fixed default when the
 * constructor gets null, and the labels are read-only afterward. The field subscribes to PubSubHub
 * for theme messages only and reapplies its colors on each one. Removal unsubscribes it, and the
 * next addNotify subscribes again and reapplies the colors.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JTextField

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Unlike the text area, it sets no text, font or editability, so JTextField's own defaults stay in
 * effect.
 */
class UserPreferenceAwareTextField(
    backgroundColorLabel: Theme.Label?=null,
    foregroundColorLabel: Theme.Label?=null,
    selectionColorLabel: Theme.Label?=null,
    selectedTextColorLabel: Theme.Label?=null
): JTextField(), PubSubSubscriber {

    val backgroundColorLabel: Theme.Label
    val foregroundColorLabel: Theme.Label
    val selectionColorLabel: Theme.Label
    val selectedTextColorLabel: Theme.Label

    init {
        if (backgroundColorLabel !=null) {
            this.backgroundColorLabel = backgroundColorLabel
        }
        else {
            this.backgroundColorLabel = Theme.Label.ListBackground
        }
        if (foregroundColorLabel !=null) {
            this.foregroundColorLabel = foregroundColorLabel
        }
        else {
            this.foregroundColorLabel = Theme.Label.RegularLabelForeground
        }
        if (selectionColorLabel!=null) {
            this.selectionColorLabel = selectionColorLabel
        }
        else {
            this.selectionColorLabel = Theme.Label.SelectionBackground
        }
        if (selectedTextColorLabel!=null) {
            this.selectedTextColorLabel = selectedTextColorLabel
        }
        else {
            this.selectedTextColorLabel = Theme.Label.SelectionForeground
        }
        setColors()
        setUpSubscriptions()
    }

    /**
     * Starts false because init already subscribed; this keeps addNotify from adding the field a
     * second time before any removal.
     */
    private var isDetached = false

    override fun addNotify() {
        super.addNotify()
        // Shown again after a removal: subscribe again and catch up on changes missed meanwhile.
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setColors()
        }
    }

    /**
     * Unsubscribing on removal stops theme updates until addNotify subscribes the field again.
     */
    override fun removeNotify() {
        // Unsubscribe when removed from the component hierarchy
        PubSubHub.remove(this)
        // Tells the next addNotify to subscribe again and reapply colors.
        isDetached = true
        super.removeNotify()
    }

    // PubSub subscriber

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return Companion.topicsOfInterest
    }

    /**
     * Handles only the theme topic and returns false for any other message.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredThemeSetting) {
            // The preferred theme changed: refresh the colors.
            handleUserDidModifyPreferredThemeSetting(message)
            return true
        }
        return false
    }

    /**
     * The message payload is not read; setColors fetches the current mode and theme itself.
     */
    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        this.setColors()
    }

    /**
     * Looks up all four colors again on each call, so after a theme or mode change the field shows
     * the colors from the new theme.
     */
    private fun setColors() {
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()
        this.setBackground(theme.getColor(uiMode, this.backgroundColorLabel.label))
        this.setForeground(theme.getColor(uiMode, this.foregroundColorLabel.label))
        this.setSelectionColor(theme.getColor(uiMode, this.selectionColorLabel.label))
        this.setSelectedTextColor(theme.getColor(uiMode, this.selectedTextColorLabel.label))
    }

    companion object {
        /**
         * Only the theme topic, because this class does not localize the field's text.
         */
        val topicsOfInterest: Set<PubSubTopic> = setOf(PubSubTopics.userDidModifyPreferredThemeSetting)

    }
}
