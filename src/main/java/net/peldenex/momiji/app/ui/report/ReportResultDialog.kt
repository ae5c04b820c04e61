/*
 * Builds and shows a modal dialog where the user picks a reason for reporting one search result,
 * then either e-mails the report or cancels. The constructor attaches a close listener and calls
 * initUI, which fills a SpringLayout panel through a chain of lazy initializers. Each initializer
 * creates its component once, pins it to a neighbour (building that neighbour first if needed) and
 * returns it. The buttons only publish PubSubHub topics; the controller created here is removed
 * from PubSubHub when the window closes, and getReason exposes the current combo-box selection.
 */
package net.peldenex.momiji.app.ui.report

import java.awt.Component
import java.awt.ComponentOrientation
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingConstants

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareComboBox
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub

/**
 * APPLICATION_MODAL blocks input to the application's other windows while shown. Because initUI
 * sets isVisible = true from inside init, and a modal setVisible(true) blocks until the dialog is
 * hidden, constructing this dialog does not return until it is closed.
 */
class ReportResultDialog(window: JFrame, val result: Result) : JDialog(
    window,
    Dialog.ModalityType.APPLICATION_MODAL
) {
    /**
     * Property initializers and init blocks run in declaration order, so the controller exists,
     * holding a reference to this still-building dialog, before initUI makes the window visible.
     */
    private val controller = ReportResultDialogController(this)
    /**
     * Each of these nullable fields is filled exactly once by its matching lazyInit method and
     * then reused; a null value means that component has not been built yet.
     */
    private var contentPanel: JPanel? = null
    private var introductionLabel: JTextArea? = null
    private var resultIdLabel: JLabel? = null
    private var resultIdValueLabel: JLabel? = null
    private var resultNameLabel: JTextArea? = null
    private var resultNameValueLabel: JTextArea? = null
    private var reasonLabel: JTextArea? = null
    private var reasonValue: UserPreferenceAwareComboBox<String>? = null
    private var legalIcon: JLabel? = null
    private var legaleseLabel: JTextArea? = null
    private var emailReportButton: JButton? = null
    private var cancelButton: JButton? = null

    init {
        // Closing from the window frame disposes the dialog, which in turn fires the windowClosed
        // callback registered below.
        defaultCloseOperation = DISPOSE_ON_CLOSE
        // windowClosed fires after every dispose(), from the window frame or from the controller,
        // so the controller of a closed dialog no longer stays registered with PubSubHub.
        this.addWindowListener(object: WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                PubSubHub.remove(controller)
            }
        })
        // Runs last so the close listener is already registered before the modal, blocking
        // setVisible call inside initUI.
        initUI()
    }

    private fun initUI() {
        // With resizing off, the dialog keeps the size pack derives from the content panel's fixed
        // 600x450 preferred size.
        this.isResizable = false
        val locale = LocaleManager.getPreferredLocale()
        // Falls back to the given English title when the localized key is not found for the
        // preferred locale.
        this.title = UIResourceUtil.getLocalizedText("text.report-search-result-dialog.window-title", locale, "Report Search Result")

        this.initContentPanel(this)
        // pack must come before setLocationRelativeTo, because centering on the screen (null
        // argument) uses the dialog's current size.
        this.pack()
        this.setLocationRelativeTo(null)
        // Set last: for this modal dialog the call blocks here until the dialog is hidden or
        // disposed.
        this.isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        this.contentPanel = JPanel()
        // The layout has to be set before any lazyInit call, because each of them casts
        // parent.layout to SpringLayout and would throw ClassCastException otherwise.
        this.contentPanel!!.layout = SpringLayout()

        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()
        this.contentPanel!!.foreground = theme.getRegularLabelForegroundColor(uiMode)
        this.contentPanel!!.background = theme.getPaneBackgroundColor(uiMode)
        // The buttons are pinned to the panel's bottom edge, so this fixed height decides where
        // they sit.
        this.contentPanel!!.preferredSize = Dimension(600, 450)

        // The call order mostly settles the order of parent.add, since each initializer builds its
        // own anchor on demand. For example, lazyInitLegalIcon builds the legalese label first, so
        // the later lazyInitLegaleseLabel call just returns the existing one.
        this.lazyInitIntroductionLabel(this.contentPanel!!)
        this.lazyInitResultIdLabel(this.contentPanel!!)
        this.lazyInitResultIdValueLabel(this.contentPanel!!)
        this.lazyInitResultNameLabel(this.contentPanel!!)
        this.lazyInitResultNameValueLabel(this.contentPanel!!)
        this.lazyInitReasonLabel(this.contentPanel!!)
        this.lazyInitReasonValue(this.contentPanel!!)
        this.lazyInitLegalIcon(this.contentPanel!!)
        this.lazyInitLegaleseLabel(this.contentPanel!!)
        this.lazyInitEmailReportButton(this.contentPanel!!)
        this.lazyInitCancelButton(this.contentPanel!!)

        parent.add(this.contentPanel)
    }

    private fun lazyInitIntroductionLabel(parent: JPanel) : JTextArea {
        // The identity null check makes repeated calls from dependent initializers return the same
        // instance, without adding it or constraining it a second time.
        if (this.introductionLabel === null) {
            val introduction = "text.report-search-result-dialog.introduction-label"
            val fallback = "You are about to report the below search result, via e-mail, to Corvid Labs."
            this.introductionLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(introduction, fallback)

            val layout = parent.layout as SpringLayout
            val theObject: Component = this.introductionLabel!!
            // The west and east constraints together stretch the label across the panel, inside
            // the section margins.
            layout.putConstraint(SpringLayout.WEST, theObject, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, theObject, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, theObject, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)

            parent.add(this.introductionLabel)
        }
        return this.introductionLabel!!
    }

    private fun lazyInitResultIdLabel(parent: JPanel) : JLabel {
        if (this.resultIdLabel === null) {
            val result = "text.report-search-result-dialog.id-label"
            val fallback = "ID"
            this.resultIdLabel = UIResourceUtil.getUserPreferenceAwareLabel(result, fallback)
            this.resultIdLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            this.resultIdLabel!!.horizontalAlignment = SwingConstants.RIGHT
            // The fixed 60-pixel width and right alignment form a label column: the name label
            // pins its EAST edge to this label's EAST edge, so both captions end at the same x.
            this.resultIdLabel!!.preferredSize = Dimension(60, 30)

            val anchor = this.lazyInitIntroductionLabel(parent)
            val layout = parent.layout as SpringLayout
            val theObject: Component = this.resultIdLabel!!
            layout.putConstraint(SpringLayout.WEST, theObject, Constants.uISectionLeftMargin, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.NORTH, theObject, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            parent.add(this.resultIdLabel)
        }
        return this.resultIdLabel!!
    }

    private fun lazyInitResultIdValueLabel(parent: JPanel) : JLabel {
        if (this.resultIdValueLabel === null) {
            // The empty key and the "Value" fallback are overwritten immediately by the result's
            // UUID text.
            this.resultIdValueLabel = UIResourceUtil.getUserPreferenceAwareLabel("", "Value")
            this.resultIdValueLabel!!.text = this.result.uuid.toString()
            this.resultIdValueLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)

            val anchor = this.lazyInitResultIdLabel(parent)
            val layout = parent.layout as SpringLayout
            val theObject: Component = this.resultIdValueLabel!!
            // Sits 10 px right of the ID caption, stretches to the right margin, and shares the
            // caption's vertical center.
            layout.putConstraint(SpringLayout.WEST, theObject, 10, SpringLayout.EAST, anchor)
            layout.putConstraint(SpringLayout.EAST, theObject, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, theObject, 0, SpringLayout.VERTICAL_CENTER, anchor)

            parent.add(this.resultIdValueLabel)
        }
        return this.resultIdValueLabel!!
    }

    private fun lazyInitResultNameLabel(parent: JPanel) : JTextArea {
        if (this.resultNameLabel === null) {
            val result = "text.report-search-result-dialog.name-label"
            val fallback = "Name"
            this.resultNameLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(result, fallback)

            this.resultNameLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)
            // Right-to-left orientation pushes the text area's text against its right edge,
            // matching the right-aligned ID caption above it.
            this.resultNameLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            this.resultNameLabel!!.preferredSize = Dimension(60, 30)

            // Anchored to the ID caption, not the ID value: it shares that caption's east edge and
            // sits 10 px below it.
            val anchor = this.lazyInitResultIdLabel(parent)
            val layout = parent.layout as SpringLayout
            val theObject: Component = this.resultNameLabel!!
            layout.putConstraint(SpringLayout.EAST, theObject, 0, SpringLayout.EAST, anchor)
            layout.putConstraint(SpringLayout.NORTH, theObject, 10, SpringLayout.SOUTH, anchor)

            parent.add(this.resultNameLabel)
        }
        return this.resultNameLabel!!
    }

    private fun lazyInitResultNameValueLabel(parent: JPanel) : JTextArea {
        if (this.resultNameValueLabel === null) {
            // The placeholder text is replaced below by the title chosen for the user's language.
            this.resultNameValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("", "Value")
            val locale = LocaleManager.getPreferredLocale()
            val language = EnvironmentUtils.getClosestSupportedLanguage(locale)
            // The preferred locale is first narrowed to the closest supported language, and that
            // language selects among the result's titles.
            this.resultNameValueLabel!!.text = TextUtils.getPreferredText(this.result.titles, language)
            this.resultNameValueLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 15)

            val anchor = this.lazyInitResultNameLabel(parent)
            val layout = parent.layout as SpringLayout
            val theObject: Component = this.resultNameValueLabel!!
            layout.putConstraint(SpringLayout.WEST, theObject, 10, SpringLayout.EAST, anchor)
            layout.putConstraint(SpringLayout.EAST, theObject, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            // Top edges are aligned, not centers, so a value taller than its caption extends
            // downward from the caption's top.
            layout.putConstraint(SpringLayout.NORTH, theObject, 0, SpringLayout.NORTH, anchor)

            parent.add(this.resultNameValueLabel)
        }
        return this.resultNameValueLabel!!
    }

    private fun lazyInitReasonLabel(parent: JPanel) : JTextArea {
        if (this.reasonLabel === null) {
            val result = "text.report-search-result-dialog.reason-label"
            val fallback = "Please select the best fitting reason for reporting this search result from the following..."
            this.reasonLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(result, fallback)

            // Anchored below the name value rather than the name caption, so the reason text
            // starts under whichever of the two extends lower.
            val anchor = this.lazyInitResultNameValueLabel(parent)
            val layout = parent.layout as SpringLayout
            val theObject: Component = this.reasonLabel!!
            layout.putConstraint(SpringLayout.WEST, theObject, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, theObject, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, theObject, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)

            parent.add(this.reasonLabel)
        }
        return this.reasonLabel!!
    }

    private fun lazyInitReasonValue(parent: JPanel) : UserPreferenceAwareComboBox<String> {
        if (this.reasonValue === null) {

            val locale = LocaleManager.getPreferredLocale()
            // Each reason is resolved to localized display text, and that text, not the key,
            // becomes the combo-box item. getReason therefore returns a sentence in the user's
            // language. The list order below is the order shown in the combo box.
            val key00 = "text.report-search-result-dialog.reason-value-cannot-open"
            val fallback00 = "Momiji cannot open the search result"
            val label00 = UIResourceUtil.getLocalizedText(key00, locale, fallback00)

            val key01 = "text.report-search-result-dialog.reason-value-stale"
            val fallback01 = "The search result appears stale"
            val label01 = UIResourceUtil.getLocalizedText(key01, locale, fallback01)

            val key02 = "text.report-search-result-dialog.reason-value-scam-site"
            val fallback02 = "The search result points to a scam or shady web site"
            val label02 = UIResourceUtil.getLocalizedText(key02, locale, fallback02)

            val key03 = "text.report-search-result-dialog.reason-value-violation-of-law"
            val fallback03 = "The search result is in violation of my jurisdiction’s laws"
            val label03 = UIResourceUtil.getLocalizedText(key03, locale, fallback03)

            val key04 = "text.report-search-result-dialog.reason-value-invalid-rating"
            val fallback04 = "The search result may not be rated appropriately"
            val label04 = UIResourceUtil.getLocalizedText(key04, locale, fallback04)

            val key05 = "text.report-search-result-dialog.reason-value-copyright-trademark-infringement"
            val fallback05 = "The search result is violating my copyright(s) and/or trademark(s)"
            val label05 = UIResourceUtil.getLocalizedText(key05, locale, fallback05)

            val key06 = "text.report-search-result-dialog.reason-value-other"
            val fallback06 = "Other reason"
            val label06 = UIResourceUtil.getLocalizedText(key06, locale, fallback06)

            val labels = listOf(
                label00,
                label01,
                label02,
                label03,
                label04,
                label05,
                label06
            )

            val theObject = UserPreferenceAwareComboBox<String>()
            // The preferred width of 250 is effectively overridden by the west and east
            // constraints below, which stretch the box across the panel.
            theObject.preferredSize = Dimension(250, 25)
            labels.forEach { elem ->
                theObject.addItem(elem)
            }

            val anchor = this.lazyInitReasonLabel(parent)
            val layout = parent.layout as SpringLayout
            // Inset 10 px further than the section margins on both sides, so the box sits indented
            // under its caption.
            layout.putConstraint(SpringLayout.WEST, theObject, Constants.uISectionLeftMargin + 10, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, theObject, -(Constants.uISectionRightMargin + 10), SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, theObject, 10, SpringLayout.SOUTH, anchor)

            parent.add(theObject)
            // Stored only after it is added and constrained. Nothing in this block re-enters
            // lazyInitReasonValue, so the late assignment does not lead to a second build.
            this.reasonValue = theObject
        }
        return this.reasonValue!!
    }

    /**
     * Needs contentPanel, so it can only be called after initContentPanel has run. At that point
     * the lazy call returns the existing combo box, not a new one. The cast throws if selectedItem
     * is null, for example when nothing is selected.
     */
    public fun getReason() : String{
        val reasonComboBox = this.lazyInitReasonValue(this.contentPanel!!)
        return reasonComboBox.selectedItem as String
    }

    private fun lazyInitLegalIcon(parent: JPanel) : JLabel {
        if (this.legalIcon === null) {
            this.legalIcon = UserPreferenceAwareLabel("legal.svg")
            // Requesting the legalese label first means the icon is positioned relative to it.
            // Since the legalese label depends on the reason box, building the icon first builds
            // the whole chain above it.
            val anchor = this.lazyInitLegaleseLabel(parent)
            val layout = parent.layout as SpringLayout
            // Only the icon's east and north edges are fixed: it sits 10 px left of the legalese
            // text and shares its top. The doubled left margin of the legalese label leaves room
            // for it.
            layout.putConstraint(SpringLayout.EAST, this.legalIcon, -10, SpringLayout.WEST, anchor)
            layout.putConstraint(SpringLayout.NORTH, this.legalIcon, 0, SpringLayout.NORTH, anchor)

            parent.add(this.legalIcon)
        }
        return this.legalIcon!!
    }

    private fun lazyInitLegaleseLabel(parent: JPanel) : JTextArea {
        if (this.legaleseLabel === null) {
            val layout = parent.layout as SpringLayout
            val result = "text.report-search-result-dialog.legalese-label"
            // The English fallback uses explicit \n breaks, including one empty line between its
            // two paragraphs.
            val fallback = StringBuilder()
            fallback.append("Please note that only reports made in good faith, and in either English or Japanese, will be examined.\n")
            fallback.append("If a search result is simply not your personal cup of tea, please hide it instead of reporting it.\n\n")
            fallback.append("Reporting a search result does not automatically guarantee any remedial action by Corvid Labs.\n")
            fallback.append("Corvid Labs cannot guarantee any timeline for addressing reports and may not reply.\n")
            fallback.append("Upon a report being addressed or deemed non-actionable, the e-mail from you will be deleted from Corvid Labs systems.")
            this.legaleseLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(result, fallback.toString())
            // wrapStyleWord only changes how lines break (at word boundaries) when the text area's
            // lineWrap is enabled.
            this.legaleseLabel!!.wrapStyleWord = true

            val fontName = FontManager.getPreferredFont()
            // Plain 11-point text sets this block apart from the bold 15-point field labels above.
            this.legaleseLabel!!.font = Font(fontName, Font.PLAIN, 11)

            val anchor = this.lazyInitReasonValue(parent)
            layout.putConstraint(SpringLayout.WEST, this.legaleseLabel, Constants.uISectionLeftMargin * 2, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, this.legaleseLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            // Placed an extra 10 px below the reason combo box, beyond the usual top margin.
            layout.putConstraint(SpringLayout.NORTH, this.legaleseLabel, Constants.uISectionTopMargin + 10, SpringLayout.SOUTH, anchor)

            parent.add(this.legaleseLabel)
        }
        return this.legaleseLabel!!
    }

    private fun lazyInitCancelButton(parent: JPanel) : JButton {
        if (this.cancelButton === null) {
            val locale = LocaleManager.getPreferredLocale()
            val result = "text.report-search-result-dialog.cancel-button"
            val fallback = "Cancel"
            val label = UIResourceUtil.getLocalizedText(result, locale, fallback)
            this.cancelButton = UIResourceUtil.getButton(label, false)
            // The button itself only publishes a topic and does not close or dispose the dialog.
            this.cancelButton!!.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToCancelReportSearchResult)
            }
            this.cancelButton!!.minimumSize = Dimension(100, 30)
            // Minimum and preferred sizes match, so the layout aims for a fixed 100x30 button.
            this.cancelButton!!.preferredSize = Dimension(100, 30)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, this.cancelButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            // The cancel button sits in the bottom-left corner, independent of the content above;
            // the e-mail button takes the bottom-right corner.
            layout.putConstraint(SpringLayout.SOUTH, this.cancelButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)

            parent.add(this.cancelButton)
        }
        return this.cancelButton!!
    }

    private fun lazyInitEmailReportButton(parent: JPanel) : JButton {
        if (this.emailReportButton === null) {
            val locale = LocaleManager.getPreferredLocale()
            val result = "text.report-search-result-dialog.email-report-button"
            val fallback = "E-mail Report..."
            val label = UIResourceUtil.getLocalizedText(result, locale, fallback)
            this.emailReportButton = UIResourceUtil.getButton(label)
            // As with cancel, clicking only publishes a topic; no reason or result data is sent
            // with the message.
            this.emailReportButton!!.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToFinalizeReportSearchResult)
            }
            this.emailReportButton!!.minimumSize = Dimension(100, 30)
            // Preferred width is 200, but it may shrink to the 100-pixel minimum.
            this.emailReportButton!!.preferredSize = Dimension(200, 30)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, this.emailReportButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.SOUTH, this.emailReportButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)

            parent.add(this.emailReportButton)
        }
        return this.emailReportButton!!
    }
}
