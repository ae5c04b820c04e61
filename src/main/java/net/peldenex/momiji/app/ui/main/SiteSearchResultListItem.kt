/*
 * Builds the list panel for one site search result. initUI sizes the panel from its parent and
 * pins all four of its edges to the parent, whose layout must be a SpringLayout or the cast
 * throws. It then creates an inset bordered inner panel holding a search icon, an HTML title label
 * and, when the license has shorthand text, a license label. Each lazyInit method creates its
 * component only while its field is null and otherwise returns the stored one, so a second initUI
 * call on the same instance adds no duplicate children. setBackground passes colors on to the
 * inner panel, so row selection colors reach it.
 */
package net.peldenex.momiji.app.ui.main

import com.formdev.flatlaf.FlatClientProperties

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
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

/**
 * The title comes from the initUI parameter, while the license label reads this constructor
 * property.
 */
class SiteSearchResultListItem(val siteSearchResult: SiteSearchResult) : JPanel() {

    /**
     * This field may still be null when setBackground runs, such as before initUI, which is why
     * setBackground uses a null-safe call.
     */
    private var innerPanel: JPanel? = null
    private var resultTypeIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var legalIcon: JLabel? = null

    fun initUI(parent: JComponent, siteSearchResult: SiteSearchResult) {

        val parentLayout = parent.layout as SpringLayout
        // The width follows the parent's preferred width, and the height is fixed at 100.
        this.preferredSize = Dimension(parent.preferredSize.width, 100)
        layout = SpringLayout()

        background = parent.background
        foreground = parent.foreground

        // Zero offsets on all four edges make this panel fill the parent.
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)


        // Set outer and inner panel stuff
        val innerPanel = lazyInitInnerPanel(this)

        // Set result type icon at top
        lazyInitResultTypeIcon(innerPanel)

        // Layout the title label
        lazyInitTitleLabel(innerPanel, siteSearchResult)

        // Lazy init the legal icon if applicable
        lazyIniLegalIcon(innerPanel)
    }

    private fun lazyInitInnerPanel(parent: JPanel): JPanel {
        if (this.innerPanel == null) {
            this.innerPanel = JPanel()
            this.innerPanel?.preferredSize = Dimension(parent.preferredSize.width, 100)
            this.innerPanel?.layout = SpringLayout()

            // Inner container panel with its own spring layout
            val innerPanel = this.innerPanel!!
            innerPanel.background = parent.background
            innerPanel.foreground = parent.foreground
            val parentLayout = parent.layout as SpringLayout
            // The EAST and SOUTH offsets are negative because they are measured inward from the
            // parent's right and bottom edges. This leaves a 5 px margin on every side.
            parentLayout.putConstraint(SpringLayout.WEST, innerPanel, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, innerPanel, -5, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, innerPanel, 5, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, innerPanel, -5, SpringLayout.SOUTH, parent)

            // The border is set through FlatLaf's style client property instead of a Swing Border
            // object.
            innerPanel.putClientProperty( FlatClientProperties.STYLE, "border: 5,5,5,5,,,15")

            parent.add(innerPanel)
        }
        return this.innerPanel!!
    }


    private fun lazyInitResultTypeIcon(parent: JPanel): JLabel {
        if (this.resultTypeIcon == null) {
            val iconName = "search.svg"
            // The 20x20 icon is tinted with this panel's foreground as it is when the icon is
            // first created.
            val resultTypeIcon = UIResourceUtil.getSvgIcon(iconName, 20, 20, this.foreground)
            val resultTypeIconLabel = JLabel(resultTypeIcon)
            parent.layout.let {
                val parentLayout = it as SpringLayout
                parentLayout.putConstraint(SpringLayout.WEST, resultTypeIconLabel, 5, SpringLayout.WEST, parent)
                parentLayout.putConstraint(SpringLayout.NORTH, resultTypeIconLabel, 5, SpringLayout.NORTH, parent)
                parent.add(resultTypeIconLabel)
            }
            this.resultTypeIcon = resultTypeIconLabel
        }
        return this.resultTypeIcon!!
    }


    private fun lazyInitTitleLabel(parent: JPanel, siteSearchResult: SiteSearchResult): JLabel {
        if (this.titleLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            this.titleLabel = JLabel().also {
                it.preferredSize = Dimension(parent.preferredSize.width, 20)
                it.foreground = parent.foreground

                // Calling the icon initializer here makes the title work even if it runs first,
                // because the icon is created on demand and used as the anchor.
                val resultTypeIconLabel = lazyInitResultTypeIcon(parent)
                // The title starts 10 px right of the icon, ends 10 px before the right edge and
                // is vertically centered on the icon.
                parentLayout.putConstraint(SpringLayout.WEST, it, 10, SpringLayout.EAST, resultTypeIconLabel)
                parentLayout.putConstraint(SpringLayout.EAST, it, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, it, 0, SpringLayout.VERTICAL_CENTER, resultTypeIconLabel)

                it.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 16)

                val actionableQuery = siteSearchResult.actionableQuery
                val preferredLocale = LocaleManager.getPreferredLocale()
                val closestSupportedLanguage = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
                // Picks the title text for the supported language closest to the preferred locale.
                val app = TextUtils.getPreferredText(siteSearchResult.titles as Map<String?, String?>?, closestSupportedLanguage)
                // For example, the query cats with the app title Wiki gives: Search for "cats" via
                // <b>Wiki</b>.
                val templateHtml = """<html>Search for "<variable-a>" via <b><variable-b></b></html>"""
                var localTemplateHtml = UIResourceUtil.getLocalizedText("site-search.title-label", preferredLocale, templateHtml)

                // String.replace substitutes every occurrence of each placeholder.
                localTemplateHtml = localTemplateHtml.replace("<variable-a>", actionableQuery)
                localTemplateHtml = localTemplateHtml.replace("<variable-b>", app)

                it.text = localTemplateHtml
            }
            parent.add(titleLabel)
        }

        return this.titleLabel!!
    }

    /**
     * Lazy-init the legal icon if applicable
     */
    private fun lazyIniLegalIcon(parent: JPanel): JLabel? {
        val shorthandLicenseName = siteSearchResult.license.shorthandText
        // An empty shorthand text creates no label, and the method then returns null.
        if (legalIcon == null && shorthandLicenseName.length > 0) {

            val legalNoticeIconName = "legal.svg"
            val legalIcon = UIResourceUtil.getSvgIcon(legalNoticeIconName, 15, 15, this.foreground)
            legalIcon.let {
                val legal = JLabel(it)
                legal.text = shorthandLicenseName
                legal.isOpaque = false
                legal.isFocusable = false
                legal.foreground = parent.foreground
                parent.layout.let {
                    val parentLayout = it as SpringLayout
                    // The license label sits 10 px in from the inner panel's bottom-right corner.
                    parentLayout.putConstraint(SpringLayout.EAST, legal, -10, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.SOUTH, legal, -10, SpringLayout.SOUTH, parent)
                    parent.add(legal)
                }
                this.legalIcon = legal
            }
        }
        return legalIcon
    }

    /**
     * Without this, the inner panel would keep the color it copied when created and would not show
     * selection.
     */
    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        innerPanel?.background = bg
    }
}
