/*
 * Builds a Swing row for one web search result: a rounded inner panel holding a globe icon, the
 * title in the preferred language, the displayable URL, optional tag chips, and a lower-right
 * group of language badges and a license label. Every child is placed with SpringLayout
 * constraints, anchored either to a panel edge or to a sibling. The lazy initializers store each
 * child in a field and call one another to get their anchors, so a child may be created before its
 * turn in initUI. Colors come from the parent at build time, and setBackground later pushes
 * background changes down to the inner panel and the tag chips.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SpringLayout
import javax.swing.SwingConstants

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.custom.ResultListItemTagView
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UrlUtils
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

/**
 * The constructor builds nothing; the row gets its content only when initUI is called with a
 * parent that uses SpringLayout.
 */
class WebResultListItem(val webResult: WebResult) : JPanel() {
    /**
     * These children are null until initUI builds them. Each initializer fills its field once and
     * returns the stored instance on later calls, so initializers can call each other for anchors
     * without adding a component twice.
     */
    private var innerPanel: JPanel? = null
    private var globeIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var urlLabel: JLabel? = null
    private var tagsPanel: JPanel? = null
    private var legalIcon: JLabel? = null
    private var englishBadge: JLabel? = null
    private var japaneseBadge: JLabel? = null

    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        // The null check is needed because setBackground also runs inside initUI, where the
        // parent's background is copied, before the inner panel exists.
        if (innerPanel != null) {
            innerPanel!!.background = bg
        }
        // Tags are re-colored with the current foreground as well, so chips keep the inverted
        // scheme they were created with.
        updateTagColors(bg, foreground)
    }

    /**
     * Gives each tag chip the row's colors swapped: the chip's text takes the row background and
     * its fill takes the row foreground. For example, a white row with black text yields black
     * chips with white text. Components that are not ResultListItemTagView are left alone, and
     * nothing happens before the tags panel exists or when the result has no tags.
     */
    private fun updateTagColors(bg:Color?, fg:Color?) {
        if (tagsPanel == null) { return }
        val components = tagsPanel!!.components
        components.forEach {
            if (it is ResultListItemTagView) {
                it.foreground = bg
                it.background = fg
            }
        }
    }

    fun initUI(parent: JComponent, webResult: WebResult)
    {
        // The cast throws ClassCastException if the parent does not use SpringLayout, because the
        // item is pinned to the parent with spring constraints.
        val parentLayout = parent.layout as SpringLayout

        // Height is fixed at 100 and width follows the parent's preferred width. The layout must
        // be replaced before any child is built, because each initializer below casts its
        // container's layout to SpringLayout.
        preferredSize = Dimension(parent.preferredSize.width, 100)
        layout = SpringLayout()

        // Colors are copied before the children exist, because the inner panel, labels and SVG
        // icons take their colors from here when they are created. This assignment also goes
        // through the setBackground override while innerPanel is still null.
        background = parent.background
        foreground = parent.foreground

        // All four edges are pinned with zero gap, so the item fills the parent exactly.
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)

        // The tags panel asks for the leftmost lower-right element, which creates the badges and
        // legal icon early, so the last three calls then just return stored components. With no
        // tags, those three calls create them instead.
        val innerPanel = this.lazyInitInnerPanel(this)
        lazyInitGlobeIcon(innerPanel)
        initTitleLabel(innerPanel)
        initUrlLabel(innerPanel)
        lazyInitTagsPanel(innerPanel)
        lazyIniLegalIcon(innerPanel)
        lazyInitEnglishBadge(innerPanel)
        lazyInitJapaneseBadge(innerPanel)
    }

    /**
     * Creates the container for all visible content. Its springs inset it by 5 on every side, so
     * in a 400 by 100 item it occupies 390 by 90, even though its preferred size still claims the
     * full width by 100.
     */
    private fun lazyInitInnerPanel(parent: JPanel):JPanel
    {
        if (innerPanel == null) {
            innerPanel = JPanel()
            innerPanel!!.preferredSize = Dimension(parent.preferredSize.width, 100)
            innerPanel!!.layout = SpringLayout()

            innerPanel!!.background = parent.background
            innerPanel!!.foreground = parent.foreground

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, innerPanel, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, innerPanel, -5, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, innerPanel, 5, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, innerPanel, -5, SpringLayout.SOUTH, parent)
            // FlatLaf reads this client property to style the panel's border, and its first four
            // values are insets of 5. Other look and feels ignore the property.
            innerPanel!!.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            parent.add(innerPanel!!)
        }
        return innerPanel!!
    }

    /**
     * The globe is the top-left anchor, 5 from the inner panel's left and top edges. The title
     * lines up against it, and through the title so do the URL and the tags. Its SVG is tinted
     * with the item's foreground when created and is not re-tinted by later color changes.
     */
    private fun lazyInitGlobeIcon(parent: JPanel):JLabel
    {
        if (globeIcon == null) {
            val image = UIResourceUtil.getSvgIcon("globe.svg", 20, 20, this.foreground)
            globeIcon = JLabel(image)

            val parentLayout = parent.layout as SpringLayout

            parentLayout.putConstraint(SpringLayout.WEST, globeIcon, 5, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, globeIcon, 5, SpringLayout.NORTH, parent)
            parent.add(globeIcon!!)
        }
        return globeIcon!!
    }

    /**
     * Sits 10 right of the globe, is centered on it vertically, and stretches to 10 from the right
     * edge. The text is picked from the result's titles map for the supported language closest to
     * the user's preferred locale, using TextUtils.getPreferredText.
     */
    private fun initTitleLabel(parent: JPanel):JLabel
    {
        if (titleLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            titleLabel = JLabel()
            titleLabel!!.preferredSize = Dimension(parent.preferredSize.width, 20)
            titleLabel!!.foreground = parent.foreground

            val bookmarkIcon = lazyInitGlobeIcon(parent)
            parentLayout.putConstraint(SpringLayout.WEST, titleLabel, 10, SpringLayout.EAST, bookmarkIcon)
            parentLayout.putConstraint(SpringLayout.EAST, titleLabel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, titleLabel, 0, SpringLayout.VERTICAL_CENTER, bookmarkIcon)
            titleLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 16)

            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            titleLabel!!.text = TextUtils.getPreferredText(this.webResult.titles, languageCode)

            parent.add(titleLabel!!)
        }
        return titleLabel!!
    }
    /**
     * Placed 8 below the title and left-aligned with it, so its position depends on the globe
     * through the title. Its right edge stays 10 from the inner panel's edge, like the title's.
     */
    private fun initUrlLabel(parent: JPanel):JLabel
    {
        if (urlLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            urlLabel = JLabel()
            urlLabel!!.preferredSize = Dimension(parent.preferredSize.width, 20)
            urlLabel!!.foreground = parent.foreground

            val titleLabel = initTitleLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, urlLabel, 0, SpringLayout.WEST, titleLabel)
            parentLayout.putConstraint(SpringLayout.NORTH, urlLabel, 8, SpringLayout.SOUTH, titleLabel)
            parentLayout.putConstraint(SpringLayout.EAST, urlLabel, -10, SpringLayout.EAST, parent)
            urlLabel!!.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 13)
            urlLabel!!.text = UrlUtils.getDisplayableUrlText(webResult.url, null)

            parent.add(urlLabel!!)
        }
        return urlLabel!!
    }
    /**
     * Returns null without adding anything when the result has no tags, and does so on every call
     * in that case. Otherwise it builds one chip per tag, in list order, inside a left-aligned
     * FlowLayout placed 8 below the URL.
     */
    private fun lazyInitTagsPanel(parent: JPanel):JPanel?
    {
        if (this.webResult.tags.isEmpty()) { return null }
        if (tagsPanel == null) {
            tagsPanel = JPanel()
            tagsPanel!!.background = parent.background
            tagsPanel!!.foreground = parent.foreground
            // Being transparent, the panel lets the inner panel's background show between chips.
            tagsPanel!!.isOpaque = false

            val flowLayout = FlowLayout()
            flowLayout.alignment = FlowLayout.LEFT
            tagsPanel!!.layout = flowLayout

            tagsPanel!!.maximumSize = Dimension(Constants.infoPanelWidth, 50)
            tagsPanel!!.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            val urlLabel = initUrlLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, tagsPanel, 0, SpringLayout.WEST, urlLabel)
            parentLayout.putConstraint(SpringLayout.NORTH, tagsPanel, 8, SpringLayout.SOUTH, urlLabel)

            // The right edge stops 10 short of the leftmost lower-right element so chips do not
            // run under it. Example: with English and Japanese titles and a license, the order
            // from the right edge is legal icon, Japanese badge, English badge, and the tags end
            // 10 left of the English badge. With none of these, the tags end 10 from the panel
            // edge.
            val boundaryElement = this.getLeftmostElementInLowerRight(parent)
            if (boundaryElement != null) {
                parentLayout.putConstraint(SpringLayout.EAST, tagsPanel, -10, SpringLayout.WEST, boundaryElement)
            } else {
                parentLayout.putConstraint(SpringLayout.EAST, tagsPanel, -10, SpringLayout.EAST, parent)
            }

            webResult.tags.forEach {
                val tagItem = ResultListItemTagView()
                // Chip colors are the inverse of the row's, matching updateTagColors so later
                // background changes keep the same scheme.
                tagItem.foreground = parent.background
                tagItem.background = parent.foreground
                tagItem.text = it
                tagItem.isEnabled = true
                tagsPanel!!.add(tagItem)
            }
            parent.add(tagsPanel!!)
        }
        return tagsPanel!!
    }

    private fun lazyIniLegalIcon(parent: JPanel):JLabel?
    {
        // Builds the license label only when the shorthand text is non-empty. Otherwise the field
        // stays null, and every call checks again and returns null. The label pairs a 15 by 15
        // icon with the shorthand text and is the rightmost lower-right element, 10 from the right
        // and bottom edges.
        val shorthandLicense = this.webResult.license.shorthandText
        if (legalIcon == null) {
            if (shorthandLicense.isNotEmpty()) {
                val image = UIResourceUtil.getSvgIcon("legal.svg", 15, 15, this.foreground)
                legalIcon = JLabel(image)
                legalIcon!!.text = shorthandLicense
                legalIcon!!.isFocusable = false
                legalIcon!!.isOpaque = false
                legalIcon!!.foreground = parent.foreground
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(SpringLayout.EAST, legalIcon, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.SOUTH, legalIcon, -10, SpringLayout.SOUTH, parent)
                parent.add(legalIcon!!)
            }
        }
        return legalIcon
    }

    private fun lazyInitEnglishBadge(parent:JPanel):JLabel?
    {
        // Exists only when the titles map has an English key. Its text is the English shorthand in
        // the UI language. It sits 10 left of its right neighbour, centered on it vertically; that
        // neighbour is the Japanese badge when present and otherwise the legal icon. With neither,
        // it takes the bottom-right corner at 10 from both edges.
        if (webResult.titles.containsKey(net.peldenex.momijicore.extra.Constants.languageEnglish) == false) {
            return null
        }
        if (this.englishBadge == null) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)

            val parentLayout = parent.layout as SpringLayout
            this.englishBadge = JLabel()
            this.englishBadge!!.border = RoundedBorder(parent.foreground, 10)
            this.englishBadge!!.minimumSize = Dimension(30, 25)
            this.englishBadge!!.preferredSize = Dimension(30, 25)
            this.englishBadge!!.text = net.peldenex.momiji.app.ui.util.TextUtils.getLanguageShorthand(
                net.peldenex.momijicore.extra.Constants.languageEnglish, languageCode)
            this.englishBadge!!.foreground = parent.foreground
            this.englishBadge!!.horizontalAlignment = SwingConstants.CENTER

            // Asking for the neighbour builds it, and through the Japanese badge also the legal
            // icon, before this badge is positioned, so the spring has a component to refer to.
            val rightElement:Component? = this.lazyInitJapaneseBadge(parent) ?: lazyIniLegalIcon(parent)

            if (rightElement != null) {
                parentLayout.putConstraint(SpringLayout.EAST, this.englishBadge, -10, SpringLayout.WEST, rightElement)
                parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, this.englishBadge, 0, SpringLayout.VERTICAL_CENTER, rightElement)
            } else {
                parentLayout.putConstraint(SpringLayout.EAST, this.englishBadge, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.SOUTH, this.englishBadge, -10, SpringLayout.SOUTH, parent)
            }

            this.englishBadge!!.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            parent.add(this.englishBadge!!)
        }
        return this.englishBadge!!
    }
    private fun lazyInitJapaneseBadge(parent:JPanel):JLabel?
    {
        // Follows the English badge's pattern, with the legal icon as its only possible right
        // neighbour. Example: a Japanese title with an empty license shorthand gives no legal
        // icon, so this badge takes the bottom-right corner.
        if (this.webResult.titles.containsKey(net.peldenex.momijicore.extra.Constants.languageJapanese) == false) {
            return null
        }
        if (this.japaneseBadge == null) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)

            val parentLayout = parent.layout as SpringLayout
            this.japaneseBadge = JLabel()
            this.japaneseBadge!!.border = RoundedBorder(parent.foreground, 10)
            this.japaneseBadge!!.minimumSize = Dimension(30, 25)
            this.japaneseBadge!!.preferredSize = Dimension(30, 25)
            this.japaneseBadge!!.text = net.peldenex.momiji.app.ui.util.TextUtils.getLanguageShorthand(
                net.peldenex.momijicore.extra.Constants.languageJapanese, languageCode)
            this.japaneseBadge!!.horizontalAlignment = SwingConstants.CENTER
            this.japaneseBadge!!.foreground = parent.foreground

            val rightElement:Component? = lazyIniLegalIcon(parent)

            if (rightElement != null) {
                parentLayout.putConstraint(SpringLayout.EAST, this.japaneseBadge, -10, SpringLayout.WEST, rightElement)
                parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, this.japaneseBadge, 0, SpringLayout.VERTICAL_CENTER, rightElement)
            } else {
                parentLayout.putConstraint(SpringLayout.EAST, this.japaneseBadge, -10, SpringLayout.EAST, parent)
                parentLayout.putConstraint(SpringLayout.SOUTH, this.japaneseBadge, -10, SpringLayout.SOUTH, parent)
            }
            this.japaneseBadge!!.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            parent.add(this.japaneseBadge!!)
        }
        return this.japaneseBadge!!
    }

    // Lower-right elements are laid out from right to left: legal icon, Japanese badge, English badge
    private fun getLeftmostElementInLowerRight(parent:JPanel):Component?
    {
        // Checks from the left end of the group: the first non-null of English badge, Japanese
        // badge and legal icon is the leftmost. Each check may create the element it asks for.
        // Because the English badge builds its neighbours, every applicable lower-right element
        // exists once this returns.
        var leftElement = this.lazyInitEnglishBadge(parent)
        if (leftElement != null) { return leftElement }

        leftElement = this.lazyInitJapaneseBadge(parent)
        if (leftElement != null) { return leftElement }

        // Null when the result has neither an English nor a Japanese title and no license
        // shorthand.
        return this.lazyIniLegalIcon(parent)
    }
}
