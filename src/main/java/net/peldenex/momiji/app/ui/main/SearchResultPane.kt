/*
 * Builds the three-column view for one search: a fixed-width tag column on the left, the result
 * list in the middle with a status label and progress bar centred in the same space, and a
 * scrolling detail column on the right. The constructor lays everything out with SpringLayout.
 * Each lazyInit method creates its component once, pins it to neighbours it fetches through other
 * lazyInit calls, and afterwards returns the cached instance. Selecting a result, double-clicking
 * it, or clicking a tag publishes a pub-sub message. showInfoPanelFor swaps which detail panel is
 * visible, and a resize message re-measures what is shown so the right column can scroll over all
 * of it.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.ScrollPaneLayout
import javax.swing.SpringLayout
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.custom.CountedTagView
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareList
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareProgressBar
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareScrollPane
import net.peldenex.momiji.app.ui.custom.WrapLayout
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToAddTagToSearchCriteriaMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectSearchResultMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.callingcards.CallingCardEdition
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.tags.CountedTag
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubTopic

/**
 * search is read only for its uuid, which selection and tag-click messages carry as onBehalfOfId
 * so receivers can tell which pane sent them.
 */
class SearchResultPane(val search: Search) : UserPreferenceAwarePanel() {

    /**
     * Left column: tagsPane holds a scroll pane whose view, tagsCollectionView, is refilled by
     * updateTagsCollectionView.
     */
    var tagsPane: JPanel? = null
    var tagsCollectionScrollPane: UserPreferenceAwareScrollPane? = null
    var tagsCollectionView: UserPreferenceAwarePanel? = null

    /**
     * Middle column. The constructor sets each of these through its lazyInit method, and the class
     * afterwards reads them with !! as non-null.
     */
    var resultsList: JList<Result>? = null
    var resultsListScrollPane: JScrollPane? = null
    var searchStatusLabel: JLabel? = null
    /**
     * Code outside the class can read the bar, for instance to change its visibility, but cannot
     * replace it.
     */
    var searchProgressBar: UserPreferenceAwareProgressBar? = null
        private set

    /**
     * Right column: infoPane scrolls a SpringLayout container that stacks the placeholder and all
     * seven detail panels on the same bounds.
     */
    var infoPane: JScrollPane? = null
    var infoPaneNoItemSelectedPane: JPanel? = null

    var webPageInfoPanel: WebPageInfoPanel? = null
    var bookmarkInfoPanel: BookmarkInfoPanel? = null
    var locationInfoPanel: LocationInfoPanel? = null
    var siteSearchInfoPanel: SiteSearchInfoPanel? = null
    var appSearchInfoPanel: AppSearchInfoPanel? = null
    var basicCallingCardInfoPanel: BasicCallingCardInfoPanel? = null
    var fullCallingCardInfoPanel: FullCallingCardInfoPanel? = null

    /**
     * The panel showInfoPanelFor last made visible; handleAppDidResizeInfoPanel measures it when
     * the info panel is resized.
     */
    private var visibleInfoPanel: InfoPanel? = null

    init {
        val thisLayout = SpringLayout()
        // Set before the lazyInit calls because each of them casts parent.layout to SpringLayout
        // and would throw ClassCastException otherwise.
        layout = thisLayout

        // Order matters for anchoring: the results list and status label pin to the tags pane and
        // info pane, and the progress bar pins below the status label.
        // lazyInitResultsListScrollPane already builds the info pane, so the last call only
        // returns the cached one.
        lazyInitTagsPane(this)
        lazyInitResultsListScrollPane(this)
        lazyInitSearchStatusLabel(this)
        lazyInitSearchProgressBar(this)
        lazyInitInfoPane(this)
    }

    /**
     * Copies the inherited set into a LinkedHashSet so the superclass's topics keep their order
     * and its set is not changed, then adds the resize topic.
     */
    override fun getTopicsOfInterest(): MutableSet<PubSubTopic> {
        val topicsOfInterest: MutableSet<PubSubTopic> = LinkedHashSet(super.getTopicsOfInterest())
        topicsOfInterest.add(PubSubTopics.appDidResizeInfoPanel)
        return topicsOfInterest
    }

    /**
     * Consumes the resize topic and reports it handled with true; every other topic falls through
     * to the superclass.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.appDidResizeInfoPanel) {
            this.handleAppDidResizeInfoPanel()
            return true
        }
        return super.didReceive(message)
    }

    /**
     * Sets the scrollable container's height to that of what the detail column shows: the visible
     * detail panel if one has been recorded, else the placeholder. The current width is kept, and
     * the column scrolls back to the top.
     */
    private fun handleAppDidResizeInfoPanel() {
        val vip = this.visibleInfoPanel
        if (vip != null) {
            // Returns the existing info pane; it is needed only to reset its scroll bar below.
            val ip = lazyInitInfoPane(this)
            vip.revalidate()
            vip.repaint()
            // The measurement runs as a later event-queue task, after the revalidate request
            // above, so the panel's preferred size reflects its current content.
            javax.swing.SwingUtilities.invokeLater {
                var size = UIUtils.getRecommendedSize(vip, 20)
                // vip.parent is the SpringLayout container inside infoPane, because
                // lazyInitInfoPane adds every detail panel to it.
                var currentSize = vip.parent.size
                var newSize = java.awt.Dimension(currentSize.width, size.height)
                // The viewport scrolls over the container's preferred size: e.g. a recommended
                // height of 900 in a column 600 pixels tall leaves 300 pixels to scroll, at the
                // container's current width.
                vip.parent.setPreferredSize(newSize)
                vip.revalidate()
                vip.repaint()
                // Every resize leaves the column scrolled to its top.
                ip.verticalScrollBar.value = 0
            }
        } else if (this.infoPaneNoItemSelectedPane != null) {
            // Same steps for the placeholder, except that the recommended size is asked for with 0
            // instead of 20.
            javax.swing.SwingUtilities.invokeLater {

                this.infoPaneNoItemSelectedPane!!.revalidate()
                this.infoPaneNoItemSelectedPane!!.repaint()

                var parent = this.infoPaneNoItemSelectedPane!!.parent
                val ip = lazyInitInfoPane(this)

                var size = UIUtils.getRecommendedSize(this.infoPaneNoItemSelectedPane!!, 0)
                var currentSize = parent.size
                var newSize = java.awt.Dimension(currentSize.width, size.height)
                parent.setPreferredSize(newSize)

                this.infoPaneNoItemSelectedPane!!.revalidate()
                this.infoPaneNoItemSelectedPane!!.repaint()

                ip.verticalScrollBar.value = 0
            }
        }
    }

    /**
     * Creates the left column once: fixed width, full height, and a vertically scrolling area in
     * which the tag buttons wrap into rows.
     */
    private fun lazyInitTagsPane(parent: JPanel): JPanel {
        if (this.tagsPane == null) {
            val tagsPaneLayout = SpringLayout()
            this.tagsPane = UserPreferenceAwarePanel()
            this.tagsPane!!.layout = tagsPaneLayout

            // Minimum, preferred and maximum width are all Constants.mainWindowSearchPaneWidth, so
            // with no EAST edge pinned the column keeps that width; the NORTH and SOUTH
            // constraints set its height.
            this.tagsPane!!.minimumSize = Dimension(Constants.mainWindowSearchPaneWidth, 200)
            this.tagsPane!!.preferredSize = Dimension(Constants.mainWindowSearchPaneWidth, 200)
            this.tagsPane!!.maximumSize = Dimension(Constants.mainWindowSearchPaneWidth, 5000)

            var parentLayout = parent.layout as SpringLayout

            // With no WEST constraint, SpringLayout places the pane at x = 0 of this panel.
            parentLayout.putConstraint(SpringLayout.NORTH, this.tagsPane, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.tagsPane, 0, SpringLayout.SOUTH, parent)

            tagsCollectionView = UserPreferenceAwarePanel().also {
                // FlatLaf style string that sets the tag area's border insets; other
                // look-and-feels ignore this client property.
                it.putClientProperty("FlatLaf.style", "border: 5,5,5,15,,,0")
                it.setOpaque(true)
                // WrapLayout left-aligns the tag views and moves them onto new rows. Horizontal
                // scrolling is turned off below, so the tags grow downward and scroll vertically.
                it.layout = WrapLayout(FlowLayout.LEFT)
            }

            this.tagsCollectionScrollPane = UserPreferenceAwareScrollPane(tagsCollectionView!!, null, Theme.Label.PaneBackground).also {
                it.border = null
                it.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                this.tagsPane!!.add(it)
            }

            // The scroll pane fills tagsPane on all four sides.
            tagsPaneLayout.putConstraint(SpringLayout.WEST, tagsCollectionScrollPane, 0, SpringLayout.WEST, this.tagsPane)
            tagsPaneLayout.putConstraint(SpringLayout.EAST, tagsCollectionScrollPane, 0, SpringLayout.EAST, this.tagsPane)
            tagsPaneLayout.putConstraint(SpringLayout.NORTH, tagsCollectionScrollPane, 0, SpringLayout.NORTH, this.tagsPane)
            tagsPaneLayout.putConstraint(SpringLayout.SOUTH, tagsCollectionScrollPane, 0, SpringLayout.SOUTH, this.tagsPane)

            parent.add(this.tagsPane)
        }

        return this.tagsPane!!
    }

    /**
     * Creates the middle column once: a single-selection list of results in a vertically scrolling
     * pane, placed between the tags pane and the info pane, and hidden until enable() shows it.
     */
    private fun lazyInitResultsListScrollPane(parent: JPanel): JScrollPane {
        if (this.resultsListScrollPane == null) {
            val parentLayout = parent.layout as SpringLayout
            val comboBoxModel: DefaultListModel<Result> = DefaultListModel()

            val list = UserPreferenceAwareList<Result>(comboBoxModel).also {
                // Every row is 120 pixels tall, so the list does not ask the renderer for each
                // row's height.
                it.fixedCellHeight = 120
                // Only one row can be selected at a time, so the selection listener below sends a
                // single message per change.
                it.selectionMode = ListSelectionModel.SINGLE_SELECTION
                it.cellRenderer = SearchResultListItem()

                // Handles double-clicks only; the list itself selects a row on a single click, and
                // the selection listener below reports that.
                it.addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        val clickCount = e.clickCount
                        val index: Int = (it as JList<Result>).locationToIndex(e.point)
                        // locationToIndex gives the nearest row even below the rows; only a row is clicked.
                        if (index < 0 || !it.getCellBounds(index, index).contains(e.point)) return
                        val result = it.model.getElementAt(index)
                        // Only an exact click count of 2 opens the result: a single click does
                        // nothing here, and a third rapid click (count 3) does not open it again.
                        if (clickCount == 2) {
                            // The open message is published from innerExecThreadPool, so
                            // publishing does not run on the event dispatch thread.
                            innerExecThreadPool.submit() {
                                val msg = PubSubUserDidElectToOpenSearchResultMessage(result)
                                msg.sendViaMainHub()
                            }
                        }
                    }
                })

                // Publishes the selected result (or an invalid one when the selection is cleared)
                val selectionListener: ListSelectionListener = object : ListSelectionListener {
                    override fun valueChanged(e: ListSelectionEvent?) {
                        // The source is the list's selection model, which is where this listener
                        // is added below.
                        val lsm = e!!.source as ListSelectionModel
                        // Skips the interim events fired while the selection is still changing,
                        // e.g. during a drag, so one message goes out per finished change.
                        if (!lsm.getValueIsAdjusting()) {
                            // Tags each selection message with this pane's search.
                            val onBehalfOfId = search.uuid.toString()
                            if (lsm.isSelectionEmpty()) {
                                val msg = PubSubUserDidSelectSearchResultMessage(Result.invalid, onBehalfOfId)
                                msg.sendViaMainHub()
                            } else {
                                val minIndex: Int = lsm.minSelectionIndex
                                val maxIndex: Int = lsm.maxSelectionIndex
                                // Walks the selected range and publishes one message per selected
                                // index; under SINGLE_SELECTION the min and max are equal, so
                                // exactly one message is sent.
                                for (i in minIndex..maxIndex) {
                                    if (lsm.isSelectedIndex(i)) {
                                        val result = (it.model.getElementAt(i))
                                        val msg = PubSubUserDidSelectSearchResultMessage(result, onBehalfOfId)
                                        // Unlike the open and tag messages, selection messages are
                                        // sent directly on the thread that fired the listener.
                                        msg.sendViaMainHub()
                                    }
                                }
                            }
                        }
                    }
                }
                it.getSelectionModel().addListSelectionListener(selectionListener)
            }

            this.resultsListScrollPane = UserPreferenceAwareScrollPane(list)
            this.resultsListScrollPane?.let {
                it.border = null
            }

            list.layout = BoxLayout(list, BoxLayout.Y_AXIS)
            this.resultsListScrollPane?.let {
                it.verticalScrollBar?.let {
                    // Scrolls 10 pixels per arrow or wheel unit.
                    it.unitIncrement = 10
                }
            }
            this.resultsListScrollPane?.let {
                it.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            }

            this.resultsList = list

            // Fetching the anchors builds the info pane if it does not exist yet; during
            // construction, this is where it is first created.
            val leftAnchor = lazyInitTagsPane(parent)
            val rightAnchor = lazyInitInfoPane(parent)
            // Stretches from the tags pane's east edge to the info pane's west edge and over the
            // full height.
            parentLayout.putConstraint(SpringLayout.WEST, this.resultsListScrollPane, 0, SpringLayout.EAST, leftAnchor)
            parentLayout.putConstraint(SpringLayout.EAST, this.resultsListScrollPane, 0, SpringLayout.WEST, rightAnchor)
            parentLayout.putConstraint(SpringLayout.NORTH, this.resultsListScrollPane, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.resultsListScrollPane, 0, SpringLayout.SOUTH, parent)
            parent.add(this.resultsListScrollPane)
            resultsListScrollPane?.let {
                // Starts hidden; enable() shows it and disable() hides it again.
                it.hide()
            }
        }
        return this.resultsListScrollPane!!
    }

    /**
     * Creates the status label once. It spans the middle column with 10 pixels of margin on each
     * side, is centred vertically, and shares that space with the results list.
     */
    private fun lazyInitSearchStatusLabel(parent: JPanel): JLabel {
        if (this.searchStatusLabel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.searchStatusLabel = UserPreferenceAwareLabel("tab.main-window.results-pane.start-search", "New Search", null, null, Theme.Label.FadedLabelForeground)
            val preferredFont = FontManager.getPreferredFont()
            // Bold, 20 points, in the user's preferred font family.
            this.searchStatusLabel!!.font = Font(preferredFont, Font.BOLD, 20)
            this.searchStatusLabel!!.horizontalAlignment = SwingConstants.CENTER

            val leftAnchor = lazyInitTagsPane(parent)
            val rightAnchor = lazyInitInfoPane(parent)
            // The negative offset on the EAST edge keeps the label 10 pixels left of the info
            // pane.
            parentLayout.putConstraint(SpringLayout.WEST, this.searchStatusLabel, 10, SpringLayout.EAST, leftAnchor)
            parentLayout.putConstraint(SpringLayout.EAST, this.searchStatusLabel, -10, SpringLayout.WEST, rightAnchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, this.searchStatusLabel, 0, SpringLayout.VERTICAL_CENTER, parent)
            parent.add(this.searchStatusLabel)
        }
        return this.searchStatusLabel!!
    }

    /**
     * Creates the progress bar once, sized 200 by 5 pixels, and centres it under the status label
     * with a 10-pixel gap; the label is built first if needed.
     */
    private fun lazyInitSearchProgressBar(parent: JPanel): UserPreferenceAwareProgressBar {
        if (this.searchProgressBar == null) {
            this.searchProgressBar = UserPreferenceAwareProgressBar(null, Theme.Label.FadedLabelForeground)
            // Starts hidden; nothing in this class makes it visible.
            this.searchProgressBar!!.isVisible = false
            this.searchProgressBar!!.preferredSize = Dimension(200, 5)
            val anchor = lazyInitSearchStatusLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, this.searchProgressBar, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, this.searchProgressBar, 10, SpringLayout.SOUTH, anchor)
            parent.add(this.searchProgressBar!!)
        }
        return this.searchProgressBar!!
    }

    /**
     * Creates the right column once, and with it the placeholder and every detail panel inside its
     * scrollable container.
     */
    private fun lazyInitInfoPane(parent: JPanel): JScrollPane {
        if (this.infoPane == null) {
            val parentLayaout = parent.layout as SpringLayout

            val infoPaneContainer = UserPreferenceAwarePanel()
            infoPaneContainer.layout = SpringLayout()
            // While the constructor runs, this panel has not been laid out and parent.height is 0.
            // The NORTH and SOUTH constraints below set the column's height on screen, and
            // handleAppDidResizeInfoPanel later sets the container's scrolling height.
            infoPaneContainer.setPreferredSize(Dimension(Constants.infoPanelWidth - 20, parent.height))
            // The container is 20 pixels narrower than the scroll pane around it.
            infoPaneContainer.setMaximumSize(Dimension(Constants.infoPanelWidth - 20, 50000))

            val infoPane = UserPreferenceAwareScrollPane(infoPaneContainer, null, Theme.Label.PaneBackground)
            infoPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            infoPane.preferredSize = Dimension(Constants.infoPanelWidth, parent.height)
            infoPane.border = BorderFactory.createEmptyBorder()
            val layout = ScrollPaneLayout()
            infoPane.layout = layout

            // With no WEST edge, the column keeps its preferred width, Constants.infoPanelWidth,
            // against this panel's right side.
            parentLayaout.putConstraint(SpringLayout.EAST, infoPane, 0, SpringLayout.EAST, parent)
            parentLayaout.putConstraint(SpringLayout.NORTH, infoPane, 0, SpringLayout.NORTH, parent)
            parentLayaout.putConstraint(SpringLayout.SOUTH, infoPane, 0, SpringLayout.SOUTH, parent)

            this.infoPane = infoPane
            parent.add(infoPane)

            // The placeholder goes in first, then the detail panels. Each detail panel moves
            // itself to z-order 0, so the last one created lies on top. Since all of them share
            // the same bounds, visibility alone decides which one shows.
            lazyInitInfoPaneNoItemSelectedPane(infoPaneContainer)
            lazyInitWebPageInfoPanel(infoPaneContainer)
            lazyInitBookmarkInfoPanel(infoPaneContainer)
            lazyInitLocationInfoPanel(infoPaneContainer)
            lazyInitSiteSearchInfoPanel(infoPaneContainer)
            lazyInitAppSearchInfoPanel(infoPaneContainer)
            lazyInitBasicCallingCardInfoPanel(infoPaneContainer)
            lazyInitFullCallingCardInfoPanel(infoPaneContainer)
        }

        return this.infoPane!!
    }

    /**
     * Placeholder shown when nothing is selected: a centred, bold 20-point label that fills the
     * container up to 10 pixels short of its right edge.
     */
    private fun lazyInitInfoPaneNoItemSelectedPane(parent: JPanel): JPanel {
        if (this.infoPaneNoItemSelectedPane == null) {
            val parentLayout = parent.layout as SpringLayout

            this.infoPaneNoItemSelectedPane = UserPreferenceAwarePanel()
            this.infoPaneNoItemSelectedPane!!.layout = BorderLayout()
            val infoPaneNoItemSelectedLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.no-item-selected", "No item selected", null, Theme.Label.FadedLabelForeground)
            infoPaneNoItemSelectedLabel.horizontalAlignment = SwingConstants.CENTER
            val fontName = FontManager.getPreferredFont()
            infoPaneNoItemSelectedLabel.font = Font(fontName, Font.BOLD, 20)
            this.infoPaneNoItemSelectedPane!!.add(infoPaneNoItemSelectedLabel, BorderLayout.CENTER)

            parentLayout.putConstraint(SpringLayout.WEST, this.infoPaneNoItemSelectedPane, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.infoPaneNoItemSelectedPane, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.infoPaneNoItemSelectedPane, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.infoPaneNoItemSelectedPane, 0, SpringLayout.SOUTH, parent)
            parent.add(this.infoPaneNoItemSelectedPane)
        }
        return this.infoPaneNoItemSelectedPane!!
    }

    /**
     * Builds the panel used for curated WebResult values. This method and the six below follow one
     * pattern: build one panel with the container as its constructor argument, pin it over the
     * placeholder's bounds, hide it, and move it to the front of the z-order.
     */
    fun lazyInitWebPageInfoPanel(parent: JPanel) {
        if (this.webPageInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.webPageInfoPanel = WebPageInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.webPageInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.webPageInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.webPageInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.webPageInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.webPageInfoPanel)
            this.webPageInfoPanel!!.isVisible = false
            // Index 0 paints above the container's other children.
            parent.setComponentZOrder(this.webPageInfoPanel, 0)
        }
    }

    /**
     * Panel for WebResult values that are not curated.
     */
    fun lazyInitBookmarkInfoPanel(parent: JPanel) {
        if (this.bookmarkInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.bookmarkInfoPanel = BookmarkInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.bookmarkInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.bookmarkInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.bookmarkInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.bookmarkInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.bookmarkInfoPanel)
            this.bookmarkInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.bookmarkInfoPanel, 0)
        }
    }

    /**
     * Panel for LocationResult values.
     */
    fun lazyInitLocationInfoPanel(parent: JPanel) {
        if (this.locationInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.locationInfoPanel = LocationInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.locationInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.locationInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.locationInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.locationInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.locationInfoPanel)
            this.locationInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.locationInfoPanel, 0)
        }
    }

    /**
     * Panel for SiteSearchResult values.
     */
    fun lazyInitSiteSearchInfoPanel(parent: JPanel) {
        if (this.siteSearchInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.siteSearchInfoPanel = SiteSearchInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.siteSearchInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.siteSearchInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.siteSearchInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.siteSearchInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.siteSearchInfoPanel)
            this.siteSearchInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.siteSearchInfoPanel, 0)
        }
    }

    /**
     * Panel for AppSearchResult values.
     */
    fun lazyInitAppSearchInfoPanel(parent: JPanel) {
        if (this.appSearchInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.appSearchInfoPanel = AppSearchInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.appSearchInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.appSearchInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.appSearchInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.appSearchInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.appSearchInfoPanel)
            this.appSearchInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.appSearchInfoPanel, 0)
        }
    }

    /**
     * Calling-card panel for the Basic edition.
     */
    fun lazyInitBasicCallingCardInfoPanel(parent: JPanel) {
        if (this.basicCallingCardInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.basicCallingCardInfoPanel = BasicCallingCardInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.basicCallingCardInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.basicCallingCardInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.basicCallingCardInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.basicCallingCardInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.basicCallingCardInfoPanel)
            this.basicCallingCardInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.basicCallingCardInfoPanel, 0)
        }
    }

    /**
     * Calling-card panel for the Full edition.
     */
    fun lazyInitFullCallingCardInfoPanel(parent: JPanel) {
        if (this.fullCallingCardInfoPanel == null) {
            val parentLayout = parent.layout as SpringLayout

            this.fullCallingCardInfoPanel = FullCallingCardInfoPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, this.fullCallingCardInfoPanel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, this.fullCallingCardInfoPanel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, this.fullCallingCardInfoPanel, 0, SpringLayout.NORTH, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, this.fullCallingCardInfoPanel, 0, SpringLayout.SOUTH, parent)
            parent.add(this.fullCallingCardInfoPanel)
            this.fullCallingCardInfoPanel!!.isVisible = false
            parent.setComponentZOrder(this.fullCallingCardInfoPanel, 0)
        }
    }

    /**
     * Shows the detail panel that matches the result's type and records it in visibleInfoPanel.
     * Every panel is hidden first, so at most one is visible afterwards. For example, a
     * LocationResult is passed with the search to locationInfoPanel, which then becomes visible.
     */
    fun showInfoPanelFor(result: Result?, search: Search) {
        // Must run on the event dispatch thread; any other thread gets NotInUIThreadException
        // before any component changes.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        // A null result, or the invalid one sent when the selection is cleared, shows the
        // placeholder. Any other result hides it, even a type that no panel below handles.
        if (result != null && result !== Result.invalid) {
            this.infoPaneNoItemSelectedPane?.isVisible = false
        } else {
            this.infoPaneNoItemSelectedPane?.isVisible = true
        }

        // All panels are hidden on every call, so a result type that no branch below matches
        // leaves no detail panel visible.
        webPageInfoPanel?.isVisible = false
        bookmarkInfoPanel?.isVisible = false
        locationInfoPanel?.isVisible = false
        siteSearchInfoPanel?.isVisible = false
        appSearchInfoPanel?.isVisible = false
        basicCallingCardInfoPanel?.isVisible = false
        fullCallingCardInfoPanel?.isVisible = false

        // Web results split on isCurated: curated ones go to the web page panel, all others to the
        // bookmark panel.
        if (result is WebResult) {
            val webResult = result as WebResult
            if (webResult.isCurated) {
                webPageInfoPanel?.setSearch(search)
                webPageInfoPanel?.setSearchResult(result)
                // !! needs the panel to exist; the constructor builds all of them through
                // lazyInitInfoPane.
                this.webPageInfoPanel!!.isVisible = true
                this.visibleInfoPanel = this.webPageInfoPanel

            } else {
                bookmarkInfoPanel?.setSearch(search)
                bookmarkInfoPanel?.setSearchResult(result)
                this.bookmarkInfoPanel!!.isVisible = true
                this.visibleInfoPanel = this.bookmarkInfoPanel
            }
        } else if (result is LocationResult) {
            locationInfoPanel?.setSearch(search)
            locationInfoPanel?.setSearchResult(result)
            this.locationInfoPanel!!.isVisible = true
            this.visibleInfoPanel = this.locationInfoPanel
        } else if (result is SiteSearchResult) {
            // The site-search and app-search panels receive only the result, not the search.
            this.siteSearchInfoPanel?.setSiteSearchResult(result)
            this.siteSearchInfoPanel!!.isVisible = true
            this.visibleInfoPanel = this.siteSearchInfoPanel
        } else if (result is AppSearchResult) {
            this.appSearchInfoPanel?.setAppSearchResult(result)
            this.appSearchInfoPanel!!.isVisible = true
            this.visibleInfoPanel = this.appSearchInfoPanel
        } else if (result is CallingCardResult) {
            val callingCardResult = result as CallingCardResult
            // Only the Basic and Full editions have a panel; any other edition shows nothing and
            // leaves visibleInfoPanel unchanged.
            if (callingCardResult.edition == CallingCardEdition.Basic) {
                this.basicCallingCardInfoPanel?.setSearch(search)
                this.basicCallingCardInfoPanel?.setSearchResult(callingCardResult)
                this.basicCallingCardInfoPanel!!.isVisible = true
                this.visibleInfoPanel = this.basicCallingCardInfoPanel
            } else if (callingCardResult.edition == CallingCardEdition.Full) {
                this.fullCallingCardInfoPanel?.setSearch(search)
                this.fullCallingCardInfoPanel?.setSearchResult(callingCardResult)
                this.fullCallingCardInfoPanel?.isVisible = true
                this.visibleInfoPanel = this.fullCallingCardInfoPanel
            }
        }
    }

    /**
     * Besides the superclass's work, hides the results list and shows the status label in its
     * place.
     */
    override fun disable() {
        super.disable()
        this.resultsListScrollPane?.let {
            it.hide()
        }
        this.searchStatusLabel?.let {
            it.show()
        }
    }

    /**
     * Shows the results list before calling the superclass.
     */
    override fun enable() {
        this.resultsListScrollPane?.let {
            it.show()
        }
        super.enable()
    }

    /**
     * Replaces every tag button with one per counted tag; clicking a button publishes a request to
     * add that tag to this search's criteria. It may be called from any thread, because the work
     * always runs on the event dispatch thread.
     */
    fun updateTagsCollectionView(availableTags: List<CountedTag>, isNewSearch: Boolean = false) {
        val runnable = Runnable {
            // Old tag views are dropped, along with their listeners, before the new ones are
            // added.
            this.tagsCollectionView?.removeAll()

            val onBehalfOfId = this.search.uuid.toString()
            // The copy is made when the runnable runs, which for a call from another thread is
            // after this method has returned.
            var availableTagsCopy = ArrayList(availableTags)
            for (tag: CountedTag in availableTagsCopy) {
                // Every tag must have formattedText; a null one throws NullPointerException and
                // stops the rebuild partway through.
                val view = CountedTagView(tag.formattedText!!, tag.count)
                view.addActionListener(object : ActionListener {
                    override fun actionPerformed(it: ActionEvent?) {
                        // Published off the event thread, like the open message, with the tag's
                        // text and this search's UUID.
                        innerExecThreadPool.submit() {
                            val msg = PubSubUserDidElectToAddTagToSearchCriteriaMessage(tag.formattedText!!, onBehalfOfId)
                            msg.sendViaMainHub()
                        }
                    }
                })
                this.tagsCollectionView?.add(view)
            }
            // Only a new search scrolls the tags back to the top; a refresh of the same search
            // keeps the scroll position.
            if (isNewSearch) {
                this.tagsCollectionScrollPane?.let {
                    it.verticalScrollBar?.let {
                        it.value = 0
                    }
                }
            }
            // The children changed after the view may already be on screen, so it must lay out and
            // paint again.
            this.tagsCollectionView?.revalidate()
            this.tagsCollectionView?.repaint()
        }

        // Runs the work at once on the event dispatch thread; from any other thread it queues the
        // same work there.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(runnable)
        } else {
            runnable.run()
        }
    }
}
