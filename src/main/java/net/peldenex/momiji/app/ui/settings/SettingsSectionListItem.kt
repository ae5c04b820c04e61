/*
 * Draws each entry of the settings section list as a wrapper panel holding one label. Each list
 * value must be a Pair of a resource key and fallback text, which UIResourceUtil turns into the
 * label. Both the wrapper and the label take the list's selection colors or its normal colors.
 * Every call builds a fresh wrapper and label and returns the wrapper, not the renderer itself.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.Component
import java.awt.Dimension

import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.SpringLayout

import kotlin.Pair

import net.peldenex.momiji.app.ui.util.UIResourceUtil

class SettingsSectionListItem : JPanel(), ListCellRenderer<Any> {
    init {
        preferredSize = Dimension(400, 100)
    }
    override fun getListCellRendererComponent(
        list: JList<out Any>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component? {
        val layout = SpringLayout()
        setLayout(layout)
        // The cast relies on each list element being a key and fallback Pair, which is what
        // SettingsWindow puts in its section list.
        val locationFallBackPair = value as Pair<String, String>
        val parent = JPanel()
        parent.setLayout(SpringLayout())
        parent.setOpaque(true)
        // Colors go on both the wrapper and the opaque label, because the label covers most of the
        // wrapper's area.
        if (isSelected) {
            parent.setBackground(list!!.getSelectionBackground())
            parent.setForeground(list.getSelectionForeground())
        }
        else {
            parent.setBackground(list!!.getBackground())
            parent.setForeground(list.getForeground())
        }
        val child = UIResourceUtil.getUserPreferenceAwareLabel(
            locationFallBackPair.first,
            locationFallBackPair.second
        )
        child.isOpaque = true
        child.font = list.font
        if (isSelected) {
            child.background = list.selectionBackground
            child.foreground = list.selectionForeground
        }
        else {
            child.background = list.background
            child.foreground = list.foreground
        }
        val parentLayout = parent.getLayout() as SpringLayout
        // The label is inset 10 pixels from each side and centered vertically, so its row height
        // comes from the list's fixed cell height.
        parentLayout.putConstraint("West", child, 10, "West", parent)
        parentLayout.putConstraint("East", child, -10, "East", parent)
        parentLayout.putConstraint("VerticalCenter", child, 0, "VerticalCenter", parent)
        parent.add(child)
        setEnabled(list.isEnabled)
        font = list.font
        return parent
    }
}
