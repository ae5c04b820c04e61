/*
 * Defines a theme whose colours come from a fixed warm palette. Construction fills two maps
 * inherited from Theme, one for dark mode and one for light mode, with the same seventeen labels
 * in each, so every label set here has a colour in either mode. getCode returns a fixed identifier
 * and getName picks a display title by language code; neither reads the colour maps.
 */
package net.peldenex.momiji.app.ui.themes.bundled

import java.awt.Color

import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momijicore.extra.Constants

class AutumnTheme: Theme() {

    /**
     * The palette lives in the companion, so these Color objects are created once and shared by
     * every AutumnTheme instance; several are reused across labels and across both modes.
     */
    companion object {
        private val lightOrange = Color(0xDC9317)
        private val orange = Color(0xBD6A36)
        private val orangeRed = Color(0xA04428)
        private val bone = Color(0xE3DAC9)
        private val burgundy = Color(0x502214)
        private val darkRedOrange = Color(0x542A16)
        private val warmOrangeYellow = Color(0xDAA23B)
        private val deepRed = Color(0x993333)
        private val darkButterScotch = Color(0x996617)
        private val sand = Color(0xBA9886)
        private val deepBrown = Color(0x281107)
        private var offWhite = Color(0xF1ECE4)

    }

    /**
     * Kotlin runs Theme's constructor before this block, so the inherited maps already exist when
     * initColors writes into them.
     */
    init {
        initColors()
    }

    /**
     * Assigning to a key that is already present replaces its colour, so these entries override
     * anything Theme may have stored for the same labels.
     */
    private fun initColors() {
        darkModeLabelToColorMap[Label.ToolbarForeground.label] = bone
        darkModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.BLACK
        darkModeLabelToColorMap[Label.ToolbarButtonForeground.label] = orange
        darkModeLabelToColorMap[Label.PaneBackground.label] = burgundy
        darkModeLabelToColorMap[Label.TagBackground.label] = darkButterScotch
        darkModeLabelToColorMap[Label.TagForeground.label] = Color.WHITE
        darkModeLabelToColorMap[Label.FadedLabelForeground.label] = orangeRed
        darkModeLabelToColorMap[Label.RegularLabelForeground.label] = warmOrangeYellow
        darkModeLabelToColorMap[Label.ListBackground.label] = deepBrown
        darkModeLabelToColorMap[Label.SelectionBackground.label] = darkButterScotch
        darkModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
        darkModeLabelToColorMap[Label.StandardButtonBackground.label] = orange
        darkModeLabelToColorMap[Label.StandardButtonForeground.label] = Color.WHITE
        darkModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = deepRed
        darkModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
        darkModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
        darkModeLabelToColorMap[Label.QRCodeForeground.label] = darkRedOrange

        // Light mode covers the same labels as dark mode; RegularLabelForeground and
        // SelectionBackground take colours built inline instead of palette entries.
        lightModeLabelToColorMap[Label.ToolbarForeground.label] = warmOrangeYellow
        lightModeLabelToColorMap[Label.ToolbarButtonBackground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.ToolbarButtonForeground.label] = warmOrangeYellow
        lightModeLabelToColorMap[Label.PaneBackground.label] = bone
        lightModeLabelToColorMap[Label.TagBackground.label] = lightOrange
        lightModeLabelToColorMap[Label.TagForeground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.FadedLabelForeground.label] = sand
        lightModeLabelToColorMap[Label.RegularLabelForeground.label] = Color(0x6B5F2B)
        lightModeLabelToColorMap[Label.ListBackground.label] = offWhite
        lightModeLabelToColorMap[Label.SelectionBackground.label] = Color(0xE7B647)
        lightModeLabelToColorMap[Label.SelectionForeground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.StandardButtonBackground.label] = lightOrange
        lightModeLabelToColorMap[Label.StandardButtonForeground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.CriticalActionButtonBackground.label] = orange
        lightModeLabelToColorMap[Label.CriticalActionButtonForeground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.QRCodeBackground.label] = Color.WHITE
        lightModeLabelToColorMap[Label.QRCodeForeground.label] = darkRedOrange
    }

    override fun getCode(): String {
        return "autumn"
    }

    /**
     * Only an exact match with Constants.languageJapanese selects the Japanese title; every other
     * code falls back to the English one.
     */
    override fun getName(languageCode: String): String {
        if(languageCode == Constants.languageJapanese) {
            return "秋晴れ"
        }
        return "Autumn Sun"
    }

}
