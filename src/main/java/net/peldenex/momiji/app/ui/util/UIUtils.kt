/*
 * Computes the size a container needs to show every child at its current position with its
 * preferred size, plus insets and an extra bottom margin.
 */
package net.peldenex.momiji.app.ui.util

import java.awt.Container
import java.awt.Dimension

class UIUtils {
    companion object {
        fun getRecommendedSize(target: Container, extraBottom: Int): Dimension {
            // Holding the AWT tree lock keeps the child list from changing during the scan.
            synchronized(target.treeLock) {
                val insets = target.insets
                var rightMost = 0
                var bottomMost = 0
                for (child in target.components) {
                    val r: Int = child.x + child.preferredSize.width
                    if (r > rightMost) {
                        rightMost = r
                    }
                    val b: Int = child.y + child.preferredSize.height
                    if (b > bottomMost) {
                        bottomMost = b
                    }
                }
                // A child at x=10 with preferred width 100 and 5-pixel side insets gives width
                // 120; an empty container yields only insets plus extraBottom.
                val width = rightMost + insets.right + insets.left
                val height = bottomMost + insets.bottom + insets.top + extraBottom
                return Dimension(width, height)
            }
        }
    }
}
