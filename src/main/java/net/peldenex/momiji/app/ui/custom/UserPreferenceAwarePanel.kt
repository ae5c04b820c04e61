/*
 * A JPanel that takes its background and foreground colors from the current theme and UI mode, and
 * resets them whenever a theme or language preference change is published. It subscribes to the
 * hub on construction and unsubscribes when removed from its parent. When it is added back after a
 * removal, it subscribes again and re-reads the colors. Subclasses extend the refresh by
 * overriding updatePanel.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JPanel

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

open class UserPreferenceAwarePanel(
    backgroundColorLabel: Theme.Label? = null,
    foregroundColorLabel: Theme.Label? = null
) : JPanel(), PubSubSubscriber {

    companion object {
        val topicsOfInterest = setOf(
            PubSubTopics.userDidModifyPreferredThemeSetting,
            PubSubTopics.userDidModifyPreferredLanguageSetting,
        )
    }

    /**
     * This is a var, so callers may swap the label, but the new color shows only on the next
     * updatePanel call.
     */
    var backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.PaneBackground
    var foregroundColorLabel: Theme.Label = foregroundColorLabel ?: Theme.Label.RegularLabelForeground

    /**
     * Only removeNotify sets this, so the first addNotify after construction does not subscribe
     * again on top of the init subscription.
     */
    private var isDetached = false

    init {
        // This runs before any subclass fields are initialized, so an override of updatePanel must
        // not rely on them.
        updatePanel()
        setUpSubscriptions()
    }

    override fun removeNotify() {
        // Unsubscribe before Swing's own teardown so a removed panel receives no further messages.
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    override fun addNotify() {
        super.addNotify()
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            updatePanel()
        }
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true for either handled topic and false for any other.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredThemeSetting -> {
                handleUserDidModifyPreferredThemeSetting(message)
                return true
            }

            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                handleUserDidModifyPreferredLanguageSetting(message)
                return true
            }

        }
        return false
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        updatePanel()
    }

    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        // Only updatePanel runs here, so any language-dependent content must come from an override
        // of it.
        updatePanel()
    }

    protected open fun updatePanel() {
        val uiMode = UIModeManager.uiMode
        val theme = UIModeManager.theme

        background = theme.getColor(uiMode, backgroundColorLabel.label)
        foreground = theme.getColor(uiMode, foregroundColorLabel.label)
    }
}
