/*
 * Shows the details of one web search result in a side panel and lets the user open, share, hide
 * or report it, or open a linked Calling Card. Every child component is built by a lazyInit method
 * that first builds the component it is pinned below, so the SpringLayout constraints form one
 * vertical chain from the title down to the metadata rows. setSearchResult stores the result and
 * calls setValues, which fills the text and re-anchors the optional license and legalese rows on
 * the Swing event thread. When a result is linked to a Calling Card, the panel asks for the card
 * over pub/sub, and didReceive later enables the button from the reply.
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
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.math.abs

import net.peldenex.contentlicense.models.LicenseType
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.custom.TagView
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareQrCodeLabel
import net.peldenex.momiji.app.ui.custom.WrapLayout
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.DateTimeUtils
import net.peldenex.momiji.app.ui.util.SetupUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToHideSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToViewCallingCardMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestCallingCardAssociatedWithUuidMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubTopic

/**
 *
 * Panel to show the data for a search result.
 *
 */
class WebPageInfoPanel(parent: JPanel): InfoPanel() {
    /**
     * Read only by the hide button, which sends this search's uuid with the hidden result;
     * setSearch must run before that button is clicked.
     */
    private var search: Search? = null
    /**
     * Starts as null for each new result and is set only from a Calling Card reply; the Calling
     * Card button sends a message only when this is non-empty.
     */
    private var associatedCallingCardUuid: String? = null
    /**
     * Left offset of the value column, shared by the metadata value labels; each caption label
     * puts its right edge 10 pixels left of this column.
     */
    private val valueWestOffset: Int = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth
    /**
     * Null until setSearchResult runs; while it is null, setValues does nothing and the legalese
     * and license rows are not built.
     */
    private var searchResult: WebResult? = null
    /**
     * Unlike the other components, this button is not built in init; it is first built when
     * setSearchResult or a reply needs it.
     */
    private var openCallingCardButton: JButton? = null
    private var nameValueLabel: JTextArea? = null
    private var typeLabel: JTextArea? = null
    private var typeValueLabel: JTextArea? = null
    private var urlLabel: JTextArea? = null
    private var urlValueLabel: JTextArea? = null
    private var tagsLabel: JTextArea? = null
    private var tagsPanel: JPanel? = null
    private var openButton: JButton? = null
    private var privacyWarningIcon: UserPreferenceAwareLabel? = null
    private var privacyWarningLabel: JTextArea? = null
    /**
     * The license label, the legal icon and the legalese label can be removed from the panel and
     * reset to null by setValues, so each one may be built again for a later result.
     */
    private var licenseValueLabel: JTextArea? = null
    private var legalIcon: UserPreferenceAwareLabel? = null
    private var legaleseLabel: JTextArea? = null
    private var openInMobileLabel: JTextArea? = null
    /**
     * The QR code row is placed below the lowest legal row that exists, or below the privacy
     * warning when neither legal row exists.
     */
    private var qrCodeImage: UserPreferenceAwareQrCodeLabel? = null
    private var shareButton: JButton? = null
    private var hideButton: JButton? = null
    private var reportButton: JButton? = null
    private var metadataSeparator: JSeparator? = null
    private var metadataLabel: JLabel? = null
    private var idLabel: JTextArea? =  null
    private var idValueLabel: JTextArea? = null
    private var sortScoreLabel: JTextArea? = null
    private var sortScoreValueLabel: JTextArea? = null
    private var addedLabel: JTextArea? = null
    private var addedValueLabel: JTextArea? = null
    private var modifiedLabel: JTextArea? = null
    private var modifiedValueLabel: JTextArea? = null
    private var objectionableContentLabel: JTextArea? = null
    private var objectionableContentValueLabel: JTextArea? = null

    /**
     * Builds the fixed components once. Each lazyInit method builds its own anchor first, so the
     * call order here does not change the layout. searchResult is still null at this point, so the
     * license label, the legalese label and the legal icon all return null and are skipped until
     * setValues runs.
     */
    init {
        // The parent must use a SpringLayout, or this cast throws ClassCastException. The four
        // constraints below stretch this panel to cover the parent on every side.
        val parentLayout = parent.layout as SpringLayout
        // Every lazyInit method casts this panel's layout to SpringLayout, so this assignment must
        // come before any of them runs.
        layout = SpringLayout()
        val uiMode = UIModeManager.uIMode
        background = UIModeManager.theme.getPaneBackgroundColor(uiMode)
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        lazyInitNameValueLabel(this)
        lazyInitTypeValueLabel(this)
        lazyInitTypeLabel(this)
        lazyInitUrlValueLabel(this)
        lazyInitUrlLabel(this)
        lazyInitTagsPanel(this)
        lazyInitTagsLabel(this)
        lazyInitOpenButton(this)
        lazyInitPrivacyWarningIcon(this)
        lazyInitPrivacyWarningLabel(this)
        lazyInitLegalIcon(this)
        lazyInitLicenseValueLabel(this)
        lazyInitLegaleseLabel(this)
        lazyInitOpenInMobileLabel(this)
        lazyInitQrCodeImage(this)
        lazyInitShareButton(this)
        lazyInitHideButton(this)
        lazyInitReportButton(this)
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
        lazyInitObjectionableContentsLabel(this)
        lazyInitObjectionableContentsValueLabel(this)
    }

    /**
     * Stored only for the hide button's message; it does not redraw anything.
     */
    fun setSearch(search: Search) {
        this.search = search
    }

    /**
     * Must be called on the event thread, because setValues throws NotInUIThreadException anywhere
     * else. A linked result disables the Calling Card button and sends a request keyed by the
     * result uuid. The reply arrives later through didReceive and turns the button on or leaves it
     * off. An unlinked result hides the button instead.
     */
    fun setSearchResult(searchResult: WebResult) {
        this.searchResult = searchResult
        // Clears the previous result's card uuid, so the button cannot open an old card while the
        // new request is pending.
        this.associatedCallingCardUuid = null

        if (searchResult.isAssociatedToCallingCard) {
            lazyInitOpenCallingCardButton(this).isEnabled = false
            val uuid = searchResult.uuid.toString()
            PubSubAppDidRequestCallingCardAssociatedWithUuidMessage(uuid).sendViaMainHub()
        }
        else {
            lazyInitOpenCallingCardButton(this).isVisible = false
        }

        setValues()
    }

    /**
     * Copies the parent's topics into a LinkedHashSet, which keeps their order and drops
     * duplicates, then adds the Calling Card reply topic.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        val topicsOfInterest = LinkedHashSet(super.getTopicsOfInterest())
        topicsOfInterest.add(PubSubTopics.appDidRetrieveCallingCardAssociateWithUuid)
        return topicsOfInterest
    }

    /**
     * Returns true for the Calling Card reply topic after handling it. Any other topic goes to the
     * parent class unchanged.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.appDidRetrieveCallingCardAssociateWithUuid) {
            handleAppDidRetrieveCallingCardAssociateWithUuid(message)
            return true
        }

        return super.didReceive(message)
    }

    /**
     * Replies can arrive on any thread. The same three steps run directly on the event thread, or
     * are queued with invokeLater from other threads, because setValues must run on the event
     * thread. A reply with no calling card gives a null uuid, which leaves the button disabled.
     */
    private fun handleAppDidRetrieveCallingCardAssociateWithUuid(message: PubSubMessage) {
        val msg = message as PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                associatedCallingCardUuid = msg.callingCard?.uuid?.toString()
                val openCallingCardButton = lazyInitOpenCallingCardButton(this)
                openCallingCardButton.isEnabled = associatedCallingCardUuid != null
                setValues()
            }
        } else {
            associatedCallingCardUuid = msg.callingCard?.uuid?.toString()
            val openCallingCardButton = lazyInitOpenCallingCardButton(this)
            openCallingCardButton.isEnabled = associatedCallingCardUuid != null
            setValues()
        }
    }

    /**
     * Refreshes every shown value from searchResult and re-pins the optional legal rows. It does
     * nothing when there is no result. Steps run top to bottom: the Calling Card button and title,
     * the URL and tags, the license and legalese rows, the QR code, then the metadata rows. A
     * resize message is posted last.
     */
    override fun setValues() {
        if (!SwingUtilities.isEventDispatchThread()) throw NotInUIThreadException()

        if (searchResult != null) {
            val parentLayout = layout as SpringLayout
            var openCallingButton: JButton? = null
            val searchResult = searchResult!!
            val uuid = searchResult.uuid.toString()

            // The button is shown here, but it is enabled only once the reply has supplied a uuid.
            // Until then, the disabled state from setSearchResult stays.
            if (searchResult.isAssociatedToCallingCard) {
                openCallingButton = lazyInitOpenCallingCardButton(this)
                openCallingButton.isVisible = true
                if (!associatedCallingCardUuid.isNullOrEmpty()) {
                    openCallingButton.isEnabled = true
                }
            }
            val nameValueLabel = lazyInitNameValueLabel(this)
            // With a Calling Card button, the title ends a right margin to the left of the button.
            // Without one, it ends a right margin from the panel's right edge. Re-putting the EAST
            // constraint replaces the earlier one.
            if (openCallingButton != null) {
                parentLayout.putConstraint(SpringLayout.EAST, nameValueLabel, -Constants.uISectionRightMargin, SpringLayout.WEST, openCallingButton)
            }
            else {
                parentLayout.putConstraint(SpringLayout.EAST, nameValueLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, this)
            }
            val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage()
            // Picks the title that best matches the closest supported language, from the result's
            // titles.
            nameValueLabel.text = TextUtils.getPreferredText(searchResult.titles, preferredLanguage)
            urlValueLabel?.text = searchResult.url
            setTags()
            val preferredLocale = LocaleManager.getPreferredLocale()

            // Only makes sure the warning icon exists; it is built and anchored in init, so this
            // does nothing after the first call.
            lazyInitPrivacyWarningIcon(this)

            // When no license is shown, all three legal components are removed and reset to null.
            // The anchor calls below then rebuild the legalese label and the legal icon, unless
            // the result uuid is Path10-related, in which case lazyInitLegaleseLabel returns null
            // and neither is rebuilt.
            if ( ! isWarrantingLicenseDisplay()) {
                legalIcon?.parent?.remove(legalIcon)
                legalIcon = null
                legaleseLabel?.parent?.remove(legaleseLabel)
                legaleseLabel = null
                licenseValueLabel?.parent?.remove(licenseValueLabel)
                licenseValueLabel = null
            }
            else {
                val licenseValueLabel = lazyInitLicenseValueLabel(this)
                val licenseFallbackText = "Offered under <variable> license."
                val licenseTemplate = UIResourceUtil.getLocalizedText("text.info-panel.webpage.license-value-label", preferredLocale, licenseFallbackText)
                // Fills the template's placeholder with the license type name and version. For
                // example, with type name N and version field a equal to 2, the fallback gives
                // "Offered under N v2 license."
                val license = licenseTemplate.replace("<variable>", "${ searchResult.license.licenseType.name} v${searchResult.license.version.a}")
                licenseValueLabel?.text = license
            }
            // Order matters here: the legalese label is first pinned below the license or warning
            // row, then the icon is pinned beside whichever legal row exists, then the QR code is
            // pinned below the lowest of them.
            anchorLegaleseLabel()
            anchorLegalIcon()

            val qrCodeImage = lazyInitQrCodeImage(this)
            anchorQrCodeImage()

            // The QR code encodes the result's URL, so scanning it opens the same address on
            // another device.
            qrCodeImage.setTextToEncode(searchResult.url)

            val siv = lazyInitIdValueLabel(this)
            siv.text = uuid

            // For Path10-related uuids, the report button is disabled and the legalese label is
            // not built.
            val isPath10RelatedId = SetupUtils.isPath10RelatedUuid(uuid)
            val reportButton = lazyInitReportButton(this)
            reportButton.isEnabled = !isPath10RelatedId

            val ssvl = lazyInitSortScoreValueLabel(this)
            // Shows the result's ranking formatted to 3 decimal places through
            // AppProperties.format.
            ssvl.text = AppProperties.format(searchResult.ranking, 3)

            // The added row shows the formatted date, two spaces, then a parenthesised number
            // built from the same timestamp.
            val adts = DateTimeUtils.getDateTimeStringForTimestamp(searchResult.firstAddedTimestamp)
            val adspts = searchResult.firstAddedTimestamp * 60

            val aDiff = adts + "  (" + adspts + ')'

            val aslv = lazyInitAddedValueLabel(this)
            aslv.text = aDiff

            val lmts = searchResult.lastModifiedTimestamp
            // Uses the absolute gap between the two timestamps. For example, added 1000 and
            // modified 1250 gives 250, so the row shows "--"; modified 1400 gives 400, so the date
            // is shown.
            val diff = abs(lmts-searchResult.firstAddedTimestamp)

            if (diff > 300) { // only show a modification time when it differs noticeably from the added time
                val mdts = DateTimeUtils.getDateTimeStringForTimestamp(searchResult.lastModifiedTimestamp)
                val mdspts = searchResult.lastModifiedTimestamp * 60
                val mDiff = mdts + "  (" + mdspts + ')'
                val mslv = lazyInitModifiedValueLabel(this)
                mslv.text = mDiff
            }
            else {
                val mslv = lazyInitModifiedValueLabel(this)
                mslv.text = "--"
            }

            // Fully qualified name, because the imported TextUtils belongs to a different package.
            val ocs = net.peldenex.momiji.app.ui.util.TextUtils.getObjectionableContentSummary(searchResult)
            val oclv = lazyInitObjectionableContentsValueLabel(this)
            oclv.text = ocs

            // Queued with invokeLater, so the resize message goes out only after the current
            // event, including these text and constraint changes, has finished.
            SwingUtilities.invokeLater {
                PubSubHub.sendBasicMessage(net.peldenex.momiji.pubsub.PubSubTopics.appDidResizeInfoPanel)
            }
        }
    }

    /**
     * Clears and rebuilds the tag row for the current result. Each tag becomes its own TagView,
     * and WrapLayout wraps them onto new lines. Two tags, for example, give two views with a 3
     * pixel vertical gap. A null or empty tag list gives a single bordered "None" label with no
     * vertical gap.
     */
    private fun setTags() {
        val tagsPanel = lazyInitTagsPanel(this)

        // Without this, tags from the previous result would stay next to the new ones.
        tagsPanel.removeAll()

        val tags = searchResult?.tags

        if (tags != null && tags.isNotEmpty()) {
            val vgap = 3
            val layout = tagsPanel.layout as WrapLayout
            layout.vgap = vgap
            val iterator = tags.iterator()
            while (iterator.hasNext()) {
                val tagValue = iterator.next()
                val tagView = TagView()
                tagView.text = tagValue
                tagsPanel.add(tagView)
            }

        }
        else {
            val vgap = 0

            val layout = tagsPanel.layout as WrapLayout
            layout.vgap = vgap

            val t = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.webpage.no-tag-label", "None")
            // Uses the label's own foreground as the border colour, with radius 10, so the
            // placeholder looks like a tag.
            t.border = RoundedBorder(t.foreground, 10)
            t.verticalAlignment = SwingConstants.NORTH
            tagsPanel.add(t)
        }
    }

    /**
     * Built on first use and pinned to the top right corner, level with the title. Its click
     * handler reads associatedCallingCardUuid at the time of the click. If that is null or empty,
     * nothing is sent, so a click before the reply arrives does nothing.
     */
    private fun lazyInitOpenCallingCardButton(parent: JPanel): JButton {
        if (openCallingCardButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareToolBarButton("calling-card.svg", "text.info-panel.webpage.open-calling-card-button", "Open associated Calling Card...")
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, button, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, button, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            button.addActionListener {
                val uuid = associatedCallingCardUuid

                if (!uuid.isNullOrEmpty()) {
                    PubSubUserDidElectToViewCallingCardMessage(uuid).sendViaMainHub()
                }
            }
            openCallingCardButton = button
            parent.add(button)
        }

        return openCallingCardButton!!
    }

    /**
     * The title row, at the top of the layout chain. It is 24pt bold and wraps at word boundaries.
     * setValues may later move its right edge to make room for the Calling Card button.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (nameValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.wrapStyleWord = true
            label.font = Font(FontManager.preferredFont, Font.BOLD, 24)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            nameValueLabel = label
            parent.add(label)
        }

        return nameValueLabel!!
    }

    /**
     * Sits in the value column, one top margin below the title. The text comes from resources
     * only, so it never changes with the result.
     */
    private fun lazyInitTypeValueLabel(parent: JPanel): JTextArea {
        if (typeValueLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.type-value-label", "Web Page")
            val anchor = lazyInitNameValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, label, Constants.infoPanelWidth-Constants.infoPanelValueSectionWidth, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(label)
            typeValueLabel = label
        }

        return typeValueLabel!!
    }

    /**
     * Caption labels like this one are right-to-left, sit 10 pixels left of their value label, and
     * are centred on it vertically, 1 pixel higher. The same pattern repeats for the URL, ID, sort
     * score, added, modified and content rating captions.
     */
    private fun lazyInitTypeLabel(parent: JPanel): JTextArea {
        if (typeLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.type-label", "Type", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val anchor = lazyInitTypeValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            typeLabel = label
            parent.add(label)
        }

        return typeLabel!!
    }

    private fun lazyInitUrlLabel(parent: JPanel): JTextArea {
        if (urlLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.url-label", "URL", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val anchor = lazyInitUrlValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            urlLabel = label
            parent.add(label)
        }

        return urlLabel!!
    }

    /**
     * The tag container lines up with the URL value's left edge, 10 pixels below it. The very
     * large maximum height lets WrapLayout grow it for any number of tag lines. setTags relies on
     * this layout being a WrapLayout.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel {
        if (tagsPanel == null) {
            val panel = UserPreferenceAwarePanel()
            val wrapLayout = WrapLayout(FlowLayout.LEFT)
            panel.layout = wrapLayout
            panel.maximumSize = Dimension(Constants.infoPanelWidth, 50000)
            panel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            val anchor = lazyInitUrlValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 10, SpringLayout.SOUTH, anchor)
            parent.add(panel)
            tagsPanel = panel
        }

        return tagsPanel!!
    }
    /**
     * Aligned with the top of the tag panel, 4 pixels down, instead of centred, because the panel
     * can grow to several lines.
     */
    private fun lazyInitTagsLabel(parent: JPanel): JTextArea {
        if (tagsLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.tag-label", "Tags", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val anchor = lazyInitTagsPanel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 4, SpringLayout.NORTH, anchor)
            tagsLabel = label
            parent.add(label)
        }

        return tagsLabel!!
    }

    /**
     * Sits in the value column, 10 pixels below the type value. setValues fills its text with the
     * result URL.
     */
    private fun lazyInitUrlValueLabel(parent: JPanel): JTextArea {
        if (urlValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val anchor = lazyInitTypeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            parent.add(label)
            urlValueLabel = label
        }

        return urlValueLabel!!
    }

    /**
     * Spans the full width below the tags. The click sends its message from innerExecThreadPool
     * instead of the event thread. It reads searchResult when the task runs, and that must not be
     * null then.
     */
    private fun  lazyInitOpenButton(parent: JPanel): JButton {
        if (openButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.webpage.open-button", "Open in Browser...")
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)

            val anchor = lazyInitTagsPanel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, button, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, button, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, button, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            button.addActionListener {
                innerExecThreadPool.submit(Runnable {
                    PubSubUserDidElectToOpenSearchResultMessage(this.searchResult!!).sendViaMainHub()
                })
            }
            openButton = button
            parent.add(button)
        }

        return openButton!!
    }

    /**
     * Placed 10 pixels left of the privacy warning text, top-aligned with it.
     */
    private fun  lazyInitPrivacyWarningIcon(parent: JPanel): UserPreferenceAwareLabel {
        if (privacyWarningIcon == null) {
            val label = UserPreferenceAwareLabel("warning.svg")
            val anchor = lazyInitPrivacyWarningLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, anchor)
            parent.add(label)
            privacyWarningIcon = label
        }

        return privacyWarningIcon!!
    }

    /**
     * Small 11pt text, indented 50 pixels, one top margin below the open button. It is the
     * fallback anchor for the legal rows and the QR code.
     */
    private fun lazyInitPrivacyWarningLabel(parent: JPanel): JTextArea {
        if (privacyWarningLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.privacy-warning-label", "Clicking on the above button will open the web page.  Your privacy cannot be guaranteed once this happens.  Your query, the time of search, your location and username (if you are logged in to any SSO services) may be revealed.")
            label.wrapStyleWord = true
            val fontName = FontManager.preferredFont
            label.font = Font(fontName, Font.PLAIN, 11)
            val anchor = lazyInitOpenButton(parent)
            parentLayout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            privacyWarningLabel = label
            parent.add(label)
        }

        return privacyWarningLabel!!
    }

    /**
     * Returns null whenever the current result needs no license line, even if a label already
     * exists. Callers use that null to fall back to another anchor. When built, it sits 10 pixels
     * below the privacy warning, and setValues replaces its resource text with the filled
     * template.
     */
    private fun lazyInitLicenseValueLabel(parent: JPanel): JTextArea? {
        if (!isWarrantingLicenseDisplay()) { return null }

        if (licenseValueLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.license-value-label", "Various licenses")
            label.wrapStyleWord = true
            val fontName = FontManager.preferredFont
            label.font = Font(fontName, Font.PLAIN, 11)
            val anchor = lazyInitPrivacyWarningLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            licenseValueLabel = label
            parent.add(label)
        }

        return licenseValueLabel!!
    }

    /**
     * Uses the license label as its anchor, or the legalese label when there is no license label.
     * It returns null, and builds nothing, when neither exists.
     */
    private fun  lazyInitLegalIcon(parent: JPanel): JLabel? {
        val anchor = lazyInitLicenseValueLabel(parent) ?: lazyInitLegaleseLabel(parent)

        if (anchor == null) return null

        if (legalIcon == null) {
            val label = UserPreferenceAwareLabel("legal.svg")
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, anchor)
            parent.add(label)
            legalIcon = label
        }

        return legalIcon!!
    }

    /**
     * Re-pins the legalese label one top margin below the license row, or below the warning when
     * there is no license row. This replaces the 15 pixel gap set when the label was built. It
     * returns early when there is no legalese label. Any exception is printed and not thrown, so
     * setValues keeps going.
     */
    private fun anchorLegaleseLabel() {
        try {
            val anchor = lazyInitLicenseValueLabel(this) ?: lazyInitPrivacyWarningLabel(this)
            val label = lazyInitLegaleseLabel(this) ?: return
            val parentLayout = layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Pins the icon beside the legalese label, or beside the license label when there is no
     * legalese label. It returns without change when neither exists. This replaces the icon's
     * build-time anchor, which used the license label first.
     */
    private fun anchorLegalIcon() {
        try {
            val anchor: JTextArea = lazyInitLegaleseLabel(this) ?: lazyInitLicenseValueLabel(this) ?: return
            val label = lazyInitLegalIcon(this)
            val parentLayout = layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, anchor)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Re-pins the QR code one top margin below the lowest legal row that exists, replacing the 30
     * pixel gap from init, where no legal row existed yet.
     */
    private fun anchorQrCodeImage() {
        try {
            val label = lazyInitQrCodeImage(this)
            val anchor: JTextArea = lazyInitLegaleseLabel(this) ?: lazyInitLicenseValueLabel(this) ?: lazyInitPrivacyWarningLabel(this)
            val parentLayout = layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns null when there is no result or its uuid is Path10-related, so callers skip this
     * row. The first build happens inside setValues, because searchResult is still null during
     * init.
     */
    private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea? {
        if ((searchResult == null) || SetupUtils.isPath10RelatedUuid(searchResult!!.uuid.toString())) return null

        if (legaleseLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val fallbackText = "This web page is in no way or manner affiliated with ExampleCorp nor with ExampleApp."
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.legalese-label", fallbackText)
            label.wrapStyleWord = true
            val fontName = FontManager.preferredFont
            label.font = Font(fontName, Font.PLAIN, 11)

            val anchor = lazyInitLicenseValueLabel(parent) ?: lazyInitPrivacyWarningLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 15, SpringLayout.SOUTH, anchor)
            legaleseLabel = label
            parent.add(label)
        }

        return legaleseLabel!!
    }

    /**
     * The share button uses a MouseListener instead of an ActionListener because it needs the
     * click point. That point is turned into window coordinates: with the button at screen x 500,
     * the window at x 100 and a click at x 10 inside the button, the menu opens at x 410. The
     * panel must sit inside a MainWindow, or the cast throws ClassCastException.
     */
    private fun lazyInitShareButton(parent: JPanel): JButton {
        if (shareButton == null) {
            val parentLayout = parent.layout as SpringLayout
            val b = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.webpage.share-button", "Share")
            b.addMouseListener(object: MouseListener {
                override fun mouseClicked(e: MouseEvent) {
                    val window = SwingUtilities.getWindowAncestor(parent) as MainWindow
                    val x = e.x + (b.locationOnScreen.x - window.x)
                    val y = e.y + (b.locationOnScreen.y - window.y)
                    window.controller.openSharePopupMenuAt(x, y)
                }

                override fun mousePressed(e: MouseEvent) {

                }

                override fun mouseReleased(e: MouseEvent) {

                }

                override fun mouseEntered(e: MouseEvent) {

                }

                override fun mouseExited(e: MouseEvent) {

                }
            })
            b.minimumSize = Dimension(150, 30)
            b.preferredSize = Dimension(150, 30)
            val anchor = lazyInitOpenInMobileLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, b, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, b, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            shareButton = b
            parent.add(b)
        }

        return shareButton!!
    }

    /**
     * Sits at the right, level with the share button, below the mobile label. The click reads
     * searchResult on the event thread and needs it to be set. setValues disables this button for
     * Path10-related results.
     */
    private fun lazyInitReportButton(parent: JPanel): JButton {
        if (reportButton == null) {
            val b = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.webpage.report-button", "Report...")
            b.minimumSize = Dimension(150, 30)
            b.preferredSize = Dimension(150, 30)
            b.addActionListener {
                val searchResult = searchResult!!
                PubSubUserDidElectToReportSearchResultMessage(searchResult).sendViaMainHub()
            }
            val anchor = lazyInitOpenInMobileLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, b, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, b, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            parent.add(b)
            reportButton = b
        }

        return reportButton!!
    }

    /**
     * Full width, one top margin below the report button. The click runs on innerExecThreadPool
     * and sends nothing when there is no result or uuid. It needs search to be set, because it
     * reads search's uuid with a non-null assertion.
     */
    private fun lazyInitHideButton(parent: JPanel): JButton {
        if (hideButton == null) {
            val parentLayout = parent.layout as SpringLayout
            val b = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.webpage.hide-button", "Hide this web page", tracking = true)
            b.minimumSize = Dimension(150, 30)
            b.preferredSize = Dimension(150, 30)
            val anchor = lazyInitReportButton(parent)
            parentLayout.putConstraint(SpringLayout.WEST, b, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, b, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, b, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            b.addActionListener {
                innerExecThreadPool.submit(Runnable {
                    val result = searchResult
                    val uuid = result?.uuid

                    if ((result != null) && (uuid != null)) {
                        val uuidString = search!!.uuid.toString()
                        PubSubUserDidElectToHideSearchResultMessage(result, uuidString).sendViaMainHub()
                    }
                })
            }
            hideButton = b
            parent.add(b)
        }

        return hideButton!!
    }

    /**
     * Line wrapping is off, so the caption stays on one line, centred under the QR code and 10
     * pixels below it.
     */
    private fun lazyInitOpenInMobileLabel(parent: JPanel): JTextArea {
        if (openInMobileLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel( "text.info-panel.webpage.open-in-mobile-label", "Open on a mobile device")
            label.lineWrap = false
            label.wrapStyleWord = false
            val fontName = FontManager.preferredFont
            label.font = Font(fontName, Font.PLAIN, 11)
            val anchor = lazyInitQrCodeImage(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            openInMobileLabel = label
            parent.add(label)
        }

        return openInMobileLabel!!
    }

    /**
     * Centred across the panel. Its first anchor is chosen from whichever legal row exists when it
     * is built, and anchorQrCodeImage moves it after each result is set.
     */
    private fun lazyInitQrCodeImage(parent: JPanel): UserPreferenceAwareQrCodeLabel {
        if (qrCodeImage == null) {
            val parentLayout = parent.layout as SpringLayout
            val label = UserPreferenceAwareQrCodeLabel()
            val anchor = lazyInitLegaleseLabel(parent) ?: lazyInitLicenseValueLabel(parent) ?: lazyInitPrivacyWarningLabel(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 30, SpringLayout.SOUTH, anchor)
            qrCodeImage = label
            parent.add(label)
        }

        return qrCodeImage!!
    }

    /**
     * The separator between the action buttons and the metadata rows, drawn in the theme's faded
     * label colour for the current UI mode.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (metadataSeparator == null) {
            val separator = JSeparator()
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            separator.foreground = foreground
            val anchor = lazyInitHideButton(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, separator, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, separator, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, separator, Constants.uISectionTopMargin, SpringLayout.SOUTH, anchor)
            metadataSeparator = separator
            parent.add(separator)
        }

        return metadataSeparator!!
    }

    /**
     * Aligned to the separator's left edge, 10 pixels below it. It is the top of the metadata
     * value chain.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (metadataLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.webpage.metadata-label", "Metadata")
            val anchor = lazyInitMetadataSeparator(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            metadataLabel = label
            parent.add(label)
        }

        return metadataLabel!!
    }

    private fun  lazyInitIdLabel(parent: JPanel): JTextArea {
        if (idLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.id-label", "ID", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground

            val anchor = lazyInitIdValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            idLabel = label
            parent.add(label)
        }

        return idLabel!!
    }

    /**
     * The first metadata value row. It uses the value column offset and ends 20 pixels from the
     * right edge. Each later value row, for sort score, added, modified and content rating, is 10
     * pixels below the one before it.
     */
    private fun lazyInitIdValueLabel(parent: JPanel): JTextArea {
        if (idValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(foreground = Theme.Label.FadedLabelForeground)
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val anchor = lazyInitMetadataLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            idValueLabel = label
            parent.add(label)
        }
        return idValueLabel!!
    }

    private fun  lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (sortScoreLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.sort-score-label", "Sort score", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground

            val anchor = lazyInitSortScoreValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            sortScoreLabel = label
            parent.add(label)
        }

        return sortScoreLabel!!
    }

    /**
     * Chained below the ID value, so its caption must be built after it. lazyInitSortScoreLabel
     * handles that by building this label first.
     */
    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (sortScoreValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val anchor = lazyInitIdValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            sortScoreValueLabel = label
            parent.add(label)
        }

        return sortScoreValueLabel!!
    }

    private fun  lazyInitAddedLabel(parent: JPanel): JTextArea {
        if (addedLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.added-label", "Added", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground

            val anchor = lazyInitAddedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            addedLabel = label
            parent.add(label)
        }

        return addedLabel!!
    }

    /**
     * Shows the added date and the number that setValues builds from the same timestamp.
     */
    private fun lazyInitAddedValueLabel(parent: JPanel): JTextArea {
        if (addedValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val anchor = lazyInitSortScoreValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            addedValueLabel = label
            parent.add(label)
        }

        return addedValueLabel!!
    }

    private fun  lazyInitModifiedLabel(parent: JPanel): JTextArea {
        if (modifiedLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.modified-label", "Modified", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground

            val anchor = lazyInitModifiedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            modifiedLabel = label
            parent.add(label)
        }

        return modifiedLabel!!
    }

    /**
     * Shows the modified date, or "--" when the two timestamps are 300 or less apart.
     */
    private fun lazyInitModifiedValueLabel(parent: JPanel): JTextArea {
        if (modifiedValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val anchor = lazyInitAddedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            modifiedValueLabel = label
            parent.add(label)
        }

        return modifiedValueLabel!!
    }

    private fun  lazyInitObjectionableContentsLabel(parent: JPanel): JTextArea {
        if (objectionableContentLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.webpage.objectionable-content-label", "Content Rating", tracking = true)
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground

            val anchor = lazyInitObjectionableContentsValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)
            objectionableContentLabel = label
            parent.add(label)
        }

        return objectionableContentLabel!!
    }

    /**
     * The last row in the chain. setValues fills it with the content summary built from the
     * current result.
     */
    private fun lazyInitObjectionableContentsValueLabel(parent: JPanel): JTextArea {
        if (objectionableContentValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val uiMode = UIModeManager.uIMode
            val theme = UIModeManager.theme
            val foreground = theme.getFadedLabelForegroundColor(uiMode)
            label.foreground = foreground
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val anchor = lazyInitModifiedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            objectionableContentValueLabel = label
            parent.add(label)
        }

        return objectionableContentValueLabel!!
    }

    private fun isWarrantingLicenseDisplay(): Boolean {
        if (searchResult == null) return false

        val searchResult = searchResult!!
        val licenseType = searchResult.license.licenseType

        if (licenseType != LicenseType.Unassigned &&
            licenseType != LicenseType.PublicDomain &&
            licenseType != LicenseType.Copyrighted) {
            return true
        }

        return false
    }
}
