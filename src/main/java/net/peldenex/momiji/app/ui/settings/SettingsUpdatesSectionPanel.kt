/*
 * Builds and maintains the updates section of the settings window. It is a SpringLayout panel with
 * controls for automatic update checks, check frequency, automatically applying index updates and
 * notifying about pending index updates. It also holds buttons to check for or apply updates, a
 * status label, an explanatory text and a donate button. Each control comes from a lazy
 * initializer that first builds the control it is anchored to, so the layout forms one chain from
 * the header down to the donate button. User actions are never written to properties here; each is
 * published as a PubSub message, while initial states are read from AppProperties, the update
 * service and the window's controller. The panel subscribes to the hub after construction and
 * rebuilds the localized frequency choices when the preferred language changes.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.Dimension
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingConstants

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.UpdateStage
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.services.MomijiUpdateService
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareComboBox
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAutoApplyIndexUpdatesSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAutoCheckForUpdatesSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUpdateCheckFrequencySettingMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidModifyNotifyRegardingPendingIndexUpdatesSettingMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Takes the owning settings window, whose controller decides whether the apply button is enabled,
 * and the container the panel adds itself to during construction.
 */
class SettingsUpdatesSectionPanel(
    private val window: SettingsWindow,
    parent: JPanel
) : SettingsPanel(), PubSubSubscriber {

    /**
     * Each control field stays null until its lazy initializer first runs; from then on the
     * initializer returns that same instance.
     */
    private var howUpdatesWorkLabel: JTextArea? = null
    private var frequencyComboBox: JComboBox<String>? = null
    private var notifyRegardingPendingIndexUpdatesCheckBox: JCheckBox? = null
    private var autoApplyIndexUpdatesCheckBox: JCheckBox? = null
    private var frequencyLabel: JTextArea? = null
    private var automaticUpdateHeaderLabel: JLabel? = null
    private var autoCheckForUpdatesCheckBox: JCheckBox? = null
    private var checkForUpdatesNowButton: JButton? = null
    private var applyPendingUpdatesButton: JButton? = null
    private var updateStatusLabel: JLabel? = null
    private var donateButton: JButton? = null
    /**
     * Frequency in days mapped to its localized label. TreeMap keeps the keys ascending (1, 7, 14,
     * 30), so the i-th key always matches the i-th combo box item. Both fill paths clear and
     * rebuild it before filling the box.
     */
    private val frequencyValues = java.util.TreeMap<Double, String>()
    /**
     * Cached listener used by the first fill and by later refills; resetFrequencyComboBox clears
     * it so a fresh one is created.
     */
    private var frequencyActionListener: ActionListener? = null

    /**
     * Builds every control before adding itself to the parent and subscribes last, so hub messages
     * arrive only once all controls exist and are laid out.
     */
    init {
        // Placeholder; initUI below overwrites it with the section's real minimum size.
        this.minimumSize = java.awt.Dimension(50, 50)
        this.initUI()
        parent.add(this)
        this.setUpSubscriptions()
    }

    /**
     * Calls the initializers from top to bottom. The order does not matter for correctness,
     * because each initializer builds its anchor first and returns an already built control
     * unchanged.
     */
    private fun initUI() {
        this.layout = SpringLayout()
        val uiMode = UIModeManager.getUIMode()
        this.background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)
        lazyInitAutomaticUpdateHeaderLabel(this)
        lazyInitAutoCheckForUpdatesCheckBox(this)
        lazyInitFrequencyLabel(this)
        lazyInitFrequencyComboBox(this)
        lazyInitAutoApplyIndexUpdatesCheckBox(this)
        lazyInitNotifyRegardingPendingIndexUpdatesCheckBox(this)
        lazyInitCheckForUpdatesNowButton(this)
        lazyInitApplyPendingUpdatesButton(this)
        lazyInitUpdateStatusLabel(this)
        lazyInitHowUpdatesWorkLabel(this)
        lazyInitDonateButton(this)
        this.minimumSize = java.awt.Dimension(500 - Constants.uISectionRightMargin, 500)
        this.preferredSize = java.awt.Dimension(500 - Constants.uISectionRightMargin, 5000)
        // Applies enabled states that depend on several properties together, so it must run after
        // every control exists.
        this.updatePanelAccordingToProperties()
    }

    /**
     * The header is pinned to the panel's left, right and top margins and is the root anchor that
     * all other controls hang from. The parent argument is used only on the first call.
     */
    fun lazyInitAutomaticUpdateHeaderLabel(parent: JPanel): JLabel {
        if (this.automaticUpdateHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.updates.automatic-update-header-label",
                "Automatic Update"
            )
            val fontFace = FontManager.getPreferredFont()
            label.setFont(java.awt.Font(fontFace, java.awt.Font.BOLD, 15))
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST, label, -Constants.uISectionRightMargin,
                SpringLayout.EAST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH, label, Constants.uISectionTopMargin,
                SpringLayout.NORTH, parent
            )
            this.automaticUpdateHeaderLabel = label
            parent.add(label)
        }
        return this.automaticUpdateHeaderLabel!!
    }

    /**
     * Its left edge is offset by the left margin from the header's left edge, so it sits two
     * margins from the panel edge. Each click publishes the new checked state.
     */
    fun lazyInitAutoCheckForUpdatesCheckBox(parent: JPanel): JCheckBox {
        if (this.autoCheckForUpdatesCheckBox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.updates.auto-check-for-updates-checkbox",
                "Automatically check for software and index updates"
            )
            checkbox.addActionListener {
                val message = PubSubUserDidModifyAutoCheckForUpdatesSettingMessage(checkbox.isSelected)
                message.sendViaMainHub()
            }
            // Set after the listener is attached; Swing's setSelected fires no action event, so
            // this initial state publishes nothing.
            checkbox.setSelected(AppProperties.lazyLoadProperties().getAutoCheckForUpdates())
            val anchor = lazyInitAutomaticUpdateHeaderLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST, checkbox, Constants.uISectionLeftMargin,
                SpringLayout.WEST, anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH, checkbox, Constants.uISectionTopMargin,
                SpringLayout.SOUTH, anchor
            )
            this.autoCheckForUpdatesCheckBox = checkbox
            parent.add(checkbox)
        }
        return this.autoCheckForUpdatesCheckBox!!
    }

    fun lazyInitFrequencyLabel(parent: JPanel): JTextArea {
        if (this.frequencyLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.updates.auto-update-check-frequency-label",
                "Frequency"
            )
            // Sized to its preferred size before it is constrained. Its right edge decides where
            // the frequency combo box starts, 10 pixels further right.
            label.revalidate()
            label.repaint()
            label.setMinimumSize(java.awt.Dimension(20, 20))
            val size: Dimension = label.getPreferredSize()
            label.setSize(java.awt.Dimension(size.width, size.height))
            label.revalidate()
            val anchor = lazyInitAutoCheckForUpdatesCheckBox(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST, label, Constants.uISectionLeftMargin,
                SpringLayout.WEST, anchor
            )
            // Uses row spacing rather than the top margin because the label continues the group
            // under the auto-check checkbox.
            parentLayout.putConstraint(
                SpringLayout.NORTH, label, Constants.UISectionRowSpacing,
                SpringLayout.SOUTH, anchor
            )
            this.frequencyLabel = label
            parent.add(label)
        }
        return this.frequencyLabel!!
    }

    /**
     * Fills the box from frequencyValues, selects the stored frequency and only then attaches the
     * listener.
     */
    fun lazyInitFrequencyComboBox(parent: JPanel): JComboBox<String> {
        if (this.frequencyComboBox == null) {
            val comboBox = UserPreferenceAwareComboBox<String>()
            val preferredLocale = LocaleManager.getPreferredLocale()
            this.frequencyValues.clear()
            this.frequencyValues[1.0] = UIResourceUtil.getLocalizedText(
                "settings.updates.auto-update-check-frequency-daily",
                preferredLocale, "Daily"
            )
            this.frequencyValues[7.0] = UIResourceUtil.getLocalizedText(
                "settings.updates.auto-update-check-frequency-weekly",
                preferredLocale, "Weekly"
            )
            this.frequencyValues[14.0] = UIResourceUtil.getLocalizedText(
                "settings.updates.auto-update-check-frequency-biweekly",
                preferredLocale, "Bi-weekly"
            )
            this.frequencyValues[30.0] = UIResourceUtil.getLocalizedText(
                "settings.updates.auto-update-check-frequency-thirty-days",
                preferredLocale, "Every 30 days"
            )
            // Items are added in ascending key order, matching how frequencyValues iterates.
            for (text in this.frequencyValues.values) {
                comboBox.addItem(text)
            }
            // Finds the stored frequency's position among the keys. For a stored 14.0, the loop
            // passes 1.0 and 7.0, stops at index 2 and selects "Bi-weekly". When no key equals the
            // stored value, no index is set explicitly.
            var indexToSelect = 0
            val preferredFrequency = AppProperties.lazyLoadProperties().getUpdateCheckFrequency()
            for (frequency in this.frequencyValues.keys) {
                if (frequency == preferredFrequency) {
                    comboBox.setSelectedIndex(indexToSelect)
                    break
                }
                indexToSelect++
            }
            // Attached after filling and selecting, so any events fired during setup reach no
            // listener and publish nothing.
            val actionListener = lazyInitFrequencyActionListener()
            comboBox.addActionListener(actionListener)
            val anchor = lazyInitFrequencyLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            // Starts 10 pixels right of the label, stretches to the panel's right margin and is
            // centered vertically on the label, so both share one row.
            parentLayout.putConstraint(SpringLayout.WEST, comboBox, 10, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(
                SpringLayout.EAST, comboBox, -Constants.uISectionRightMargin,
                SpringLayout.EAST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER, comboBox, 0,
                SpringLayout.VERTICAL_CENTER, anchor
            )
            parent.add(comboBox)
            this.frequencyComboBox = comboBox
        }
        return this.frequencyComboBox!!
    }

    /**
     * Built once and cached until resetFrequencyComboBox clears it.
     */
    fun lazyInitFrequencyActionListener(): ActionListener {
        if (this.frequencyActionListener == null) {
            // Maps the selected display text back to its frequency in days
            this.frequencyActionListener = ActionListener {
                val comboBox = lazyInitFrequencyComboBox(this)
                // Reverse lookup by display text. For "Weekly", the loop skips 1.0 and publishes
                // 7.0. If two keys had the same text, the smaller key would be sent; if no text
                // matches the selected item, no message is sent.
                for (key in this.frequencyValues.keys) {
                    val text = this.frequencyValues[key]!!
                    if (text == comboBox.selectedItem) {
                        val message = PubSubUserDidModifyUpdateCheckFrequencySettingMessage(
                            key
                        )
                        message.sendViaMainHub()
                        break
                    }
                }
            }
        }
        return this.frequencyActionListener!!
    }

    fun lazyInitAutoApplyIndexUpdatesCheckBox(parent: JPanel): JCheckBox {
        if (this.autoApplyIndexUpdatesCheckBox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.updates.auto-apply-index-updates-checkbox",
                "Automatically apply index updates"
            )
            checkbox.setSelected(AppProperties.lazyLoadProperties().getAutoApplyIndexUpdates())
            checkbox.addActionListener {
                val message = PubSubUserDidModifyAutoApplyIndexUpdatesSettingMessage(checkbox.isSelected)
                message.sendViaMainHub()
            }
            // Its left edge aligns with the combo box rather than the label, so it sits under the
            // box.
            val anchor = lazyInitFrequencyComboBox(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, checkbox, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(
                SpringLayout.NORTH, checkbox, Constants.UISectionRowSpacing,
                SpringLayout.SOUTH, anchor
            )
            this.autoApplyIndexUpdatesCheckBox = checkbox
            parent.add(checkbox)
        }
        return this.autoApplyIndexUpdatesCheckBox!!
    }

    fun lazyInitNotifyRegardingPendingIndexUpdatesCheckBox(parent: JPanel): JCheckBox {
        if (this.notifyRegardingPendingIndexUpdatesCheckBox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.updates.notify-regarding-pending-index-updates-checkbox",
                "Notify me about pending index updates"
            )
            checkbox.setSelected(AppProperties.lazyLoadProperties().getNotifyRegardingPendingIndexUpdates())
            checkbox.addActionListener {
                val message = PubSubUserDidModifyNotifyRegardingPendingIndexUpdatesSettingMessage(
                    checkbox.isSelected
                )
                message.sendViaMainHub()
            }
            // Aligned with the auto-apply checkbox above it; its enabled state also depends on
            // that box's property, set in updatePanelAccordingToProperties.
            val anchor = lazyInitAutoApplyIndexUpdatesCheckBox(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, checkbox, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(
                SpringLayout.NORTH, checkbox, Constants.UISectionRowSpacing,
                SpringLayout.SOUTH, anchor
            )
            this.notifyRegardingPendingIndexUpdatesCheckBox = checkbox
            parent.add(checkbox)
        }
        return this.notifyRegardingPendingIndexUpdatesCheckBox!!
    }

    fun lazyInitCheckForUpdatesNowButton(parent: JPanel): JButton {
        if (this.checkForUpdatesNowButton == null) {
            var location = "settings.updates.check-updates-now-button"
            var fallBackText = "Check for updates now..."
            var isEnabled = true
            // The update stage is read once, when the button is created; this method does not
            // reflect later stage changes.
            val updateStage = MomijiUpdateService.getSharedService().updateStage
            // During Updating, both the text key and the fallback switch to the updating variant.
            // Any other stage except None or null keeps the default text but leaves the button
            // disabled.
            if (updateStage == UpdateStage.Updating) {
                location = "settings.updates.check-updates-now-button-updating"
                fallBackText = "Updating..."
            }
            // Only usable while no update is in progress
            isEnabled = setOf<Any?>(null as Any?, UpdateStage.None).contains(updateStage)
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null, location, fallBackText, null,
                null, null, true
            )
            button.setEnabled(isEnabled)
            button.addActionListener {
                // Publishing is handed to innerExecThreadPool, so the click handler returns at
                // once instead of running the send on the clicking thread.
                innerExecThreadPool.submit(Runnable {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidRequestToCheckForUpdates)
                })
            }
            button.setMinimumSize(java.awt.Dimension(220, 30))
            button.setPreferredSize(java.awt.Dimension(220, 30))
            val anchor = lazyInitNotifyRegardingPendingIndexUpdatesCheckBox(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            // Returns to the panel's left margin instead of following the indented controls, and
            // starts a new group below the notify checkbox.
            parentLayout.putConstraint(
                SpringLayout.WEST, button, Constants.uISectionLeftMargin,
                SpringLayout.WEST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH, button, Constants.uISectionTopMargin,
                SpringLayout.SOUTH, anchor
            )
            this.checkForUpdatesNowButton = button
            parent.add(button)
        }
        return this.checkForUpdatesNowButton!!
    }

    fun lazyInitApplyPendingUpdatesButton(parent: JPanel): JButton {
        if (this.applyPendingUpdatesButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null, "settings.updates.apply-pending-updates-button",
                "Apply pending updates", null, null, null, true
            )
            // Enabled state comes from the window's controller, both here and each time
            // updatePanelAccordingToProperties runs.
            button.setEnabled(this.window.controller.isApplyPendingUpdatesButtonUsable())
            // Unlike the check button, this publishes directly on the thread that handles the
            // click.
            button.addActionListener { PubSubHub.sendBasicMessage(PubSubTopics.userDidRequestToApplyPendingUpdates) }
            button.setMinimumSize(java.awt.Dimension(220, 30))
            button.setPreferredSize(java.awt.Dimension(220, 30))
            val anchor = lazyInitCheckForUpdatesNowButton(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            // Placed right of the check button, stretched to the panel's right margin and
            // vertically centered on it, so the two buttons share a row.
            parentLayout.putConstraint(
                SpringLayout.WEST, button, Constants.uISectionLeftMargin,
                SpringLayout.EAST, anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST, button, -Constants.uISectionRightMargin,
                SpringLayout.EAST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER, button, 0,
                SpringLayout.VERTICAL_CENTER, anchor
            )
            this.applyPendingUpdatesButton = button
            parent.add(button)
        }
        return this.applyPendingUpdatesButton!!
    }

    fun lazyInitUpdateStatusLabel(parent: JPanel): JLabel {
        if (this.updateStatusLabel == null) {
            // This class sets the text only here, to the text for the case where no update has
            // happened yet.
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.updates.update-status-previous-update-never-label",
                "No updates have occurred yet"
            )
            label.setHorizontalAlignment(SwingConstants.CENTER)
            val anchor = lazyInitApplyPendingUpdatesButton(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            // Inset 10 pixels past the left margin while spanning to the right margin; the text is
            // centered within that width.
            parentLayout.putConstraint(
                SpringLayout.WEST, label,
                Constants.uISectionLeftMargin + 10, SpringLayout.WEST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST, label, -Constants.uISectionRightMargin,
                SpringLayout.EAST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH, label,
                Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor
            )
            this.updateStatusLabel = label
            parent.add(label)
        }
        return this.updateStatusLabel!!
    }

    private fun lazyInitHowUpdatesWorkLabel(parent: JPanel): JTextArea {
        if (this.howUpdatesWorkLabel == null) {
            // The explanatory text area spans the section width between both margins.
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.updates.how-updates-work-label",
                "Larchmont Digital hosts the Momiji application and Momiji index files on its web servers.\n\nPlease consider making a small donation for keeping these web servers running."
            )
            val anchor = lazyInitUpdateStatusLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST, label, Constants.uISectionLeftMargin,
                SpringLayout.WEST, parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST, label, -Constants.uISectionRightMargin,
                SpringLayout.EAST, parent
            )
            // Twice the usual top margin separates this text from the status label.
            parentLayout.putConstraint(
                SpringLayout.NORTH, label,
                Constants.uISectionTopMargin * 2, SpringLayout.SOUTH, anchor
            )
            this.howUpdatesWorkLabel = label
            parent.add(label)
        }
        return this.howUpdatesWorkLabel!!
    }

    private fun lazyInitDonateButton(parent: JPanel): JButton {
        if (this.donateButton == null) {
            // Fixed at 200 by 30 pixels and centered horizontally below the explanatory text. A
            // click publishes the donate topic with no payload.
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null, "settings.update.donate-button", "Donate...", null,
                null, null, false
            )
            button.addActionListener { PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToDonateToPath10) }
            button.setMinimumSize(java.awt.Dimension(200, 30))
            button.setPreferredSize(java.awt.Dimension(200, 30))
            val anchor = lazyInitHowUpdatesWorkLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.HORIZONTAL_CENTER, button, 0,
                SpringLayout.HORIZONTAL_CENTER, parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH, button, Constants.uISectionTopMargin,
                SpringLayout.SOUTH, anchor
            )
            this.donateButton = button
            parent.add(button)
        }
        return this.donateButton!!
    }

    /**
     * Called once from init, after the UI is built.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    /**
     * Union of the superclass's topics and this panel's own. The HashSet drops duplicates, and
     * each call returns a new set.
     */
    override fun getTopicsOfInterest(): MutableSet<PubSubTopic> {
        val result = java.util.HashSet<PubSubTopic>()
        val toi = super.getTopicsOfInterest()
        result.addAll(toi)
        result.addAll(topicsOfInterest)
        return result
    }

    /**
     * Handles a language change itself, then always passes the message to the superclass, whose
     * result is returned for every topic.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
        }
        return super.didReceive(message)
    }

    /**
     * The message content is unused; the refill reads the new locale from LocaleManager.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        this.setValues()
    }

    /**
     * Only the frequency choices are rebuilt here; the other controls keep their current text.
     */
    override fun setValues() {
        resetFrequencyComboBox()
    }

    /**
     * Repeats the fill from lazyInitFrequencyComboBox with texts in the current locale, keeping
     * the keys and item order aligned.
     */
    private fun resetFrequencyComboBox() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        this.frequencyValues.clear()
        this.frequencyValues[1.0] = UIResourceUtil.getLocalizedText(
            "settings.updates.auto-update-check-frequency-daily",
            preferredLocale, "Daily"
        )
        this.frequencyValues[7.0] = UIResourceUtil.getLocalizedText(
            "settings.updates.auto-update-check-frequency-weekly",
            preferredLocale, "Weekly"
        )
        this.frequencyValues[14.0] = UIResourceUtil.getLocalizedText(
            "settings.updates.auto-update-check-frequency-biweekly",
            preferredLocale, "Bi-weekly"
        )
        this.frequencyValues[30.0] = UIResourceUtil.getLocalizedText(
            "settings.updates.auto-update-check-frequency-thirty-days",
            preferredLocale, "Every 30 days"
        )
        val frequencyComboBox = lazyInitFrequencyComboBox(this)
        // Detach the listener so repopulating the items does not publish a frequency change
        frequencyComboBox.removeActionListener(this.frequencyActionListener)
        // Cleared so lazyInitFrequencyActionListener builds a new listener below.
        this.frequencyActionListener = null
        frequencyComboBox.removeAllItems()
        for (text in this.frequencyValues.values) {
            frequencyComboBox.addItem(text)
        }
        // Restores the stored frequency, not the previous selection; for example, a stored 30.0
        // selects index 3.
        var indexToSelect = 0
        val preferredFrequency = AppProperties.lazyLoadProperties().getUpdateCheckFrequency()
        for (frequency in this.frequencyValues.keys) {
            if (frequency == preferredFrequency) {
                frequencyComboBox.setSelectedIndex(indexToSelect)
                break
            }
            indexToSelect++
        }
        // Reattached only after the refill, so restoring the selection is not published as a user
        // change.
        val actionListener = lazyInitFrequencyActionListener()
        frequencyComboBox.addActionListener(actionListener)
    }

    /**
     * Reads the stored properties and sets the enabled states, plus the notify checkbox's
     * selection, to match them.
     */
    fun updatePanelAccordingToProperties() {
        val appProperties = AppProperties.lazyLoadProperties()
        val autoCheckForUpdates = appProperties.getAutoCheckForUpdates()
        val autoApplyUpdates = appProperties.getAutoApplyIndexUpdates()
        val notifyRegardingPendingIndexUpdates = appProperties.getNotifyRegardingPendingIndexUpdates()
        val autoApplyIndexUpdatesCheckBox = lazyInitAutoApplyIndexUpdatesCheckBox(this)
        val notifyRegardingPendingIndexUpdatesCheckBox = lazyInitNotifyRegardingPendingIndexUpdatesCheckBox(
            this
        )
        // The frequency label, the combo box and the auto-apply checkbox are usable only while
        // automatic checks are on.
        lazyInitFrequencyLabel(this).setEnabled(autoCheckForUpdates)
        lazyInitFrequencyComboBox(this).setEnabled(autoCheckForUpdates)
        autoApplyIndexUpdatesCheckBox.setEnabled(autoCheckForUpdates)
        // The notify checkbox's selection is re-read here; the other checkboxes keep their current
        // selection.
        notifyRegardingPendingIndexUpdatesCheckBox.setSelected(notifyRegardingPendingIndexUpdates)
        // Enabled only when automatic checks are on and auto-apply is off. With auto-check on and
        // auto-apply on it is disabled, and with auto-check off it is disabled regardless of
        // auto-apply.
        notifyRegardingPendingIndexUpdatesCheckBox.setEnabled(autoCheckForUpdates && !autoApplyUpdates)
        lazyInitApplyPendingUpdatesButton(this).setEnabled(
            this.window.controller.isApplyPendingUpdatesButtonUsable()
        )
    }

    companion object {
        /**
         * Topics this panel adds to the superclass's set; all instances share them, and
         * getTopicsOfInterest merges them in.
         */
        val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }
}
