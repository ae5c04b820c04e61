/*
 * Keeps a Swing combo box's background in step with the user's theme by subscribing to preference
 * topics on PubSubHub and recoloring through setColors when a message arrives. The constructor
 * installs a CellRenderer, applies colors once, then subscribes. removeNotify unsubscribes and
 * marks the box detached, and the next addNotify subscribes again and refreshes, so changes made
 * while it was off screen are caught up. Colors are looked up fresh from UIModeManager's current
 * mode and theme on every call.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList

import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class UserPreferenceAwareComboBox<T> : JComboBox<T>, PubSubSubscriber {

    /**
     * Theme label for the box background; a null constructor argument falls back to
     * ListBackground.
     */
    val backgroundColorLabel: Theme.Label
    private var isIgnoringActions = false
    /**
     * Set by removeNotify so addNotify can tell a re-attachment from the first attachment, which
     * needs no new subscription because the constructor already subscribed.
     */
    private var isDetached = false
    /* Constructor */

    constructor(backgroundColorLabel: Theme.Label? = null) {

        this.backgroundColorLabel = backgroundColorLabel ?: Theme.Label.ListBackground

        // The selection colors are fixed to SelectionBackground and SelectionForeground; only the
        // background label can be chosen.
        renderer = CellRenderer(Theme.Label.SelectionBackground, Theme.Label.SelectionForeground)

        setColors()
        setUpSubscriptions()
    }

    /* Functionality */
    override fun addNotify()
    {
        super.addNotify()
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setLocaleAwareText()
            setColors()
        }
    }

    override fun removeNotify()
    {
        // Leaves the hub before the peer is released and records the detach so addNotify knows to
        // subscribe again.
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    fun setIgnoreActions(ignoreActions: Boolean)
    {
        isIgnoringActions = ignoreActions
    }

    fun isIgnoringActions(): Boolean
    {
        return isIgnoringActions
    }

    /* PubSubSubscriber Logic */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting,
            PubSubTopics.userDidModifyPreferredThemeSetting,
        )
        fun getTopicsOfInterest(): Set<PubSubTopic> {
            return topicsOfInterest
        }
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        // The instance and the companion return the same immutable set, so both report the same
        // two topics.
        return UserPreferenceAwareComboBox.topicsOfInterest
    }


    /* PubSubSubscriber Logic */
    override fun didReceive(message: PubSubMessage): Boolean {

        // Returns true only when the topic is one of the two handled topics, and false for
        // anything else.
        val topic: PubSubTopic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyPreferredThemeSetting) {
            handleUserDidModifyPreferredThemeSetting(message)
            return true
        }

        return false
    }

    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setLocaleAwareText()
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        setColors()
    }

    /* Logic */
    private fun setLocaleAwareText() {
    }

    private fun setColors() {
        // Mode and theme are read at call time, so a theme message only needs to trigger this
        // call.
        val uiMode: UIMode = UIModeManager.getUIMode()
        val theme: Theme = UIModeManager.getTheme()
        background = theme.getColor(uiMode, backgroundColorLabel.label)
    }

    /* Custom Cell renderer */
    class CellRenderer(
        val selectionBackgroundColorLabel: Theme.Label,
        val selectionForegroundColorLabel: Theme.Label
    ) : DefaultListCellRenderer() {

        override fun getListCellRendererComponent(
            list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean
        ): Component? {

            val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            // Components that are not labels come back from the default renderer unchanged and get
            // no theme colors.
            if (c is JLabel) {
                val l: JLabel = c

                val uiMode: UIMode = UIModeManager.getUIMode()
                val theme: Theme = UIModeManager.getTheme()

                // The selection colors are written onto the list itself, not onto the cell, and
                // only while a selected cell is being rendered.
                if (isSelected) {
                    list.selectionBackground = theme.getColor(uiMode, selectionBackgroundColorLabel.label)
                    list.selectionForeground = theme.getColor(uiMode, selectionForegroundColorLabel.label)
                }

                return l
            }

            return c
        }
    }
}
