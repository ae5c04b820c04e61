package net.peldenex.momiji.app.ui.custom

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

import javax.swing.JViewport

/**
 * FlowLayout whose preferred size follows the rows it wraps into: the width available is the
 * container's (or, before it has one, the nearest sized ancestor's; in a scroll pane, the
 * viewport's), and the preferred height grows with each row the components need. Used for tag
 * rows.
 */
class WrapLayout(align: Int) : FlowLayout(align) {

    override fun preferredLayoutSize(target: Container): Dimension {
        return layoutSize(target, true)
    }

    override fun minimumLayoutSize(target: Container): Dimension {
        return layoutSize(target, false)
    }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension {
        // Holding the tree lock keeps the child list and sizes from changing while they are
        // measured.
        synchronized(target.treeLock) {
            // In a scroll pane the rows wrap to the viewport, so the view narrows along with it
            // rather than keeping the width it was last laid out at. A container not laid out yet
            // has width 0; its nearest sized ancestor bounds it.
            var sized: Container = if (target.parent is JViewport) target.parent else target
            while (sized.width == 0 && sized.parent != null) {
                sized = sized.parent
            }
            // With no sized ancestor at all, the width is unbounded, so every component lands in
            // one row.
            val targetWidth = if (sized.width == 0) Int.MAX_VALUE else sized.width
            val insets = target.insets
            // FlowLayout leaves hgap before the first and after the last component of a row, hence
            // twice the gap.
            val horizontalInsetsAndGap = insets.left + insets.right + hgap * 2
            val maxWidth = targetWidth - horizontalInsetsAndGap

            val size = Dimension(0, 0)
            var rowWidth = 0
            var rowHeight = 0
            for (i in 0 until target.componentCount) {
                val component = target.getComponent(i)
                if (!component.isVisible) continue
                val d = if (preferred) component.preferredSize else component.minimumSize
                // The component starts a new row when it doesn't fit after the current row's
                // components.
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                    addRow(size, rowWidth, rowHeight)
                    rowWidth = 0
                    rowHeight = 0
                }
                // There is no gap before a row's first component.
                if (rowWidth > 0) rowWidth += hgap
                rowWidth += d.width
                rowHeight = maxOf(rowHeight, d.height)
            }
            // The last row is always added. With no visible components it adds nothing, so the
            // size is just the insets and outer gaps.
            addRow(size, rowWidth, rowHeight)

            size.width += horizontalInsetsAndGap
            size.height += insets.top + insets.bottom + vgap * 2
            return size
        }
    }

    private fun addRow(size: Dimension, rowWidth: Int, rowHeight: Int) {
        size.width = maxOf(size.width, rowWidth)
        // vgap goes only between rows. The gaps above the first and below the last row are added
        // once in layoutSize.
        if (size.height > 0) size.height += vgap
        size.height += rowHeight
    }
}
