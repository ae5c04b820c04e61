/*
 * A modal Swing dialog that shows one existing bookmark's name, read-only URL, tags and private
 * flag, and lets the user confirm or cancel the edit. The constructor registers with PubSubHub,
 * creates the controller, installs a close handler and then builds and shows the UI. Because the
 * dialog is application-modal, showing it blocks the constructor until the dialog is disposed. The
 * fields are laid out with SpringLayout, and each field is pinned to the one built before it, so
 * the build order matters. Losing focus on the tags field publishes a message, and the validation
 * reply turns the Edit button on or off.
 */
package net.peldenex.momiji.app.ui.bookmarks.edit

import java.awt.ComponentOrientation
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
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
import javax.swing.WindowConstants

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareTextField
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPerformValidationOfEditBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyEditBookmarkTagsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidProceedToEditBookmarkMessage
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class EditBookmarkDialog(window: JFrame, val bookmarkResult: WebResult) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL), PubSubSubscriber {
    /**
     * A new random id for each dialog instance. It is sent only with the proceed-to-edit message.
     */
    private val onBehalfOfId = UUID.randomUUID().toString()
    private val controller: EditBookmarkDialogController
    /**
     * These component fields stay null until their lazyInit method runs. Labels and later fields
     * read them directly as layout anchors, so they must already be set by then.
     */
    private var nameTextField: JTextField? = null
    private var urlTextField: JTextField? = null
    private var tagsTextField: JTextField? = null
    private var privateCheckBox: JCheckBox? = null
    private var privateIcon: JLabel? = null
    private var privateExplanationIcon: JLabel? = null
    private var privateExplanationLabel: JTextArea? = null
    private var editButton: JButton? = null
    private var cancelButton: JButton? = null

    init {
        // Registration happens before the controller exists and before any component is built.
        setUpSubscriptions()

        controller = EditBookmarkDialogController(this)
        // DISPOSE_ON_CLOSE disposes the window after windowClosing runs. Closing from the title
        // bar therefore sends the same cancel topic and removes the controller, as the Cancel
        // button does.
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidCancelEditBookmark)
                PubSubHub.remove(controller)
            }
        })
        // initUI ends by making this modal dialog visible, so this call returns only once the
        // dialog has been disposed.
        initUI()
    }

    private fun initUI() {
        isResizable = false
        val preferredLocale = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText("text.edit-bookmark-dialog.window-title", preferredLocale, "Edit Bookmark")
        initContentPanel(this)
        // pack sizes the dialog to the content panel's fixed 600x300 preferred size.
        // setLocationRelativeTo(null) then centres it on the screen, not on the parent frame.
        pack()
        setLocationRelativeTo(null)
        isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        val contentPanel = UserPreferenceAwarePanel()
        contentPanel.layout = SpringLayout()
        contentPanel.preferredSize = Dimension(600, 300)

        // The order is required. Each label anchors to the field built just before it, the URL
        // field anchors to the name field, the tags field to the URL field, and the checkbox to
        // the tags field.
        lazyInitNameTextField(contentPanel)
        initNameLabel(contentPanel)
        lazyInitUrlTextField(contentPanel)
        initUrlLabel(contentPanel)
        lazyInitTagsTextField(contentPanel)
        initTagsLabel(contentPanel)
        lazyInitPrivateCheckbox(contentPanel)
        lazyInitPrivateIcon(contentPanel)
        lazyInitPrivateExplanationIcon(contentPanel)
        lazyInitPrivateExplanationLabel(contentPanel)
        lazyInitEditButton(contentPanel)
        lazyInitCancelButton(contentPanel)

        parent.add(contentPanel)
    }

    private fun initNameLabel(parent: JPanel) {
        // The label spans from 10 px inside the panel to 10 px left of the field. With the name
        // field starting at x=100, that gives x=10..90, an 80 px column shared by all three
        // labels.
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.edit-bookmark-dialog.name-label", "Name")
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, nameTextField)
        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, nameTextField)
        parent.add(label)
    }

    private fun lazyInitNameTextField(parent: JPanel): JTextField {
        if (nameTextField == null) {
            val textField = UserPreferenceAwareTextField()
            val preferredLocale = LocaleManager.getPreferredLocale()
            // The language closest to the user's preferred locale picks which of the bookmark's
            // titles fills the field.
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            textField.text = TextUtils.getPreferredText(bookmarkResult.titles, languageCode)
            val parentLayout = parent.layout as SpringLayout
            // The 100 px left inset leaves room for the label column, and the field stops 20 px
            // before the right edge. At the preferred width this makes the field 600-100-20 = 480
            // px wide.
            parentLayout.putConstraint(SpringLayout.WEST, textField, 100, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, textField, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, textField, 20, SpringLayout.NORTH, parent)
            parent.add(textField)
            nameTextField = textField
        }
        return checkNotNull(nameTextField)
    }

    private fun lazyInitUrlTextField(parent: JPanel): JTextField {
        if (urlTextField == null) {
            val textField = UserPreferenceAwareTextField()
            // The URL is shown disabled and is set only here, so urlText returns the bookmark's
            // own URL.
            textField.isEnabled = false
            textField.text = bookmarkResult.url
            val parentLayout = parent.layout as SpringLayout
            // This field reads nameTextField directly instead of calling its lazyInit method, so
            // the name field must be built first.
            parentLayout.putConstraint(SpringLayout.WEST, textField, 0, SpringLayout.WEST, nameTextField)
            parentLayout.putConstraint(SpringLayout.EAST, textField, 0, SpringLayout.EAST, nameTextField)
            parentLayout.putConstraint(SpringLayout.NORTH, textField, 10, SpringLayout.SOUTH, nameTextField)
            parent.add(textField)
            urlTextField = textField
        }
        return checkNotNull(urlTextField)
    }

    private fun initUrlLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.edit-bookmark-dialog.url-label", "URL")
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, urlTextField)
        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, urlTextField)
        parent.add(label)
    }

    private fun lazyInitTagsTextField(parent: JPanel): JTextField {
        if (tagsTextField == null) {
            val textField = UserPreferenceAwareTextField()
            // The tags start as the bookmark's existing tags joined by spaces and lowercased; see
            // tagsString.
            textField.text = tagsString
            textField.addFocusListener(object : FocusListener {
                override fun focusGained(e: FocusEvent) {
                }

                override fun focusLost(e: FocusEvent) {
                    // A message is published on every focus loss, even when the text did not
                    // change. focusGained does nothing.
                    PubSubUserDidModifyEditBookmarkTagsMessage().sendViaMainHub()
                }
            })
            // Calling lazyInitUrlTextField returns the existing URL field, or builds it if it is
            // still missing.
            val anchor = lazyInitUrlTextField(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, textField, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, textField, 0, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, textField, 10, SpringLayout.SOUTH, anchor)
            parent.add(textField)
            tagsTextField = textField
        }
        return checkNotNull(tagsTextField)
    }

    private fun initTagsLabel(parent: JPanel) {
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.edit-bookmark-dialog.tags-label", "Tags")
        label.alignmentY = 0.5f
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        val parentLayout = parent.layout as SpringLayout
        parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, tagsTextField)
        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, tagsTextField)
        parent.add(label)
    }

    private fun lazyInitPrivateCheckbox(parent: JPanel): JCheckBox {
        if (privateCheckBox == null) {
            // The initial state comes from the bookmark's own private flag, not from the stored
            // preference.
            val asPrivate: Boolean = bookmarkResult.isPrivate // whether the bookmark exists already as a private bookmark
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox("text.edit-bookmark-dialog.private-checkbox", "Set as private")
            checkbox.isSelected = asPrivate
            // Each toggle writes the prefer-private preference straight away. The write happens
            // even if the dialog is cancelled later.
            checkbox.addActionListener { AppProperties.lazyLoadProperties().setPreferToAddPrivateBookmarks(checkbox.isSelected) }
            val parentLayout = parent.layout as SpringLayout
            // The checkbox takes its left edge from the tags field and sits 10 px below it. The
            // tags field must already exist.
            parentLayout.putConstraint(SpringLayout.WEST, checkbox, 0, SpringLayout.WEST, tagsTextField)
            parentLayout.putConstraint(SpringLayout.NORTH, checkbox, 10, SpringLayout.SOUTH, tagsTextField)
            privateCheckBox = checkbox
            parent.add(checkbox)
        }
        return checkNotNull(privateCheckBox)
    }

    private fun lazyInitPrivateIcon(parent: JPanel): JLabel {
        if (privateIcon == null) {
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.getTheme()
            val color = theme.getRegularLabelForegroundColor(uiMode)
            // A 15x15 icon tinted with the theme's regular label colour for the current UI mode.
            // The colour is fixed when the icon is made and does not follow later mode changes.
            val icon = UIResourceUtil.getSvgIcon("incognito.svg", 15, 15, color)
            val label = JLabel(icon)
            val anchor = lazyInitPrivateCheckbox(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, 0, SpringLayout.VERTICAL_CENTER, anchor)
            parent.add(label)
            privateIcon = label
        }
        return checkNotNull(privateIcon)
    }

    private fun lazyInitPrivateExplanationIcon(parent: JPanel): JLabel {
        if (privateExplanationIcon == null) {
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.getTheme()
            val color = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("info.svg", 15, 15, color)
            val label = JLabel(icon)

            // The info icon sits 10 px below the checkbox and shares its left edge. The
            // explanation text is then placed beside it.
            val anchor = lazyInitPrivateCheckbox(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            parent.add(label)
            privateExplanationIcon = label
        }
        return checkNotNull(privateExplanationIcon)
    }

    private fun lazyInitPrivateExplanationLabel(parent: JPanel): JTextArea {
        if (privateExplanationLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.edit-bookmark-dialog.private-explanation-label", "Momiji is not a social network and bookmarks are never automatically exposed to other Momiji users. By setting a bookmark to \"private\" you are merely marking it as one you want Momiji to confirm before you do choose to manually share it.")
            // A smaller 11 pt plain font in the preferred font family sets this explanation apart
            // from the field labels.
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val anchor = lazyInitPrivateExplanationIcon(parent)
            val parentLayout = parent.layout as SpringLayout
            // The text starts 5 px right of the info icon, shares the icon's top edge, and
            // stretches to 20 px before the right edge, so it wraps inside that width.
            parentLayout.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, anchor)
            parent.add(label)
            privateExplanationLabel = label
        }
        return checkNotNull(privateExplanationLabel)
    }

    private fun lazyInitEditButton(parent: JPanel): JButton {
        if (editButton == null) {
            val button =
                UIResourceUtil.getUserPreferenceAwareButton(textKey = "text.edit-bookmark-dialog.edit-button", defaultText = "Edit", isDefault = true)
            val parentLayout = parent.layout as SpringLayout
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)
            // The button starts enabled. It is disabled only after a validation message reports an
            // invalid state.
            button.isEnabled = true
            // The Edit button is pinned 20 px in from the bottom-right corner at a fixed 100x30
            // size.
            parentLayout.putConstraint(SpringLayout.EAST, button, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            button.addActionListener {
                // The proceed message is sent while the dialog and the controller are still
                // registered. The controller is removed from the hub only after the dialog has
                // been disposed.
                PubSubUserDidProceedToEditBookmarkMessage(onBehalfOfId).sendViaMainHub() // proceed with edit
                dispose()
                PubSubHub.remove(controller)
            }
            editButton = button
            parent.add(button)
        }
        return checkNotNull(editButton)
    }

    private fun lazyInitCancelButton(parent: JPanel): JButton {
        if (cancelButton == null) {
            val button =
                UIResourceUtil.getUserPreferenceAwareButton(textKey = "text.edit-bookmark-dialog.cancel-button", defaultText = "Cancel")
            val parentLayout = parent.layout as SpringLayout
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)
            // The Cancel button is pinned to the bottom-left using the shared section margins. The
            // bottom margin is negated because SOUTH offsets are measured upward from the panel's
            // bottom edge.
            parentLayout.putConstraint(SpringLayout.WEST, button, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -Constants.uISectionBottomMargin, SpringLayout.SOUTH, parent)
            button.addActionListener {
                // The dialog is disposed before the cancel topic goes out. The controller is then
                // removed, so it gets no further hub messages after the cancel.
                dispose()
                PubSubHub.sendBasicMessage(PubSubTopics.userDidCancelEditBookmark)
                PubSubHub.remove(controller)
            }
            cancelButton = button
            parent.add(button)
        }
        return checkNotNull(cancelButton)
    }

    /* ************************** */
    /* PubSubSubscriber functions */
    /* ************************** */
    override fun setUpSubscriptions() {
        // Registers this dialog itself. Which messages it receives is limited by
        // getTopicsOfInterest.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // Returns true only for the URL-validation topic, which it handles. Every other topic
        // returns false.
        when (val topic = message.topic) {
            PubSubTopics.appDidPerformValidationOfEditBookmarkUrl -> {
                handleAppDidPerformValidationOfEditBookmarkUrl(message)
                return true
            }
        }
        return false
    }

    /**
     * The MomijiApp performs validations of edit bookmark URL's and sends the result to this dialog.
     *
     * @param message The PubSubMessage to handle.
     */
    private fun handleAppDidPerformValidationOfEditBookmarkUrl(message: PubSubMessage) {
        // This cast assumes every message on this topic is a
        // PubSubAppDidPerformValidationOfEditBookmarkUrlMessage. Any other class would throw
        // ClassCastException.
        val msg = message as PubSubAppDidPerformValidationOfEditBookmarkUrlMessage
        if (msg.isValid) {
            setDialogStateToValid()
        } else {
            setDialogStateToInvalid()
        }
    }

    private fun setDialogStateToValid() {
        // The safe call makes this a no-op if a message arrives before the Edit button has been
        // built.
        editButton?.let { it.isEnabled = true }
    }

    private fun setDialogStateToInvalid() {
        editButton?.let { it.isEnabled = false }
    }

    private fun setDialogStateToEmpty() {
        editButton?.let { it.isEnabled = false }
    }

    /**
     * These getters use !!, so they throw if read before initUI has built the fields.
     */
    val titleText: String
        get() {
            return nameTextField!!.text
        }
    val urlText: String
        get() {
            return urlTextField!!.text
        }
    var tagsText: String
        get() {
            return tagsTextField!!.text
        }
        set(tags) {
            // Unlike the getter, the setter is silently ignored when the tags field has not been
            // built yet.
            tagsTextField?.text = tags
        }
    val isPrivate: Boolean
        get() {
            // Reports false when the checkbox does not exist, rather than throwing.
            return privateCheckBox?.isSelected ?: false
        }

    /**
     * Gets a string representation of the tags the bookmark already has.
     *
     * @return A string representation of the tags the bookmark already has.
     */
    private val tagsString: String
        get() {
            // Each tag is followed by a space, and the result is lowercased and trimmed. For
            // example, tags ["Kotlin", "Swing"] build "Kotlin Swing ", which becomes "kotlin
            // swing". An empty tag list gives "".
            val result = StringBuilder()
            for (tag in bookmarkResult.tags) {
                result.append(tag)
                result.append(" ")
            }
            return result.toString().lowercase().trim()
        }

    companion object {
        /**
         * This is the only topic the dialog subscribes to. didReceive handles this one topic and
         * nothing else.
         */
        private val topicsOfInterest = setOf(PubSubTopics.appDidPerformValidationOfEditBookmarkUrl)
    }
}
