package net.peldenex.momiji.app.ui.custom

import javax.swing.Icon
import javax.swing.JButton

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

/**
 * A versatile button that automatically responds to user preference changes like language, or
 * theme selection.
 *
 * This class also accepts localized strings that consist of multiple variables, in addition to the
 * typically-expected use where a single locale-specific string is retrieved.
 */
open class UserPreferenceAwareButton : JButton, PubSubSubscriber
{
    val backgroundColorLabel: Theme.Label
    val foregroundColorLabel: Theme.Label
    val isOnToolbar: Boolean
    val isCritical: Boolean

    private var iconFilename: String = ""
    private var location: String = ""
    private var fallBackText: String = ""
    // Maps each placeholder key found in the localized text to its translations by language. When
    // this is null, no substitution is done.
    private var variableTexts: Map<String, Map<String, String>>? = null

    companion object {
        val topicsOfInterest: Set<PubSubTopic> = setOf(
                PubSubTopics.userDidModifyPreferredLanguageSetting,
                PubSubTopics.userDidModifyPreferredThemeSetting
        )
    }

    /**
     *
     * Use this constructor if you are going to manually set the text after calling it.
     *
     * @param forText fixed text to place on the button widget
     * @param forBackgroundColorLabel the Theme.Label to use to determine what color to use for the background
     * @param forForegroundColorLabel the Theme.Label to use to determine what color to use for the foreground
     * @param forIsOnToolbar set to true if this button will be displayed on a toolbar
     * @param forIsCritical set to true if this button involves destructive / critical action
     */
    constructor (forText: String,
                 forBackgroundColorLabel: Theme.Label? = null,
                 forForegroundColorLabel: Theme.Label? = null,
                 forIsOnToolbar: Boolean = false,
                 forIsCritical: Boolean = false) : super() {
        // This constructor leaves location empty, so the text set here is never replaced on a
        // language change.
        text = forText

        // An explicit label always wins. Otherwise the critical flag picks the destructive-action
        // colours over the standard ones.
        backgroundColorLabel = if (forBackgroundColorLabel != null) {
            forBackgroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonBackground else Theme.Label.StandardButtonBackground
        }

        foregroundColorLabel = if (forForegroundColorLabel != null) {
            forForegroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonForeground else Theme.Label.StandardButtonForeground
        }

        isOnToolbar = forIsOnToolbar

        isCritical = forIsCritical

        setColors()

        setUpSubscriptions()
    }

    /**
     * Use this constructor if you want this control to refresh its text upon a language preference change
     * by the user.
     *
     * @param forLocation the "path" to the string entry we want to look up for this particular control.
     *
     * @param forFallbackText the "Text" to use if the resource cannot be found or the path was malformed.
     *
     * @param forVariableTexts optional list of variable that have their own translations that
     * should be interpolated into the main text provided. These "variables" are helper constants, the main translatable part
     * is always expected to be provided via forLocation
     *
     * @param forIsOnToolbar set to true if this button will be inside a toolbar
     *
     * @param forIsCritical set to true if this button involves a destructive/critical action
     */
    constructor (forLocation: String,
                 forFallbackText: String = "(unspecified fallback text at $forLocation)",
                 forVariableTexts: Map<String, Map<String, String>>? = null,
                 forBackgroundColorLabel: Theme.Label? = null,
                 forForegroundColorLabel: Theme.Label? = null,
                 forIsOnToolbar: Boolean = false,
                 forIsCritical: Boolean = false) : super() {
        location = forLocation
        fallBackText = forFallbackText
        variableTexts = forVariableTexts

        backgroundColorLabel = if (forBackgroundColorLabel != null) {
            forBackgroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonBackground else Theme.Label.StandardButtonBackground
        }

        foregroundColorLabel = if (forForegroundColorLabel != null) {
            forForegroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonForeground else Theme.Label.StandardButtonForeground
        }

        isOnToolbar = forIsOnToolbar

        isCritical = forIsCritical

        setLocaleAwareText()

        setColors()

        setUpSubscriptions()
    }

    /**
     * Use this constructor if you want this button to refresh its text upon a language preference change
     * by the user.
     *
     * @param forIcon the icon to use for this button
     *
     * @param forIconLocation the "path" to the file we want to load for its svg representation.
     *
     * @param forLocation the "path" to the string entry we want to look up for this particular control.
     *
     * @param forFallbackText the "Text" to use if the resource cannot be found or the path was malformed.
     *
     * @param forVariableTexts optional list of variable that have their own translations that
     * should be interpolated into the main text provided. These "variables" are helper constants, the main translatable part
     * is always expected to be provided via forLocation
     *
     * @param forIsOnToolbar set to true if this button will be inside a toolbar
     *
     * @param forIsCritical set to true if this button involves a destructive/critical action
     */
    constructor (forIcon: Icon,
                 forIconLocation: String,
                 forLocation: String,
                 forFallbackText: String = "(unspecified fallback text at $forLocation)",
                 forVariableTexts: Map<String, Map<String, String>>? = null,
                 forBackgroundColorLabel: Theme.Label? = null,
                 forForegroundColorLabel: Theme.Label? = null,
                 forIsOnToolbar: Boolean = false,
                 forIsCritical: Boolean = false) : super(forIcon) {
        iconFilename = forIconLocation
        location = forLocation
        fallBackText = forFallbackText
        variableTexts = forVariableTexts

        backgroundColorLabel = if (forBackgroundColorLabel != null) {
            forBackgroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonBackground else Theme.Label.StandardButtonBackground
        }

        foregroundColorLabel = if (forForegroundColorLabel != null) {
            forForegroundColorLabel
        } else {
            if (forIsCritical) Theme.Label.CriticalActionButtonForeground else Theme.Label.StandardButtonForeground
        }

        isOnToolbar = forIsOnToolbar

        isCritical = forIsCritical

        // Text is resolved before colours, and both are resolved before subscribing. The button is
        // therefore fully set up before any preference message can reach it.
        setLocaleAwareText()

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
            setLocaleAwareText()
            setColors()
        }
    }

    // Unsubscribing before the Swing teardown keeps the hub from holding and updating a button
    // that has left the component tree. Adding it back to a container resubscribes it in
    // addNotify.
    override fun removeNotify() {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    // Changing the lookup path refreshes the text at once, using the preferred locale at that
    // moment.
    fun setLocation(forLocation: String) {
        location = forLocation
        setLocaleAwareText()
    }

    // The fallback is shown only when the lookup at the current location fails. Changing it
    // refreshes the text straight away.
    fun setFallBackText(forFallbackText: String) {
        fallBackText = forFallbackText
        setLocaleAwareText()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() : Set<PubSubTopic> {
        return UserPreferenceAwareButton.topicsOfInterest
    }

    // Returns false for any topic other than the two language and theme topics, so the hub can
    // tell the message was not handled here.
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
     * Handles the "userDidModifyPreferredThemeSetting" Pub/Sub event
     */
    private fun handleUserDidModifyPreferredThemeSetting(forMessage: PubSubMessage) {
        setColors()
    }

    private fun setLocaleAwareText() {
        // An empty location means the text was fixed by the caller, as in the plain-text
        // constructor. Language changes then leave the text untouched, so the fixed text survives
        // every refresh.
        if (location.isNotEmpty()) {
            val locale = LocaleManager.getPreferredLocale()
            var finalText = UIResourceUtil.getLocalizedText(location, locale, fallBackText)

            // Replace each variable key in the text with its translation for the closest supported language
            if (variableTexts != null) {
                val language = EnvironmentUtils.getClosestSupportedLanguage(locale)

                // Each key is replaced as a literal substring wherever it appears, in map
                // iteration order. So a key that is itself part of another key's text, or of an
                // earlier replacement value, can change what later replacements match.
                for (varKey in variableTexts!!.keys) {
                    val varText = variableTexts!![varKey]
                    val value = TextUtils.getPreferredText(varText, language)
                    finalText = finalText.replace(varKey, value)
                }
            }

            // Toolbar buttons show the translated string only as a tooltip, so an icon-only
            // toolbar button never gets visible text.
            if (!isOnToolbar) {
                text = finalText
            }
            else {
                toolTipText = finalText
            }
        }
    }

    private fun setColors() {
        val mode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()

        background = theme.getColor(mode, backgroundColorLabel.label)
        foreground = theme.getColor(mode, foregroundColorLabel.label)

        // The SVG icon is reloaded after the foreground is set, so that its tint follows the
        // current theme. A button built without an icon path keeps whatever icon it was given and
        // is never recoloured.
        if (iconFilename.isNotEmpty())
        {
            val fsi = UIResourceUtil.getSvgIcon(iconFilename, color = foreground)
            icon = fsi
        }
    }
}
