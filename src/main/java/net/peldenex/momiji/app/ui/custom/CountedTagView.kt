package net.peldenex.momiji.app.ui.custom

import java.awt.Font
import java.awt.Insets

import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.themes.Theme

/**
 * Tag shown as a borderless opaque button with its count in the text.
 */
class CountedTagView(val tag: String, val count: Int) :
    UserPreferenceAwareButton("", "", null,
        Theme.Label.TagBackground,
        Theme.Label.TagForeground) {

    // This class represents an individual tag UI component. It extends UserPreferenceAwareButton
    // and is customized with specific visual properties (opacity, padding, font)
    // It automatically calculates and displays the tag's text along with its count
    init {
        // Make the button opaque to ensure its background is painted.
        isOpaque = true

        // If the count is 1, just display the tag name.
        // Otherwise, display the tag name and its count.
        // For example: "Work (5)" means the "Work" tag appears 5 times.
        text = if (count == 1) tag else "$tag ($count)"

        // Set the font for the button text. The font family is determined by FontManager.
        // Font.PLAIN means the text is not bold or italic.
        // 13 is the font size in points.
        val fontFace = FontManager.getPreferredFont()
        // The same font family from FontManager as the other components, at 13 point.
        font = Font(fontFace, Font.PLAIN, 13)

        // Set the margin (padding) inside the button.
        // Insets(top, left, bottom, right) defines the space around the edges of the text.
        margin = Insets(4, 5, 4, 5) // 4px top/bottom, 5px left/right padding

        isBorderPainted = false // Prevent border from being painted.
    }
}
