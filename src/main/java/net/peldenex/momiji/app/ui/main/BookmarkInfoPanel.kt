/*
 * Builds and fills a side panel that shows one bookmark: its title, type, URL, tags, a private
 * marker, buttons to open, share, edit and delete, a QR code of the URL, and a metadata block with
 * ID, sort score and added and modified times. The constructor creates most components once and
 * pins each to a neighbour with SpringLayout, so the panel is a vertical chain from the title down
 * to the modified time. setSearchResult stores a WebResult and calls setValues on the Swing event
 * thread. setValues writes the text, rebuilds the tag chips, adds or removes the private row and
 * re-anchors the open button. Button actions read searchResult and search when clicked and send
 * pubsub messages from innerExecThreadPool, off the event thread.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseEvent
import java.awt.event.MouseListener

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SpringLayout.EAST
import javax.swing.SpringLayout.HORIZONTAL_CENTER
import javax.swing.SpringLayout.NORTH
import javax.swing.SpringLayout.SOUTH
import javax.swing.SpringLayout.VERTICAL_CENTER
import javax.swing.SpringLayout.WEST
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import kotlin.math.abs

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.custom.TagView
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareQrCodeLabel
import net.peldenex.momiji.app.ui.custom.WrapLayout
import net.peldenex.momiji.app.ui.util.DateTimeUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDeleteBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToEditBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub

class BookmarkInfoPanel(parent: JPanel) : InfoPanel() {
    /**
     * Read only by the edit and delete actions, which send its uuid as a string and send nothing
     * while it is null.
     */
    private var search: Search? = null
    /**
     * Left inset of every metadata value column, measured from the panel's west edge: with a panel
     * width of 400 and a value section of 260, values start 140 px in. lazyInitTypeValueLabel
     * computes the same offset inline.
     */
    private val valueWestOffset = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth
    /**
     * Null until setSearchResult is called; setValues does nothing while it is null, and the
     * button actions read it when they run.
     */
    private var searchResult: WebResult? = null
    private var editButton: JButton? = null
    private var nameValueLabel: JTextArea? = null
    private var typeLabel: JTextArea? = null
    private var typeValueLabel: JTextArea? = null
    private var urlLabel: JTextArea? = null
    private var urlValueLabel: JTextArea? = null
    private var tagsLabel: JTextArea? = null
    private var tagsPanel: JPanel? = null
    /**
     * Non-null only while the shown result is private; setValues removes the icon and resets this
     * to null for a non-private result, so a later private result builds it again.
     */
    private var privateIcon: JLabel? = null
    private var privateLabel: JTextArea? = null
    /**
     * Horizontal edges are set when it is created; its NORTH edge is set only by setValues,
     * against whichever row is currently lowest above it.
     */
    private var openButton: JButton? = null
    private var openInMobileLabel: JTextArea? = null
    private var qrCodeImage: UserPreferenceAwareQrCodeLabel? = null
    private var shareButton: JButton? = null
    private var deleteButton: JButton? = null
    private var metadataSeparator: JSeparator? = null
    private var metadataLabel: JLabel? = null
    private var idLabel: JTextArea? = null
    private var idValueLabel: JTextArea? = null
    private var sortScoreLabel: JTextArea? = null
    private var sortScoreValueLabel: JTextArea? = null
    private var addedLabel: JTextArea? = null
    private var addedValueLabel: JTextArea? = null
    private var modifiedLabel: JTextArea? = null
    private var modifiedValueLabel: JTextArea? = null

    /**
     * Creation order matters here: initTypeLabel, initUrlValueLabel, initUrlLabel,
     * initDeleteButton and lazyInitMetadataSeparator pin themselves to the fields typeValueLabel,
     * urlValueLabel, editButton and deleteButton directly rather than creating them, so those
     * fields must already be set when each runs.
     * lazyInitTagsPanel also reads urlValueLabel, so it must come after initUrlValueLabel.
     */
    init {
        // The parent must use SpringLayout or this cast throws; the four constraints stretch this
        // panel over the whole parent.
        val parentLayout = parent.layout as SpringLayout
        this.layout = SpringLayout()
        parentLayout.putConstraint(WEST, this, 0, WEST, parent)
        parentLayout.putConstraint(EAST, this, 0, EAST, parent)
        parentLayout.putConstraint(NORTH, this, 0, NORTH, parent)
        parentLayout.putConstraint(SOUTH, this, 0, SOUTH, parent)
        lazyInitNameValueLabel(this)
        lazyInitTypeValueLabel(this)
        initTypeLabel(this)
        initUrlValueLabel(this)
        initUrlLabel(this)
        lazyInitTagsPanel(this)
        lazyInitTagsLabel(this)
        // During construction searchResult is still null, so these two calls create nothing and
        // return null; the private row appears only once setValues sees a private result.
        lazyInitPrivateIcon(this)
        lazyInitPrivateLabel(this)
        // Beyond the order in the comment above, the un-guarded init methods (initTypeLabel,
        // initUrlValueLabel, initUrlLabel, initDeleteButton) add a new component on every call, so
        // they must run only here, once.
        initOpenButton(this)
        lazyInitOpenInMobileLabel(this)
        lazyInitQrCodeImage(this)
        lazyInitShareButton(this)
        lazyInitEditButton(this)
        initDeleteButton(this)
        lazyInitMetadataSeparator(this)
        lazyInitMetadataLabel(this)
        lazyInitIdLabel(this)
        lazyInitIdValueLabel(this)
        lazyInitSortScoreLabel(this)
        lazyInitSortScoreValueLabel(this)
        lazyInitAddedLabel(this)
        lazyInitAddedValueLabel(this)
        lazyInitModifiedLabel(this)
        lazyInitModifiedValueLabel(this)
    }

    /**
     * Stores the search without redrawing anything; it only affects the messages sent by the edit
     * and delete buttons.
     */
    fun setSearch(search: Search) {
        this.search = search
    }

    /**
     * Must be called on the event dispatch thread, because setValues throws NotInUIThreadException
     * otherwise.
     */
    fun setSearchResult(searchResult: WebResult) {
        this.searchResult = searchResult
        setValues()
    }

    /**
     * Components created during construction are reused; each lazyInit call here returns the
     * existing one and only sets its text or state.
     */
    override fun setValues() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }
        // Nothing is cleared when there is no result, so the labels keep whatever text they had.
        if (searchResult == null) {
            return
        }
        // Get preferred language
        val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage()
        // *** Name Value ***
        nameValueLabel?.text = getPreferredText(searchResult!!.titles, preferredLanguage)
        // *** URL Value ***
        urlValueLabel?.text = searchResult!!.url
        // *** Tags Values ***
        setTags()
        // The row the open button hangs from: the private icon for a private result, otherwise the
        // tags panel.
        var privateAnchor: JComponent? = null
        if (searchResult?.isPrivate ?: false) {
            // The icon is certain to be non-null here, since lazyInitPrivateIcon builds it
            // whenever isPrivate is true; the label is then placed to its left.
            privateAnchor = lazyInitPrivateIcon(this)!!
            lazyInitPrivateLabel(this)
        } else {
            // Removing both components and nulling the fields keeps a non-private result from
            // showing a stale private marker left over from an earlier result.
            if (privateIcon != null) {
                remove(privateIcon)
                privateIcon = null
            }
            if (privateLabel != null) {
                remove(privateLabel)
                privateLabel = null
            }
            privateAnchor = lazyInitTagsPanel(this)
        }
        val parentLayout = layout as SpringLayout
        // putConstraint on an edge that already has a spring replaces it, so calling setValues
        // again moves the open button rather than adding a second NORTH constraint.
        parentLayout.putConstraint(NORTH, initOpenButton(this), 20, SOUTH, privateAnchor)

        // *** QR Code ***
        lazyInitQrCodeImage(this).also {
            // The QR code encodes the same URL shown in urlValueLabel.
            it.setTextToEncode(searchResult!!.url)
        }

        // *** Metadata values ***
        lazyInitIdValueLabel(this).also {
            it.text = searchResult!!.uuid.toString()
        }
        lazyInitSortScoreValueLabel(this).also {
            // The ranking is passed to AppProperties.format together with the argument 3.
            it.text = AppProperties.format(searchResult!!.ranking, 3)
        }

        // *** Added  ***
        val adts = DateTimeUtils.getDateTimeStringForTimestamp(searchResult!!.firstAddedTimestamp)
        val adspts = searchResult!!.firstAddedTimestamp * 60
        lazyInitAddedValueLabel(this).also {
            // Shows the formatted date, two spaces, then the raw timestamp times 60 in
            // parentheses; a timestamp of 1000 gives "<date>  (60000)".
            it.text = "$adts  ($adspts)"
        }

        // *** Modified  ***
        val lastModifiedTimestamp = searchResult!!.lastModifiedTimestamp
        // abs makes the check independent of which timestamp is larger. With added 1000 and
        // modified 1200 the difference is 200, not over 300, so "--" is shown; with modified 1400
        // it is 400 and the modified date is shown.
        val timeDiff = abs(lastModifiedTimestamp - searchResult!!.firstAddedTimestamp)
        if (timeDiff > 300) {
            val mdts = DateTimeUtils.getDateTimeStringForTimestamp(searchResult!!.lastModifiedTimestamp)
            val mdspts = searchResult!!.lastModifiedTimestamp * 60
            lazyInitModifiedValueLabel(this).also {
                it.text = "$mdts  ($mdspts)"
            }
        } else {
            lazyInitModifiedValueLabel(this).also {
                it.text = "--"
            }
        }
        // Posted with invokeLater so the resize notice goes out after the current event-thread
        // work, including these component changes, has finished.
        SwingUtilities.invokeLater {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
        }
    }

    /**
     * Clears the panel first, so repeated calls replace the chips instead of adding to them.
     */
    private fun setTags() {
        val tagsPanel: JPanel = lazyInitTagsPanel(this)
        tagsPanel.removeAll()
        // A null result or a null tag list both count as having no tags.
        val hasTags: Boolean = searchResult?.tags?.isNotEmpty() ?: false
        if (hasTags) {
            (tagsPanel.layout as WrapLayout).vgap = 3
            searchResult!!.tags.forEach { tagValue ->
                tagsPanel.add(TagView().also {
                    it.text = tagValue
                })
            }
        } else {
            (tagsPanel.layout as WrapLayout).vgap = 0
            // Placeholder shown when there are no tags, looked up by resource key with "None" as
            // the default text and drawn with a rounded border in its own foreground colour.
            tagsPanel.add(UIResourceUtil.getUserPreferenceAwareLabel(
                "text.info-panel.bookmark.no-tag-label",
                "None").also {
                it.border = RoundedBorder(it.foreground, 10)
                it.verticalAlignment = SwingConstants.TOP
            })
        }
    }

    /* Get a value for preferred language and a default value */
    private fun getPreferredText(map: Map<String, String>?, language: String): String {
        // A null map gives an empty title rather than an exception.
        if (map == null) {
            return ""
        }
        return if (map.containsKey(language)) {
            map[language]!!
        } else {
            // Without an entry for the preferred language, the first value in the map's iteration
            // order is used.
            map.values.first() // Pick first available
        }
    }

    /**
     * Top of the layout chain: a bold 24-point title, inset by the section margins and wrapping at
     * word boundaries.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (nameValueLabel == null) {
            nameValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
                it.wrapStyleWord = true
                it.font = Font(FontManager.preferredFont, Font.BOLD, 24)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, Constants.uISectionLeftMargin, WEST, parent)
                parentLayout.putConstraint(EAST, it, -Constants.uISectionRightMargin, EAST, parent)
                parentLayout.putConstraint(NORTH, it, Constants.uISectionTopMargin, NORTH, parent)
                parent.add(it)
            }
        }
        return nameValueLabel!!
    }

    /**
     * Left edge sits at the value-column offset; top edge sits one section margin below the title.
     */
    private fun lazyInitTypeValueLabel(parent: JPanel): JTextArea {
        if (typeValueLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            typeValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.type-value-label",
                    defaultKeyText = "Bookmark"
            ).also {
                val anchor = lazyInitNameValueLabel(parent)
                // Same value as valueWestOffset, so the type, URL and tags values line up with the
                // metadata values.
                parentLayout.putConstraint(WEST, it, Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth, WEST, parent)
                parentLayout.putConstraint(NORTH, it, Constants.uISectionTopMargin, SOUTH, anchor)
                parent.add(it)
            }
        }
        return typeValueLabel!!
    }

    /**
     * Right-to-left orientation plus an EAST edge 10 px left of the value's WEST edge gives a
     * label column that hugs its value; the top edges match.
     */
    private fun initTypeLabel(parent: JPanel): JTextArea {
        val parentLayout = parent.layout as SpringLayout
        typeLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                textKey = "text.info-panel.bookmark.type-label",
                defaultKeyText = "Type",
                bold = true
        ).also {
            it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            parentLayout.putConstraint(EAST, it, -10, WEST, typeValueLabel)
            parentLayout.putConstraint(NORTH, it, 0, NORTH, typeValueLabel)
            parent.add(it)
        }
        return typeLabel!!
    }

    /**
     * Built like initTypeLabel but pinned to urlValueLabel, which must already exist.
     */
    private fun initUrlLabel(parent: JPanel): JTextArea {
        val parentLayout = parent.layout as SpringLayout
        urlLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                textKey = "text.info-panel.bookmark.url-label",
                defaultKeyText = "URL",
                bold = true
        ).also {
            it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            parentLayout.putConstraint(EAST, it, -10, WEST, urlValueLabel)
            parentLayout.putConstraint(NORTH, it, 0, NORTH, urlValueLabel)
            parent.add(it)
        }
        return urlLabel!!
    }

    /**
     * Wrapping container for tag chips, aligned with the URL's left edge, 10 px below it, and
     * stretched to 10 px from the panel's right edge.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel {
        if (tagsPanel == null) {
            tagsPanel = UserPreferenceAwarePanel().also {
                val uiMode = UIModeManager.getUIMode()
                val theme = UIModeManager.theme
                val background = theme.getPaneBackgroundColor(uiMode)
                it.background = background
                it.layout = WrapLayout(FlowLayout.LEFT)
                // The large height cap leaves the wrapping rows room to grow downward as tags are
                // added.
                it.maximumSize = Dimension(Constants.infoPanelWidth, 50000)
                it.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, 0, WEST, urlValueLabel)
                parentLayout.putConstraint(EAST, it, -10, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, urlValueLabel)
                parent.add(it)
            }
        }
        return tagsPanel!!
    }

    private fun lazyInitTagsLabel(parent: JPanel): JTextArea {
        if (tagsLabel == null) {
            tagsLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.tag-label",
                    defaultKeyText = "Tags",
                    bold = true
            ).also {
                it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                val tagsPanel: JPanel = lazyInitTagsPanel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -10, WEST, tagsPanel)
                // The 4 px offset lines the label up with the first chip row rather than the
                // panel's top edge.
                parentLayout.putConstraint(NORTH, it, 4, NORTH, tagsPanel)
                parent.add(it)
            }
        }
        return tagsLabel!!
    }


    /**
     * Returns null whenever the result is not private (including before any result is set), and
     * creates nothing in that case.
     */
    private fun lazyInitPrivateIcon(parent: JPanel): JLabel? {
        if (privateIcon == null) {
            val isPrivate: Boolean = searchResult?.isPrivate ?: false
            if (isPrivate) {
                // A 15x15 incognito icon tinted with the theme's regular label colour, 10 px below
                // the tags panel and aligned with its left edge.
                privateIcon = JLabel(
                    UIResourceUtil.getSvgIcon(
                            "incognito.svg",
                            15,
                            15,
                            UIModeManager.theme.getRegularLabelForegroundColor(UIModeManager.getUIMode())
                    )
                ).also {
                    val anchor: JPanel = lazyInitTagsPanel(parent)
                    val parentLayout = parent.layout as SpringLayout
                    parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                    parentLayout.putConstraint(WEST, it, 0, WEST, anchor)
                    parent.add(it)
                }
            }
        }
        return privateIcon
    }

    /**
     * Sits to the left of the private icon and is vertically centred on it; it is built only when
     * the result is private, which is also when the icon exists.
     */
    private fun lazyInitPrivateLabel(parent: JPanel): JTextArea? {
        if (privateLabel == null) {
            val isPrivate: Boolean = searchResult?.isPrivate ?: false
            if (isPrivate) {
                privateLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.private-label",
                    defaultKeyText = "Private",
                    bold = true
                ).also {
                    it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                    val anchor = lazyInitPrivateIcon(parent)
                    val parentLayout = parent.layout as SpringLayout
                    parentLayout.putConstraint(EAST, it, -10, WEST, anchor)
                    parentLayout.putConstraint(VERTICAL_CENTER, it, 0, VERTICAL_CENTER, anchor)
                    parent.add(it)
                }
            }
        }
        return privateLabel
    }

    /**
     * Takes the type value's left edge and sits 10 px below it, so urlValueLabel inherits the
     * value-column offset.
     */
    private fun initUrlValueLabel(parent: JPanel): JTextArea {
        val parentLayout = parent.layout as SpringLayout
        urlValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
            parentLayout.putConstraint(WEST, it, 0, WEST, typeValueLabel)
            parentLayout.putConstraint(EAST, it, -10, EAST, parent)
            parentLayout.putConstraint(NORTH, it, 10, SOUTH, typeValueLabel)
            parent.add(it)
        }
        return urlValueLabel!!
    }

    /**
     * Guarded by a null check despite its name, so the constructor, lazyInitQrCodeImage and
     * setValues all get the same button.
     */
    private fun initOpenButton(parent: JPanel): JButton {
        if (openButton == null) {
            val parentLayout = parent.layout as SpringLayout
            openButton = UIResourceUtil.getUserPreferenceAwareButton(
                textKey = "text.info-panel.bookmark.open-button",
                defaultKeyText = "Open in Browser..."
            ).also {
                it.minimumSize = Dimension(100, 30)
                it.preferredSize = Dimension(100, 30)
                parentLayout.putConstraint(WEST, it, Constants.uISectionLeftMargin, WEST, parent)
                parentLayout.putConstraint(EAST, it, -Constants.uISectionRightMargin, EAST, parent)
                // searchResult is read when the button is clicked, so the message carries
                // whichever result is displayed then; it is sent from innerExecThreadPool, not
                // from the event thread.
                it.addActionListener {
                    innerExecThreadPool.submit(Runnable {
                        PubSubUserDidElectToOpenSearchResultMessage(searchResult!!).sendViaMainHub()
                    })
                }
                parent.add(it)
            }
        }
        return openButton!!
    }

    private fun lazyInitShareButton(parent: JPanel): JButton {
        if (shareButton == null) {
            val parentLayout = parent.layout as SpringLayout
            shareButton = UIResourceUtil.getUserPreferenceAwareButton(
                textKey = "text.info-panel.bookmark.share-button",
                defaultKeyText = "Share",
            ).also { button ->
                button.addMouseListener(object : MouseListener {
                    override fun mouseClicked(e: MouseEvent?) {
                        val window = SwingUtilities.getWindowAncestor(parent) as MainWindow
                        // Turns the click point from button-local into window-relative coordinates
                        // by adding the button's screen offset from the window: a click at x 12 on
                        // a button at screen x 420 in a window at x 300 gives 12 + 120 = 132.
                        val translatedX: Int = e!!.x + (button.getLocationOnScreen().x - window.x)
                        val translatedY: Int = e.y + (button.getLocationOnScreen().y - window.y)
                        // The window found above is cast to MainWindow, and its controller is
                        // given the translated point at which to open the share menu.
                        window.controller.openSharePopupMenuAt(translatedX, translatedY)
                    }

                    override fun mousePressed(e: MouseEvent?) {}
                    override fun mouseReleased(e: MouseEvent?) {}
                    override fun mouseEntered(e: MouseEvent?) {}
                    override fun mouseExited(e: MouseEvent?) {}
                })
                button.minimumSize = Dimension(150, 30)
                button.preferredSize = Dimension(150, 30)
                // Both the share and edit buttons hang from the open-on-mobile label: share on the
                // left margin and edit on the right margin, one row.
                val anchor = lazyInitOpenInMobileLabel(parent)
                parentLayout.putConstraint(WEST, button, Constants.uISectionLeftMargin, WEST, parent)
                parentLayout.putConstraint(NORTH, button, Constants.uISectionTopMargin, SOUTH, anchor)
                parent.add(button)
            }
        }
        return shareButton!!
    }

    /**
     * Also built the first time lazyInitShareButton's chain runs? No: only here, and it must exist
     * before initDeleteButton, which pins itself 20 px below this button.
     */
    private fun lazyInitEditButton(parent: JPanel): JButton {
        if (editButton == null) {
            editButton = UIResourceUtil.getUserPreferenceAwareButton(
                textKey = "text.info-panel.bookmark.edit-button",
                defaultKeyText = "Edit"
            ).also {
                it.minimumSize = Dimension(150, 30)
                it.preferredSize = Dimension(150, 30)
                val anchor = lazyInitOpenInMobileLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -Constants.uISectionRightMargin, EAST, parent)
                parentLayout.putConstraint(NORTH, it, Constants.uISectionTopMargin, SOUTH, anchor)
                it.addActionListener {
                    innerExecThreadPool.submit(Runnable {
                        val uuid = searchResult?.uuid
                        val s = search
                        // Does nothing unless both a displayed result with a uuid and a search
                        // have been set.
                        if (uuid != null && s != null) {
                            PubSubUserDidElectToEditBookmarkMessage(searchResult!!, search!!.uuid.toString()).sendViaMainHub()
                        }
                    })
                }
                parent.add(it)
            }
        }
        return editButton!!
    }

    /**
     * Full-width button drawn in the warning colour, 20 px below the edit button and above the
     * metadata separator.
     */
    private fun initDeleteButton(parent: JPanel): JButton {
        val parentLayout = parent.layout as SpringLayout
        deleteButton = UIResourceUtil.getUserPreferenceAwareButton(
            textKey = "text.info-panel.bookmark.delete-button",
            defaultKeyText = "Delete",
            warningColor = true
        ).also {
            it.minimumSize = Dimension(150, 30)
            it.preferredSize = Dimension(150, 30)
            parentLayout.putConstraint(WEST, it, Constants.uISectionLeftMargin, WEST, parent)
            parentLayout.putConstraint(EAST, it, -Constants.uISectionRightMargin, EAST, parent)
            parentLayout.putConstraint(NORTH, it, 20, SOUTH, editButton)
            it.addActionListener {
                innerExecThreadPool.submit(Runnable {
                    val uuid = searchResult?.uuid
                    val s = search
                    // Only the result's uuid and the search's uuid string are sent, not the whole
                    // result as the edit action does.
                    if (uuid != null && s != null) {
                        PubSubUserDidElectToDeleteBookmarkMessage(uuid, search!!.uuid.toString()).sendViaMainHub()
                    }
                })
            }
            parent.add(it)
        }
        return deleteButton!!
    }

    /**
     * An 11-point single-line caption, centred horizontally under the QR code and 10 px below it.
     */
    private fun lazyInitOpenInMobileLabel(parent: JPanel): JTextArea {
        if (openInMobileLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            openInMobileLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.open-in-mobile-label",
                    defaultKeyText = "Open on a mobile device",
            ).also {
                it.lineWrap = false
                it.wrapStyleWord = false
                it.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
                // Creating this label also creates the QR code, and through it the open button, if
                // they do not exist yet.
                val anchor: UserPreferenceAwareQrCodeLabel = lazyInitQrCodeImage(parent)
                parentLayout.putConstraint(HORIZONTAL_CENTER, it, 0, HORIZONTAL_CENTER, anchor)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parent.add(it)
            }
        }
        return openInMobileLabel!!
    }

    /**
     * Centred horizontally in the panel, one section margin below the open button, so it moves
     * whenever setValues re-anchors that button.
     */
    private fun lazyInitQrCodeImage(parent: JPanel): UserPreferenceAwareQrCodeLabel {
        if (qrCodeImage == null) {
            val parentLayout = parent.layout as SpringLayout
            qrCodeImage = UserPreferenceAwareQrCodeLabel().also {
                val anchor = initOpenButton(parent)
                parentLayout.putConstraint(HORIZONTAL_CENTER, it, 0, HORIZONTAL_CENTER, parent)
                parentLayout.putConstraint(NORTH, it, Constants.uISectionTopMargin, SOUTH, anchor)
                parent.add(it)
            }
        }
        return qrCodeImage!!
    }

    /**
     * A faded rule inset 20 px from both sides and 20 px below the delete button, starting the
     * metadata block.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (metadataSeparator == null) {
            metadataSeparator = JSeparator().also {
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                // Assumes initDeleteButton has already run; with deleteButton still null this
                // throws.
                val anchor = deleteButton!!
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, 20, WEST, parent)
                parentLayout.putConstraint(EAST, it, -20, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 20, SOUTH, anchor)
                parent.add(it)
            }
        }
        return metadataSeparator!!
    }

    /**
     * The heading sits 10 px below the separator and shares its left edge.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (metadataLabel == null) {
            metadataLabel = UIResourceUtil.getUserPreferenceAwareLabel(
                    textKey = "text.info-panel.bookmark.metadata-label",
                    defaultKeyText = "Metadata",
            ).also {
                val anchor = lazyInitMetadataSeparator(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parentLayout.putConstraint(WEST, it, 0, WEST, anchor)
                parent.add(it)
            }
        }
        return metadataLabel!!
    }

    /**
     * The metadata labels use 11-point bold faded text, set 10 px left of their values and
     * vertically centred on them, 1 px higher.
     */
    private fun lazyInitIdLabel(parent: JPanel): JTextArea {
        if (idLabel == null) {
            idLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.id-label",
                    defaultKeyText = "ID",
                    bold = true
            ).also {
                it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                it.font = Font(FontManager.preferredFont, Font.BOLD, 11)
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                val anchor: JTextArea = lazyInitIdValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -10, WEST, anchor)
                parentLayout.putConstraint(VERTICAL_CENTER, it, -1, VERTICAL_CENTER, anchor)
                parent.add(it)
            }
        }
        return idLabel!!
    }

    /**
     * The metadata values form a chain: heading, ID, sort score, added, modified, each 10 px below
     * the previous one, at valueWestOffset and 20 px from the right edge.
     */
    private fun lazyInitIdValueLabel(parent: JPanel): JTextArea {
        if (idValueLabel == null) {
            idValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                it.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
                val anchor = lazyInitMetadataLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, valueWestOffset, WEST, parent)
                parentLayout.putConstraint(EAST, it, -20, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parent.add(it)
            }
        }
        return idValueLabel!!
    }

    private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (sortScoreLabel == null) {
            sortScoreLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.sort-score-label",
                    defaultKeyText = "Sort score",
                    bold = true
            ).also {
                it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                it.font = Font(FontManager.preferredFont, Font.BOLD, 11)
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                // Creating this label first creates the sort score value and, through its chain,
                // every metadata row above it.
                val anchor: JTextArea = lazyInitSortScoreValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -10, WEST, anchor)
                parentLayout.putConstraint(VERTICAL_CENTER, it, -1, VERTICAL_CENTER, anchor)
                parent.add(it)
            }
        }
        return sortScoreLabel!!
    }

    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (sortScoreValueLabel == null) {
            sortScoreValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                it.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
                // Hangs from the ID value, so the ID row always exists before this one.
                val anchor: JTextArea = lazyInitIdValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, valueWestOffset, WEST, parent)
                parentLayout.putConstraint(EAST, it, -20, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parent.add(it)
            }
        }
        return sortScoreValueLabel!!
    }

    private fun lazyInitAddedLabel(parent: JPanel): JTextArea {
        if (addedLabel == null) {
            addedLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.added-label",
                    defaultKeyText = "Added",
                    bold = true
            ).also {
                it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                it.font = Font(FontManager.preferredFont, Font.BOLD, 11)
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                val anchor: JTextArea = lazyInitAddedValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -10, WEST, anchor)
                parentLayout.putConstraint(VERTICAL_CENTER, it, -1, VERTICAL_CENTER, anchor)
                parent.add(it)
            }
        }
        return addedLabel!!
    }

    private fun lazyInitAddedValueLabel(parent: JPanel): JTextArea {
        if (addedValueLabel == null) {
            addedValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                it.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
                // Hangs from the sort score value, the previous row of the chain.
                val anchor: JTextArea = lazyInitSortScoreValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, valueWestOffset, WEST, parent)
                parentLayout.putConstraint(EAST, it, -20, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parent.add(it)
            }
        }
        return addedValueLabel!!
    }

    private fun lazyInitModifiedLabel(parent: JPanel): JTextArea {
        if (modifiedLabel == null) {
            modifiedLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    textKey = "text.info-panel.bookmark.modified-label",
                    defaultKeyText = "Modified",
                    bold = true
            ).also {
                it.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                it.font = Font(FontManager.preferredFont, Font.BOLD, 11)
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                // Built like the other metadata labels, here against the modified value.
                val anchor: JTextArea = lazyInitModifiedValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(EAST, it, -10, WEST, anchor)
                parentLayout.putConstraint(VERTICAL_CENTER, it, -1, VERTICAL_CENTER, anchor)
                parent.add(it)
            }
        }
        return modifiedLabel!!
    }

    private fun lazyInitModifiedValueLabel(parent: JPanel): JTextArea {
        if (modifiedValueLabel == null) {
            modifiedValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also {
                it.foreground = UIModeManager.theme.getFadedLabelForegroundColor(UIModeManager.getUIMode())
                it.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
                // Hangs from the added value, so this is the last row of the chain and the bottom
                // of the panel's layout.
                val anchor: JTextArea = lazyInitAddedValueLabel(parent)
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(WEST, it, valueWestOffset, WEST, parent)
                parentLayout.putConstraint(EAST, it, -20, EAST, parent)
                parentLayout.putConstraint(NORTH, it, 10, SOUTH, anchor)
                parent.add(it)
            }
        }
        return modifiedValueLabel!!
    }
}
