/*
 * Keeps a Swing list's background, foreground and selection colors matched to the user's theme. It
 * subscribes to PubSubHub for theme changes only, and each theme message reapplies all four colors
 * from the current UIMode and Theme. Both constructors resolve four theme labels with defaults,
 * apply the colors and subscribe. removeNotify unsubscribes, and the next addNotify subscribes
 * again and recolors.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.JList
import javax.swing.ListModel

import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class UserPreferenceAwareList<T> : JList<T>, PubSubSubscriber {

    /**
     * The four theme labels are fixed at construction; null arguments fall back to ListBackground,
     * RegularLabelForeground, SelectionBackground and SelectionForeground.
     */
    val backgroundColorLabel: Theme.Label
    val foregroundColorLabel: Theme.Label
    val selectionBackgroundColorLabel: Theme.Label
    val selectionForegroundColorLabel: Theme.Label

    /* Constructor */

    constructor(backgroundColorLabel: Theme.Label? = null, foregroundColorLabel: Theme.Label? = null, selectionBackgroundColorLabel: Theme.Label? = null, selectionForegroundColorLabel: Theme.Label? = null) :
            super() {

        this.backgroundColorLabel = backgroundColorLabel ?: Theme.Label.ListBackground
        this.foregroundColorLabel = foregroundColorLabel ?: Theme.Label.RegularLabelForeground
        this.selectionBackgroundColorLabel = selectionBackgroundColorLabel ?: Theme.Label.SelectionBackground
        this.selectionForegroundColorLabel = selectionForegroundColorLabel ?: Theme.Label.SelectionForeground

        setColors()
        setUpSubscriptions()
    }

    /**
     * Works like the constructor without a model, but passes dataModel to JList; the model is not
     * touched here.
     */
    constructor(dataModel: ListModel<T>, backgroundColorLabel: Theme.Label? = null, foregroundColorLabel: Theme.Label? = null, selectionBackgroundColorLabel: Theme.Label? = null, selectionForegroundColorLabel: Theme.Label? = null) :
            super(dataModel) {

        this.backgroundColorLabel = backgroundColorLabel ?: Theme.Label.ListBackground
        this.foregroundColorLabel = foregroundColorLabel ?: Theme.Label.RegularLabelForeground
        this.selectionBackgroundColorLabel = selectionBackgroundColorLabel ?: Theme.Label.SelectionBackground
        this.selectionForegroundColorLabel = selectionForegroundColorLabel ?: Theme.Label.SelectionForeground

        setColors()
        setUpSubscriptions()
    }

    /**
     * Kotlin runs this initializer before either constructor body, so the flag is already false
     * when the constructor subscribes. Only removeNotify sets it to true.
     */
    private var isDetached = false

    override fun addNotify()
    {
        super.addNotify()
        // Shown again after a removal: subscribe again and catch up on changes missed meanwhile.
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setColors()
        }
    }

    override fun removeNotify()
    {
        // Leaves the hub first and records the detach so addNotify knows to subscribe again.
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    /* PubSubSubscriber Logic */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredThemeSetting
        )
        fun getTopicsOfInterest(): Set<PubSubTopic> {
            return topicsOfInterest
        }
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        // Returns the single topic, the same set that the companion's getTopicsOfInterest returns.
        return UserPreferenceAwareList.topicsOfInterest
    }


    /* PubSubSubscriber Logic */
    override fun didReceive(message: PubSubMessage): Boolean {

        // Returns true only for the theme topic; any other topic is left unhandled and returns
        // false.
        val topic: PubSubTopic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredThemeSetting) {
            handleUserDidModifyPreferredThemeSetting(message)
            return true
        }

        return false
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        setColors()
    }

    /* Logic */
    private fun setColors() {

        val uiMode: UIMode = UIModeManager.getUIMode()
        val theme: Theme = UIModeManager.getTheme()
        background = theme.getColor(uiMode, backgroundColorLabel.label)
        foreground = theme.getColor(uiMode, foregroundColorLabel.label)
        // Selection colors are set on the list itself, where list cell renderers read them for
        // selected cells.
        selectionBackground = theme.getColor(uiMode, selectionBackgroundColorLabel.label)
        selectionForeground = theme.getColor(uiMode, selectionForegroundColorLabel.label)
    }
}
