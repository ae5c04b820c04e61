/*
 * A JProgressBar whose background and foreground follow the current theme and UI mode, reapplied
 * each time a theme preference change is published. It subscribes on construction and drops the
 * subscription when removed from the hierarchy. When added back, it subscribes again and refreshes
 * its colors. It ignores language changes, and its two color labels are fixed at construction.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JProgressBar

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class UserPreferenceAwareProgressBar(
    backgroundColorLabel: Theme.Label? = null,
    foregroundColorLabel: Theme.Label? = null
) : JProgressBar(), PubSubSubscriber {

    companion object {
        val topicsOfInterest = setOf(
            PubSubTopics.userDidModifyPreferredThemeSetting,
        )
    }

    private val backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.PaneBackground
    /**
     * Defaults to the toolbar button foreground rather than the regular label foreground.
     */
    private val foregroundColorLabel: Theme.Label = foregroundColorLabel ?: Theme.Label.ToolbarButtonForeground

    init {
        setColors()
        setUpSubscriptions()
    }

    /**
     * This is assigned after the init block, which never reads it; only removeNotify sets it to
     * true, so the first addNotify leaves the init subscription alone.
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

    override fun removeNotify() {
        // Unsubscribe before Swing's teardown so no theme message reaches a bar that is no longer
        // shown.
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Only the theme topic is handled and returns true; any other topic returns false.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredThemeSetting -> {
                handleUserDidModifyPreferredThemeSetting(message)
                return true
            }
        }
        return false
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        setColors()
    }

    /**
     * Mode and theme are read afresh on each call, so the bar matches the settings current at the
     * last call.
     */
    private fun setColors() {
        val uiMode = UIModeManager.uiMode
        val theme = UIModeManager.theme

        background = theme.getColor(uiMode, backgroundColorLabel.label)
        foreground = theme.getColor(uiMode, foregroundColorLabel.label)
    }
}
