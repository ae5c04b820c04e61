/*
 * Builds a fixed-size modal Swing dialog that explains Calling Cards on two alternating pages: a
 * "Basics" page of headed text sections, and a "Tiers" page that compares three tiers in rounded
 * boxes, with a dotted vertical line down each tier column. Each component comes from a lazyInit
 * method. If its field is non-null, the method returns it; otherwise it builds the component,
 * builds any anchor through that anchor's own lazyInit method, sets SpringLayout constraints and
 * adds the component to the given parent. The buttons only publish PubSubHub messages. The pages
 * are switched by showBasicsPanel and showTiersPanel, which on the event thread remove one page,
 * null out all of its fields and rebuild the other. The controller is removed from PubSubHub once
 * the window is closed.
 */
package net.peldenex.momiji.app.ui.callingcard.about

import java.awt.BasicStroke
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Stroke
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Locale
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.JurisdictionFeatureDataSource
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager.Companion.getTheme
import net.peldenex.momiji.app.ui.common.UIModeManager.Companion.getUIMode
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getLocalizedText
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getSvgIcon
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getUserPreferenceAwareButton
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getUserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getUserPreferenceAwareTextAreaLabel
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.pubsub.PubSubHub

/**
 * Application-modal, so while it is shown, input to the other windows of the application is
 * blocked. jurisdictionFeatureDataSource is read only when the Tiers page builds its "My Calling
 * Card" button, and a null source counts as an empty feature set.
 */
class AboutDialog(window: JFrame, private val jurisdictionFeatureDataSource: JurisdictionFeatureDataSource?) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL) {
    /**
     * Receives this dialog; the window listener in the init block removes this same instance from
     * PubSubHub.
     */
    private val controller: AboutDialogController = AboutDialogController(this)

    // First portion of "Basics" view
    private var contentPanel: JPanel? = null
    /**
     * Basics page container and its parts. Each field stays null until its lazyInit method runs,
     * and showTiersPanel sets all of them back to null so the next lazyInitBasicsPanel call builds
     * fresh components instead of returning ones already removed from the dialog.
     */
    private var basicsPanel: JPanel? = null
    private var whatTheyAreHeader: JLabel? = null
    private var whatTheyAreLabel: JTextArea? = null
    private var whoAreTheyForHeader: JLabel? = null
    private var basicExplanationLabel: JTextArea? = null
    private var howCallingCardsWorkHeader: JLabel? = null
    private var howCallingCardsWorkLabel1: JTextArea? = null
    private var howCallingCardsWorkLabel2: JTextArea? = null
    private var whatTheyAreNotHeader: JLabel? = null
    private var whatTheyAreNotLabel: JTextArea? = null
    private var howMuchDoesItCostHeader: JLabel? = null
    private var howMuchDoesItCostLabel: JTextArea? = null
    private var legalIcon: JLabel? = null
    private var legaleseLabel: JTextArea? = null
    private var seeTiersButton: JButton? = null

    // Second portion of "Tiers" view
    private var tiersPanel: JPanel? = null
    /**
     * Tiers page fields follow the same rule: null until built, and reset to null by
     * showBasicsPanel.
     */
    private var tiersHeader: JLabel? = null
    /**
     * One dotted line per tier column; each is centred under its tier label and stretched to the
     * full height of groupPanel.
     */
    private var basicFlowPanel: DottedLinePanel? = null
    private var charityFlowPanel: DottedLinePanel? = null
    private var fullFlowPanel: DottedLinePanel? = null
    private var groupPanel: JPanel? = null
    private var finePrintLabel: JTextArea? = null

    /**
     * Column headings of the comparison box. Their horizontal centres are the reference points for
     * the flow panels, for the basic feature label and for the support and price labels under the
     * FULL column.
     */
    private var basicTierLabel: JLabel? = null
    private var charityTierLabel: JLabel? = null
    private var fullTierLabel: JLabel? = null

    // Basic tier text
    private var basicFeatureSingleHomepageLabel: JTextArea? = null // "1 homepage link with 3 tags¹"

    // Features of the non-basic tiers
    private var nonBasicFeaturesGroupPanel: JPanel? = null
    private var nonBasicFeatureSingleHomepageLabel: JTextArea? = null // "1 homepage with 5 tags"
    private var nonBasicFeatureLocationsLabel: JTextArea? = null // "1 main location + 10 extras, each with 5 tags"
    private var nonBasicFeatureAboutUsSectionLabel: JTextArea? = null // "About Us section (up to 5000 characters¹)"
    private var nonBasicFeatureSpecialPromotionsLinkLabel: JTextArea? = null // "Special promotions link with 5 tags"
    private var nonBasicFeature50WebPropertiesLabel: JTextArea? = null // "Can claim and two-way link your Calling Card..."
    private var nonBasicFeature3ImagesLabel: JTextArea? = null // "Up to 3 images, with descriptions ¹ ²"
    private var nonBasicFeatureFaviconCustomizationLabel: JTextArea? = null // "Favicon customization"

    // Price text
    private var freePriceGroupPanel: JPanel? = null
    /**
     * noSupportLabel and freePriceLabel sit inside freePriceGroupPanel, while
     * limitedEmailSupportLabel and fullPriceLabel sit directly on groupPanel, under the FULL
     * column.
     */
    private var noSupportLabel: JLabel? = null
    private var limitedEmailSupportLabel: JLabel? = null
    private var freePriceLabel: JLabel? = null
    private var fullPriceLabel: JLabel? = null

    /**
     * Bottom row of the Tiers page: left, centre and right.
     */
    private var seeBasicsButton: JButton? = null
    private var seePath10CallingCardButton: JButton? = null
    private var myCallingCardButton: JButton? = null

    /**
     * Thin opaque panel that paints one dashed vertical line through its horizontal middle; on the
     * Tiers page these run down behind the tier columns, joining each tier label to the boxes
     * below it.
     */
    class DottedLinePanel : JPanel() {
        init {
            // Only the width of 3 takes effect. The flow panels have a horizontal-centre
            // constraint but no west or east edge, so SpringLayout uses this preferred width.
            // Their north and south edges are pinned to the parent, which replaces the height of
            // 2000.
            preferredSize = Dimension(3, 2000)
        }

        /**
         * super.paintComponent fills the background first; because the flow panels copy their
         * parent's background, only the dashed line stands out.
         */
        override fun paintComponent(g: Graphics?) {
            super.paintComponent(g)
            // Nothing is drawn when no Graphics is supplied.
            if (g == null) {
                return
            }

            // Middle pixel column of the panel: with the preferred width of 3, 3 * 0.5 = 1.5
            // truncates to 1, so the 3-pixel stroke centred there covers columns 0 to 2.
            val x = (width * 0.5).toInt()
            drawDashedLine(g, x, 0, x, height)
        }

        /**
         * Draws on a copy of the Graphics, so the dashed stroke does not stay set on the Graphics
         * that Swing passes along the rest of the paint chain. The copy keeps the colour of the
         * original, which Swing sets to the component's foreground. As a result, the line takes
         * the foreground copied from the parent.
         */
        fun drawDashedLine(g: Graphics, x1: Int, y1: Int, x2: Int, y2: Int) {
            val g2d = g.create() as Graphics2D
            // This dash pattern represents a 5-pixel dash followed by a 5-pixel space, repeating
            val dash = floatArrayOf(5f)
            // Create a stroke with the defined dash pattern
            val dashedStroke: Stroke = BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, dash, 0f)

            // A width of 3 with butt caps gives dashes that fill the 3-pixel-wide panel and do not
            // grow past their length at either end.
            g2d.stroke = dashedStroke
            g2d.drawLine(x1, y1, x2, y2)
            // Releases the copy made by create(); each repaint makes a new copy.
            g2d.dispose()
        }
    }

    /**
     * The window listener and close operation are set before initUI. initUI makes this modal
     * dialog visible, and setVisible(true) on a modal dialog does not return until the dialog is
     * hidden, so any code placed after initUI here would run only after the dialog had closed.
     */
    init {
        // Deregisters the controller from PubSubHub once the window is disposed, by the user or by
        // the controller. The controller therefore stops receiving messages for a dialog that is
        // gone.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                PubSubHub.remove(controller)
            }
        })
        // windowClosed is delivered after the window is disposed, so disposing on close lets the
        // listener above run when the user closes the dialog from the title bar.
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        initUI()
    }

    /**
     * Steps run in the order Swing needs: the content must be added before pack() computes the
     * size, and the size must be known before setLocationRelativeTo centres the dialog.
     */
    private fun initUI() {
        // A fixed size matches the fixed 860x700 panels and the fixed pixel offsets used for the
        // tier columns.
        isResizable = false
        val preferredLocale = LocaleManager.getPreferredLocale()
        title = getLocalizedText("text.about-calling-cards-dialog.window-title", preferredLocale, "About Calling Cards")
        initContentPanel(this)
        // pack() sizes the dialog to the content panel's preferred 860x700 plus the window
        // decorations.
        pack()
        // A null argument centres the dialog on the screen rather than over the owning frame.
        setLocationRelativeTo(null)
        // For an application-modal dialog, this call blocks until the dialog is hidden or
        // disposed, while Swing keeps dispatching events. Page switches queued with invokeLater
        // therefore still run during that time.
        isVisible = true
    }

    /**
     * Fixed-size host for the pages; it holds the Basics page first, and each page switch removes
     * one page panel before adding the other.
     */
    private fun initContentPanel(parent: JDialog) {
        contentPanel = JPanel()
        contentPanel!!.layout = SpringLayout()
        val uiMode = getUIMode()
        val theme = getTheme()
        contentPanel!!.apply {
            foreground = theme.getRegularLabelForegroundColor(uiMode)
            background = theme.getPaneBackgroundColor(uiMode)
            preferredSize = Dimension(860, 700)
        }
        // The page panel gets no constraints inside the content panel, so SpringLayout places it
        // at the origin with its preferred size. Because that size is also 860x700, the page
        // covers the whole content area.
        lazyInitBasicsPanel(contentPanel!!)
        parent.add(contentPanel)
    }

    /**
     * Builds the Basics page once and adds it to parent; later calls return the same panel until
     * showTiersPanel clears the field. The calls below run top to bottom, but each one also builds
     * its anchor on demand, so reordering them would not leave any anchor unbuilt.
     */
    private fun lazyInitBasicsPanel(parent: JPanel): JPanel {
        if (basicsPanel == null) {
            basicsPanel = JPanel()
            basicsPanel!!.layout = SpringLayout()
            val uiMode = getUIMode()
            val theme = getTheme()
            basicsPanel!!.apply {
                foreground = theme.getRegularLabelForegroundColor(uiMode)
                background = theme.getPaneBackgroundColor(uiMode)
                preferredSize = Dimension(860, 700)
            }
            lazyInitWhatTheyAreHeader(basicsPanel!!)
            lazyInitWhatTheyAreLabel(basicsPanel!!)
            lazyInitWhoAreTheyForHeader(basicsPanel!!)
            lazyInitWhoAreTheyForLabel(basicsPanel!!)
            lazyInitHowCallingCardsWorkHeader(basicsPanel!!)
            lazyInitHowCallingCardsWorkLabel1(basicsPanel!!)
            lazyInitHowCallingCardsWorkLabel2(basicsPanel!!)
            lazyInitWhatTheyAreNotHeader(basicsPanel!!)
            lazyInitWhatTheyAreNotLabel(basicsPanel!!)
            lazyInitHowMuchDoesItCostHeader(basicsPanel!!)
            lazyInitHowMuchDoesItCostLabel(basicsPanel!!)
            lazyInitLegalIcon(basicsPanel!!)
            lazyInitLegaleseLabel(basicsPanel!!)
            lazyInitSeeTiersButton(basicsPanel!!)
            parent.add(basicsPanel)
        }
        return basicsPanel!!
    }

    /**
     * Same pattern as lazyInitBasicsPanel for the Tiers page: a title, the rounded comparison box,
     * the fine print and the three bottom buttons. The page is rebuilt after each showBasicsPanel
     * clears the fields.
     */
    private fun lazyInitTiersPanel(parent: JPanel): JPanel {
        if (tiersPanel == null) {
            tiersPanel = JPanel()
            tiersPanel!!.layout = SpringLayout()
            val uiMode = getUIMode()
            val theme = getTheme()
            tiersPanel!!.apply {
                foreground = theme.getRegularLabelForegroundColor(uiMode)
                background = theme.getPaneBackgroundColor(uiMode)
                preferredSize = Dimension(860, 700)
            }
            lazyInitTiersHeader(tiersPanel!!)
            lazyInitGroupPanel(tiersPanel!!)
            lazyInitFinePrintLabel(tiersPanel!!)
            lazyInitSeeBasicsButton(tiersPanel!!)
            lazyInitSeePath10CallingCardButton(tiersPanel!!)
            lazyInitMyCallingCardButton(tiersPanel!!)
            parent.add(tiersPanel)
        }
        return tiersPanel!!
    }

    /**
     * Top of the Basics chain: pinned to the page's top and stretched between the section margins.
     * Every later Basics text is positioned below it, either directly or through the component
     * before it.
     */
    private fun lazyInitWhatTheyAreHeader(parent: JPanel): JLabel {
        if (whatTheyAreHeader == null) {
            whatTheyAreHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.what-they-are-header", "What they are")
            whatTheyAreHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            }
            // The cast requires parent to have a SpringLayout already. Every page and box in this
            // class sets one before its children are built; any other layout would make the cast
            // throw ClassCastException.
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, whatTheyAreHeader, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, whatTheyAreHeader, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            // Only the top edge is fixed, so the height comes from the label's preferred height.
            parentLayout.putConstraint(SpringLayout.NORTH, whatTheyAreHeader, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(whatTheyAreHeader)
        }
        return whatTheyAreHeader!!
    }

    /**
     * Body text under its header: indented 10 pixels from the header's left edge and 10 pixels
     * below it, with its right edge on the section margin.
     */
    private fun lazyInitWhatTheyAreLabel(parent: JPanel): JTextArea {
        if (whatTheyAreLabel == null) {
            whatTheyAreLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.what-they-are-label", "Momiji is a free-to-use public search engine, and it will forever be devoid of advertising.  Instead of advertising, Momiji offers Calling Cards as a way of letting users know about companies and individuals relevant to their searches.  With a Calling Card a wide net can be cast, with a high degree of control to gain more exposure about who you are and about the value you create.")
            val parentLayout = parent.layout as SpringLayout
            // Returns the existing header, or builds and adds it now, so the header is on the
            // panel before the text is anchored to it.
            val anchor = lazyInitWhatTheyAreHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, whatTheyAreLabel, 10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, whatTheyAreLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, whatTheyAreLabel, 10, SpringLayout.SOUTH, anchor)
            parent.add(whatTheyAreLabel)
        }
        return whatTheyAreLabel!!
    }

    private fun lazyInitWhoAreTheyForHeader(parent: JPanel): JLabel {
        if (whoAreTheyForHeader == null) {
            whoAreTheyForHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.who-are-they-for-header", "Who are they for?")
            whoAreTheyForHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            }
            val parentLayout = parent.layout as SpringLayout
            // Anchored on the previous body text so the sections stack from top to bottom; a
            // taller text area moves every following section down.
            val anchor = lazyInitWhatTheyAreLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, whoAreTheyForHeader, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, whoAreTheyForHeader, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            // Headers after the first sit one section top margin below the previous text, while
            // each text sits 10 pixels below its own header.
            parentLayout.putConstraint(SpringLayout.NORTH, whoAreTheyForHeader, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(whoAreTheyForHeader)
        }
        return whoAreTheyForHeader!!
    }

    private fun lazyInitWhoAreTheyForLabel(parent: JPanel): JTextArea {
        if (basicExplanationLabel == null) {
            basicExplanationLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.who-are-they-for-label", "Calling Cards are intended primarily for small businesses and entrepreneurs who want to control their ad spend.  However, any business which satisfies the basic qualifications is welcome, of course.")
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitWhoAreTheyForHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, basicExplanationLabel, 10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, basicExplanationLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, basicExplanationLabel, 10, SpringLayout.SOUTH, anchor)
            parent.add(basicExplanationLabel)
        }
        return basicExplanationLabel!!
    }

    private fun lazyInitHowCallingCardsWorkHeader(parent: JPanel): JLabel {
        if (howCallingCardsWorkHeader == null) {
            howCallingCardsWorkHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.how-calling-cards-work-header", "How Calling Cards work")
            howCallingCardsWorkHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitWhoAreTheyForLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, howCallingCardsWorkHeader, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, howCallingCardsWorkHeader, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, howCallingCardsWorkHeader, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(howCallingCardsWorkHeader)
        }
        return howCallingCardsWorkHeader!!
    }

    private fun lazyInitHowCallingCardsWorkLabel1(parent: JPanel): JTextArea {
        if (howCallingCardsWorkLabel1 == null) {
            howCallingCardsWorkLabel1 = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.how-calling-cards-work-label-1", "Calling Cards are displayed when Momiji users search for relevant content.  For example, if you run a pizzeria, whenever a Momiji user searches for 'pizza' your Calling Card is eligible for display along with other relevant search results.")
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitHowCallingCardsWorkHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, howCallingCardsWorkLabel1, 10, SpringLayout.WEST, anchor)
            // Unlike the other body texts, the right edge follows the header's right edge. The
            // header ends on the section margin, so the width comes out the same.
            parentLayout.putConstraint(SpringLayout.EAST, howCallingCardsWorkLabel1, 0, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, howCallingCardsWorkLabel1, 10, SpringLayout.SOUTH, anchor)
            parent.add(howCallingCardsWorkLabel1)
        }
        return howCallingCardsWorkLabel1!!
    }

    private fun lazyInitHowCallingCardsWorkLabel2(parent: JPanel): JTextArea {
        if (howCallingCardsWorkLabel2 == null) {
            howCallingCardsWorkLabel2 = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.how-calling-cards-work-label-2", "Depending on the tier, your Calling Card can have a customizable \"About Us\" section with up to 3 images, as well as be linked to up to 50 web properties, each described with up to 10 tags/keywords (for increased searchability), both per supported language (currently English and Japanese, with more on the way).  Each web property becomes a search result, if it wasn't already curated by Path10, and the right-hand side info panel for each will feature a header letting Momiji users instantly reach your Calling Card.")
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitHowCallingCardsWorkLabel1(parent)
            // Second paragraph of the same section. Both edges are aligned with the first
            // paragraph rather than the header, so it has the same indent without another 10
            // pixels.
            parentLayout.putConstraint(SpringLayout.WEST, howCallingCardsWorkLabel2, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, howCallingCardsWorkLabel2, 0, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, howCallingCardsWorkLabel2, 10, SpringLayout.SOUTH, anchor)
            parent.add(howCallingCardsWorkLabel2)
        }
        return howCallingCardsWorkLabel2!!
    }

    private fun lazyInitWhatTheyAreNotHeader(parent: JPanel): JLabel {
        if (whatTheyAreNotHeader == null) {
            whatTheyAreNotHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.what-they-are-not-header", "What they are not")
            whatTheyAreNotHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitHowCallingCardsWorkLabel2(parent)
            parentLayout.putConstraint(SpringLayout.WEST, whatTheyAreNotHeader, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, whatTheyAreNotHeader, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, whatTheyAreNotHeader, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(whatTheyAreNotHeader)
        }
        return whatTheyAreNotHeader!!
    }

    private fun lazyInitWhatTheyAreNotLabel(parent: JPanel): JTextArea {
        if (whatTheyAreNotLabel == null) {
            whatTheyAreNotLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.what-they-are-not-label", "Calling Cards are not banner ads and are not necessarily awarded preferential placement above other search results.  They do not flash, animate, obscure other search results, nor distract Momiji users in any other way.  Additionally, Momiji does not track users in any way, so there are zero analytics for Calling Cards.")
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitWhatTheyAreNotHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, whatTheyAreNotLabel, 10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, whatTheyAreNotLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, whatTheyAreNotLabel, 10, SpringLayout.SOUTH, anchor)
            parent.add(whatTheyAreNotLabel)
        }
        return whatTheyAreNotLabel!!
    }

    private fun lazyInitHowMuchDoesItCostHeader(parent: JPanel): JLabel {
        if (howMuchDoesItCostHeader == null) {
            howMuchDoesItCostHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.how-much-does-it-cost-header", "How much does a Calling Card cost?")
            howMuchDoesItCostHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitWhatTheyAreNotLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, howMuchDoesItCostHeader, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, howMuchDoesItCostHeader, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, howMuchDoesItCostHeader, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(howMuchDoesItCostHeader)
        }
        return howMuchDoesItCostHeader!!
    }

    private fun lazyInitHowMuchDoesItCostLabel(parent: JPanel): JTextArea {
        if (howMuchDoesItCostLabel == null) {
            howMuchDoesItCostLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.how-much-does-it-cost-label", "Depending on the tier, between $0 USD and $10 USD per year (per administrator email).")
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitHowMuchDoesItCostHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, howMuchDoesItCostLabel, 10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, howMuchDoesItCostLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, howMuchDoesItCostLabel, 10, SpringLayout.SOUTH, anchor)
            parent.add(howMuchDoesItCostLabel)
        }
        return howMuchDoesItCostLabel!!
    }

    /**
     * Small icon in the left gap beside the legalese text. Worked example: the text's left edge is
     * the left section margin plus 20. The icon's right edge is 5 pixels left of that, at the
     * margin plus 15. With the 15-pixel icon, its left edge lands on the section margin, in line
     * with the headers.
     */
    private fun lazyInitLegalIcon(parent: JPanel): JLabel {
        if (legalIcon == null) {
            val uiMode = getUIMode()
            val theme = getTheme()
            val color = theme.getRegularLabelForegroundColor(uiMode)
            val iconName = "legal.svg"
            val legalIconLocal = getSvgIcon(iconName, 15, 15, color)
            legalIcon = JLabel(legalIconLocal)
            val parentLayout = parent.layout as SpringLayout
            // Building the icon builds the legalese label through this call first, so when
            // lazyInitBasicsPanel later calls lazyInitLegaleseLabel it gets this label back.
            val anchor = lazyInitLegaleseLabel(parent)
            parentLayout.putConstraint(SpringLayout.EAST, legalIcon, -5, SpringLayout.WEST, anchor)
            // Top of the icon level with the first line of the legalese text.
            parentLayout.putConstraint(SpringLayout.NORTH, legalIcon, 0, SpringLayout.NORTH, anchor)
            parent.add(legalIcon)
        }
        return legalIcon!!
    }

    /**
     * Small print under the cost section, in an 11-point plain font, placed below the cost text
     * that the anchor call builds if needed.
     */
    private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea {
        if (legaleseLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitHowMuchDoesItCostLabel(parent)
            legaleseLabel = getUserPreferenceAwareTextAreaLabel(
                "text.about-calling-cards-dialog.legalese-label",
                "Calling Card registration is not available in all jurisdictions.\n\nMomiji users decide the sorting order of search results and Calling Card results fall under 'Curated Results' alongside web pages, and locations."
            )
            legaleseLabel!!.apply {
                wrapStyleWord = true
                font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            }
            // 20 pixels further right than the headers, leaving the gap that the legal icon fills.
            parentLayout.putConstraint(SpringLayout.WEST, legaleseLabel, Constants.uISectionLeftMargin + 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, legaleseLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            // 15 pixels below the cost text, a little more than the 10 used between a header and
            // its text.
            parentLayout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15, SpringLayout.SOUTH, anchor)
            parent.add(legaleseLabel)
        }
        return legaleseLabel!!
    }

    /**
     * Bottom-right button of the Basics page. It does not switch pages itself. It publishes
     * userDidElectToSeeCallingCardTiers on PubSubHub, and the page changes only when a receiver of
     * that message calls showTiersPanel.
     */
    private fun lazyInitSeeTiersButton(parent: JPanel): JButton {
        if (seeTiersButton == null) {
            seeTiersButton = getUserPreferenceAwareButton(null, "text.about-calling-cards-dialog.see-tiers-button", "See Tiers...")
            seeTiersButton!!.apply {
                addActionListener {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToSeeCallingCardTiers)
                }
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, seeTiersButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, seeTiersButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            parent.add(seeTiersButton)
        }
        return seeTiersButton!!
    }

    /**
     * Dotted line of the BASIC column. Its horizontal centre follows the BASIC tier label, which
     * this call builds first if needed, and its top and bottom are pinned to groupPanel, so it
     * runs the full height of the box.
     */
    private fun lazyInitBasicFlowPanel(parent: JPanel): JPanel {
        if (basicFlowPanel == null) {
            basicFlowPanel = DottedLinePanel()
            basicFlowPanel!!.apply {
                // Same colours as the parent box, so the opaque 3-pixel strip blends into the box
                // and the line is drawn in the box's foreground.
                foreground = parent.foreground
                background = parent.background
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitBasicTierLabel(parent)

            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, basicFlowPanel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, basicFlowPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, basicFlowPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(basicFlowPanel)
            // Z-order index 1, not 0. The tier label built just before went to index 0, and Swing
            // paints lower indexes last, so the label stays on top of the line. Components added
            // later at index 0 push the line further back, which is why the feature and price
            // boxes cover it.
            parent.setComponentZOrder(basicFlowPanel, 1)
        }
        return basicFlowPanel!!
    }


    /**
     * Same as the BASIC line, centred under the CHARITY label.
     */
    private fun lazyInitCharityFlowPanel(parent: JPanel): JPanel {
        if (charityFlowPanel == null) {
            charityFlowPanel = DottedLinePanel()
            charityFlowPanel!!.apply {
                foreground = parent.foreground
                background = parent.background
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitCharityTierLabel(parent)

            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, charityFlowPanel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, charityFlowPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, charityFlowPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(charityFlowPanel)
            parent.setComponentZOrder(charityFlowPanel, 1)
        }
        return charityFlowPanel!!
    }

    /**
     * Same as the BASIC line, centred under the FULL label.
     */
    private fun lazyInitFullFlowPanel(parent: JPanel): JPanel {
        if (fullFlowPanel == null) {
            fullFlowPanel = DottedLinePanel()
            fullFlowPanel!!.apply {
                foreground = parent.foreground
                background = parent.background
            }
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitFullTierLabel(parent)

            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, fullFlowPanel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, fullFlowPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, fullFlowPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(fullFlowPanel)
            parent.setComponentZOrder(fullFlowPanel, 1)
        }
        return fullFlowPanel!!
    }

    /**
     * Page title, centred horizontally 15 pixels below the top of the Tiers page; the comparison
     * box hangs below it.
     */
    private fun lazyInitTiersHeader(parent: JPanel): JLabel {
        if (tiersHeader == null) {
            tiersHeader = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.tiers-header", "Tiers")
            tiersHeader!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
                horizontalAlignment = SwingConstants.CENTER
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, tiersHeader, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, tiersHeader, 15, SpringLayout.NORTH, parent)
            parent.add(tiersHeader)
            // Index 0 paints the title after, and so over, the other children of the page.
            parent.setComponentZOrder(tiersHeader, 0)
        }
        return tiersHeader!!
    }

    /**
     * Rounded comparison box holding the three tier columns. It spans the section margins and ends
     * the bottom margin plus 110 pixels above the page bottom, which leaves room for the fine
     * print and the button row.
     */
    private fun lazyInitGroupPanel(parent: JPanel): JPanel {
        if (groupPanel == null) {
            groupPanel = JPanel()
            groupPanel!!.apply {
                // Sets the panel's border through FlatLaf's per-component style property; the
                // first four values are the insets on each side.
                putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
                layout = SpringLayout()
                val uiMode = getUIMode()
                val theme = getTheme()
                // Uses the theme's selection colours. The boxes inside swap the two colours, so
                // they stand out from this one.
                background = theme.getSelectionBackgroundColor(uiMode)
                foreground = theme.getSelectionForegroundColor(uiMode)
            }

            // Constraints for groupPanel within the parentPanel
            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitTiersHeader(parent)
            parentLayout.putConstraint(SpringLayout.WEST, groupPanel, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, groupPanel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, groupPanel, 15, SpringLayout.SOUTH, anchor)
            // Worked example: with a bottom margin of m, the box ends m + 110 pixels above the
            // page bottom. The buttons end m above it, so the fine print and the gap down to the
            // buttons share the 110 pixels between.
            parentLayout.putConstraint(SpringLayout.SOUTH, groupPanel, -(Constants.uISectionBottomMargin + 110), SpringLayout.SOUTH, parent)

            // Initialize and lay out dotted-lines panel inside groupPanel
            lazyInitBasicFlowPanel(groupPanel!!)
            lazyInitCharityFlowPanel(groupPanel!!)
            lazyInitFullFlowPanel(groupPanel!!)

            // Initialize and lay out tier labels inside groupPanel
            lazyInitBasicTierLabel(groupPanel!!)
            // These calls return the labels already built as anchors of the flow panels above.
            lazyInitCharityTierLabel(groupPanel!!)
            lazyInitFullTierLabel(groupPanel!!)

            // Initialize and lay out feature labels inside groupPanel
            lazyInitBasicFeatureSingleHomepageLabel(groupPanel!!)
            // Returns the box already built as the vertical anchor of the basic feature label.
            lazyInitNonBasicFeaturesGroupPanel(groupPanel!!)

            // Initialize and lay out price labels
            lazyInitFreePriceGroupPanel(groupPanel!!)
            // The free-price box exists by now, so both FULL-column labels reuse it as their
            // vertical anchor.
            lazyInitLimitedEmailSupportLabel(groupPanel!!)
            lazyInitFullPriceLabel(groupPanel!!)

            // Adding onto parent
            parent.add(groupPanel)
        }
        return groupPanel!!
    }

    /**
     * Footnotes under the comparison box, centred on it and one top margin below it. The
     * superscript markers in the feature labels point at these lines, so a new marker needs a
     * matching line here.
     */
    private fun lazyInitFinePrintLabel(parent: JPanel): JTextArea {
        if (finePrintLabel == null) {
            val fallbackText = "¹ Per supported language (Currently English and Japanese are supported, with more on the way)\n² Images must be hosted externally and linked to the Calling Card via URL\n³ Light and dark modes supported"
            finePrintLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.fine-print-label", fallbackText, null, false, true)
            finePrintLabel!!.apply {
                maximumSize = Dimension(500, 250)
                font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                foreground = parent.foreground
            }

            val parentLayout = parent.layout as SpringLayout
            // Returns the box lazyInitTiersPanel has already built, or builds it on this parent.
            val anchor = lazyInitGroupPanel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, finePrintLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, finePrintLabel, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            parent.add(finePrintLabel)
            parent.setComponentZOrder(finePrintLabel, 0)
        }
        return finePrintLabel!!
    }

    /**
     * The only feature text in the BASIC column. It is centred horizontally under the BASIC label
     * and vertically on the non-basic feature box, so it sits level with the middle of the feature
     * list beside it.
     */
    private fun lazyInitBasicFeatureSingleHomepageLabel(parent: JPanel): JTextArea {
        if (basicFeatureSingleHomepageLabel == null) {
            val fallbackText = "1 homepage link with 3 tags¹"
            basicFeatureSingleHomepageLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.basic-feature-single-homepage-label", fallbackText, null, false, true)
            basicFeatureSingleHomepageLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                foreground = parent.foreground
                maximumSize = Dimension(200, 80)
            }

            val parentLayout = parent.layout as SpringLayout
            val horizontalAnchor = lazyInitBasicTierLabel(parent)
            // Building this anchor builds the whole non-basic feature box, with all its labels, if
            // it does not exist yet.
            val verticalAnchor = lazyInitNonBasicFeaturesGroupPanel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, basicFeatureSingleHomepageLabel, 0, SpringLayout.HORIZONTAL_CENTER, horizontalAnchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, basicFeatureSingleHomepageLabel, 0, SpringLayout.VERTICAL_CENTER, verticalAnchor)

            parent.add(basicFeatureSingleHomepageLabel)
            parent.setComponentZOrder(basicFeatureSingleHomepageLabel, 0)
        }
        return basicFeatureSingleHomepageLabel!!
    }

    /**
     * Box listing the features of the CHARITY and FULL columns. All offsets are fixed pixels. The
     * left edge is the left margin plus 263 and the right edge is the right margin. The top is one
     * top margin below the BASIC label, and the bottom is the bottom margin plus 100 above
     * groupPanel's bottom, leaving the strip that holds the price row.
     */
    private fun lazyInitNonBasicFeaturesGroupPanel(parent: JPanel): JPanel {
        if (nonBasicFeaturesGroupPanel == null) {
            nonBasicFeaturesGroupPanel = JPanel()
            nonBasicFeaturesGroupPanel!!.apply {
                putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
                layout = SpringLayout()
                val uiMode = getUIMode()
                val theme = getTheme()
                // Colours are the reverse of groupPanel's: selection foreground as background and
                // selection background as foreground. Every feature label copies this foreground.
                background = theme.getSelectionForegroundColor(uiMode)
                foreground = theme.getSelectionBackgroundColor(uiMode)
            }

            // The feature labels form their own chain inside this box; each is centred on the
            // label above and sits 10 pixels below it, starting from the top-centre label.
            lazyInitNonBasicFeatureSingleHomepageLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeatureLocationsLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeatureAboutUsSectionLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeatureSpecialPromotionsLinkLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeature50WebPropertiesLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeature3ImagesLabel(nonBasicFeaturesGroupPanel!!)
            lazyInitNonBasicFeatureFaviconCustomizationLabel(nonBasicFeaturesGroupPanel!!)

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitBasicTierLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, nonBasicFeaturesGroupPanel, Constants.uISectionLeftMargin + 263, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, nonBasicFeaturesGroupPanel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeaturesGroupPanel, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.SOUTH, nonBasicFeaturesGroupPanel, -(Constants.uISectionBottomMargin + 100), SpringLayout.SOUTH, parent)

            parent.add(nonBasicFeaturesGroupPanel)
            // Index 0 paints the box over the dotted lines, which were inserted earlier at index
            // 1.
            parent.setComponentZOrder(nonBasicFeaturesGroupPanel, 0)
        }
        return nonBasicFeaturesGroupPanel!!
    }

    /**
     * Head of the feature chain: centred in the box, 5 pixels below its top edge.
     */
    private fun lazyInitNonBasicFeatureSingleHomepageLabel(parent: JPanel): JTextArea {
        if (nonBasicFeatureSingleHomepageLabel == null) {
            val fallbackText = "1 homepage with 5 tags ¹"
            nonBasicFeatureSingleHomepageLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-single-homepage-label", fallbackText, null, false, true)
            nonBasicFeatureSingleHomepageLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                foreground = parent.foreground
                maximumSize = Dimension(350, 200)
            }

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeatureSingleHomepageLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeatureSingleHomepageLabel, 5, SpringLayout.NORTH, parent)

            parent.add(nonBasicFeatureSingleHomepageLabel)
        }
        return nonBasicFeatureSingleHomepageLabel!!
    }

    /**
     * Centred on the label above rather than on the box; because the head is centred on the box,
     * the whole list shares one centre line.
     */
    private fun lazyInitNonBasicFeatureLocationsLabel(parent: JPanel): JTextArea {
        if (nonBasicFeatureLocationsLabel == null) {
            val fallbackText = "1 main location + 10 extras, each with 5 tags ¹"
            nonBasicFeatureLocationsLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-locations-label", fallbackText, null, false, true)
            nonBasicFeatureLocationsLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                foreground = parent.foreground
                maximumSize = Dimension(350, 200)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeatureSingleHomepageLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeatureLocationsLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeatureLocationsLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeatureLocationsLabel)
        }
        return nonBasicFeatureLocationsLabel!!
    }

    private fun lazyInitNonBasicFeatureAboutUsSectionLabel(parent: JPanel): JTextArea {
        if (nonBasicFeatureAboutUsSectionLabel == null) {
            val fallbackText = "About Us section (up to 5000 characters ¹)"
            nonBasicFeatureAboutUsSectionLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-about-us-section-label", fallbackText, null, false, true)
            nonBasicFeatureAboutUsSectionLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                foreground = parent.foreground
                maximumSize = Dimension(350, 200)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeatureLocationsLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeatureAboutUsSectionLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeatureAboutUsSectionLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeatureAboutUsSectionLabel)
        }
        return nonBasicFeatureAboutUsSectionLabel!!
    }

    private fun lazyInitNonBasicFeatureSpecialPromotionsLinkLabel(parent: JPanel): JTextArea {
        if (nonBasicFeatureSpecialPromotionsLinkLabel == null) {
            val fallbackText = "Special promotions link with 5 tags ¹"
            nonBasicFeatureSpecialPromotionsLinkLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-special-promotions-link-label", fallbackText, null, false, true)
            nonBasicFeatureSpecialPromotionsLinkLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                foreground = parent.foreground
                maximumSize = Dimension(350, 200)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeatureAboutUsSectionLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeatureSpecialPromotionsLinkLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeatureSpecialPromotionsLinkLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeatureSpecialPromotionsLinkLabel)
        }
        return nonBasicFeatureSpecialPromotionsLinkLabel!!
    }

    private fun lazyInitNonBasicFeature50WebPropertiesLabel(parent: JPanel): JTextArea {
        if (nonBasicFeature50WebPropertiesLabel == null) {
            val fallbackText = "Can claim and two-way link your Calling Card up to 50 web properties, each with 10 tags ¹"
            nonBasicFeature50WebPropertiesLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-50-web-properties-label", fallbackText, null, false, true)
            nonBasicFeature50WebPropertiesLabel!!.apply {
                foreground = parent.foreground
                maximumSize = Dimension(350, 300)
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeatureSpecialPromotionsLinkLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeature50WebPropertiesLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeature50WebPropertiesLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeature50WebPropertiesLabel)
        }
        return nonBasicFeature50WebPropertiesLabel!!
    }

    private fun lazyInitNonBasicFeature3ImagesLabel(parent: JPanel): JTextArea {
        if (nonBasicFeature3ImagesLabel == null) {
            val fallbackText = "Up to 3 images, with descriptions ¹ ²"
            nonBasicFeature3ImagesLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-3-images-label", fallbackText, null, false, true)
            nonBasicFeature3ImagesLabel!!.apply {
                foreground = parent.foreground
                maximumSize = Dimension(350, 300)
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeature50WebPropertiesLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeature3ImagesLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeature3ImagesLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeature3ImagesLabel)
        }
        return nonBasicFeature3ImagesLabel!!
    }

    /**
     * Last item in the chain. The box's height comes from its own constraints, not from this
     * chain, so a longer list does not make the box taller.
     */
    private fun lazyInitNonBasicFeatureFaviconCustomizationLabel(parent: JPanel): JTextArea {
        if (nonBasicFeatureFaviconCustomizationLabel == null) {
            val fallbackText = "Favicon customization ³"
            nonBasicFeatureFaviconCustomizationLabel = getUserPreferenceAwareTextAreaLabel("text.about-calling-cards-dialog.non-basic-feature-favicon-customization-label", fallbackText, null, false, true)
            nonBasicFeatureFaviconCustomizationLabel!!.apply {
                foreground = parent.foreground
                maximumSize = Dimension(350, 300)
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
            }

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeature3ImagesLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, nonBasicFeatureFaviconCustomizationLabel, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, nonBasicFeatureFaviconCustomizationLabel, 10, SpringLayout.SOUTH, anchor)

            parent.add(nonBasicFeatureFaviconCustomizationLabel)
        }
        return nonBasicFeatureFaviconCustomizationLabel!!
    }

    /**
     * BASIC column heading, centred 263 pixels left of groupPanel's centre. Worked example: if
     * groupPanel were 800 pixels wide, its centre would be at 400 and this label's centre at 137,
     * with CHARITY at 400 and FULL at 633.
     */
    private fun lazyInitBasicTierLabel(parent: JPanel): JLabel {
        if (basicTierLabel == null) {
            basicTierLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.basic-tier-label", "BASIC")
            basicTierLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
                horizontalAlignment = SwingConstants.CENTER
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, basicTierLabel, -263, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, basicTierLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(basicTierLabel)
            parent.setComponentZOrder(basicTierLabel, 0)
        }
        return basicTierLabel!!
    }

    private fun lazyInitCharityTierLabel(parent: JPanel): JLabel {
        if (charityTierLabel == null) {
            charityTierLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.charity-tier-label", "CHARITY")
            charityTierLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
                horizontalAlignment = SwingConstants.CENTER
            }
            val parentLayout = parent.layout as SpringLayout
            // CHARITY sits on the box's own centre line.
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, charityTierLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, charityTierLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(charityTierLabel)
            parent.setComponentZOrder(charityTierLabel, 0)
        }
        return charityTierLabel!!
    }

    private fun lazyInitFullTierLabel(parent: JPanel): JLabel {
        if (fullTierLabel == null) {
            fullTierLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.full-tier-label", "FULL")
            fullTierLabel!!.apply {
                font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
                horizontalAlignment = SwingConstants.CENTER
            }
            val parentLayout = parent.layout as SpringLayout
            // 233 pixels right of centre, which is 30 pixels closer to the centre than BASIC is on
            // the other side.
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, fullTierLabel, 233, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, fullTierLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(fullTierLabel)
            parent.setComponentZOrder(fullTierLabel, 0)
        }
        return fullTierLabel!!
    }

    /**
     * Box under the feature list holding the BASIC and CHARITY price lines. Its right edge is the
     * right margin plus 300 in from groupPanel's right side, which at this dialog's width keeps it
     * clear of the FULL column; the FULL price labels are placed directly on groupPanel. The top
     * is one top margin below the feature box, and the bottom is one bottom margin above
     * groupPanel's bottom.
     */
    private fun lazyInitFreePriceGroupPanel(parent: JPanel): JPanel {
        if (freePriceGroupPanel == null) {
            freePriceGroupPanel = JPanel()
            freePriceGroupPanel!!.apply {
                putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
                layout = SpringLayout()
                val uiMode = getUIMode()
                val theme = getTheme()
                // Same reversed colours as the feature box.
                background = theme.getSelectionForegroundColor(uiMode)
                foreground = theme.getSelectionBackgroundColor(uiMode)
            }

            // Both labels are centred on this box, 15 pixels above and 15 pixels below its
            // vertical centre, forming two lines.
            lazyInitNoSupportLabel(freePriceGroupPanel!!)
            lazyInitFreePriceLabel(freePriceGroupPanel!!)

            val parentLayout = parent.layout as SpringLayout
            val anchor = lazyInitNonBasicFeaturesGroupPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, freePriceGroupPanel, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, freePriceGroupPanel, -(Constants.uISectionRightMargin + 300), SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, freePriceGroupPanel, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.SOUTH, freePriceGroupPanel, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)

            parent.add(freePriceGroupPanel)
            parent.setComponentZOrder(freePriceGroupPanel, 0)
        }
        return freePriceGroupPanel!!
    }

    /**
     * Upper line of the free box; its vertical centre is 15 pixels above the box's centre.
     */
    private fun lazyInitNoSupportLabel(parent: JPanel): JLabel {
        if (noSupportLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val fallbackText = "No support"
            noSupportLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.no-support-label", fallbackText)
            noSupportLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, noSupportLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, noSupportLabel, -15, SpringLayout.VERTICAL_CENTER, parent)

            parent.add(noSupportLabel)
        }
        return noSupportLabel!!
    }

    /**
     * Upper line of the FULL pair. It is on groupPanel, not in the free box, but uses the free
     * box's vertical centre with the same -15 offset, so it lines up with the upper line inside
     * the box. Its horizontal centre follows the FULL label.
     */
    private fun lazyInitLimitedEmailSupportLabel(parent: JPanel): JLabel {
        if (limitedEmailSupportLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val fallbackText = "Limited email support"
            limitedEmailSupportLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.limited-email-support-label", fallbackText)
            limitedEmailSupportLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            val horizontalAnchor = lazyInitFullTierLabel(parent) // Since fullTierLabel is already initialized
            val verticalAnchor = lazyInitFreePriceGroupPanel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, limitedEmailSupportLabel, 0, SpringLayout.HORIZONTAL_CENTER, horizontalAnchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, limitedEmailSupportLabel, -15, SpringLayout.VERTICAL_CENTER, verticalAnchor)

            parent.add(limitedEmailSupportLabel)
            parent.setComponentZOrder(limitedEmailSupportLabel, 0)
        }
        return limitedEmailSupportLabel!!
    }

    /**
     * Lower line of the free box; its vertical centre is 15 pixels below the box's centre.
     */
    private fun lazyInitFreePriceLabel(parent: JPanel): JLabel {
        if (freePriceLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val fallbackText = "$0 (Free)"
            freePriceLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.free-price-label", fallbackText)
            freePriceLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)

            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, freePriceLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, freePriceLabel, 15, SpringLayout.VERTICAL_CENTER, parent)

            parent.add(freePriceLabel)
        }
        return freePriceLabel!!
    }

    /**
     * Lower line of the FULL pair; it matches freePriceLabel's +15 offset from the same box
     * centre.
     */
    private fun lazyInitFullPriceLabel(parent: JPanel): JLabel {
        if (fullPriceLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val fallbackText = "$10 USD / year"
            fullPriceLabel = getUserPreferenceAwareLabel("text.about-calling-cards-dialog.full-price-label", fallbackText)
            fullPriceLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            val horizontalAnchor = lazyInitFullTierLabel(parent) // Since fullTierLabel is already initialized
            val verticalAnchor = lazyInitFreePriceGroupPanel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, fullPriceLabel, 0, SpringLayout.HORIZONTAL_CENTER, horizontalAnchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, fullPriceLabel, 15, SpringLayout.VERTICAL_CENTER, verticalAnchor)

            parent.add(fullPriceLabel)
            parent.setComponentZOrder(fullPriceLabel, 0)
        }
        return fullPriceLabel!!
    }

    /**
     * Bottom-left button of the Tiers page. Like See Tiers, it only publishes a message, here
     * userDidElectToSeeCallingCardBasics, and leaves the page switch to whatever handles that
     * message.
     */
    private fun lazyInitSeeBasicsButton(parent: JPanel): JButton {
        if (seeBasicsButton == null) {
            seeBasicsButton = getUserPreferenceAwareButton(null, "text.about-calling-cards-dialog.see-basics-button", "See Basics...")
            seeBasicsButton!!.apply {
                addActionListener {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToSeeCallingCardBasics)
                }
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, seeBasicsButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, seeBasicsButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            parent.add(seeBasicsButton)
        }
        return seeBasicsButton!!
    }

    /**
     * Bottom-centre button. The topic comes from the momijicore PubSubTopics, written out in full
     * because the imported PubSubTopics is the app's own.
     */
    fun lazyInitSeePath10CallingCardButton(parent: JPanel): JButton {
        if (seePath10CallingCardButton == null) {
            seePath10CallingCardButton = getUserPreferenceAwareButton(null, "text.about-calling-cards-dialog.see-path10-calling-card-button", "See Path10 Calling Card...")
            seePath10CallingCardButton!!.apply {
                addActionListener {
                    PubSubHub.sendBasicMessage(net.peldenex.momijicore.pubsub.PubSubTopics.userDidElectToViewPath10CallingCard)
                }
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, seePath10CallingCardButton, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, seePath10CallingCardButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            parent.add(seePath10CallingCardButton)
        }
        return seePath10CallingCardButton!!
    }

    /**
     * Bottom-right button of the Tiers page; its enabled state is worked out from the jurisdiction
     * features before the button is created.
     */
    fun lazyInitMyCallingCardButton(parent: JPanel): JButton {
        if (myCallingCardButton == null) {
            var isEnabled: Boolean = false
            // Features are matched against the JVM default locale, not the preferred locale from
            // LocaleManager used for the window title. Locale equality compares every field, so a
            // feature for plain Japanese does not match a default locale of Japanese in Japan.
            val locale = Locale.getDefault()
            // A null data source gives an empty set, so the loop body never runs.
            val features = jurisdictionFeatureDataSource?.getJurisdictionFeatures() ?: setOf()
            for (feature in features) {
                // The registration feature id is the momijicore Constants value, written out in
                // full beside the imported app Constants.
                if (feature.locale == locale && feature.featureId == net.peldenex.momijicore.extra.Constants.callingCardRegistrationFeatureId) {
                    // The first Off entry for the matching locale and feature ends the scan.
                    if (feature.type === JurisdictionFeature.Type.Off) {
                        isEnabled = false
                        break
                    }
                }
            }
            myCallingCardButton = getUserPreferenceAwareButton(null, "text.about-calling-cards-dialog.my-calling-card-button", "My Calling Card... (Coming soon)")
            myCallingCardButton!!.apply {
                // Inside apply, this is the button, while the plain isEnabled on the right refers
                // to the local variable above, because a local name takes precedence over the
                // receiver's property.
                this.isEnabled = isEnabled
                addActionListener {
                    // A disabled button delivers no action events, so nothing is published while
                    // it is disabled.
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToObtainCallingCard)
                }
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, myCallingCardButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, myCallingCardButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            parent.add(myCallingCardButton)
        }
        return myCallingCardButton!!
    }

    /**
     * Switches to the Basics page. The work is queued on the Swing event thread, so the component
     * changes run there whichever thread calls this. Nothing happens if the content panel has not
     * been built.
     */
    fun showBasicsPanel() {
        SwingUtilities.invokeLater {
            if (contentPanel != null) {
                // The Tiers page is removed only if it exists. When the Basics page is already
                // showing, this goes straight to lazyInitBasicsPanel, which returns the existing
                // page without adding it a second time.
                if (tiersPanel != null) {
                    contentPanel!!.remove(tiersPanel)
                    // Every Tiers field is cleared, not just the page. The lazyInit methods add a
                    // component to its parent only when the field is null, so a leftover reference
                    // would be returned as it is and never added to the rebuilt page.
                    tiersHeader = null
                    groupPanel = null
                    tiersPanel = null
                    basicFlowPanel = null
                    charityFlowPanel = null
                    fullFlowPanel = null
                    basicTierLabel = null
                    charityTierLabel = null
                    fullTierLabel = null
                    nonBasicFeaturesGroupPanel = null
                    basicFeatureSingleHomepageLabel = null
                    nonBasicFeatureSingleHomepageLabel = null
                    nonBasicFeatureLocationsLabel = null
                    nonBasicFeatureAboutUsSectionLabel = null
                    nonBasicFeatureSpecialPromotionsLinkLabel = null
                    nonBasicFeature50WebPropertiesLabel = null
                    nonBasicFeature3ImagesLabel = null
                    nonBasicFeatureFaviconCustomizationLabel = null
                    freePriceGroupPanel = null
                    noSupportLabel = null
                    limitedEmailSupportLabel = null
                    freePriceLabel = null
                    fullPriceLabel = null
                    finePrintLabel = null
                    seeBasicsButton = null
                    seePath10CallingCardButton = null
                    myCallingCardButton = null
                }
                // Rebuilds the Basics page from scratch, so the theme colours, fonts and texts are
                // read again on each switch.
                lazyInitBasicsPanel(contentPanel!!)
                // After children of a shown container are removed and added, revalidate lays it
                // out again and repaint clears what the removed page drew.
                contentPanel!!.revalidate()
                contentPanel!!.repaint()
            }
        }
    }

    /**
     * Mirror of showBasicsPanel for the Tiers page, with the same queueing on the event thread and
     * the same guard for an unbuilt content panel.
     */
    fun showTiersPanel() {
        SwingUtilities.invokeLater {
            if (contentPanel != null) {
                if (basicsPanel != null) {
                    // Each Basics field is cleared for the same reason as in showBasicsPanel:
                    // otherwise the next lazyInitBasicsPanel call would return the removed
                    // components without adding them back.
                    contentPanel!!.remove(basicsPanel)
                    basicsPanel = null
                    whatTheyAreHeader = null
                    whatTheyAreLabel = null
                    whoAreTheyForHeader = null
                    basicExplanationLabel = null
                    howCallingCardsWorkHeader = null
                    howCallingCardsWorkLabel1 = null
                    howCallingCardsWorkLabel2 = null
                    whatTheyAreNotHeader = null
                    whatTheyAreNotLabel = null
                    howMuchDoesItCostHeader = null
                    howMuchDoesItCostLabel = null
                    legalIcon = null
                    legaleseLabel = null
                    seeTiersButton = null
                }
                // The Tiers page is rebuilt, including the My Calling Card button, so the
                // jurisdiction features are read again each time this page is shown.
                lazyInitTiersPanel(contentPanel!!)
                contentPanel!!.revalidate()
                contentPanel!!.repaint()
            }
        }
    }
}
