/*
 * An open JTable whose background and selection background follow the current theme and UI mode.
 * Colors are applied at construction, on each theme-preference message, and on the first addNotify
 * after removeNotify, which had removed the table from PubSubHub.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JTable

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber

open class UserPreferenceAwareTable(backgroundColorLabel: Theme.Label? = null
                                    , selectionBackgroundColorLabel: Theme.Label? = null)
    : JTable(), PubSubSubscriber {

    /**
     * Null arguments fall back to the list-background and selection-background labels.
     */
    val backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.ListBackground
    val selectionBackgroundColorLabel: Theme.Label = selectionBackgroundColorLabel ?: Theme.Label.SelectionBackground

    companion object {
        val topicsOfInterest = setOf(PubSubTopics.userDidModifyPreferredThemeSetting)
    }

    /**
     * Runs after the label initializers above, so setColors sees non-null labels.
     */
    init {
        setColors()
        setUpSubscriptions()
    }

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

    override fun removeNotify() {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() = Companion.topicsOfInterest

    /**
     * Returns true only for the theme-preference topic, while other topics are ignored and return
     * false.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredThemeSetting -> { handleUserDidModifyPreferredThemeSetting(message) }
            else -> return false
        }
        return true
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        setColors()
    }

    /**
     * Foreground and selection foreground are not touched, so they keep whatever the look and feel
     * or a caller set.
     */
    private fun setColors() {
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.theme
        setBackground(theme.getColor(uiMode, backgroundColorLabel.label))
        selectionBackground = theme.getColor(uiMode, selectionBackgroundColorLabel.label)
    }
}
