/*
 * Gives a JTabbedPane fixed tab-styling client properties and keeps its background and foreground
 * in step with the current theme and UI mode. Colors are applied at construction, on each
 * theme-preference message, and on the first addNotify after removeNotify, which had dropped the
 * pane from PubSubHub.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Insets

import javax.swing.JTabbedPane

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber

class UserPreferenceAwareTabbedPane(backgroundColorLabel: Theme.Label? = null
                                    , foregroundColorLabel: Theme.Label? = null)
    : JTabbedPane(), PubSubSubscriber {

    /**
     * Null arguments fall back to the toolbar labels.
     */
    val backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.ToolbarBackground
    val foregroundColorLabel: Theme.Label = foregroundColorLabel ?: Theme.Label.ToolbarForeground

    companion object {
        val topicsOfInterest = setOf(PubSubTopics.userDidModifyPreferredThemeSetting)
    }

    init {
        // These string keys take effect only if the installed look and feel reads them; the insets
        // give 20 pixels of left and right padding with none above or below.
        putClientProperty( "JTabbedPane.tabClosable", false )
        putClientProperty("JTabbedPane.showTabSeparators", true)
        putClientProperty("JTabbedPane.tabType", "card")
        putClientProperty("JTabbedPane.tabInsets", Insets(0, 20, 0, 20))
        putClientProperty("JTabbedPane.tabsPopupPolicy", "asNeeded")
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

    /**
     * Leaving the hub here stops theme messages from reaching a pane that is not displayed, and
     * isDetached makes addNotify restore them.
     */
    override fun removeNotify() {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() = Companion.topicsOfInterest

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
     * Sets only background and foreground, leaving the tab styling from the client properties as
     * init set it.
     */
    private fun setColors() {
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.theme
        setBackground(theme.getColor(uiMode, backgroundColorLabel.label))
        setForeground(theme.getColor(uiMode, foregroundColorLabel.label))
    }
}
