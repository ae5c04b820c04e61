/*
 * Shows a compact toolbar progress bar that sums the progress of the ongoing long processes
 * reported by LongProcessManager.sharedManager, plus an expand button that toggles a
 * LongProcessProgressWindow listing one PerLongProcessDetailsPanel per process. The panel
 * subscribes to PubSubHub in its constructor. On each appDidUpdateLongProcessState message it
 * recomputes the bar on the Swing event thread, refreshes the detail panels and adds or removes
 * them as the process list changes. The popup state (window, popupPanel, perProcessDetailsPanels)
 * is shared by the button handler, the update handler and lazyHideWindow, and the window calls
 * windowIsDisposing when the user closes it.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.PerLongProcessDetailsPanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareProgressBar
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momijicore.models.data.LongProcess
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Starts hidden; only the update handler makes it visible, once there is progress left to show.
 */
class LongProcessProgressPanel(parent: JPanel) : UserPreferenceAwarePanel(Theme.Label.ToolbarBackground), PubSubSubscriber {

    init {
        initUI(parent)
        setUpSubscriptions()
    }

    /**
     * Unsubscribes when the panel leaves the component hierarchy, so the hub stops delivering
     * updates to it.
     */
    override fun removeNotify() {
        PubSubHub.remove(this)
        super.removeNotify()
    }

    private var progressBar: UserPreferenceAwareProgressBar? = null

    private var expandButton: JButton? = null

    private var popupPanel: JPanel? = null

    private var window: LongProcessProgressWindow? = null

    /**
     * Detail panels currently tracked for the popup; filled by lazyInitPopupPanel and the update
     * handler, cleared by lazyHideWindow.
     */
    private val perProcessDetailsPanels = ArrayList<PerLongProcessDetailsPanel>()

    private fun initUI(parentPanel: JPanel) {
        // Fixed 200x40 footprint in the toolbar.
        preferredSize = Dimension(200, 40)
        maximumSize = Dimension(200, 40)
        val layout = SpringLayout()
        this.layout = layout
        lazyInitProgressBar(this)
        lazyInitExpandButton(this)
        isVisible = false
    }

    /**
     * Creates the bar only while the field is null and otherwise returns the existing one; the
     * maximum of 100 is replaced on each update with the summed range.
     */
    private fun lazyInitProgressBar(parentPanel: JPanel): JProgressBar {
        if (progressBar == null) {
            val pb = UserPreferenceAwareProgressBar()
            pb.maximum = 100
            val parentLayout = layout as SpringLayout
            // The bar runs from 5 px inside the left edge to 40 px short of the right edge,
            // leaving that strip for the expand button.
            parentLayout.putConstraint(SpringLayout.WEST, pb, 5, SpringLayout.WEST, parentPanel)
            parentLayout.putConstraint(SpringLayout.EAST, pb, -40, SpringLayout.EAST, parentPanel)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, pb, 0, SpringLayout.VERTICAL_CENTER, parentPanel)
            progressBar = pb
            parentPanel.add(progressBar)
        }
        return progressBar!!
    }

    private fun lazyInitExpandButton(parentPanel: JPanel): JButton {
        if (expandButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareToolBarButton(
                    "expand.svg",
                    "tooltip.main-window.toolbar.long-process-expand-button",
                    "Expand",
                    true
            )
            // Clicking toggles the popup: an open window is hidden, otherwise a new dialog is
            // built around the popup panel and placed on screen next to the button.
            button.addActionListener {
                if (window != null) {
                    lazyHideWindow()
                } else {
                    val perProcessPanel = lazyInitPopupPanel()
                    // Right-aligns the popup with the button's right edge: e.g. button at screen x
                    // 900, width 30 and panel width 350 give x 580.
                    val windowX = button.locationOnScreen.x + button.width - perProcessPanel.preferredSize.width
                    // The dialog's top edge matches the button's top edge on screen.
                    val windowY = button.locationOnScreen.y

                    // The cast requires the panel to sit inside a Frame when clicked; the dialog
                    // gets this panel so it can call windowIsDisposing on close.
                    window = LongProcessProgressWindow(this.topLevelAncestor as Frame, this)

                    // Width is fixed at 350 and height is the summed detail-panel height plus 40,
                    // e.g. two 60 px panels give 350x160; setting min, preferred and max replaces
                    // the dialog's own 350x90 defaults.
                    val size = Dimension(350, perProcessPanel.preferredSize.height + 40)
                    window?.minimumSize = size
                    window?.preferredSize = size
                    window?.maximumSize = size
                    window?.contentPane?.add(perProcessPanel)
                    window?.location = Point(windowX, windowY)
                    window?.isVisible = true
                }
            }
            val progressBar = lazyInitProgressBar(this)
            val parentLayout = layout as SpringLayout
            // The button starts 5 px right of the bar, stops 5 px inside the right edge and is
            // centred vertically on the bar.
            parentLayout.putConstraint(SpringLayout.WEST, button, 5, SpringLayout.EAST, progressBar)
            parentLayout.putConstraint(SpringLayout.EAST, button, -5, SpringLayout.EAST, parentPanel)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, button, 0, SpringLayout.VERTICAL_CENTER, progressBar)
            expandButton = button
            parentPanel.add(button)
        }
        return expandButton!!
    }

    /**
     * Builds the popup only when none exists: one detail panel per ongoing process, each updated
     * before its height is read, with the container sized to the sum of those heights. After the
     * user closes the dialog, windowIsDisposing leaves this panel in place, so the next expand
     * reuses it instead of rebuilding.
     */
    private fun lazyInitPopupPanel(): JPanel {
        if (popupPanel == null) {
            val panel = JPanel()
            val uiMode = UIModeManager.getUIMode()
            val bgColor = UIModeManager.getTheme().getToolbarBackgroundColor(uiMode)
            panel.background = bgColor

            // With no ongoing processes heightSum stays 0 and the popup is 350x0.
            var heightSum = 0
            for (process in LongProcessManager.sharedManager.getOngoingProcesses()) {
                val perProcessPanel = getPerProcessDetailsPanelFor(process)
                perProcessPanel.update()
                panel.add(perProcessPanel)
                perProcessDetailsPanels += perProcessPanel
                heightSum += perProcessPanel.preferredSize.height
            }

            val dim = Dimension(350, heightSum)
            panel.minimumSize = dim
            panel.preferredSize = dim
            panel.maximumSize = dim
            popupPanel = panel
        }
        return popupPanel!!
    }

    /**
     * A new panel is built on every call; nothing here looks up an existing panel for the process.
     */
    private fun getPerProcessDetailsPanelFor(process: LongProcess): PerLongProcessDetailsPanel {
        val panel = PerLongProcessDetailsPanel(
                process,
                Theme.Label.ToolbarBackground
        )
        return panel
    }

    //region - PubSubSubscriber

    companion object {
        private val topicsOfInterest = setOf(
                PubSubTopics.appDidUpdateLongProcessState
        )
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for the long-process topic, false for anything else.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        return when (topic) {
            PubSubTopics.appDidUpdateLongProcessState -> {
                handleAppDidUpdateLongProcessState(message); true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Messages may arrive on any thread; off the event thread the work is posted with invokeLater,
     * otherwise it runs inline, and both branches take the same steps. The message content is not
     * read; all state comes from LongProcessManager.
     */
    private fun handleAppDidUpdateLongProcessState(message: PubSubMessage) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                // perf sums the known percents of unfinished processes and def sums what each
                // still lacks to reach 100, so processes at 30 and 70 give perf 100 and def 100,
                // and later a bar at 100 out of 200.
                var def = 0
                var perf = 0
                var totalHeight = 0
                val processes = LongProcessManager.sharedManager.getOngoingProcesses()
                for (process in processes) {
                    if (!process.isComplete) {
                        val percent = process.percent
                        if (percent != null) {
                            perf += percent
                            def += 100 - percent
                        }
                    }
                }
                // Every panel is updated once, and totalHeight sums the heights of those whose
                // process is unfinished.
                perProcessDetailsPanels.forEach {
                    it.update()
                    if (!it.process.isComplete) {
                        totalHeight += it.preferredSize.height
                    }
                }
                // Zero means no tracked panel has an unfinished process, which includes the case
                // where the popup is closed and the list is empty, so the popup is dropped.
                if (totalHeight == 0) {
                    lazyHideWindow()
                } else {
                    // Add new per process panels to popup window, remove complete per process panels
                    val perProcessDetailsPanelsCopy = ArrayList<PerLongProcessDetailsPanel>(perProcessDetailsPanels)
                    val ppPanels = perProcessDetailsPanelsCopy.size
                    val ppProcesses = processes.size
                    // Panels are reconciled only when the counts differ: with more processes than
                    // panels, each process without a panel (matched by ==) gets a new one whose
                    // height is added to totalHeight; with fewer, panels whose process is no
                    // longer listed are removed.
                    if (ppProcesses != ppPanels) {
                        if (ppProcesses > ppPanels) { // Add new ones
                            for (process in processes) {
                                var panelExists = false
                                for (panel in perProcessDetailsPanelsCopy) {
                                    if (process == panel.process) {
                                        panelExists = true
                                        break
                                    }
                                }
                                if (!panelExists) {
                                    val panel = getPerProcessDetailsPanelFor(process)
                                    panel.update()
                                    // With no popup panel the new panel is still tracked in the
                                    // list but not displayed.
                                    popupPanel?.add(panel)
                                    perProcessDetailsPanels += panel
                                    totalHeight += panel.preferredSize.height
                                }
                            }
                        } else {    // Remove completed ones
                            for (panel in perProcessDetailsPanelsCopy) {
                                val processExists = processes.contains(panel.process)
                                if (!processExists) {
                                    panel.parent.remove(panel)
                                    perProcessDetailsPanels.remove(panel)
                                }
                            }
                        }
                        // For example, one unfinished 60 px panel plus one new 60 px panel give
                        // 350x160; the ?. calls do nothing when no dialog is open.
                        val size = Dimension(350, totalHeight + 40)
                        window?.minimumSize = size
                        window?.preferredSize = size
                        window?.maximumSize = size
                        window?.size = size
                        window?.revalidate()
                        window?.repaint()
                    }
                }
                val pb = lazyInitProgressBar(this)
                // Running processes with no percent add nothing to perf or def, so an unfinished
                // process with both zero switches the bar to indeterminate.
                if (processes.any { !it.isComplete } && perf == 0 && def == 0) {
                    pb.isIndeterminate = true
                    isVisible = true
                } else {
                    pb.isIndeterminate = false
                    // The maximum is set before the value so the value stays within range.
                    pb.maximum = perf + def
                    // Shows while some work is done or any remains: one process at 40 gives 40 of
                    // 100 and shows; one unfinished process at 100 gives perf 100, def 0, max 100
                    // and hides, as does a list with no unfinished process (max 0).
                    isVisible = (perf > 0 && perf < pb.maximum) || def > 0
                    pb.value = perf
                    if (!isVisible) {
                        lazyHideWindow()
                    }
                }
            }
        } else {
            // Same steps as the posted block above, run directly because this is already the event
            // thread.
            var def = 0
            var perf = 0
            var totalHeight = 0
            val processes = LongProcessManager.sharedManager.getOngoingProcesses()
            for (process in processes) {
                if (!process.isComplete) {
                    val percent = process.percent
                    if (percent != null) {
                        perf += percent
                        def += 100 - percent
                    }
                }
            }
            perProcessDetailsPanels.forEach {
                it.update()
                if (!it.process.isComplete) {
                    totalHeight += it.preferredSize.height
                }
            }
            if (totalHeight == 0) {
                lazyHideWindow()
            } else {
                // Add new per process panels to popup window, remove complete per process panels
                val perProcessDetailsPanelsCopy = ArrayList<PerLongProcessDetailsPanel>(perProcessDetailsPanels)
                val ppPanels = perProcessDetailsPanelsCopy.size
                val ppProcesses = processes.size
                if (ppProcesses != ppPanels) {
                    if (ppProcesses > ppPanels) { // Add new ones
                        for (process in processes) {
                            var panelExists = false
                            for (panel in perProcessDetailsPanelsCopy) {
                                if (process == panel.process) {
                                    panelExists = true
                                    break
                                }
                            }
                            if (!panelExists) {
                                val panel = getPerProcessDetailsPanelFor(process)
                                panel.update()
                                popupPanel?.add(panel)
                                perProcessDetailsPanels += panel
                                totalHeight += panel.preferredSize.height
                            }
                        }
                    } else {    // Remove completed ones
                        for (panel in perProcessDetailsPanelsCopy) {
                            val processExists = processes.contains(panel.process)
                            if (!processExists) {
                                panel.parent.remove(panel)
                                perProcessDetailsPanels.remove(panel)
                            }
                        }
                    }
                    val size = Dimension(350, totalHeight + 40)
                    window?.minimumSize = size
                    window?.preferredSize = size
                    window?.maximumSize = size
                    window?.size = size
                    window?.revalidate()
                    window?.repaint()
                }
            }
            val pb = lazyInitProgressBar(this)
            // As above, only unfinished processes without a percent leave perf and def both at
            // zero here.
            if (processes.any { !it.isComplete } && perf == 0 && def == 0) {
                pb.isIndeterminate = true
                isVisible = true
            } else {
                pb.isIndeterminate = false
                pb.maximum = perf + def
                isVisible = (perf > 0 && perf < pb.maximum) || def > 0
                pb.value = perf
                if (!isVisible) {
                    lazyHideWindow()
                }
            }
        }

    }

    //endregion

    private fun lazyHideWindow() {
        // Does nothing when no window is open; otherwise hides the dialog and drops it, the
        // tracked detail panels and the popup panel, so the next expand rebuilds the popup from
        // the current processes.
        if (window != null) {
            window?.isVisible = false
            window = null
            perProcessDetailsPanels.clear()
            remove(popupPanel)
            popupPanel = null
        }
    }

    /**
     * Called by the dialog when the user closes it; only the window reference is cleared, so
     * popupPanel and its tracked panels are kept for the next expand.
     */
    fun windowIsDisposing() {
        window = null
    }

}
