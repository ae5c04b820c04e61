package net.peldenex.momiji.app.ui.custom

import javax.swing.JCheckBox

import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * A checkbox that does not display a box, due to the installed Look and Feel (LaF), but takes on
 * the appearance of a toggle button
 *
 * Provide this class with both a checked and unchecked icon. Otherwise, nothing will display -
 * so make sure to provide icons that are themed as well.
 */
class UserPreferenceAwareCheckbox : JCheckBox, PubSubSubscriber {
    private val location: String
    private val fallBackText: String
    val backgroundColorLabel: Theme.Label
    val foregroundColorLabel: Theme.Label
    val uncheckedIconFilename: String
    val checkedIconFilename: String

    companion object {
        val topicsOfInterest: Set<PubSubTopic> = setOf(
                PubSubTopics.userDidModifyPreferredLanguageSetting,
                PubSubTopics.userDidModifyPreferredThemeSetting
        )
    }

    /**
     * Use this constructor if you want this checkbox to refresh its text upon a language preference change
     * by the user.
     *
     * @param forLocation the "path" to the string entry we want to look up for this particular control.
     *
     * @param forFallbackText the "Text" to use if the resource cannot be found or the path was malformed.
     *
     * @param forBackgroundColorLabel optional - if omitted, the standard background color (same as the main pane)
     * will be chosen
     *
     * @param forForegroundColorLabel optional - labels default to a "regular" text color
     *
     * @param forCheckedIconFilename icon to show when checkbox is checked
     *
     * @param forUncheckedIconFilename icon to show when checkbox is not checked
     */
    constructor (forLocation: String,
                 forFallbackText: String = "(unspecified fallback text at $forLocation)",
                 forBackgroundColorLabel: Theme.Label? = null,
                 forForegroundColorLabel: Theme.Label? = null,
                 forUncheckedIconFilename: String,
                 forCheckedIconFilename: String) : super() {
        location = forLocation
        fallBackText = forFallbackText

        // When no background label is given, the pane background is used, so the toggle blends
        // into its container.
        backgroundColorLabel = if (forBackgroundColorLabel != null) {
            forBackgroundColorLabel
        } else {
            Theme.Label.PaneBackground
        }

        foregroundColorLabel = if (forForegroundColorLabel != null) {
            forForegroundColorLabel
        } else {
            Theme.Label.RegularLabelForeground
        }

        uncheckedIconFilename = forUncheckedIconFilename
        checkedIconFilename = forCheckedIconFilename

        // Colours are set before the text so that both icons exist before anything is shown.
        // Without icons the box draws nothing under the installed look and feel.
        setColors()
        setLocaleAwareText()
        setUpSubscriptions()
    }

    private var isDetached = false

    override fun addNotify() {
        super.addNotify()
        // Shown again after a removal: subscribe again and catch up on changes missed meanwhile.
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setLocaleAwareText()
            setColors()
        }
    }

    /**
     * Leaves the hub before Swing teardown. Re-adding the checkbox to a container subscribes it
     * again in addNotify.
     */
    override fun removeNotify() {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() : Set<PubSubTopic> {
        return UserPreferenceAwareLabel.getTopicsOfInterest()
    }

    /**
     * Only the language and theme topics are handled here. Any other topic returns false.
     */
    override fun didReceive(forMessage: PubSubMessage) : Boolean
    {
        var handled = true

        when (forMessage.topic) {
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                handleUserDidModifyPreferredLanguageSetting(forMessage)
            }
            PubSubTopics.userDidModifyPreferredThemeSetting -> {
                handleUserDidModifyPreferredThemeSetting(forMessage)
            }
            else -> {
                handled = false
            }
        }

        return handled
    }

    /**
     * Handles the "userDidModifyPreferredLanguageSetting" Pub/Sub event
     */
    private fun handleUserDidModifyPreferredLanguageSetting(forMessage: PubSubMessage) {
        setLocaleAwareText()
    }

    /**
     * Unlike the button, there is no empty-location guard, so every refresh looks up the location
     * and falls back to fallBackText.
     */
    private fun setLocaleAwareText() {
        val locale = LocaleManager.getPreferredLocale()
        val localizedText = UIResourceUtil.getLocalizedText(location, locale, fallBackText)
        text = localizedText
    }

    /**
     * Handles the "userDidModifyPreferredThemeSetting" Pub/Sub event
     */
    private fun handleUserDidModifyPreferredThemeSetting(forMessage: PubSubMessage) {
        setColors()
    }

    private fun setColors() {
        val mode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()
        background = theme.getColor(mode, backgroundColorLabel.label)
        foreground = theme.getColor(mode, foregroundColorLabel.label)
        // The unchecked icon is loaded without a foreground tint, while the checked icon is tinted
        // with the theme foreground. Only the checked state follows theme colour changes.
        icon = UIResourceUtil.getSvgIcon(uncheckedIconFilename)
        selectedIcon = UIResourceUtil.getSvgIcon(checkedIconFilename, color = foreground)
    }
}
