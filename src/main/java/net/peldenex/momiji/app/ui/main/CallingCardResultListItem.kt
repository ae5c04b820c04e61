/*
 * Builds one Swing row for a calling-card search result: an icon, a localized title, a home-page
 * URL, tag chips, a license label and English/Japanese language badges. initUI stretches the row
 * over its SpringLayout parent, then adds an inset inner panel and places every child on it. Each
 * child is built at most once and cached in a nullable field, and each helper returns the cached
 * component on later calls. Helpers call one another to get their layout anchors: the URL sits
 * under the title, the tags sit under the URL, and the badges chain leftward from the license
 * label in the lower-right corner. setBackground passes colour changes to the inner panel and the
 * tag chips.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.util.TreeMap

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
import net.peldenex.momiji.app.ui.util.TextUtils as UiTextUtils
import net.peldenex.momijicore.extra.Constants as CoreConstants
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

/**
 * Every field stays null until initUI runs. The null check on each field is how a helper knows its
 * component already exists.
 */
class CallingCardResultListItem(val callingCardResult: CallingCardResult) : JPanel() {
    private var innerPanel: JPanel? = null
    private var globeIcon: JLabel? = null
    private var titleLabel: JLabel? = null
    private var urlLabel: JLabel? = null
    private var tagsPanel: JPanel? = null
    private var legalIcon: JLabel? = null
    private var englishBadge: JLabel? = null
    private var japaneseBadge: JLabel? = null

    /**
     * Safe calls are needed here because this can run before initUI has created the inner panel or
     * tags panel.
     */
    override fun setBackground(bg: Color?) {
        // The colour goes to this outer panel and to the inner panel that holds the content.
        super.setBackground(bg)
        innerPanel?.background = bg
        // The current foreground is passed along because the chips swap the two colours.
        updateTagColors(bg, foreground)
    }

    /**
     * Tag chips are drawn inverted: the row background becomes the chip text colour and the row
     * foreground becomes the chip fill, as they were set when created. This does nothing when the
     * result had no tags and no panel was built.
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
     * The parent must use SpringLayout, or the cast throws ClassCastException. The row is 100 px
     * tall and takes its width from the parent's preferred width. The inner panel must exist first
     * because every later helper uses it as the parent.
     */
    fun initUI(parent: JComponent, callingCardResult: CallingCardResult) {
        val layout = parent.layout as SpringLayout
        this.preferredSize = Dimension(parent.preferredSize.width, 100)
        this.layout = SpringLayout()
        this.background = parent.background
        this.foreground = parent.foreground
        // Zero offsets on all four edges make the row fill its parent exactly.
        layout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        layout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        layout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        val panel = lazyInitInnerPanel(this)
        lazyInitGlobeIcon(panel)
        initTitleLabel(panel)
        initUrlLabel(panel)
        lazyInitTagsPanel(panel)
        lazyIniLegalIcon(panel)
        lazyInitEnglishBadge(panel)
        lazyInitJapaneseBadge(panel)
    }

    /**
     * The inner panel is inset 5 px from each edge of the row. If the row is 100 px tall, the
     * content area is 90 px.
     */
    private fun lazyInitInnerPanel(parent: JPanel): JPanel {
        if (this.innerPanel == null) {
            val panel = JPanel()
            panel.preferredSize = Dimension(parent.preferredSize.width, 100)
            panel.layout = SpringLayout()
            panel.background = parent.background
            panel.foreground = parent.foreground
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, panel, 5, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, panel, -5, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, panel, 5, SpringLayout.NORTH, parent)
            layout.putConstraint(SpringLayout.SOUTH, panel, -5, SpringLayout.SOUTH, parent)
            // The four 5s are FlatLaf border insets, and the trailing 15 sets the corner arc.
            panel.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            parent.add(panel)
            this.innerPanel = panel
        }
        return this.innerPanel!!
    }

    private fun lazyInitGlobeIcon(parent: JPanel): JLabel {
        if (this.globeIcon == null) {
            // The icon is tinted with the row's foreground at creation time. Setting a new
            // foreground later does not recolour it.
            val icon = UIResourceUtil.getSvgIcon("calling-card.svg", 20, 20, foreground)
            val iconLabel = JLabel(icon)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, iconLabel, 5, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, iconLabel, 5, SpringLayout.NORTH, parent)
            parent.add(iconLabel)
            this.globeIcon = iconLabel
        }
        return this.globeIcon!!
    }

    /**
     * The title sits 10 px right of the icon, is vertically centred on it, and ends 10 px inside
     * the panel's right edge. Its text comes from the titles map, chosen by the supported language
     * closest to the user's preferred locale.
     */
    private fun initTitleLabel(parent: JPanel): JLabel {
        if (this.titleLabel == null) {
            val layout = parent.layout as SpringLayout
            val titleLabel = JLabel()
            titleLabel.preferredSize = Dimension(parent.preferredSize.width, 20)
            titleLabel.foreground = parent.foreground
            // Getting the icon through its lazy helper means the anchor exists even if this runs
            // first.
            val bookmarkIcon = lazyInitGlobeIcon(parent)
            layout.putConstraint(SpringLayout.WEST, titleLabel, 10, SpringLayout.EAST, bookmarkIcon)
            layout.putConstraint(SpringLayout.EAST, titleLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                titleLabel,
                0,
                SpringLayout.VERTICAL_CENTER,
                bookmarkIcon
            )
            val fontName = FontManager.preferredFont
            titleLabel.font = Font(fontName, Font.BOLD, 16)

            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            titleLabel.text = TextUtils.getPreferredText(callingCardResult.titles, languageCode)
            parent.add(titleLabel)
            this.titleLabel = titleLabel
        }
        return this.titleLabel!!
    }


    /**
     * The URL label sits 8 px below the title and shares its left edge, so it moves with the
     * title.
     */
    private fun initUrlLabel(parent: JPanel): JLabel {
        if (this.urlLabel == null) {
            val layout = parent.layout as SpringLayout
            val urlLabel = JLabel()
            urlLabel.preferredSize = Dimension(parent.preferredSize.width, 20)
            urlLabel.foreground = parent.foreground
            val titleLabel = initTitleLabel(parent)
            layout.putConstraint(SpringLayout.WEST, urlLabel, 0, SpringLayout.WEST, titleLabel)
            layout.putConstraint(SpringLayout.NORTH, urlLabel, 8, SpringLayout.SOUTH, titleLabel)
            layout.putConstraint(SpringLayout.EAST, urlLabel, -10, SpringLayout.EAST, parent)

            // Each home page's URL is copied into a map keyed by language code, so the same
            // language-preference lookup used for titles can pick one. For example, "ja" and "en"
            // entries give {en=…, ja=…}.
            val urls = TreeMap<String, String>()
            for ((languageCode, homePage) in callingCardResult.homePage) {
                urls[languageCode] = homePage.url
            }
            val locale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
            val url = TextUtils.getPreferredText(urls, languageCode)
            val fontName = FontManager.preferredFont
            urlLabel.font = Font(fontName, Font.PLAIN, 13)
            urlLabel.text = UrlUtils.getDisplayableUrlText(url, null)
            parent.add(urlLabel)
            this.urlLabel = urlLabel
        }
        return this.urlLabel!!
    }

    /**
     * Tags from every home page are merged, duplicates dropped, in first-seen order. For example,
     * en [a, b] and ja [b, c] give a, b, c. With no tags the method returns null and adds nothing.
     * The set is rebuilt on each call, even when the panel is already cached.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel? {
        val tags: MutableSet<String> = LinkedHashSet()
        for (homePage in callingCardResult.homePage) {
            tags.addAll(homePage.value.tags)
        }

        if (tags.isEmpty()) {
            return null
        }

        if (this.tagsPanel == null) {
            val tagsPanel = JPanel()
            tagsPanel.background = parent.background
            tagsPanel.foreground = parent.foreground
            // The panel is non-opaque so the inner panel's rounded background shows through
            // between the chips.
            tagsPanel.isOpaque = false

            val flowLayout = FlowLayout(FlowLayout.LEFT)
            tagsPanel.layout = flowLayout
            // This caps the panel at Constants.infoPanelWidth wide and 50 px tall. The
            // left-aligned FlowLayout wraps chips within that width.
            tagsPanel.maximumSize = Dimension(Constants.infoPanelWidth, 50)
            tagsPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val description = initUrlLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, tagsPanel, 0, SpringLayout.WEST, description)
            layout.putConstraint(SpringLayout.NORTH, tagsPanel, 8, SpringLayout.SOUTH, description)

            // The tags stop 10 px left of the leftmost lower-right element. That is the English
            // badge if present, otherwise the Japanese badge, otherwise the license label,
            // otherwise the panel edge.
            val boundaryElement = getLeftmostElementInLowerRight(parent)
            if (boundaryElement != null) {
                layout.putConstraint(SpringLayout.EAST, tagsPanel, -10, SpringLayout.WEST, boundaryElement)
            } else {
                layout.putConstraint(SpringLayout.EAST, tagsPanel, -10, SpringLayout.EAST, parent)
            }

            for (tagValue in tags) {
                val tagView = ResultListItemTagView()
                // Inverted colours, kept consistent with updateTagColors.
                tagView.foreground = parent.background
                tagView.background = parent.foreground
                tagView.text = tagValue
                tagView.isEnabled = true
                tagsPanel.add(tagView)
            }

            parent.add(tagsPanel)
            this.tagsPanel = tagsPanel
        }
        return tagsPanel
    }

    /**
     * The license label exists only when the shorthand text is non-empty; otherwise every call
     * returns null. When it exists, it anchors the lower-right corner, 10 px from the right and
     * bottom edges, with a 15 px icon before the text.
     */
    private fun lazyIniLegalIcon(parent: JPanel): JLabel? {
        val license: String = callingCardResult.license.shorthandText
        if (legalIcon == null && license.isNotEmpty()) {
            val icon = UIResourceUtil.getSvgIcon("legal.svg", 15, 15, foreground)
            val licenseLabel = JLabel(icon)
            licenseLabel.text = license
            licenseLabel.isFocusable = false
            licenseLabel.isOpaque = false
            licenseLabel.foreground = parent.foreground
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, licenseLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.SOUTH, licenseLabel, -10, SpringLayout.SOUTH, parent)
            parent.add(licenseLabel)
            legalIcon = licenseLabel
        }
        return legalIcon
    }

    /**
     * Returns null unless the result has an English home page. The badge has a fixed size of 30 by
     * 25 px, and its shorthand text is written for the user's closest supported language.
     */
    private fun lazyInitEnglishBadge(parent: JPanel): JLabel? {
        if (!callingCardResult.homePage.containsKey(CoreConstants.languageEnglish)) {
            return null
        }

        if (englishBadge == null) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            val layout = parent.layout as SpringLayout
            englishBadge = JLabel()
            englishBadge!!.border = RoundedBorder(parent.foreground, 10)
            englishBadge!!.minimumSize = Dimension(30, 25)
            englishBadge!!.preferredSize = Dimension(30, 25)
            englishBadge!!.text =
                UiTextUtils.getLanguageShorthand(CoreConstants.languageEnglish, languageCode)
            englishBadge!!.foreground = parent.foreground
            englishBadge!!.horizontalAlignment = SwingConstants.CENTER

            // The anchor is the Japanese badge, or the license label if there is no Japanese
            // badge. With both present, the right-to-left order is license, JA, EN, with 10 px
            // gaps, all vertically centred on their anchor.
            val rightAnchor = lazyInitJapaneseBadge(parent) ?: lazyIniLegalIcon(parent)

            if (rightAnchor != null) {
                layout.putConstraint(
                    SpringLayout.EAST,
                    englishBadge,
                    -10,
                    SpringLayout.WEST,
                    rightAnchor
                )
                layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER, englishBadge, 0, SpringLayout.VERTICAL_CENTER,
                    rightAnchor
                )
            } else {
                // With no anchor, the badge takes the lower-right corner itself, matching the
                // license label's offsets.
                layout.putConstraint(SpringLayout.EAST, englishBadge, -10, SpringLayout.EAST, parent)
                layout.putConstraint(SpringLayout.SOUTH, englishBadge, -10, SpringLayout.SOUTH, parent)
            }

            val fontName = FontManager.preferredFont
            englishBadge!!.font = Font(fontName, Font.PLAIN, 11)
            parent.add(englishBadge)
        }

        return englishBadge
    }

    /**
     * Creates a Japanese language badge component positioned on the right side.
     * If a legal icon exists, it is placed to the left of that icon; otherwise
     * it anchors to the lower-right corner of the parent panel.
     *
     * @param parent The parent panel to host the badge.
     * @return The `JLabel` for the Japanese badge (created once and reused), or null if the result
     * has no Japanese home page.
     */
    private fun lazyInitJapaneseBadge(parent: JPanel): JLabel? {
        // Returns null, and never builds anything, when the result has no Japanese home page.
        if (!callingCardResult.homePage.containsKey(CoreConstants.languageJapanese)) {
            return null
        }

        if (japaneseBadge == null) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            val layout = parent.layout as SpringLayout
            japaneseBadge = JLabel()
            japaneseBadge!!.border = RoundedBorder(parent.foreground, 10)
            japaneseBadge!!.minimumSize = Dimension(30, 25)
            japaneseBadge!!.preferredSize = Dimension(30, 25)
            japaneseBadge!!.text =
                UiTextUtils.getLanguageShorthand(CoreConstants.languageJapanese, languageCode)
            japaneseBadge!!.horizontalAlignment = SwingConstants.CENTER
            japaneseBadge!!.foreground = parent.foreground

            // Only the license label is consulted here, never the English badge. This keeps the
            // two badge helpers from calling each other in a loop.
            val rightAnchor = lazyIniLegalIcon(parent)

            if (rightAnchor != null) {
                layout.putConstraint(
                    SpringLayout.EAST,
                    japaneseBadge,
                    -10,
                    SpringLayout.WEST,
                    rightAnchor
                )
                layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER, japaneseBadge, 0, SpringLayout.VERTICAL_CENTER,
                    rightAnchor
                )
            } else {
                layout.putConstraint(SpringLayout.EAST, japaneseBadge, -10, SpringLayout.EAST, parent)
                layout.putConstraint(SpringLayout.SOUTH, japaneseBadge, -10, SpringLayout.SOUTH, parent)
            }

            val fontName = FontManager.preferredFont
            japaneseBadge!!.font = Font(fontName, Font.PLAIN, 11)
            parent.add(japaneseBadge)
        }

        return japaneseBadge
    }

    /**
     * English is checked first because, when present, it is the leftmost badge. Calling this
     * creates any of the three components that do not exist yet, as a side effect.
     */
    private fun getLeftmostElementInLowerRight(parent: JPanel): Component? {
        return (lazyInitEnglishBadge(parent)
            ?: lazyInitJapaneseBadge(parent) ?: lazyIniLegalIcon(parent))
    }
}
