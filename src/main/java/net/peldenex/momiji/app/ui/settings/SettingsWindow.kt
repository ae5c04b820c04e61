/*
 * Builds the modal settings dialog. A 200-pixel section list sits on the left, and a scrolling
 * area on the right hosts the appearance, updates, search and location panels in one shared parent
 * panel. Selecting a row, by mouse release or by a selection change, publishes a section-selected
 * message through the main hub. displaySelectedSection then hides all four panels, shows one, and
 * on the event thread refreshes its values and resizes its parent to fit. A companion flag allows
 * only one window at a time and is cleared on close, and a language subscription relocalizes the
 * title and the list.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.ArrayList

import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.ScrollPaneLayout
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

import kotlin.Pair

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.UpdateStage
import net.peldenex.momiji.app.services.MomijiUpdateService
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareList
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareScrollPane
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectSettingsSectionMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * selectedSection is a list index; 0 through 3 map to appearance, updates, search and location, as
 * in displaySelectedSection.
 */
class SettingsWindow(window: JFrame, selectedSection: Int = appearanceSection) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL),
    PubSubSubscriber {
    companion object {
        /**
         * Both values index the section list built in lazyInitSectionsScrollPane and must match
         * its entry order and the cases of displaySelectedSection.
         */
        val locationSection = 3
        val appearanceSection = 0
        /**
         * Only language changes are requested, so they are the only topic didReceive handles.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
        // Shared across instances so only one settings window can be open at a time
        private var isOpen: Boolean = false
    }

    /**
     * Assigned first in init, so it exists before initUI runs and before setUpdateStatusLabel is
     * called on it.
     */
    val controller: SettingsController
    private var contentPanel: JPanel? = null
    private var sectionsList: JList<Pair<String, String>>? = null
    private var sectionsScrollPane: JScrollPane? = null
    private var perSectionScrollPane: JScrollPane? = null
    private var perSectionPanel: JPanel? = null
    private var appearanceSectionPanel: SettingsAppearanceSectionPanel? = null
    private var updatesSectionPanel: SettingsUpdatesSectionPanel? = null
    private var searchSectionPanel: SettingsSearchSectionPanel? = null
    private var locationSectionPanel: SettingsLocationSectionPanel? = null
    init {
        synchronized(this) {
            controller = SettingsController(this)
            initUI(selectedSection)
            controller.setUpdateStatusLabel(UpdateStage.None)
            // If another window is open, construction fails here before subscribing, and the flag
            // keeps the value the open window set.
            if (isOpen) {
                throw IllegalStateException("Settings already open")
            }
            setUpSubscriptions()
            // The flag is reset to false only in windowClosing.
            isOpen = true
        }
    }
    private fun initUI(selectedSection: Int) {
        val uiMode = UIModeManager.uiMode
        background = UIModeManager.theme.getPaneBackgroundColor(uiMode)
        minimumSize = Dimension(700, 500)
        preferredSize = Dimension(700, 500)
        maximumSize = Dimension(700, 500)
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        val self = this
        addWindowListener(object : WindowAdapter() {

            override fun windowClosing(e: WindowEvent?) {
                // Unsubscribes the controller and the window and stops the location panel's server
                // before disposal, then clears the flag so another window can open.
                PubSubHub.remove(self.controller)
                PubSubHub.remove(self)
                self.locationSectionPanel?.closeHttpServer()
                e?.window?.dispose()
                Companion.isOpen = false
            }
        })
        val panel = JPanel()
        panel.setLayout(SpringLayout())
        add(panel)
        contentPanel = panel
        // The list pane is added first, then the section pane, whose first build creates all four
        // section panels.
        lazyInitSectionsScrollPane(panel)
        lazyInitPerSectionScrollPane(panel)
        resetTitleText()
        // pack sizes the dialog to its 700x500 preferred size before setLocationRelativeTo(null)
        // centers it on screen.
        pack()
        setLocationRelativeTo(null)
        // Setting the index fires the selection listener, which publishes a section-selected
        // message for that index.
        sectionsList?.selectedIndex = selectedSection
    }
    /**
     * The list is built only once and later calls return the cached pane. Each entry pairs a
     * resource key with English fallback text that the renderer localizes.
     */
    private fun lazyInitSectionsScrollPane(parent: JPanel): JScrollPane {
        if (sectionsScrollPane == null) {
            val sections: MutableList<Pair<String, String>> = ArrayList()
            sections.add(Pair("settings.sections.appearance-label", "Appearance"))
            sections.add(Pair("settings.sections.updates-label", "Updates"))
            sections.add(Pair("settings.sections.search-label", "Search"))
            sections.add(Pair("settings.sections.location-label", "Location"))
            val font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            val list = UserPreferenceAwareList<Pair<String, String>>()
            list.font = font
            list.setBorder(BorderFactory.createEmptyBorder())
            sectionsList = list
            list.setListData(sections.toTypedArray())
            // The fixed 50-pixel rows take precedence over the renderer's 100-pixel preferred
            // height.
            list.setFixedCellHeight(50)
            list.selectionMode = ListSelectionModel.SINGLE_SELECTION
            list.setCellRenderer(SettingsSectionListItem())
            val pane = JScrollPane(list)
            pane.setBorder(BorderFactory.createEmptyBorder())
            pane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            pane.setMinimumSize(Dimension(200, 0))
            pane.setMaximumSize(Dimension(200, 50000))
            // A release publishes the index under the pointer even when that row is already
            // selected, so clicking the current section sends it again. locationToIndex gives the
            // nearest row, or -1 when the list is empty.
            val mouseListener = object : MouseAdapter() {
                override fun mouseReleased(e: MouseEvent) {
                    val index = list.locationToIndex(e.point)
                    val message = PubSubUserDidSelectSettingsSectionMessage(index)
                    message.sendViaMainHub()
                }
            }
            list.addMouseListener(mouseListener)
            // Under SINGLE_SELECTION the min to max range holds a single index, so each event
            // publishes at most one message.
            val selectionListener = object : ListSelectionListener {
                override fun valueChanged(e: ListSelectionEvent?) {
                    val lsm = e!!.source as ListSelectionModel
                    if (!lsm.isSelectionEmpty) {
                        val minIndex = lsm.minSelectionIndex
                        val maxIndex = lsm.maxSelectionIndex
                        for (i in minIndex..maxIndex) {
                            if (lsm.isSelectedIndex(i)) {
                                val message = PubSubUserDidSelectSettingsSectionMessage(i)
                                message.sendViaMainHub()
                            }
                        }
                    }
                }
            }
            val selectionModel = list.selectionModel
            selectionModel.addListSelectionListener(selectionListener)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, pane, 0, SpringLayout.WEST, parent)
            // The east edge sits 200 pixels from the parent's west edge, matching the pane's
            // 200-pixel width limits and the right pane's 200 offset.
            parentLayout.putConstraint(SpringLayout.EAST, pane, 200, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, pane, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, pane, 0, SpringLayout.SOUTH, parent)
            parent.add(pane)
            sectionsScrollPane = pane
        }
        return sectionsScrollPane!!
    }
    /**
     * Built only once. Besides the scrolling panel, the first call constructs all four section
     * panels with perSectionPanel. Later calls from displaySelectedSection and
     * getUpdatesSectionPanel only fetch the cached pane.
     */
    private fun lazyInitPerSectionScrollPane(parent: JPanel): JScrollPane {
        if (perSectionScrollPane == null) {
            val panel = UserPreferenceAwarePanel()
            panel.setLayout(SpringLayout())
            panel.setPreferredSize(Dimension(500, 400))
            panel.setMaximumSize(Dimension(500, 50000))
            val pane = UserPreferenceAwareScrollPane(panel)
            val scrollPaneLayout = ScrollPaneLayout()
            pane.setLayout(scrollPaneLayout)
            pane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            // parent.height is still 0 here because the dialog has not been packed yet.
            pane.setPreferredSize(Dimension(500, parent.height))
            pane.setBorder(BorderFactory.createEmptyBorder())
            val parentLayout = parent.layout as SpringLayout
            // The right pane starts where the 200-pixel section list ends.
            parentLayout.putConstraint(SpringLayout.WEST, pane, 200, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, pane, 0, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, pane, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, pane, 0, SpringLayout.SOUTH, parent)
            perSectionPanel = panel
            parent.add(pane)
            perSectionScrollPane = pane
            appearanceSectionPanel = SettingsAppearanceSectionPanel(perSectionPanel!!)
            updatesSectionPanel = SettingsUpdatesSectionPanel(this, perSectionPanel!!)
            searchSectionPanel = SettingsSearchSectionPanel(perSectionPanel!!)
            locationSectionPanel = SettingsLocationSectionPanel(perSectionPanel!!, this)
        }
        return perSectionScrollPane!!
    }
    /**
     * Hides all four panels and then shows the one for sectionIndex. An index outside 0 to 3
     * leaves every panel hidden and skips the refresh below.
     */
    fun displaySelectedSection(sectionIndex: Int) {
        appearanceSectionPanel?.setVisible(false)
        updatesSectionPanel?.setVisible(false)
        searchSectionPanel?.setVisible(false)
        locationSectionPanel?.setVisible(false)
        var visiblePanel: SettingsPanel? = null
        when (sectionIndex) {
            0 -> {
                appearanceSectionPanel!!.setVisible(true)
                visiblePanel = appearanceSectionPanel
            }
            1 -> {
                // Reads the shared update service's current stage, so the status label is brought
                // up to date each time this section is shown.
                val updateStage = MomijiUpdateService.sharedService.updateStage
                controller.setUpdateStatusLabel(updateStage)
                updatesSectionPanel!!.setVisible(true)
                visiblePanel = updatesSectionPanel
            }
            2 -> {
                searchSectionPanel!!.setVisible(true)
                visiblePanel = searchSectionPanel
            }
            3 -> {
                locationSectionPanel!!.setVisible(true)
                visiblePanel = locationSectionPanel
            }
        }
        val selected = visiblePanel
        if (selected != null) {
            // Queued on the event thread, so the values are set and the size recalculated after
            // the visibility change has been processed.
            SwingUtilities.invokeLater {
                selected.setValues()
                selected.getParent().revalidate()
                selected.getParent().repaint()
                val ip = lazyInitPerSectionScrollPane(contentPanel!!)
                // The height comes from UIUtils with the section bottom margin, while the width
                // stays the parent's current width. For example, a width of 500 and a recommended
                // height of 820 give a preferred size of 500x820, so only vertical scrolling
                // grows.
                val size = UIUtils.getRecommendedSize(selected, Constants.uISectionBottomMargin)
                val currentSize = selected.getParent().size
                val newSize = Dimension(currentSize.width, size.height)
                selected.getParent().preferredSize = newSize
                // Scrolls back to the top, so each newly shown section starts at its first
                // control.
                ip.verticalScrollBar.value = 0
            }
        }
    }

    /**
     * Unlike the two getters below, this one forces the panels to be created, so it returns a
     * panel once contentPanel is set, even during construction.
     */
    fun getUpdatesSectionPanel(): SettingsUpdatesSectionPanel? {
        lazyInitPerSectionScrollPane(contentPanel!!)
        return updatesSectionPanel
    }

    fun getSearchSectionPanel(): SettingsSearchSectionPanel? {
        return searchSectionPanel
    }

    fun getLocationSectionPanel(): SettingsLocationSectionPanel? {
        return locationSectionPanel
    }

    /**
     * PubSubHub.remove in windowClosing undoes this registration.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }
    /**
     * Returns true only for the language topic, which it handles itself.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                handleUserDidModifyPreferredLanguageSetting(message)
                return true
            }
        }
        return false
    }
    /**
     * The title is reset right away. The list repaint is deferred so the renderer rebuilds its
     * labels from their keys.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        resetTitleText()
        SwingUtilities.invokeLater {
            sectionsList?.revalidate()
            sectionsList?.repaint()
        }
    }
    private fun resetTitleText() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        // "Settings" is the default text passed alongside the key.
        title = UIResourceUtil.getLocalizedText("settings.title", preferredLocale, "Settings")
    }
}
