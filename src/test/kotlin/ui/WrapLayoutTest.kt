package ui

import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.peldenex.momiji.app.ui.custom.WrapLayout
import org.junit.jupiter.api.Test

/**
 * Tag rows: the tag panels lay tags out with WrapLayout and size themselves from its preferred
 * size, so it must wrap to the width it is given.
 */
class WrapLayoutTest {
    // Six 50x20 tags; with the default gaps of 5, two fit in a width of 120 and all six in 400.
    private fun tagsPanel() = JPanel(WrapLayout(FlowLayout.LEFT)).apply {
        repeat(6) { add(JLabel("tag").apply { preferredSize = Dimension(50, 20) }) }
    }

    @Test
    fun `rows wrap to the width, so the preferred height grows as it narrows`() {
        val panel = tagsPanel()
        panel.size = Dimension(400, 0)
        // Left gap, six tags, five inner gaps, right gap: 335 wide, and one row makes 30 high.
        assertEquals(Dimension(5 + 6 * 50 + 5 * 5 + 5, 5 + 20 + 5), panel.preferredSize)
        panel.size = Dimension(120, 0)
        // At 120, two tags take 105, so the six stack in three rows: 115 by 80.
        assertEquals(Dimension(5 + 105 + 5, 5 + 3 * 20 + 2 * 5 + 5), panel.preferredSize)

        // Before its first layout the panel has no width; it wraps to its sized parent's.
        val unsized = tagsPanel()
        JPanel(null).apply { size = Dimension(120, 500); add(unsized) }
        assertEquals(5 + 3 * 20 + 2 * 5 + 5, unsized.layout.preferredLayoutSize(unsized).height)
    }

    @Test
    fun `in a scroll pane the tags wrap to the viewport as it narrows`() {
        val panel = tagsPanel()
        val scrollPane = JScrollPane(panel).apply {
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            // With no scroll bars or border, the viewport gets the full pane width, so the panel
            // can be compared to 400 and 120.
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
            border = null
        }
        scrollPane.size = Dimension(400, 200)
        scrollPane.doLayout()
        // The pane's layout sizes the viewport, and only then does the viewport's layout size the
        // panel.
        scrollPane.viewport.doLayout()
        assertEquals(400, panel.width)

        scrollPane.size = Dimension(120, 200)
        scrollPane.doLayout()
        scrollPane.viewport.doLayout()
        assertEquals(120, panel.width)
        panel.doLayout()
        // The last tag went to the third row, inside the visible width.
        val last = panel.getComponent(5)
        // Rows are 20 high with a gap of 5, so the third row starts at 55.
        assertEquals(5 + 2 * 25, last.y)
        assertTrue(last.x + last.width <= 120)
    }
}
