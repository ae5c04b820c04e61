/*
 * Shows a link as a card: a bold title, the URL, an optional italic line of comma-separated tags,
 * and a button that opens the URL in a browser. Rows are stacked with SpringLayout. Each lazy
 * initializer builds its component once and calls the initializer of the row above to get its
 * anchor, so the order of creation never breaks the chain. After building, a deferred event-thread
 * task revalidates the panel and sets its size to the recommended size.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Font
import java.net.URI

import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities

import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.utils.BrowserUtils

class CallingCardLinkPanel(parent: JPanel, val linkText: String, val linkUrl: String, val linkTags: Set<String>) : UserPreferenceAwarePanel()
{
    private var textLabel: JTextArea? = null
    private var urlLabel: JTextArea? = null
    /**
     * Stays null when linkTags is empty, because no tag row is ever created.
     */
    private var tagsLabel: JTextArea? = null
    private var openButton: JButton? = null

    init {
        setOpaque(false)
        initUI()
    }

    private fun initUI() {
        val parentMomijiLinkCardPanel = this
        val parentPanelLayout = SpringLayout()
        // Must be set before the initializers, which cast the layout to SpringLayout.
        parentMomijiLinkCardPanel.layout = parentPanelLayout

        lazyInitTextLabel(parentMomijiLinkCardPanel)
        lazyInitUrlLabel(parentMomijiLinkCardPanel)
        lazyInitTagsLabel(parentMomijiLinkCardPanel)
        lazyInitOpenButton(parentMomijiLinkCardPanel)

        // Deferred to run after the current event, so all children are in place before the
        // recommended size is measured.
        SwingUtilities.invokeLater {
            this.revalidate()
            this.repaint()

            val preferredSize = UIUtils.getRecommendedSize(this, 0)
            this.preferredSize = preferredSize
            this.size = preferredSize
        }
    }

    /* Create and layout the user preference aware Link Text Label */
    private fun lazyInitTextLabel(parent: JPanel): JTextArea {
        if (textLabel == null) {
            val text = UIResourceUtil.getUserPreferenceAwareTextAreaLabel() as UserPreferenceAwareTextArea
            text.preferredSize = Dimension(250, 30)
            text.maximumSize = Dimension(250, 60)
            text.text = this.linkText
            text.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            text.setIsAutoResizeWidthToFit(true)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, text, 10, SpringLayout.WEST, parent)
            // The right edge stops 30 px inside the panel, which keeps the title clear of the open
            // button pinned at the top-right corner.
            parentLayout.putConstraint(SpringLayout.EAST, text, -30, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, text, 10, SpringLayout.NORTH, parent)

            textLabel = text
            parent.add(text)
        }

        return textLabel!!
    }

    private fun lazyInitUrlLabel(parent: JPanel): JTextArea {
        if (urlLabel == null) {
            val urlPanel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("", "") as UserPreferenceAwareTextArea
            urlPanel.preferredSize = Dimension(250, 30)
            urlPanel.maximumSize = Dimension(250, 60)
            urlPanel.text = this.linkUrl
            urlPanel.setIsAutoResizeWidthToFit(true)

            // Gets the title row, building it if needed, so the URL row can be placed under it.
            val anchor = lazyInitTextLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, urlPanel, 10, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, urlPanel, -30, SpringLayout.EAST, parent)
            // The URL row sits 5 px below the title's bottom edge.
            parentLayout.putConstraint(SpringLayout.NORTH, urlPanel, 5, SpringLayout.SOUTH, anchor)

            urlLabel = urlPanel
            parent.add(urlPanel)
        }

        return urlLabel!!
    }

    private fun lazyInitTagsLabel(parent: JPanel): JTextArea? {
        // Returning before anything is created leaves no empty tag row and no gap below the URL.
        if (this.linkTags.isEmpty()) {
            return null
        }

        if (tagsLabel == null) {
            val tagsPanel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("", "") as UserPreferenceAwareTextArea
            tagsPanel.font = Font(FontManager.getPreferredFont(), Font.ITALIC, 11)
            tagsPanel.setIsAutoResizeWidthToFit(true)
            tagsPanel.preferredSize = Dimension(250, 30)
            tagsPanel.maximumSize = Dimension(250, 60)

            // Set.toString gives text such as "[news, tech]", and stripping the brackets leaves
            // "news, tech"; any bracket inside a tag is stripped as well.
            val tagsText = this.linkTags.toString().replace("[", "").replace("]", "")
            tagsPanel.text = tagsText

            val anchor = lazyInitUrlLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, tagsPanel, 10, SpringLayout.WEST, parent)
            // Unlike the rows above, this row reaches to 10 px from the right edge.
            parentLayout.putConstraint(SpringLayout.EAST, tagsPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, tagsPanel, 5, SpringLayout.SOUTH, anchor)

            tagsLabel = tagsPanel
            parent.add(tagsPanel)
        }

        return tagsLabel
    }

    private fun lazyInitOpenButton(parent: JPanel): JButton {
        if (this.openButton == null) {
            val openWebPageButton = UIResourceUtil.getUserPreferenceAwareToolBarButton(
                "open-web-page.svg",
                "nnnnn.open-web-page-button",
                "Open...",
                true,
                30,
                30)

            openWebPageButton.addActionListener {
                // A malformed linkUrl makes the URI constructor throw URISyntaxException inside
                // the listener, so no browser is opened.
                val link = URI(this.linkUrl)
                BrowserUtils.openInBackground(link, true)
            }

            val parentLayout = parent.layout as SpringLayout
            // The button is pinned 10 px from the top and 10 px from the right edge, beside the
            // title and URL rows.
            parentLayout.putConstraint(SpringLayout.NORTH, openWebPageButton, 10, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.EAST, openWebPageButton, -10, SpringLayout.EAST, parent)

            this.openButton = openWebPageButton
            parent.add(openWebPageButton)
        }

        return this.openButton!!
    }
}
