/*
 * A button styled with the theme's tag background and foreground labels, using the preferred font
 * at plain 11 point, 3-by-4-pixel insets and no painted border.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Font
import java.awt.Insets

import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.themes.Theme

internal class ResultListItemTagView : UserPreferenceAwareButton("", "", null, Theme.Label.TagBackground, Theme.Label.TagForeground) {
    init {
        val fontFace = FontManager.getPreferredFont()
        this.font = Font(fontFace, Font.PLAIN, 11)
        this.margin = Insets(3, 4, 3, 4)
        this.isBorderPainted = false
    }
}
