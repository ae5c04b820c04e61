/*
 * Maps named UI color labels to java.awt.Color values, kept separately for dark and light UI
 * modes, and acts as the base theme that others can extend. Construction fills two label-keyed
 * maps through initColors, which takes one of two branches based on a platform check made once per
 * instance. getColor then picks a map by UIMode and returns the stored color or a fallback. The
 * Label enum supplies the string keys, and the companion holds the two toolbar greys that both
 * modes share.
 */
package net.peldenex.momiji.app.ui.themes

import java.awt.Color
import java.util.TreeMap

import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.utils.EnvironmentUtils

/**
 * Open, so subclasses can override the lookups and names. initColors is private and runs from the
 * base init, so a subclass constructor runs after the base palette is filled and can only change
 * it by writing into the protected maps.
 */
open class Theme {

    /**
     * Keys are Label.label strings. A second put for the same key overwrites the first. Both
     * declarations must stay above the init block: Kotlin runs property initializers and init
     * blocks in textual order, so initColors would otherwise write into unassigned maps.
     */
    protected val darkModeLabelToColorMap = TreeMap<String, Color>()
    protected val lightModeLabelToColorMap = TreeMap<String, Color>()

    /**
     * Runs on every construction, so each instance starts with a fully populated palette before
     * any getColor call.
     */
    init {
        initColors()
    }

    // macOS and other platforms currently share the same palette
    private fun initColors() {
        // An alpha of 0 makes this color fully transparent, so Label.None resolves to an invisible
        // color in both modes instead of to a fallback.
        darkModeLabelToColorMap[Label.None.label] = Color(0, 0, 0, 0)
        lightModeLabelToColorMap[Label.None.label] = Color(0, 0, 0, 0)

        // Each branch writes the same 18 labels into each map. Together with None, every Label
        // value has an entry in both maps once init finishes.
        if(EnvironmentUtils.isRunningInMacOs()) {
            // The two modes swap the companion toolbar greys. Dark mode uses the darker grey as
            // background and the lighter grey as foreground, and light mode reverses the pair.
            darkModeLabelToColorMap[Label.ToolbarBackground.label] = macOsToolbarDarkBackground
            darkModeLabelToColorMap[Label.ToolbarForeground.label] = macOsToolbarLightBackground
            darkModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.BLACK
            darkModeLabelToColorMap[Label.ToolbarButtonForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.PaneBackground.label] = Color(44, 50, 52)
            darkModeLabelToColorMap[Label.TagBackground.label] = Color.DARK_GRAY
            darkModeLabelToColorMap[Label.TagForeground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.FadedLabelForeground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.RegularLabelForeground.label] = Color.BLACK
            darkModeLabelToColorMap[Label.ListBackground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.SelectionBackground.label] = Color.BLUE
            darkModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.StandardButtonBackground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.StandardButtonForeground.label] = Color.DARK_GRAY
            darkModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = Color.RED
            darkModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.QRCodeForeground.label] = Color.BLACK

            lightModeLabelToColorMap[Label.ToolbarBackground.label] = macOsToolbarLightBackground
            lightModeLabelToColorMap[Label.ToolbarForeground.label] = macOsToolbarDarkBackground
            lightModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.ToolbarButtonForeground.label] = Color(132, 136, 135)
            lightModeLabelToColorMap[Label.PaneBackground.label] = Color(209, 211, 212)
            // The single-int Color constructor reads a packed RGB value and makes the color fully
            // opaque, unlike the four-argument form used for None.
            lightModeLabelToColorMap[Label.TagBackground.label] = Color(0x4398F8)
            lightModeLabelToColorMap[Label.TagForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.FadedLabelForeground.label] = Color(178, 181, 182)
            lightModeLabelToColorMap[Label.RegularLabelForeground.label] = Color(0x626A72)
            lightModeLabelToColorMap[Label.ListBackground.label] = Color(237, 241, 243)
            lightModeLabelToColorMap[Label.SelectionBackground.label] = Color(80, 170, 255)
            lightModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.StandardButtonBackground.label] = Color(245, 246, 250)
            lightModeLabelToColorMap[Label.StandardButtonForeground.label] = Color(38, 38, 38)
            lightModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = Color(0, 122, 255)
            lightModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.QRCodeForeground.label] = Color.BLACK
        } else {
            // Edits to one branch do not carry over to the other. On non-macOS platforms, lookups
            // read only the entries written here.
            darkModeLabelToColorMap[Label.ToolbarBackground.label] = macOsToolbarDarkBackground
            darkModeLabelToColorMap[Label.ToolbarForeground.label] = macOsToolbarLightBackground
            darkModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.BLACK
            darkModeLabelToColorMap[Label.ToolbarButtonForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.PaneBackground.label] = Color(44, 50, 52)
            darkModeLabelToColorMap[Label.TagBackground.label] = Color.DARK_GRAY
            darkModeLabelToColorMap[Label.TagForeground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.FadedLabelForeground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.RegularLabelForeground.label] = Color.BLACK
            darkModeLabelToColorMap[Label.ListBackground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.SelectionBackground.label] = Color.BLUE
            darkModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.StandardButtonBackground.label] = Color.LIGHT_GRAY
            darkModeLabelToColorMap[Label.StandardButtonForeground.label] = Color.DARK_GRAY
            darkModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = Color.RED
            darkModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
            darkModeLabelToColorMap[Label.QRCodeForeground.label] = Color.BLACK

            lightModeLabelToColorMap[Label.ToolbarBackground.label] = macOsToolbarLightBackground
            lightModeLabelToColorMap[Label.ToolbarForeground.label] = macOsToolbarDarkBackground
            lightModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.ToolbarButtonForeground.label] = Color(132, 136, 135)
            lightModeLabelToColorMap[Label.PaneBackground.label] = Color(209, 211, 212)
            lightModeLabelToColorMap[Label.TagBackground.label] = Color(0x4398F8)
            lightModeLabelToColorMap[Label.TagForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.FadedLabelForeground.label] = Color(178, 181, 182)
            lightModeLabelToColorMap[Label.RegularLabelForeground.label] = Color(0x626A72)
            lightModeLabelToColorMap[Label.ListBackground.label] = Color(237, 241, 243)
            lightModeLabelToColorMap[Label.SelectionBackground.label] = Color(80, 170, 255)
            lightModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.StandardButtonBackground.label] = Color(245, 246, 250)
            lightModeLabelToColorMap[Label.StandardButtonForeground.label] = Color(38, 38, 38)
            lightModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = Color(0, 122, 255)
            lightModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
            lightModeLabelToColorMap[Label.QRCodeForeground.label] = Color.BLACK
        }
    }

    /**
     * Only UIMode.Dark reads the dark map; any other mode reads the light map. A label missing
     * from the chosen map yields defaultColor, or, when that is null, DARK_GRAY in dark mode and
     * LIGHT_GRAY otherwise. For example, getColor(UIMode.Dark, "pane-background") returns
     * Color(44, 50, 52), while getColor(UIMode.Dark, "unknown") returns Color.DARK_GRAY. A key
     * that is present always wins over defaultColor.
     */
    open fun getColor(uiMode: UIMode, forLabel : String, defaultColor: Color? = null) : Color {
        return if(uiMode == UIMode.Dark) {
            darkModeLabelToColorMap.getOrDefault(forLabel, defaultColor ?: Color.DARK_GRAY)
        } else {
            lightModeLabelToColorMap.getOrDefault(forLabel, defaultColor ?: Color.LIGHT_GRAY)
        }
    }

    /**
     * Equals ThemeFactory.OS, the code that ThemeFactory returns as the default.
     */
    open fun getCode(): String = "os"
    /**
     * Compares with Constants.languageJapanese by exact, case-sensitive equality; every other
     * value gets "OS (Base)".
     */
    open fun getName(languageCode: String) = if(languageCode == Constants.languageJapanese) "OS\uff08\u30d9\u30fc\u30b9\uff09" else "OS (Base)"

    /**
     * Each of these getters only delegates to getColor with its own fallback. That fallback
     * matters only when the label is missing from the map being read, which for the base palette
     * happens only if a subclass removes an entry.
     */
    @Deprecated(message = "See getColor")
    open fun getToolbarBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.ToolbarBackground.label, Color.BLACK)
    @Deprecated(message = "See getColor")
    open fun getToolbarForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.ToolbarForeground.label, Color.WHITE)
    @Deprecated(message = "See getColor")
    open fun getPaneBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.PaneBackground.label, Color.WHITE)
    @Deprecated(message = "See getColor")
    open fun getTagBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.TagBackground.label, Color.DARK_GRAY)
    @Deprecated(message = "See getColor")
    open fun getTagForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.TagForeground.label, Color.LIGHT_GRAY)
    @Deprecated(message = "See getColor")
    open fun getFadedLabelForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.FadedLabelForeground.label, Color.LIGHT_GRAY)
    @Deprecated(message = "See getColor")
    open fun getRegularLabelForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.RegularLabelForeground.label, Color.BLACK)
    @Deprecated(message = "See getColor")
    open fun getListBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.ListBackground.label, Color.LIGHT_GRAY)
    @Deprecated(message = "See getColor")
    open fun getSelectionBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.SelectionBackground.label, Color.BLUE)
    @Deprecated(message = "See getColor")
    open fun getSelectionForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.SelectionForeground.label, Color.WHITE)
    @Deprecated(message = "See getColor")
    open fun getStandardButtonBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.StandardButtonBackground.label, Color.LIGHT_GRAY)
    @Deprecated(message = "See getColor")
    open fun getStandardButtonForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.StandardButtonForeground.label, Color.DARK_GRAY)
    @Deprecated(message = "See getColor")
    open fun getCriticalActionButtonBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.CriticalActionButtonBackground.label, Color.RED)
    @Deprecated(message = "See getColor")
    open fun getCriticalActionButtonForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.CriticalActionButtonForeground.label, Color.RED)
    @Deprecated(message = "See getColor")
    open fun getQRCodeBackgroundColor(uiMode: UIMode) = getColor(uiMode, Label.QRCodeBackground.label, Color.WHITE)
    @Deprecated(message = "See getColor")
    open fun getQRCodeForegroundColor(uiMode: UIMode) = getColor(uiMode, Label.QRCodeForeground.label, Color.BLACK)

    /**
     * Each constant's string is the map key. Because getColor accepts a raw String, a string that
     * matches no entry gets the fallback color rather than an error.
     */
    enum class Label(val label: String) {
        // Mapped to the transparent color that initColors writes first, in both modes.
        None("none"),
        ToolbarBackground("toolbar-background"),
        ToolbarForeground("toolbar-foreground"),
        ToolbarButtonBackground("toolbar-button-background"),
        ToolbarButtonForeground("toolbar-button-foreground"),
        PaneBackground("pane-background"),
        TagBackground("tag-background"),
        TagForeground("tag-foreground"),
        FadedLabelForeground("faded-label-foreground"),
        RegularLabelForeground("regular-label-foreground"),
        ListBackground("list-background"),
        SelectionBackground("selection-background"),
        SelectionForeground("selection-foreground"),
        StandardButtonBackground("standard-button-background"),
        StandardButtonForeground("standard-button-foreground"),
        CriticalActionButtonBackground("critical-action-button-background"),
        CriticalActionButtonForeground("critical-action-button-foreground"),
        QRCodeBackground("qr-code-background"),
        QRCodeForeground("qr-code-foreground")
    }

    /**
     * Created once, when the class loads, and shared by every instance. Color objects are
     * immutable, so the same value can sit in both maps.
     */
    companion object {
        private val macOsToolbarDarkBackground = Color(78, 80, 82)
        private val macOsToolbarLightBackground = Color(245, 245, 245)
    }

}
