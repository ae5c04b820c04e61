package net.peldenex.momiji.app.ui.custom

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints

import javax.swing.border.AbstractBorder

/**
 * One-pixel line border of the given colour with corners rounded by the given radius, used for
 * badges and placeholder labels.
 */
class RoundedBorder(val color: Color, val radius: Int) : AbstractBorder() {

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        // Drawing on a copy keeps the antialiasing hint and colour out of the component's own
        // painting. The copy is disposed in finally even when drawing throws.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            // The line sits inside the component bounds, so the right and bottom edges are drawn
            // one pixel in.
            g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius)
        } finally {
            g2.dispose()
        }
    }

    // Half the radius left and right keeps the text clear of the rounded corners.
    override fun getBorderInsets(c: Component): Insets {
        return Insets(2, radius / 2, 2, radius / 2)
    }

    override fun getBorderInsets(c: Component, insets: Insets): Insets {
        insets.set(2, radius / 2, 2, radius / 2)
        return insets
    }

    /**
     * The corners outside the rounded line are left unpainted, so whatever lies behind must show
     * through.
     */
    override fun isBorderOpaque(): Boolean {
        return false
    }
}
