/*
 * Builds and shows a modal Swing dialog that gathers a bookmark's name, URL and tags, plus a
 * tracking-parameter option and a private flag, and coordinates with the rest of the app through
 * PubSubHub. Construction subscribes the dialog to the hub, creates its controller, lays out every
 * component on a SpringLayout panel and then shows the dialog; because the dialog is
 * application-modal, making it visible blocks the constructor until the dialog closes. Each edit
 * to the URL field publishes a modify-URL message tagged with onBehalfOfId, and a validation
 * message coming back through didReceive switches the advice text and enables or disables Add.
 * Add, Cancel and closing the window each publish a message and remove the controller from the
 * hub.
 */
package net.peldenex.momiji.app.ui.bookmarks.add

import java.awt.ComponentOrientation
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.UUID

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UrlUtils
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPerformValidationOfAddBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAddBookmarkTagsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAddBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidProceedToAddBookmarkMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber

/**
 * The dialog is itself a hub subscriber, and it hands itself to its controller so the controller
 * can read the field values through the public getters at the bottom.
 */
class AddBookmarkDialog(window: JFrame) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL),
    PubSubSubscriber {

    companion object {
        /**
         * Only topic this dialog handles; didReceive reports every other topic as not handled.
         */
        private val topicsOfInterest = setOf(PubSubTopics.appDidPerformValidationOfAddBookmarkUrl)
    }

    /**
     * A fresh random identifier per dialog instance, sent with both the URL-modified and the
     * proceed messages; internal so other code in the module can read it.
     */
    internal val onBehalfOfId = UUID.randomUUID().toString()
    private val controller : AddBookmarkDialogController

    /**
     * Each component field stays null until its init or lazyInit method runs; the lazyInit methods
     * build a component only on the first call and return the same instance afterwards.
     */
    private var tagsTextField: JTextField? = null
    private var urlTextField: JTextField? = null
    private var urlAdviceLabel: JTextArea? = null
    private var removeTrackingParametersCheckbox: JCheckBox? = null
    private var removeTrackingParametersLabel: JTextArea? = null
    private var nameTextField: JTextField? = null
    private  var privateCheckBox: JCheckBox? = null
    private var privateIcon : JLabel? = null
    private var privateExplanationIcon : JLabel? = null
    private var privateExplanationLabel : JTextArea? = null
    private var addButton : JButton? = null
    private var cancelButton : JButton? = null


    init {
        // Subscribing happens before the controller exists, and the controller must exist before
        // initUI because clipboard injection and the listeners call controller.sanitizeUrl.
        setUpSubscriptions()
        controller = AddBookmarkDialogController(this)
        defaultCloseOperation = DISPOSE_ON_CLOSE
        // Only the window-manager close path lands here; dispose() called from Add or Cancel does
        // not raise windowClosing, so the cancel message is not sent twice.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidCancelAddBookmark)
                PubSubHub.remove(controller)
            }
        })
        initUI()
    }

    private fun initUI() {
        isResizable = false
        val preferredLocale = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText(
            "text.add-bookmark-dialog.window-title", preferredLocale,"Add Bookmark"
        )
        initContentPanel(this)
        // pack() must come before setLocationRelativeTo(null) so the final size is known when the
        // dialog is centred on screen.
        pack()
        setLocationRelativeTo(null)
        // Showing a modal dialog blocks here until it is disposed, so this stays the last step of
        // construction.
        isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        val contentPanel = JPanel()
        contentPanel.layout = SpringLayout()
        contentPanel.background = UIModeManager.getTheme().getPaneBackgroundColor(
            UIModeManager.getUIMode())
        // Fixed panel size that pack() adopts; the window is also not resizable, so the
        // SpringLayout offsets below are laid out against 600 by 380.
        contentPanel.preferredSize = Dimension(600, 380)
        // Order matters: each constraint anchors to a component created earlier, e.g. the name
        // label to nameTextField, the URL field to nameTextField and the tags field to
        // removeTrackingParametersLabel, so moving a call earlier can leave its anchor null.
        lazyInitNameTextField(contentPanel)
        initNameLabel(contentPanel)
        lazyInitUrlTextField(contentPanel)
        initUrlLabel(contentPanel)
        initUrlAdviceLabel(contentPanel)
        lazyInitRemoveTrackingParametersCheckbox(contentPanel)
        initRemoveTrackingParametersLabel(contentPanel)
        lazyInitTagsTextField(contentPanel)
        initTagsLabel(contentPanel)
        lazyInitPrivateCheckbox(contentPanel)
        lazyInitPrivateIcon(contentPanel)
        lazyInitPrivateExplanationIcon(contentPanel)
        lazyInitPrivateExplanationLabel(contentPanel)
        lazyInitAddButton(contentPanel)
        lazyInitCancelButton(contentPanel)
        parent.add(contentPanel)
        // Runs after every component exists because it writes to urlTextField and, via
        // setDialogStateToValid, to the advice label and Add button.
        autoInjectUrlFromClipboardIfAny()
    }

    private fun autoInjectUrlFromClipboardIfAny() {
        // Prefills the URL field only when the clipboard holds a string that UrlUtils accepts; any
        // other content leaves the field empty.
        val cb = Toolkit.getDefaultToolkit().getSystemClipboard()
        val transferable = cb.getContents(null)
        if (transferable.isDataFlavorSupported(
                DataFlavor.stringFlavor
            )
        ) {
            val data = (transferable.getTransferData(DataFlavor.stringFlavor)) as String?
            if (data != null) {
                val isValid = UrlUtils.isValidUrl(data)
                if (isValid) {
                    // Reads the stored preference directly rather than the checkbox, which was
                    // built just before with its selection taken from the same AppProperties.
                    val removeTrackingQueryParametersFromUrls = AppProperties.lazyLoadProperties()
                        .getRemoveTrackingQueryParametersFromUrls()
                    if (removeTrackingQueryParametersFromUrls) {
                        // Assigning the text also fires the URL document listener, so a modify-URL
                        // message is published as well as the local switch to the valid state
                        // below.
                        urlTextField!!.text = controller.sanitizeUrl(data)
                    } else {
                        urlTextField!!.text = data
                    }
                    // Marks the dialog valid right away instead of waiting for the validation
                    // reply from the hub.
                    setDialogStateToValid()
                }
            }
        }
    }

    private fun initNameLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.add-bookmark-dialog.name-label", "Name"
        )
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        // Label spans from 10 px inside the panel to 10 px left of the field; with the field at x
        // = 100 the label occupies x 10 to 90, 80 px wide, centred vertically on the field.
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, nameTextField)
        parentLayout.putConstraint(
            SpringLayout.VERTICAL_CENTER,
            label,
            0,
            SpringLayout.VERTICAL_CENTER,
            nameTextField
        )
        parent.add(label)
    }

    /**
     * The name field is the horizontal anchor for the URL field and, through it, the tags field:
     * left edge at 100 px and right edge 20 px from the panel's right, first row 20 px from the
     * top.
     */
    private fun lazyInitNameTextField(parent: JPanel): JTextField {
        if (nameTextField == null) {
            nameTextField = JTextField()
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, nameTextField, 100, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, nameTextField,  -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, nameTextField, 20, SpringLayout.NORTH, parent)
            parent.add(nameTextField)
        }
        return nameTextField!!
    }

    private fun lazyInitUrlTextField(parent: JPanel): JTextField {
        if (urlTextField == null) {
            urlTextField = JTextField()
            val document = urlTextField!!.document
            if (document != null) {
                // Every insert, removal or attribute change runs send(), so each keystroke or
                // paste reaches the hub.
                document.addDocumentListener(object : DocumentListener {
                     private fun send() {
                        val url = urlTextField!!.text
                        // An empty field resets the dialog locally without publishing;
                        // whitespace-only text is not empty and is still published for validation.
                        if (url.isNullOrEmpty()) {
                            setDialogStateToEmpty()
                        } else {
                            // The message carries the dialog's id; the validity result arrives
                            // later on appDidPerformValidationOfAddBookmarkUrl and is handled in
                            // didReceive.
                            val message = PubSubUserDidModifyAddBookmarkUrlMessage( url, this@AddBookmarkDialog.onBehalfOfId)
                            message.sendViaMainHub()
                        }
                    }

                    override fun changedUpdate(e: DocumentEvent) {
                        send()
                    }

                    override fun removeUpdate(e: DocumentEvent) {
                        send()
                    }

                    override fun insertUpdate(e: DocumentEvent) {
                        send()
                    }
                })
            }
            // On focus loss, when the tracking checkbox is selected, the URL is replaced by its
            // sanitized form; the lazyInit call only returns the existing checkbox at that point.
            class FL(private val parent: JPanel, private val textField: JTextField) : FocusListener {
                override fun focusGained(e: FocusEvent) {
                }
                override fun focusLost(e: FocusEvent) {
                    val checkbox = lazyInitRemoveTrackingParametersCheckbox(parent)
                    if (checkbox.isSelected) {
                        val text = textField.text
                        val newText = controller.sanitizeUrl(text)
                        // The write is deferred to a later event-queue turn; when it runs, the
                        // document listener fires again and republishes the sanitized URL.
                        SwingUtilities.invokeLater { textField.text = newText }
                    }
                }
            }
            urlTextField!!.addFocusListener(FL(parent, urlTextField!!))
            val parentLayout = parent.layout as SpringLayout
            // Shares the name field's left and right edges and sits 10 px below it.
            parentLayout.putConstraint(SpringLayout.WEST, urlTextField, 0, SpringLayout.WEST, nameTextField)
            parentLayout.putConstraint(SpringLayout.EAST, urlTextField, 0, SpringLayout.EAST, nameTextField)
            parentLayout.putConstraint(SpringLayout.NORTH, urlTextField, 10, SpringLayout.SOUTH, nameTextField)
            parent.add(urlTextField)
        }
        return urlTextField!!
    }

    private fun initUrlLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.add-bookmark-dialog.url-label", "URL"
        )
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, urlTextField)
        parentLayout.putConstraint(
            SpringLayout.VERTICAL_CENTER,
            label,
            0,
            SpringLayout.VERTICAL_CENTER,
            urlTextField
        )
        parent.add(label)
    }

    /**
     * Starts with the same text setDialogStateToEmpty uses; the reference is kept so the three
     * setDialogState methods can swap its text.
     */
    private fun initUrlAdviceLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.add-bookmark-dialog.url-advice-label-input", "Input a URL above"
        )
        val fontName = FontManager.getPreferredFont()
        label.font = Font(fontName, Font.PLAIN, 11)
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        // Aligned to the URL field's edges, 7 px below it, in a smaller 11-point font.
        parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, urlTextField)
        parentLayout.putConstraint(SpringLayout.EAST, label, 0, SpringLayout.EAST, urlTextField)
        parentLayout.putConstraint(SpringLayout.NORTH, label, 7, SpringLayout.SOUTH, urlTextField)
        urlAdviceLabel = label
        parent.add(urlAdviceLabel)
    }

    private fun lazyInitRemoveTrackingParametersCheckbox(parent: JPanel): JCheckBox {
        if (removeTrackingParametersCheckbox == null) {
            // Initial selection comes from AppProperties, queried with true as its argument.
            val toRemove = AppProperties.lazyLoadProperties()
                .getRemoveTrackingQueryParametersFromUrls(true)
            removeTrackingParametersCheckbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "text.add-bookmark-dialog.remove-tracking-query-params-checkbox",
                "Remove known tracking query parameters"
            )
            removeTrackingParametersCheckbox!!.isSelected = toRemove
            removeTrackingParametersCheckbox!!.addActionListener { // Update the UI to reflect changes and update properties
                run {
                    // Ticking the box sanitizes the current URL immediately; unticking leaves the
                    // URL unchanged, so removed parameters are not restored.
                    if (removeTrackingParametersCheckbox!!.isSelected) {
                        // getUrlText is safe to call here because by the time a user can click,
                        // the URL field already exists.
                        val newText = controller.sanitizeUrl(getUrlText())
                        SwingUtilities.invokeLater {
                            lazyInitUrlTextField(parent).text = newText
                        }
                    }
                    // The new checkbox state is published whether it was ticked or unticked, so
                    // the stored preference follows both directions.
                    val message = PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage(removeTrackingParametersCheckbox!!.isSelected)
                    message.sendViaMainHub()
                }
            }
            val parentLayout = parent.layout as SpringLayout
            // Takes its horizontal edges from the advice label and sits 7 px below it.
            parentLayout.putConstraint(
                SpringLayout.WEST,
                removeTrackingParametersCheckbox,
                0,
                SpringLayout.WEST,
                urlAdviceLabel
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                removeTrackingParametersCheckbox,
                0,
                SpringLayout.EAST,
                urlAdviceLabel
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                removeTrackingParametersCheckbox,
                7,
                SpringLayout.SOUTH,
                urlAdviceLabel
            )
            parent.add(removeTrackingParametersCheckbox)
        }
        return removeTrackingParametersCheckbox!!
    }

    private fun initRemoveTrackingParametersLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.add-bookmark-dialog.remove-tracking-query-params-label",
            "Momiji recognizes many well used tracking parameters and can remove them " +
                    "from the URL you specify above."
        )
        label.wrapStyleWord = true
        val fontName = FontManager.getPreferredFont()
        label.font = Font(fontName, Font.PLAIN, 11)
        val parentLayout = parent.layout as SpringLayout
        // Indented 25 px from the checkbox's left edge, with its right edge 20 px from the panel
        // edge like the fields above.
        parentLayout.putConstraint(
            SpringLayout.WEST,
            label,
            25,
            SpringLayout.WEST,
            removeTrackingParametersCheckbox
        )
        parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
        // Because the tags field is anchored to this label's bottom, the wrapped height of this
        // explanation pushes the tags row and everything below it down.
        parentLayout.putConstraint(
            SpringLayout.NORTH,
            label,
            7,
            SpringLayout.SOUTH,
            removeTrackingParametersCheckbox
        )
        removeTrackingParametersLabel = label
        parent.add(removeTrackingParametersLabel)
    }

    private fun lazyInitTagsTextField(parent: JPanel): JTextField {
        if (tagsTextField == null) {
            tagsTextField = JTextField()
            tagsTextField!!.addFocusListener(object : FocusListener {
                override fun focusGained(e: FocusEvent) {
                }

                // The tags message carries no text; the current tags are available through
                // getTagsText.
                override fun focusLost(e: FocusEvent) {
                    PubSubUserDidModifyAddBookmarkTagsMessage().sendViaMainHub()
                }
            })
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, tagsTextField, 0, SpringLayout.WEST, urlTextField)
            parentLayout.putConstraint(SpringLayout.EAST, tagsTextField, 0, SpringLayout.EAST, urlTextField)
            // Sits 10 px below the tracking explanation, sharing the URL field's horizontal edges.
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                tagsTextField,
                10,
                SpringLayout.SOUTH,
                removeTrackingParametersLabel
            )
            parent.add(tagsTextField)
        }
        return tagsTextField!!
    }

    private fun initTagsLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.add-bookmark-dialog.tags-label", "Tags"
        )
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, tagsTextField)
        parentLayout.putConstraint(
            SpringLayout.VERTICAL_CENTER,
            label,
            0,
            SpringLayout.VERTICAL_CENTER,
            tagsTextField
        )
        parent.add(label)
    }

    /**
     * Unlike the tracking checkbox, toggling writes the preference straight to AppProperties
     * instead of publishing a hub message.
     */
    private fun lazyInitPrivateCheckbox(parent: JPanel): JCheckBox {
        if (privateCheckBox == null) {
            // Initial selection comes from AppProperties, queried with true as its argument.
            val asPrivate = AppProperties.lazyLoadProperties()
                .getPreferToAddPrivateBookmarks(true)
            privateCheckBox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "text.add-bookmark-dialog.private-checkbox", "Set as private"
            )
            privateCheckBox!!.isSelected = asPrivate
            privateCheckBox!!.addActionListener {
                AppProperties.lazyLoadProperties()
                    .setPreferToAddPrivateBookmarks(privateCheckBox!!.isSelected)
            }
            val parentLayout = parent.layout as SpringLayout
            // Only left and top edges are constrained, so the checkbox keeps its preferred width
            // under the tags field.
            parentLayout.putConstraint(SpringLayout.WEST, privateCheckBox, 0, SpringLayout.WEST, tagsTextField)
            parentLayout.putConstraint(SpringLayout.NORTH, privateCheckBox, 10, SpringLayout.SOUTH, tagsTextField)
            parent.add(privateCheckBox)
        }
        return privateCheckBox!!
    }

    private fun lazyInitPrivateIcon(parent: JPanel): JLabel {
        if (privateIcon == null) {
            // Icon tint follows the theme's regular label colour for the current UI mode, so it
            // matches the surrounding text.
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val color = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("incognito.svg",15, 15, color)
            privateIcon = JLabel(icon)
            val anchor = lazyInitPrivateCheckbox(parent)
            val parentLayout = parent.layout as SpringLayout
            // Placed 10 px right of the private checkbox and centred on it vertically.
            parentLayout.putConstraint(SpringLayout.WEST, privateIcon, 10, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, privateIcon, 0, SpringLayout.VERTICAL_CENTER, anchor)
            parent.add(privateIcon)
        }
        return privateIcon!!
    }

    private fun lazyInitPrivateExplanationIcon(parent: JPanel): JLabel {
        if (privateExplanationIcon == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val color = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("info.svg",15, 15, color)
            privateExplanationIcon = JLabel(icon)
            val anchor = lazyInitPrivateCheckbox(parent)
            val parentLayout = parent.layout as SpringLayout
            // Left-aligned with the private checkbox, 10 px below it, where it heads the
            // explanation text.
            parentLayout.putConstraint(SpringLayout.WEST, privateExplanationIcon, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, privateExplanationIcon, 10, SpringLayout.SOUTH, anchor)
            parent.add(privateExplanationIcon)
        }
        return privateExplanationIcon!!
    }

    private fun lazyInitPrivateExplanationLabel(parent: JPanel): JTextArea {
        if (privateExplanationLabel == null) {
            privateExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.add-bookmark-dialog.private-explanation-label",
                "Momiji is not a social network and bookmarks are never automatically exposed to " +
                        "other Momiji users. By setting a bookmark to \"private\" you are merely marking " +
                        "it as one you want Momiji to confirm before you do choose to manually share it."
            )
            privateExplanationLabel!!.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            // Anchored to the info icon: 5 px to its right, top-aligned with it, and wrapped to 20
            // px from the panel's right edge.
            val anchor = lazyInitPrivateExplanationIcon(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, privateExplanationLabel, 5, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, privateExplanationLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, privateExplanationLabel, 0, SpringLayout.NORTH, anchor)
            parent.add(privateExplanationLabel)
        }
        return privateExplanationLabel!!
    }

    private fun lazyInitAddButton(parent: JPanel): JButton {
        if (addButton == null) {
            addButton = UIResourceUtil.getUserPreferenceAwareButton(null,
                "text.add-bookmark-dialog.add-button", "Add",
                null, null, null,
                isDefaultButton = true, isTransparentBackground = false, 0,0)
            val parentLayout = parent.layout as SpringLayout
            // Fixed 100 by 30 size, pinned 20 px in from the bottom-right corner.
            addButton!!.minimumSize = Dimension(100, 30)
            addButton!!.preferredSize = Dimension(100, 30)
            // Disabled until setDialogStateToValid runs, either from clipboard injection or from a
            // valid validation reply.
            addButton!!.isEnabled = false
            parentLayout.putConstraint(SpringLayout.EAST, addButton, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, addButton, -20, SpringLayout.SOUTH, parent)
            addButton!!.addActionListener {
                // The proceed message is sent before dispose(), while the fields still hold the
                // entered values that the getters return.
                PubSubUserDidProceedToAddBookmarkMessage(onBehalfOfId)
                    .sendViaMainHub()
                dispose()
                // Removes the controller from the hub; the dialog itself was added in
                // setUpSubscriptions.
                PubSubHub.remove(controller)
            }
            parent.add(addButton)
        }
        return addButton!!
    }

    private fun lazyInitCancelButton(parent: JPanel): JButton {
        if (cancelButton == null) {
            cancelButton = UIResourceUtil.getUserPreferenceAwareButton(null,
                "text.add-bookmark-dialog.cancel-button", "Cancel",
                null, null, null,
                isDefaultButton = false, isTransparentBackground = false, 0,0)
            val parentLayout = parent.layout as SpringLayout
            cancelButton!!.minimumSize = Dimension(100, 30)
            cancelButton!!.preferredSize = Dimension(100, 30)
            // Bottom-left placement uses the shared section margins from Constants, negated for
            // the bottom edge because SOUTH offsets grow downward.
            parentLayout.putConstraint(SpringLayout.WEST, cancelButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, cancelButton, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            cancelButton!!.addActionListener {
                // Disposes first, then publishes cancel, the reverse of the window-closing
                // listener's order.
                dispose()
                PubSubHub.sendBasicMessage(PubSubTopics.userDidCancelAddBookmark)
                PubSubHub.remove(controller)
            }
            parent.add(cancelButton)
        }
        return cancelButton!!
    }

    override fun setUpSubscriptions() {
        // Called from init before the controller is created, so the dialog is registered while its
        // UI is still being built.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() = topicsOfInterest

    /**
     * Returns true only for the validation topic; any other topic falls through to false.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        var didHandle = true
        val topic = message.topic
        when (topic) {
            PubSubTopics.appDidPerformValidationOfAddBookmarkUrl -> handleAppDidPerformValidationOfAddBookmarkUrl(
                message
            )

            else -> didHandle = false
        }
        return didHandle
    }

    private fun handleAppDidPerformValidationOfAddBookmarkUrl(message: PubSubMessage) {
        // The cast assumes every message on this topic is the validation message type; another
        // type would throw ClassCastException.
        val msg = message as PubSubAppDidPerformValidationOfAddBookmarkUrlMessage
        if (msg.isValid) {
            setDialogStateToValid()
        } else {
            setDialogStateToInvalid()
        }
    }

    /**
     * One of three advice states: valid enables Add, while invalid and empty disable it; the safe
     * calls make all three no-ops before the label and button exist.
     */
    private fun setDialogStateToValid() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText(
            "text.add-bookmark-dialog.url-advice-label-valid", preferredLocale,"Valid URL"
        )
        urlAdviceLabel?.text = newText
        addButton?.isEnabled = true

    }

    private fun setDialogStateToInvalid() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText(
            "text.add-bookmark-dialog.url-advice-label-invalid", preferredLocale,"Invalid URL"
        )
        urlAdviceLabel?.text = newText
        addButton?.isEnabled = false
    }

    /**
     * Internal so it can be called from elsewhere in the module as well as from the URL listener
     * when the field is cleared.
     */
    internal fun setDialogStateToEmpty() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText(
            "text.add-bookmark-dialog.url-advice-label-input", preferredLocale,"Input a URL above"
        )
        urlAdviceLabel?.text = newText
        addButton?.isEnabled = false
    }

    /**
     * These getters use !!, so calling them before initUI has built the fields, for example from
     * the controller's constructor, throws NullPointerException.
     */
    fun getTitleText(): String = nameTextField!!.text
    fun getUrlText(): String = urlTextField!!.text
    fun getTagsText(): String = tagsTextField!!.text
    /**
     * Writes are silently dropped until the tags field has been built.
     */
    fun setTagsText(tags:String) {
        if (tagsTextField != null) {
            tagsTextField!!.text = tags
        }
    }
    /**
     * Unlike the getters above, reports false instead of throwing when the checkbox does not exist
     * yet.
     */
    fun isPrivate() = if (privateCheckBox != null) privateCheckBox!!.isSelected else false
}
