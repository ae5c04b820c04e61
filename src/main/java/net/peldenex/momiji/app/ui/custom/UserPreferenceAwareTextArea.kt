/*
 * Shows read-only, word-wrapped text that is looked up by location for the preferred locale, with
 * optional placeholder substitution, and colored from theme labels for the current UI mode. The
 * constructor applies the look, sets the text and colors, then registers with PubSubHub. Language
 * messages recompute the text and theme messages recompute the colors. removeNotify unregisters
 * and marks the area detached, and the next addNotify registers again and refreshes both. With
 * auto-resize on, each setText or setFont recomputes the preferred size from the text's lines.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import javax.swing.BorderFactory
import javax.swing.JTextArea

import net.peldenex.momiji.app.ui.common.FontManager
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
 * A label argument left null keeps the default declared below; fallBackText is used when the
 * localized lookup for location has no entry.
 */
class UserPreferenceAwareTextArea(location: String, fallBackText: String = "(unspecified fallback text at $location)", variableTexts:Map<String, Map<String, String>>? = null,
                                  backgroundColorLabel: Theme.Label?=null, foregroundColorLabel: Theme.Label?=null, disabledTextColorLabel: Theme.Label?=null, isBold:Boolean=false, isAutoResizeWidthToFit: Boolean =false) : JTextArea(), PubSubSubscriber {

    private var location = location
    private var fallBackText = fallBackText
    var backgroundColorLabel: Theme.Label = Theme.Label.PaneBackground
    var foregroundColorLabel: Theme.Label = Theme.Label.RegularLabelForeground
    /**
     * Has no default of its own: init always assigns it, copying the foreground label when none is
     * given.
     */
    var disabledTextColorLabel : Theme.Label
    /**
     * Maps each placeholder string in the localized text to its per-language replacement texts;
     * null means no substitution.
     */
    private var variableTexts: Map<String, Map<String, String>>? = null
    private var isAutoResizeWidthToFit: Boolean = false

    init {
        if (backgroundColorLabel !== null) {
            this.backgroundColorLabel = backgroundColorLabel
        }
        if (foregroundColorLabel !== null) {
            this.foregroundColorLabel = foregroundColorLabel
        }

        if (disabledTextColorLabel != null) {
            this.disabledTextColorLabel = disabledTextColorLabel
        } else {
            this.disabledTextColorLabel = this.foregroundColorLabel // by default, disabled text color is the same as the normal text color
        }

        this.variableTexts = variableTexts
        // Rows 0 adds no row-based minimum to the preferred height, and one column adds only a
        // one-character minimum width.
        this.rows = 0
        this.columns = 1
        this.isEditable = false
        // A disabled text component paints its text in the disabled text color, which is why that
        // color defaults to the foreground label.
        this.isEnabled = false
        this.lineWrap = true
        this.wrapStyleWord =true
        this.isOpaque = false
        this.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        // Assigned before the font and text are set below, so both of those calls already resize
        // when the flag is true.
        this.isAutoResizeWidthToFit = isAutoResizeWidthToFit
        val style = if (isBold) Font.BOLD else Font.PLAIN
        this.font = Font(FontManager.preferredFont, style, 13)
        setLocaleAwareText()
        setColors()
        setUpSubscriptions()
    }

    /**
     * Starts false because init already subscribed, so the first addNotify does not add a second
     * subscription.
     */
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
     * Unsubscribing here means a component removed from its parent stops receiving preference
     * updates until addNotify subscribes it again.
     */
    override fun removeNotify() {
        // Unsubscribe when removed from the component hierarchy
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    override fun setText(t: String?) {
        super.setText(t)
        if (isAutoResizeWidthToFit) {
            // user requested that we automatically resize to fit
            resize()
        }
    }

    /**
     * Recomputes the preferred size right away, whichever value is passed.
     */
    fun setIsAutoResizeWidthToFit(isAutoResizeWidthToFit: Boolean) {
        this.isAutoResizeWidthToFit = isAutoResizeWidthToFit
        resize()
    }

    override fun setFont(f: Font?) {
        super.setFont(f)
        if (isAutoResizeWidthToFit) {
            // user requested that we automatically resize to fit
            resize()
        }
    }

    private fun resize() {
        // Sets the preferred size from the widest line and the number of lines of the current text.
        val max: Dimension = this.getMaximumSize()
        var nextWidth: Int = this.getWidestText(this.getText()) + 10 // little extra width
        var nextHeight: Int = this.getRequiredHeight(this.getText())
        // Example: a widest line of 290 plus 10 gives 300, and two lines of height 16 give 32.
        // With a maximum width of 200 the factor is 1.5, so the height becomes 1.5 × 32 + 20 = 68,
        // unless the maximum height is lower. The width is capped at 200.
        if (nextWidth > max.width) {
            // Wider than the maximum width: cap the width and grow the height in proportion.
            val factor: Double = (nextWidth.toDouble() / max.width.toDouble())
            val nh: Double = Math.min(factor * nextHeight + 20, max.height.toDouble()) // capped at the maximum height
            nextHeight = Math.round(nh).toInt()
            nextWidth = Math.min(nextWidth, max.width)
        }
        val newDimensions = Dimension(nextWidth, nextHeight)
        this.preferredSize = newDimensions
    }


    /**
     * Measures each newline-separated line unwrapped in the current font; empty text gives 0.
     */
    private fun getWidestText(textSample: String): Int {
        val fm: FontMetrics = this.getFontMetrics(this.font)
        var widest = 0
        val lines: List<String> = textSample.split("\n")
        for (line in lines) {
            val lineWidth: Int = fm.stringWidth(line)
            if (lineWidth > widest) {
                widest = lineWidth
            }
        }
        return widest
    }

    /**
     * Counts newline-separated pieces and ignores wrapping: "a\nb\n" splits into three pieces and
     * needs three line heights, and empty text still needs one.
     */
    private fun getRequiredHeight(textSample: String): Int {
        val fm: FontMetrics = this.getFontMetrics(this.font)
        var requiredHeight = 0
        val lines: List<String> = textSample.split("\n")
        for (line in lines) {
            requiredHeight += fm.height
        }
        return requiredHeight
    }

    // PubSub subscriber

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return Companion.topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            // The preferred language changed: refresh the localized text.
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyPreferredThemeSetting) {
            // The preferred theme changed: refresh the colors.
            handleUserDidModifyPreferredThemeSetting(message)
            return true
        }
        return false
    }

    /**
     * The message is not read; the current locale is fetched again inside setLocaleAwareText.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        this.setLocaleAwareText()
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        this.setColors()
    }


    private fun setLocaleAwareText() {
        // The default fallback text is never empty, so this skip happens only when both values are
        // passed as empty strings.
        if (location.isEmpty() && fallBackText.isEmpty())
        {
            // client forgot to specify required parameters!
            return
        }
        val preferredLocale = LocaleManager.getPreferredLocale()
        var finalText = UIResourceUtil.getLocalizedText(location, preferredLocale, fallBackText)
        if (variableTexts != null) {
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            // Each key is a plain replace of every occurrence, run in the map's key order, so text
            // inserted for one key is searched again for later keys. Example: "Open {app}", with
            // {app} whose preferred text is "Viewer", becomes "Open Viewer".
            for (variableTextKey in variableTexts!!.keys) {
                val variable = variableTexts!![variableTextKey]
                val text = TextUtils.getPreferredText(variable, languageCode)
                // replace any placeholder that matches the variable key with the variable text.
                finalText = finalText.replace(variableTextKey, text)
            }
        }
        // Goes through the overridden setText, so a language change also resizes when auto-resize
        // is on.
        this.setText(finalText)
    }

    /**
     * Reads the current UI mode and theme on every call, so a theme message only needs to call
     * this method.
     */
    private fun setColors() {
        val uiMode = UIModeManager.getUIMode()
        val theme: Theme = UIModeManager.getTheme()
        this.setBackground(theme.getColor(uiMode, backgroundColorLabel.label))
        this.setForeground(theme.getColor(uiMode, foregroundColorLabel.label))
        this.setDisabledTextColor(theme.getColor(uiMode, disabledTextColorLabel.label))
    }

    companion object {
        /**
         * Shared by all instances: the two topics that didReceive handles.
         */
        val topicsOfInterest: Set<PubSubTopic> = setOf(PubSubTopics.userDidModifyPreferredLanguageSetting, PubSubTopics.userDidModifyPreferredThemeSetting)
    }
}
