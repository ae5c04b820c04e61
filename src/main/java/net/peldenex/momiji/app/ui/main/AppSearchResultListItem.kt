/*
 * Builds one row of a Swing result list for an app-search result. The row is an outer panel that
 * fills its SpringLayout parent and an inset inner panel; inside that are an OS-specific icon, an
 * HTML title line and, when the result has a license shorthand, a legal badge. initUI drives the
 * whole construction. Each lazyInit method builds its component once, keeps it in a nullable field
 * and returns the kept one on later calls, so the title can ask for the icon as a layout anchor
 * without a second icon being added. setBackground copies colour changes to the inner panel so
 * both layers match.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SpringLayout
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

class AppSearchResultListItem(val appSearchResult: AppSearchResult) : JPanel() {
    /**
     * Child components stay null until initUI builds them, and each is created at most once.
     */
    private var innerPanel: JPanel? = null
    private var resultTypeIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var legalIcon: JLabel? = null

    /**
     * The inner panel covers all of the row except a 5-pixel margin, so the colour is copied to
     * it. The null check covers calls that arrive before initUI has created the panel.
     */
    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        innerPanel?.let {
            it.background = bg
        }
    }

    /**
     * Precondition: parent must use SpringLayout, or the cast throws ClassCastException. This
     * panel is pinned to all four edges of parent but is not added to it here. A second call
     * re-applies the outer settings, while the child builders return their existing components.
     */
    fun initUI(parent: JComponent, appSearchResult: AppSearchResult) {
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
        lazyInitResultTypeIcon(panel)
        lazyInitTitleLabel(panel, appSearchResult)
        lazyIniLegalIcon(panel)
    }

    private fun lazyInitInnerPanel(parent: JPanel): JPanel {
        if (innerPanel == null) {
            val panel = JPanel()
            panel.preferredSize = Dimension(parent.preferredSize.width, 100)
            panel.layout = SpringLayout()
            panel.background = parent.background
            panel.foreground = parent.foreground
            val parentLayout = parent.layout as SpringLayout
            // Insets the inner panel by 5 pixels on every side. For example, a 400x100 row gives
            // an inner area from x=5 to x=395 and from y=5 to y=95.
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

    private fun lazyInitResultTypeIcon(parent: JPanel) : JLabel {
        if (resultTypeIcon == null) {
            val filename = if (EnvironmentUtils.isRunningInMacOs()) "app-search-icon-macos.svg" else
                                                       "app-search-icon-general.svg"
            // The icon is requested at 20x20 and tinted with this row's foreground as it is at
            // creation time.
            val icon = UIResourceUtil.getSvgIcon(filename, 20, 20, foreground)
            val label = JLabel(icon)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.NORTH, parent)
            parent.add(label)
            resultTypeIcon = label
        }
        return resultTypeIcon!!
    }

    private fun lazyInitTitleLabel(parent: JPanel, appSearchResult: AppSearchResult) : JLabel {
        if (titleLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = JLabel()
            label.preferredSize = Dimension(parent.preferredSize.width, 20)
            label.foreground = parent.foreground
            val anchor = lazyInitResultTypeIcon(parent)
            // The title starts 10 pixels right of the icon and ends 10 short of the inner panel's
            // right edge. With the icon at x=5 and 20 wide, the text starts at x=35.
            parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER,
                                       anchor)
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.PLAIN, 16)
            val query = appSearchResult.actionableQuery
            val preferredLocale = LocaleManager.getPreferredLocale()
            val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            // The app name is picked from the result's titles using the closest supported
            // language, while the template below is looked up by the full preferred locale.
            val appTitle = TextUtils.getPreferredText(appSearchResult.titles, preferredLanguage)
            val fallBackTemplate = "<html>Search for \"<variable-a>\" via <b><variable-b></b></html>"
            var text = UIResourceUtil.getLocalizedText("app-search.title-label", preferredLocale, fallBackTemplate)
            // replace swaps every occurrence of each placeholder. With the fallback template,
            // query cats and app title Wiki, the label reads <html>Search for "cats" via
            // <b>Wiki</b></html>.
            text = text.replace("<variable-a>", query)
            text = text.replace("<variable-b>", appTitle)
            label.text = text
            titleLabel = label
            parent.add(label)
        }
        return titleLabel!!
    }

    /**
     * When the license shorthand is empty, nothing is added and null is returned. Otherwise the
     * shorthand is shown beside a 15x15 icon, 10 pixels in from the inner panel's bottom-right
     * corner.
     */
    private fun lazyIniLegalIcon(parent: JPanel) : JLabel? {
        val shorthand = appSearchResult.license.shorthandText
        if (legalIcon == null && shorthand.isNotEmpty()) {
            val icon = UIResourceUtil.getSvgIcon("legal.svg", 15, 15, foreground)
            val label = JLabel(icon)
            label.text = shorthand
            label.isFocusable = false
            label.isOpaque = false
            label.foreground = parent.foreground
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, label, -10, SpringLayout.SOUTH, parent)
            parent.add(label)
            legalIcon = label
        }
        return legalIcon
    }

}
