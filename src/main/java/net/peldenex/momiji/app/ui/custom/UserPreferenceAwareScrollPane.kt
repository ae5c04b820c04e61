/*
 * A JScrollPane wrapping the given child, whose own background and vertical scroll bar background
 * follow the current theme and UI mode. Both colors are set on construction and again on each
 * published theme change. The subscription is dropped when the pane leaves the hierarchy. When the
 * pane is added back, the subscription is restored and the colors are refreshed.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Component

import javax.swing.JScrollPane

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class UserPreferenceAwareScrollPane(
    child: Component,
    backgroundColorLabel: Theme.Label? = null,
    scrollbarBackgroundColorLabel: Theme.Label? = null
) : JScrollPane(child), PubSubSubscriber {

    companion object {
        val topicsOfInterest = setOf(
            PubSubTopics.userDidModifyPreferredThemeSetting,
        )
    }

    val backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.PaneBackground
    /**
     * This label is applied only to the vertical scroll bar; the horizontal bar keeps its default
     * background.
     */
    val scrollbarBackgroundColorLabel: Theme.Label = scrollbarBackgroundColorLabel ?: Theme.Label.ListBackground

    init {
        setColors()
        setUpSubscriptions()
    }

    /**
     * This is assigned after init, which never reads it; only removeNotify sets it to true, so the
     * first addNotify does not add a second subscription.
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
        // Unsubscribe before Swing's teardown so a detached pane no longer reacts to theme
        // messages.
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
     * Returns true only for the theme topic; anything else returns false.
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

    private fun setColors() {
        val uiMode = UIModeManager.uiMode
        val theme = UIModeManager.theme

        // Only the scroll pane's own background is set here; the wrapped child is not recolored.
        background =
            theme.getColor(uiMode, backgroundColorLabel.label)
        verticalScrollBar.background = theme.getColor(
            uiMode,
            scrollbarBackgroundColorLabel.label
        )
    }
}
