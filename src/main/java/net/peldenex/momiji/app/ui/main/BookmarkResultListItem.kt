/*
 * Builds one row of a Swing result list for a bookmark. The row is an outer panel filling its
 * SpringLayout parent and an inset inner panel holding an icon, a bold title, a URL line, an
 * optional row of tags and an optional private-bookmark icon. initUI drives construction. Each
 * builder creates its component once, keeps it in a nullable field and returns the kept one
 * afterwards, so a later component can call an earlier builder to get its layout anchor.
 * Components stack vertically: the title is centred on the icon, the URL sits 8 pixels below the
 * title and the tags 8 pixels below the URL. setBackground keeps the inner panel and the inverted
 * tag colours in step with the row colour.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SpringLayout
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.custom.ResultListItemTagView
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UrlUtils
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

class BookmarkResultListItem(val bookmarkResult: WebResult) : JPanel() {
    private var innerPanel: JPanel? = null
    private var bookmarkIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var urlLabel: JLabel? = null
    private var tagsPanel: JPanel? = null
    /**
     * Child components stay null until built. tagsPanel and privateIcon can stay null for good,
     * depending on the result.
     */
    private var privateIcon: JLabel? = null

    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        innerPanel?.let {
            it.background = bg
        }
        // Tags are recoloured with the new background and the row's current foreground, so their
        // inverted look follows the row.
        updateTagColors(bg, foreground)
    }

    /**
     * Tags are drawn inverted: text in the row's background colour on a fill of its foreground.
     * Does nothing when the result had no tags, because the panel was then never built.
     */
    private fun updateTagColors(bg: Color?, fg: Color?) {
        if (tagsPanel == null) {
            return
        }
        for (component in tagsPanel!!.components) {
            if (component is ResultListItemTagView) {
                component.foreground = bg
                component.background = fg
            }
        }
    }

    /**
     * Precondition: parent must use SpringLayout, or the cast throws. The constraints pin this
     * panel to all four parent edges, but it is not added to parent here.
     */
    fun initUI(parent: JComponent, bookmarkResult: WebResult) {
        val parentLayout = parent.layout as SpringLayout
        preferredSize = Dimension(parent.preferredSize.width, 100)
        layout = SpringLayout()
        background = parent.background
        foreground = parent.foreground
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        val panel = lazyInitInnerPanel(this)
        lazyInitBookmarkIcon(panel)
        // Each builder fetches its anchor through the previous builder, so this order follows the
        // dependency chain. The kept fields stop any component from being added twice.
        initTitleLabel(panel, bookmarkResult)
        initUrlLabel(panel, bookmarkResult)
        lazyInitTagsPanel(panel, bookmarkResult)
        lazyInitPrivateIcon(panel)
    }

    private fun lazyInitInnerPanel(parent: JPanel): JPanel {
        if (innerPanel == null) {
            val panel = JPanel()
            panel.preferredSize = Dimension(parent.preferredSize.width, 100)
            panel.layout = SpringLayout()
            panel.background = parent.background
            panel.foreground = parent.foreground
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -5, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 5, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, panel, -5, SpringLayout.SOUTH, parent)
            // for rounded rectangle border
            panel.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            parent.add(panel)
            innerPanel = panel
        }
        return innerPanel!!
    }

    private fun lazyInitBookmarkIcon(parent: JPanel) : JLabel {
        if (bookmarkIcon == null) {
            val icon = UIResourceUtil.getSvgIcon("bookmark.svg", 20, 20, foreground)
            val label = JLabel(icon)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.NORTH, parent)
            parent.add(label)
            bookmarkIcon = label
        }
        return bookmarkIcon!!
    }

    private fun initTitleLabel(parent: JPanel, webResult: WebResult) : JLabel {
        if (titleLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = JLabel()
            label.preferredSize = Dimension(parent.preferredSize.width, 20)
            label.foreground = parent.foreground
            val anchor = lazyInitBookmarkIcon(parent)
            parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            // Tying the vertical centres puts title and icon on one line. With a 20-pixel icon at
            // x=5, the title starts at x=35.
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.BOLD, 16)
            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            label.text = TextUtils.getPreferredText(webResult.titles, languageCode)
            parent.add(label)
            titleLabel = label
        }
        return titleLabel!!
    }

    private fun initUrlLabel(parent: JPanel, webResult: WebResult) : JLabel {
        if (urlLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = JLabel()
            label.preferredSize = Dimension(parent.preferredSize.width, 20)
            label.foreground = parent.foreground
            // Returns the title already built by initUI, so the URL hangs below that same label.
            // The URL shares the title's left edge and starts 8 pixels below its bottom.
            val anchor = initTitleLabel(parent, webResult)
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 8, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.PLAIN, 13)
            label.text = UrlUtils.getDisplayableUrlText(webResult.url, null)
            parent.add(label)
            urlLabel = label
        }
        return urlLabel!!
    }

    private fun lazyInitTagsPanel(parent: JPanel, webResult: WebResult) : JPanel? {
        // With no tags nothing is built and null is returned, so tagsPanel stays null and
        // updateTagColors skips its loop.
        if (webResult.tags.isEmpty()) {
            return null
        }
        if (tagsPanel == null) {
            val panel = JPanel()
            panel.background = parent.background
            panel.foreground = parent.foreground
            panel.isOpaque = false
            // A left-aligned FlowLayout lines the tags up from the left in list order. The panel
            // is transparent, so the inner panel's background shows through.
            val flowLayout = FlowLayout(FlowLayout.LEFT)
            panel.layout = flowLayout
            panel.maximumSize = Dimension(Constants.infoPanelWidth, 50)
            panel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            // Anchors on the URL line, which is built through the title chain if needed. The panel
            // sits 8 pixels below it.
            val anchor = initUrlLabel(parent, webResult)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 8, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent)
            for (tagValue in webResult.tags) {
                val tagView = ResultListItemTagView()
                // Each tag starts with the same inverted colours that updateTagColors applies
                // later.
                tagView.foreground = parent.background
                tagView.background = parent.foreground
                tagView.text = tagValue
                tagView.isEnabled = true
                panel.add(tagView)
            }
            parent.add(panel)
            tagsPanel = panel
        }
        return tagsPanel!!
    }

    /**
     * Only private bookmarks get the icon. For other bookmarks the field stays null and null is
     * returned. The 15x15 icon is tinted with the inner panel's foreground and pinned 10 pixels in
     * from its bottom-right corner.
     */
    private fun lazyInitPrivateIcon(parent: JPanel): JLabel? {
        if (privateIcon == null && bookmarkResult.isPrivate) {
            val color = parent.foreground
            val icon = UIResourceUtil.getSvgIcon("incognito.svg", 15, 15, color)
            val label = JLabel(icon)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.SOUTH, label, -10, SpringLayout.SOUTH, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            parent.add(label)
            privateIcon = label
        }
        return privateIcon
    }

}
