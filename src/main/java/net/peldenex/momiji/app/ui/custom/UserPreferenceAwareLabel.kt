/*
 * Shows either localized text or a theme-colored SVG icon and keeps both in step with the user's
 * language and theme settings through PubSubHub. The text is looked up by resource location for
 * the preferred locale, with fallBackText as the default, and then placeholder keys from
 * variableTexts are replaced per language. Colors and the icon come from the current UIMode and
 * Theme. Each constructor fills the fields, applies the text and the colors, then subscribes;
 * removeNotify unsubscribes and addNotify subscribes again after a detach.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import javax.swing.JLabel

import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

open class UserPreferenceAwareLabel : JLabel, PubSubSubscriber {

    /**
     * An empty name means no icon. The value is set by the icon constructor or setIconFilename and
     * is read again on every setColors call.
     */
    private var iconFilename : String
    /**
     * Resource location of the text; an empty value turns off all text handling, as in the icon
     * constructor.
     */
    private var location: String
    private var fallBackText: String
    /**
     * Maps each placeholder string that can appear in the localized text to its replacement texts
     * per language.
     */
    private var variableTexts: Map<String, Map<String, String>>?
    private var isDetached = false
    val backgroundColorLabel: Theme.Label
    val foregroundColorLabel: Theme.Label

    /* Constructor */
    constructor(location: String, fallBackText: String, variableTexts: Map<String, Map<String, String>>? = null, backgroundColorLabel: Theme.Label? = null, foregroundColorLabel: Theme.Label? = null) : super() {
        iconFilename = ""
        this.location = location
        this.fallBackText = fallBackText

        // Shows the fallback at once whenever there is a location; setLocaleAwareText below
        // replaces it with the resolved text.
        if (location.isNotEmpty()) {
            text = fallBackText
        }

        this.variableTexts = variableTexts
        this.backgroundColorLabel = backgroundColorLabel ?: Theme.Label.ListBackground
        this.foregroundColorLabel = foregroundColorLabel ?: Theme.Label.RegularLabelForeground

        setLocaleAwareText()
        setColors()
        setUpSubscriptions()
    }

    /**
     * Icon form: no text is ever set, because location stays empty. The width and height, 15 by 15
     * by default, serve as both the preferred size and the SVG render size.
     */
    constructor(iconFilename: String, width: Int = 15, height: Int = 15, backgroundColorLabel: Theme.Label? = null, foregroundColorLabel: Theme.Label? = null) : super() {
        this.preferredSize = Dimension(width, height)
        location = ""
        fallBackText = ""
        variableTexts = null
        this.iconFilename = iconFilename

        this.backgroundColorLabel = backgroundColorLabel ?: Theme.Label.ListBackground
        this.foregroundColorLabel = foregroundColorLabel ?: Theme.Label.RegularLabelForeground

        setLocaleAwareText()
        setColors()
        setUpSubscriptions()
    }

    override fun addNotify()
    {
        super.addNotify()
        // Subscribe again after an earlier removal and catch up on changes missed while detached.
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setLocaleAwareText()
            setColors()
        }
    }

    override fun removeNotify()
    {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    /**
     * Resolves the text again at once, so the new text shows without waiting for a language
     * change.
     */
    fun setLocation(location: String) {
        this.location = location
        setLocaleAwareText()
    }

    /**
     * Only stores the name; the icon is rebuilt on the next setColors call, which runs on a theme
     * change or on re-attachment.
     */
    fun setIconFilename(iconFilename: String) {
        this.iconFilename = iconFilename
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
        return UserPreferenceAwareLabel.topicsOfInterest
    }


    /* PubSubSubscriber Logic */
    override fun didReceive(message: PubSubMessage): Boolean {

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

        if (location.isNotEmpty()) {
            val preferredLocale: String = LocaleManager.getPreferredLocale()
            val localizedText : String = UIResourceUtil.getLocalizedText(location, preferredLocale, fallBackText)
            var finalText = localizedText

            // Example: localized text "Open {file}" with the key "{file}" becomes "Open " followed
            // by the text that getPreferredText picks for languageCode. Keys are replaced one at a
            // time in map order, so a replacement that contains a later key is replaced as well.
            if (variableTexts != null) {
                val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
                for (variableTextKey in variableTexts!!.keys) {
                    val variable = variableTexts!![variableTextKey]
                    val text = TextUtils.getPreferredText(variable, languageCode)
                    finalText = finalText.replace(variableTextKey, text)
                }
            }

            text = finalText
        }
    }

    private fun setColors() {

        val uiMode: UIMode = UIModeManager.getUIMode()
        val theme: Theme = UIModeManager.getTheme()
        background = theme.getColor(uiMode, backgroundColorLabel.label)
        foreground = theme.getColor(uiMode, foregroundColorLabel.label)

        // Only names ending in .svg, in any letter case, produce an icon; any other non-empty name
        // leaves the current icon as it is.
        if (iconFilename.isNotEmpty()) {
            if (iconFilename.endsWith(".svg", ignoreCase = true)) {
                icon = null
                // Rebuilt on each theme change because it uses the foreground color that was just
                // set and the preferred size.
                val icon = UIResourceUtil.getSvgIcon(iconFilename, preferredSize.width, preferredSize.height, foreground)
                this.icon = icon
            }
        }
    }
}
