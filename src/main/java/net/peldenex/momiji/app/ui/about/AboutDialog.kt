/*
 * Builds a fixed-size modal About window whose content is laid out with SpringLayout. An icon,
 * title and tagline stack down from the top-left, while a homepage button pinned to the
 * bottom-right anchors a heart row, an HTML acknowledgements pane and a Local-First button stacked
 * above it. Each component comes from a lazy initializer that caches it in a field and, before
 * placing it, calls the initializer of the component it is constrained to. Anchors are therefore
 * built on demand, and the call order in initContentPanel does not matter. Buttons and links send
 * pub-sub messages instead of acting directly.
 */
package net.peldenex.momiji.app.ui.about

import com.formdev.flatlaf.extras.FlatSVGIcon
import net.peldenex.momiji.app.Momiji
import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectAboutDialogLinkMessage
import net.peldenex.pubsub.PubSubHub
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JEditorPane
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent

/**
 * Being application-modal, the dialog blocks input to the application's other windows while shown.
 * Because initUI makes it visible from the constructor, Swing's modal setVisible(true) means
 * construction returns only after the dialog is closed.
 */
class AboutDialog(window: JFrame): JDialog(window, Dialog.ModalityType.APPLICATION_MODAL) {
    /**
     * The controller is given this dialog, and the closing listener below removes it from
     * PubSubHub when the window is closed.
     */
    private val controller = AboutDialogController(this)

    /**
     * Cached components, each null until its lazy initializer first runs. A non-null field makes
     * the initializer return the existing component instead of adding a second one to the panel.
     */
    private var appIcon: JLabel? = null
    private var appTitleLabel: JLabel? = null
    private var privateWebSearchLabel: JTextArea? = null
    private var madeWithLabel: JLabel? = null
    private var heartLabel: JLabel? = null
    private var inNaritaLabel: JLabel? = null
    private var localFirstLabel: JTextArea? = null
    private var localFirstButton: JButton? = null
    private var acknowledgementsWebView: JScrollPane? = null
    private var path10Icon: JLabel? = null
    private var copyrightLabel: JLabel? = null
    /**
     * Holds the homepage button built by lazyInitVisitMomijiHomePageButton; its action only sends
     * the homepage pub-sub message.
     */
    private var closeButton: JButton? = null

    init {
        // windowClosing fires when the user closes the window through its frame, and the
        // controller is taken out of PubSubHub at that point; disposal then follows from
        // DISPOSE_ON_CLOSE.
        defaultCloseOperation = DISPOSE_ON_CLOSE
        addWindowListener(object: WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                PubSubHub.remove(controller)
            }
        })
        initUI()
    }

    private fun initUI() {
        isResizable = false
        val preferredLocale = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText("text.about-dialog.window-title", preferredLocale,"About Momiji")
        // Content must be added before pack so that pack can size the dialog to the panel's
        // 700x550 preferred size.
        initContentPanel(this)
        pack()
        // Passing null centres the dialog on the screen rather than over the owner frame.
        setLocationRelativeTo(null)
        // For a modal dialog this call blocks until the dialog is closed, so it must stay the last
        // step.
        isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        val contentPanel = JPanel()
        contentPanel.layout = SpringLayout()

        // Foreground and background are set first because several initializers copy
        // parent.foreground into their labels and into the path10 icon.
        val uiMode: UIMode = UIModeManager.getUIMode()
        val theme = UIModeManager.theme
        contentPanel.foreground = theme.getRegularLabelForegroundColor(uiMode)
        contentPanel.background = theme.getPaneBackgroundColor(uiMode)
        contentPanel.preferredSize = Dimension(700, 550)

        // Each call either builds its component or reuses the one already built as another
        // component's anchor. For example, this call creates the icon, and the nested call from
        // lazyInitAppTitleLabel then returns the cached label.
        lazyInitAppIcon(contentPanel)
        lazyInitAppTitleLabel(contentPanel)
        lazyInitPrivateWebSearchLabel(contentPanel)
        lazyInitLocalFirstLabel(contentPanel)
        lazyInitLocalFirstButton(contentPanel)
        lazyInitAcknowledgementsWebView(contentPanel)
        lazyInitMadeWithLabel(contentPanel)
        lazyInitHeartLabel(contentPanel)
        lazyInitInNaritaLabel(contentPanel)
        lazyInitPath10Icon(contentPanel)
        lazyInitCopyrightLabel(contentPanel)
        // By the time this runs, the button already exists through the heart label chain, so the
        // call only returns the cached button.
        lazyInitVisitMomijiHomePageButton(contentPanel)

        parent.add(contentPanel)
    }

    /**
     * Returns null, without caching, if ImageIO cannot decode the bytes, so a later call tries
     * again. The !! throws if the icon resource is missing.
     */
    private fun lazyInitAppIcon(parent: JPanel): JLabel? {
        if (appIcon == null) {
            val iconBytes: ByteArray = UIResourceUtil.getIconResource("app-icon.png")!!
            val iconStream: ByteArrayInputStream = ByteArrayInputStream(iconBytes)
            val icon: Image? = ImageIO.read(iconStream)
            if (icon == null) {
                return null
            }
            val image = ImageIcon(icon).image
            // Scales the image to 120x120 pixels whatever the source size, using smooth filtering.
            val newImg = image?.getScaledInstance(120, 120, Image.SCALE_SMOOTH)

            val label = JLabel(ImageIcon(newImg))
            val parentLayout = parent.layout as SpringLayout
            // Pinned 20 px in from the panel's left and top edges; the title and tagline chain
            // hangs off this label.
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.NORTH, parent)
            parent.add(label)
            appIcon = label
        }
        return appIcon!!
    }

    private fun lazyInitAppTitleLabel(parent: JPanel): JLabel {
        if (appTitleLabel == null) {
            val version = Momiji.getAppVersion()
            val text = UIResourceUtil.getLocalizedText("text.about-dialog.title-version-label", fallBackText = "Momiji v{variable}")
            // Fills the placeholder with the app version; for example, the fallback text and
            // version 1.4.0 give "Momiji v1.4.0".
            val transformedText = text.replace("{variable}", version)
            val label = JLabel(transformedText)
            label.foreground = parent.foreground
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.BOLD, 20)

            val icon = lazyInitAppIcon(parent)
            val parentLayout = parent.layout as SpringLayout
            // Sits 20 px to the right of the icon, with top edges aligned.
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.EAST, icon)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, icon)
            parent.add(label)
            appTitleLabel = label
        }
        return appTitleLabel!!
    }

    private fun lazyInitPrivateWebSearchLabel(parent: JPanel): JTextArea {
        if (privateWebSearchLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.about-dialog.private-web-search-label", "CERTIFIABLY PRIVATE WEB SEARCH", null, true)

            val title = lazyInitAppTitleLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            // The left edge follows the title and the right edge is held 20 px inside the panel,
            // so the width spans from the title to just short of the panel edge.
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, title)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, title)
            parent.add(label)
            privateWebSearchLabel = label
        }
        return privateWebSearchLabel!!
    }

    private fun lazyInitLocalFirstLabel(parent: JPanel): JTextArea {
        if (localFirstLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.about-dialog.local-first-label", "Momiji is an independent, \"Local-First\" app, designed with intention and conviction to serve YOU.", null, true)
            label.minimumSize = Dimension(300, 30)
            label.preferredSize = Dimension(300, 60)

            val privateLabel = lazyInitPrivateWebSearchLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            // Stacked 8 px below the tagline, with the same left and right edges.
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, privateLabel)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 8, SpringLayout.SOUTH, privateLabel)
            parent.add(label)
            localFirstLabel = label
        }
        return localFirstLabel!!
    }

    private fun lazyInitLocalFirstButton(parent: JPanel): JButton {
        if (localFirstButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(key = "text.about-dialog.local-first-button", defaultText = "Learn more about Local-First...")
            // Clicking only publishes a request on the hub; opening the link is left to whatever
            // subscribes to the topic.
            button.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidRequestToOpenAboutDialogLocalFirstLink)
            }
            button.minimumSize = Dimension(300, 30)
            button.preferredSize = Dimension(300, 30)

            val anchor = lazyInitAcknowledgementsWebView(parent)
            val parentLayout = parent.layout as SpringLayout
            // Centred horizontally, with its bottom 20 px above the acknowledgements pane, which
            // is itself anchored upward from the bottom row.
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, button, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.NORTH, anchor)
            parent.add(button)
            localFirstButton = button
        }
        return localFirstButton!!
    }

    private fun lazyInitAcknowledgementsWebView(parent: JPanel): JScrollPane {
        if (acknowledgementsWebView == null) {
            val editorPane = JEditorPane()
            editorPane.isEditable = false
            // The HTML content type makes the pane render the resource as markup and raise
            // hyperlink events.
            editorPane.contentType = "text/html"
            val htmlBytes = UIResourceUtil.getTextResource("acknowledgements-en.html")
            // An empty resource leaves the pane blank; non-empty bytes are decoded as UTF-8 by
            // Kotlin's String(ByteArray).
            if (htmlBytes.isNotEmpty()) {
                val contents = String(htmlBytes)
                editorPane.text = contents
            }

            // Link clicks are forwarded to the main hub rather than opened here
            editorPane.addHyperlinkListener { e ->
                if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                    // Reached only for clicks, since hover enter and exit events fail the
                    // ACTIVATED check; the full URL string is what gets sent.
                    val s = e.url.toString()
                    PubSubUserDidSelectAboutDialogLinkMessage(s).sendViaMainHub()
                }
            }

            val scrollPane = JScrollPane(editorPane)
            // The width of 50 is overridden by the WEST and EAST constraints, which stretch the
            // pane across the whole panel; the height of 250 is used.
            scrollPane.preferredSize = Dimension(50, 250)
            scrollPane.border = BorderFactory.createEmptyBorder()
            val label = lazyInitInNaritaLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, scrollPane, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, scrollPane, 0, SpringLayout.EAST, parent)
            // The bottom edge sits 20 px above the " in NARITA" label, which puts the pane above
            // the heart row.
            parentLayout.putConstraint(SpringLayout.SOUTH, scrollPane, -20, SpringLayout.NORTH, label)
            parent.add(scrollPane)
            acknowledgementsWebView = scrollPane
            // Deferred to the event queue so that the reset to the top runs after the pane's
            // contents are laid out, showing the acknowledgements from their start.
            SwingUtilities.invokeLater { scrollPane.verticalScrollBar.setValue(0) }
        }
        return acknowledgementsWebView!!
    }

    private fun lazyInitMadeWithLabel(parent: JPanel): JLabel {
        if (madeWithLabel == null) {
            val text = "Made with "
            val label = JLabel(text)
            label.foreground = parent.foreground
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.BOLD, 16)

            val anchor = lazyInitHeartLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            // The right edge sits 3 px left of the heart and the label is vertically centred on
            // it, so the row reads "Made with", heart, " in NARITA" around the centred heart.
            parentLayout.putConstraint(SpringLayout.EAST, label, -3, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            parent.add(label)
            madeWithLabel = label
        }
        return madeWithLabel!!
    }

    private fun lazyInitHeartLabel(parent: JPanel): JLabel {
        if (heartLabel == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.theme
            val color: Color = theme.getRegularLabelForegroundColor(uiMode)
            // The heart is tinted with the theme's regular label colour for the current mode, the
            // same colour the panel foreground uses.
            val icon: FlatSVGIcon = UIResourceUtil.getSvgIcon("heart.svg", 20, 20, color)
            val label = JLabel(icon)

            val anchor = lazyInitVisitMomijiHomePageButton(parent)
            val parentLayout = parent.layout as SpringLayout
            // Centred horizontally and placed 10 px above the homepage button, which makes the
            // heart the anchor of the bottom text row.
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, label, -10, SpringLayout.NORTH, anchor)
            parent.add(label)
            heartLabel = label
        }
        return heartLabel!!
    }

    private fun lazyInitInNaritaLabel(parent: JPanel): JLabel {
        if (inNaritaLabel == null) {
            val text = " in NARITA"
            val label = JLabel(text)
            label.foreground = parent.foreground
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.BOLD, 16)

            val anchor = lazyInitHeartLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 3, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            parent.add(label)
            inNaritaLabel = label
        }
        return inNaritaLabel!!
    }

    private fun lazyInitPath10Icon(parent: JPanel): JLabel {
        if (path10Icon == null) {
            // Tinted with the panel foreground set in initContentPanel.
            val icon: FlatSVGIcon = UIResourceUtil.getSvgIcon("path10-icon.svg", 30, 30, parent.foreground)
            val label = JLabel(icon)

            val button = lazyInitVisitMomijiHomePageButton(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, button)
            parent.add(label)
            path10Icon = label
        }
        return path10Icon!!
    }

    private fun lazyInitCopyrightLabel(parent: JPanel): JLabel {
        if (copyrightLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("text.about-dialog.copyright-label", "© Path10")
            val font = FontManager.getPreferredFont()
            label.font = Font(font, Font.BOLD, 15)

            val path10Icon = lazyInitPath10Icon(parent)
            val parentLayout = parent.layout as SpringLayout
            // Placed 10 px to the right of the icon and centred on it vertically.
            parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.EAST, path10Icon)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, path10Icon)
            parent.add(label)
            copyrightLabel = label
        }
        return copyrightLabel!!
    }

    private fun lazyInitVisitMomijiHomePageButton(parent: JPanel): JButton {
        // Root of the bottom chain: the button is constrained only to the panel, 20 px in from its
        // right and bottom edges. The heart row, acknowledgements pane, Local-First button and
        // path10 row are placed relative to it, either directly or through one another.
        if (closeButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(key = "text.about-dialog.visit-momiji-homepage-button", defaultText = "Visit Momiji Homepage...")
            button.minimumSize = Dimension(200, 30)
            button.preferredSize = Dimension(200, 30)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, button, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            button.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidRequestToVisitMomijiHomePage)
            }
            parent.add(button)
            closeButton = button
        }
        return closeButton!!
    }
}
