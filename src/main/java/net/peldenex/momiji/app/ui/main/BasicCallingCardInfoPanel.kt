/*
 * Shows the details of one calling-card search result in a side panel and turns the user's button
 * clicks into pub/sub messages. The constructor builds every child component once through the
 * lazyInit methods. Each of these creates its component on first call, places it with SpringLayout
 * constraints against an anchor that it lazily creates first, and caches it in a nullable field.
 * setSearch stores the search that produced the result, and setSearchResult stores the result and
 * calls setValues. setValues then fills the components on the event dispatch thread, rebuilds the
 * tags, adjusts the layout for cards whose uuid SetupUtils.isPath10RelatedUuid reports as related,
 * and publishes appDidResizeInfoPanel once the home page panel has been resized.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.util.LinkedHashSet
import java.util.TreeMap

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities

import kotlin.math.abs

import com.formdev.flatlaf.FlatClientProperties

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.TagView
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareQrCodeLabel
import net.peldenex.momiji.app.ui.custom.WrapLayout
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.DateTimeUtils
import net.peldenex.momiji.app.ui.util.SetupUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToHideSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub

/**
 * Fills its parent's area apart from a 10-pixel gap on the east side, and lays out its own
 * children top to bottom in one chain of SpringLayout anchors. The home page children live inside
 * homePagePanel, and everything else is placed directly on this panel.
 */
class BasicCallingCardInfoPanel(parent: JPanel) : InfoPanel() {

    /**
     * Only the hide button reads this, and it needs the search's uuid, so setSearch must be called
     * before a result can be hidden.
     */
    private var search: Search? = null
    /**
     * Every metadata value label starts this many pixels from the panel's west edge, so the value
     * column lines up. Each field name label is right-aligned 10 pixels to the left of it.
     */
    private val valueWestOffset = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth

    /**
     * Null until setSearchResult is called. While it is null, setValues does nothing and the open
     * and report buttons cannot send their messages.
     */
    private var searchResult: CallingCardResult? = null

    init {
        // The parent's SpringLayout, and a new SpringLayout for this panel
        var parentLayout = parent.layout as SpringLayout
        // Must be set before the lazyInit calls below, because each of them casts parent.layout to
        // SpringLayout.
        layout = SpringLayout()

        // Let the UI Mode determine the background color for this panel
        val uiMode = UIModeManager.getUIMode()
        background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)

        // Set the constraints for our panel with respect to the parent
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        // A constraint on the parent's east edge of 0 - 10 leaves a 10-pixel gap between this
        // panel and the parent's right side.
        parentLayout.putConstraint(SpringLayout.EAST, this, 0 - 10, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)

        // Because each lazyInit method creates its anchor first, the order of these calls matters
        // mainly for which parent each component is first attached to. A later call with any
        // parent returns the cached component unchanged.
        lazyInitNameValueLabel(this)
        lazyInitHomePageLabel(this)
        // The components from here down to the report button are created with homePagePanel as
        // their parent. Creating them earlier with this as the parent would place them outside the
        // home page box.
        var homePagePanel = lazyInitHomePagePanel(this)
        lazyInitUrlValueLabel(homePagePanel)
        lazyInitTagsPanel(homePagePanel)
        lazyInitOpenButton(homePagePanel)
        lazyInitOpenInMobileLabel(homePagePanel)
        lazyInitQrCodeImage(homePagePanel)
        lazyInitHideButton(homePagePanel)
        lazyInitReportButton(homePagePanel)

        // Creating the legal icon also creates the legalese label, because the icon is anchored to
        // that label.
        lazyInitLegalIcon(this)
        lazyInitLegaleseLabel(this)

        // The separator is first hung 40 pixels below the legalese label. setValues may later
        // re-anchor it under the home page panel instead.
        lazyInitMetadataSeparator(this)

        // Each name label call first creates its value label. Each value label in turn hangs below
        // the previous row, which builds the metadata rows from ID down to content rating.
        lazyInitMetadataLabel(this)
        lazyInitIdLabel(this)
        lazyInitIdValueLabel(this)
        lazyInitTierLabel(this)
        lazyInitTierValueLabel(this)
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
     * Only stores the search and does not refresh the display. It has to be called before the hide
     * button is used.
     */
    fun setSearch(search: Search): Unit {
        this.search = search
    }

    /**
     * Stores the result and redraws immediately. Because setValues throws when it is not on the
     * event dispatch thread, this must be called from the Swing thread.
     */
    fun setSearchResult(searchResult: CallingCardResult): Unit {
        this.searchResult = searchResult
        this.setValues()
    }

    /**
     * Copies every field of searchResult into its component. With a null result nothing changes,
     * so the panel keeps showing whatever it showed before.
     */
    override fun setValues() {

        // All component updates below touch Swing state, so the method refuses to run off the
        // event dispatch thread rather than risk a race.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        if (this.searchResult != null) {
            val uuid = this.searchResult!!.uuid.toString()
            // Decides both whether the report button is enabled and which layout variant is used
            // for the legal notice below.
            val isPath10Related = SetupUtils.isPath10RelatedUuid(uuid)
            val locale = LocaleManager.getPreferredLocale()
            // Called with this instead of homePagePanel. The label already exists from the
            // constructor, so the cached instance is returned and the parent argument is ignored.
            val urlValueLabel = lazyInitUrlValueLabel(this)
            val lang = EnvironmentUtils.getClosestSupportedLanguage()

            // A safe call is used here, although the constructor always creates this label before
            // any result can arrive.
            this.nameValueLabel?.let {
                it.text = TextUtils.getPreferredText(this.searchResult!!.titles, lang)
            }

            val homePagePanel = lazyInitHomePagePanel(this)
            // Builds a map from each homePage key to its URL so that getPreferredText can pick the
            // entry for lang, the same way it does for the titles. The TreeMap keeps the keys
            // sorted.
            val urls = TreeMap<String, String>()
            for ((key, value) in this.searchResult!!.homePage) {
                urls[key] = value.url
            }

            this.setTags()

            // The preferred URL text, once set on the label, is read back on the next line as the
            // QR code payload.
            urlValueLabel.text = TextUtils.getPreferredText(urls, lang);

            val qrCodeImage = lazyInitQrCodeImage(homePagePanel)
            // The QR code always encodes exactly what the URL label shows, so the two cannot
            // disagree.
            qrCodeImage.setTextToEncode(urlValueLabel.text)

            // disable the option of reporting this card
            val reportButton = lazyInitReportButton(homePagePanel)
            // Report is disabled only for cards related to path10, and it is enabled again for
            // every other card, because this assignment runs on each refresh.
            reportButton.isEnabled = !isPath10Related

            // If it's a path10 related card, then remove the legal info panel items
            if(isPath10Related) {
                // The icon and the legalese label are detached from the panel, but their fields
                // keep the old instances. The else branch uses that detached state to know it must
                // rebuild them.
                this.remove(this.legalIcon)
                this.remove(this.legaleseLabel)
                val parentLayout = this.layout as SpringLayout
                // With the legalese label gone, the separator is re-anchored 40 pixels below the
                // home page panel so that no empty gap is left where the notice was.
                parentLayout.putConstraint(SpringLayout.NORTH, lazyInitMetadataSeparator(this), 40, SpringLayout.SOUTH, lazyInitHomePagePanel(this))
            }
            else {
                // A legalese label with no parent means an earlier path10 card removed it. Both
                // fields are cleared so that lazyInitLegalIcon builds a fresh icon and label and
                // adds them back with their constraints.
                if (this.legaleseLabel?.parent == null) {
                    this.legalIcon = null
                    this.legaleseLabel = null
                    // This call re-creates the legalese label as well, because the icon's lazyInit
                    // uses that label as its anchor.
                    lazyInitLegalIcon(this)
                }
                val parentLayout = this.layout as SpringLayout
                // Points the separator back at the legalese label. The first branch may have moved
                // it, and putConstraint replaces the earlier NORTH constraint.
                parentLayout.putConstraint(SpringLayout.NORTH, lazyInitMetadataSeparator(this), 40, SpringLayout.SOUTH, lazyInitLegaleseLabel(this))
            }

            lazyInitIdValueLabel(this).text = uuid

            val tierLocation: String

            // Chooses a localisation key for the tier. Full and Charity have their own keys, and
            // every other tier value falls back to the basic label.
            tierLocation = when (this.searchResult!!.tier) {
                CallingCardCustomerTier.Full -> "calling-cards.full-tier-label"
                CallingCardCustomerTier.Charity -> "calling-cards.charity-tier-label"
                else -> "calling-cards.basic-tier-label"
            }

            // Passing homePagePanel makes no difference here, because the tier value label was
            // already created on this panel in the constructor.
            lazyInitTierValueLabel(homePagePanel).text = UIResourceUtil.getLocalizedText(tierLocation, locale, "")
            lazyInitSortScoreValueLabel(this).text = AppProperties.format(this.searchResult!!.ranking, 3)

            val adds = DateTimeUtils.getDateTimeStringForTimestamp(this.searchResult!!.firstAddedTimestamp)
            // The number in brackets is the timestamp multiplied by 60 and truncated to Int. For
            // example, a firstAddedTimestamp of 100 makes the label read "<date>  (6000)".
            val adspts = (this.searchResult!!.firstAddedTimestamp * 60).toInt()

            lazyInitAddedValueLabel(this).text = adds + "  (" + adspts + ")"

            // A modified date is shown only when it differs from the added date by more than 300
            // timestamp units. For example, added 1000 and modified 1200 differ by 200, so the
            // label shows "--".
            if (abs(this.searchResult!!.lastModifiedTimestamp - this.searchResult!!.firstAddedTimestamp) > 300) {
                val mds = DateTimeUtils.getDateTimeStringForTimestamp(this.searchResult!!.lastModifiedTimestamp)
                val mdspts = (this.searchResult!!.lastModifiedTimestamp * 60).toInt()

                lazyInitModifiedValueLabel(this).text = mds + "  (" + mdspts + ")"
            } else {
                lazyInitModifiedValueLabel(this).text = "--"
            }

            // The fully qualified name is needed because the core package's TextUtils is already
            // imported under that simple name.
            val ocs = net.peldenex.momiji.app.ui.util.TextUtils.getObjectionableContentSummary(this.searchResult!!)
            lazyInitObjectionableContentsValueLabel(this).text = ocs

            // The home page panel's contents such as URL text, tags and QR code have just changed,
            // so its layout and painting are refreshed before it is measured.
            homePagePanel.revalidate()
            homePagePanel.repaint()

            // Runs later on the event queue, so that the measurement sees the children after the
            // updates above. Listeners on appDidResizeInfoPanel are only told once the new size is
            // in place.
            SwingUtilities.invokeLater {
                // Both preferredSize and size are set, so that SpringLayout uses the new height
                // and the panel also takes it at once.
                val size = UIUtils.getRecommendedSize(homePagePanel, 0)
                homePagePanel.preferredSize = size
                homePagePanel.size = size

                PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
            }

        }

    }

    /**
     * Rebuilds the tags area from scratch on each refresh. It shows one TagView per distinct tag,
     * or a faded "None" label when no home page entry has tags.
     */
    private fun setTags() {
        var tagsPanel = lazyInitTagsPanel(this)
        // Without this, tags from the previously shown card would stay next to the new ones.
        tagsPanel.removeAll()

        // Removes duplicate tags across the per-language home pages while keeping the order in
        // which they first appear. For example, ["a","b"] followed by ["b","c"] gives a, b, c.
        var tags = LinkedHashSet<String>()

        for ((lang, homePage) in this.searchResult!!.homePage) {
            tags.addAll(homePage.tags)
        }

        if (tags.isNotEmpty()) {
            var layout = tagsPanel.layout as WrapLayout
            // Adds 3 pixels of vertical spacing so that wrapped rows of tag boxes do not touch.
            layout.vgap = 3

            for (tagValue in tags) {

                val tagView = TagView()
                tagView.text = tagValue
                tagsPanel.add(tagView)
            }
        } else {
            var layout = tagsPanel.layout as WrapLayout
            // Reset this back to zero since we aren't showing in tag boxes
            layout.vgap = 0

            // Create the label and style it faded
            var noneLabel = UIResourceUtil.getUserPreferenceAwareLabel("", "None")

            val uiMode = UIModeManager.getUIMode()
            noneLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)

            // Reset border/alignment
            noneLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            // Top alignment makes the text sit at the top of the tags area, in the same place
            // where the first row of tag boxes would start.
            noneLabel.verticalAlignment = JLabel.TOP

            // Now add the label
            tagsPanel.add(noneLabel)

        }

        // The set of children has changed, so WrapLayout has to run again to compute the number of
        // rows and the height.
        tagsPanel.revalidate()
        tagsPanel.repaint()
    }

    /**
     * The card title, shown as a wrapping text area so that long titles break onto several lines
     * instead of being cut off.
     */
    private var nameValueLabel: JTextArea? = null

    /**
     * The top row of the layout. It spans the panel between the shared section margins, and every
     * other component is anchored to it directly or through others.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (this.nameValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()

            // With word wrapping set, long titles break between words rather than in the middle of
            // a word.
            label.wrapStyleWord = true
            label.font = Font(FontManager.preferredFont, Font.BOLD, 24)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, 0 - Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)

            this.nameValueLabel = label
            parent.add(label)
        }

        return this.nameValueLabel!!
    }

    /**
     * The "Homepage" heading that sits between the title and the boxed home page section.
     */
    private var homePageLabel: JTextArea? = null

    /**
     * Placed 20 pixels below the title and left-aligned with it. Its right edge is a section
     * margin inside the title's right edge.
     */
    private fun lazyInitHomePageLabel(parent: JPanel): JTextArea {
        if (this.homePageLabel == null) {
            val parentLayout = parent.layout as SpringLayout

            val label =
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.home-page-label",
                    "Homepage", isLabel = true
                )
            label.font = Font(FontManager.preferredFont, Font.BOLD, 16)

            val anchor = lazyInitNameValueLabel(parent)

            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, 0 - Constants.uISectionRightMargin, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.SOUTH, anchor)

            this.homePageLabel = label
            parent.add(label)
        }

        return this.homePageLabel!!
    }

    /**
     * The boxed area that holds the URL, tags, open button, QR code and the hide and report
     * buttons. It has its own SpringLayout, so its children are constrained to it rather than to
     * this panel.
     */
    private var homePagePanel: JPanel? = null

    /**
     * The box hangs 10 pixels below the Homepage heading, left-aligned with it, and ends one
     * section margin from the parent's right edge.
     */
    private fun lazyInitHomePagePanel(parent: JPanel): JPanel {
        if (this.homePagePanel == null) {
            var panel = UserPreferenceAwarePanel(Theme.Label.ListBackground)
            // A FlatLaf style string draws the panel's border from the listed values instead of a
            // Swing Border object.
            panel.putClientProperty(FlatClientProperties.STYLE, "border: 10,10,10,10,,,15")

            val springLayout = SpringLayout()
            panel.layout = springLayout
            panel.minimumSize = Dimension(50, 500)
            panel.maximumSize = Dimension(50, 50000)

            val anchor = lazyInitHomePageLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, panel, 0 - Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 10, SpringLayout.SOUTH, anchor)

            parent.add(panel)
            this.homePagePanel = panel
        }

        return this.homePagePanel!!
    }

    /**
     * Shows the preferred home page URL, and its text is also what the QR code encodes.
     */
    private var urlValueLabel: JTextArea? = null

    /**
     * Sits at the top of the home page box with 10 pixels of inset on the west, east and north
     * sides.
     */
    private fun lazyInitUrlValueLabel(parent: JPanel): JTextArea {
        if (this.urlValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 16)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -1 * 10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.NORTH, parent)

            parent.add(label)
            this.urlValueLabel = label
        }

        return this.urlValueLabel!!
    }

    private var tagsPanel: JPanel? = null

    /**
     * WrapLayout lets the tag boxes flow left to right and continue on new rows. The maximum width
     * of infoPanelWidth limits how wide a row can become.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel {
        if (this.tagsPanel == null) {
            val panel = UserPreferenceAwarePanel(Theme.Label.ListBackground)

            val wrapLayout = WrapLayout(FlowLayout.LEFT)
            panel.layout = wrapLayout
            panel.maximumSize = Dimension(Constants.infoPanelWidth, 50000)
            panel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val anchor = lazyInitUrlValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout

            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, parent)
            // The tags sit 20 pixels below the URL and stretch to the box's right edge, so that
            // wrapping depends on the box width.
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 20, SpringLayout.SOUTH, anchor)

            parent.add(panel)
            this.tagsPanel = panel
        }

        return this.tagsPanel!!
    }

    private var openButton: JButton? = null

    /**
     * Spans the home page box with 10-pixel insets, 30 pixels below the tags.
     */
    private fun lazyInitOpenButton(parent: JPanel): JButton {
        if (this.openButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                key = "text.info-panel.calling-card.open-button",
                fallback = "Open in Browser...")
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)

            val anchor = lazyInitTagsPanel(parent)
            val parentLayout = parent.layout as SpringLayout

            parentLayout.putConstraint(SpringLayout.WEST, button, 10, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, button, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, button, 30, SpringLayout.SOUTH, anchor)

            button.addActionListener {
                // The message is sent from innerExecThreadPool instead of the Swing thread, so
                // whatever handles the open request does not block the UI. The task reads
                // searchResult when it runs, so a result must already have been set.
                innerExecThreadPool.submit(Runnable {
                    PubSubUserDidElectToOpenSearchResultMessage(this.searchResult!!).sendViaMainHub()
                })
            }

            this.openButton = button
            parent.add(button)
        }

        return this.openButton!!
    }

    private var reportButton: JButton? = null

    /**
     * Right-aligned 20 pixels below the mobile hint. It shares that anchor and offset with the
     * hide button, so the two sit on the same row at opposite edges.
     */
    private fun lazyInitReportButton(parent: JPanel): JButton {
        if (this.reportButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                key = "text.info-panel.calling-card.report-button",
                fallback = "Report..."
            )
            button.minimumSize = Dimension(125, 30)
            button.preferredSize = Dimension(125, 30)
            // Unlike the open and hide buttons, this sends its message directly on the event
            // dispatch thread. It requires searchResult to be set, and setValues disables the
            // button for path10-related cards.
            button.addActionListener {
                PubSubUserDidElectToReportSearchResultMessage(this.searchResult!!).sendViaMainHub()
            }

            val anchor = lazyInitOpenInMobileLabel(parent)
            val parentLayout = parent.layout as SpringLayout

            parentLayout.putConstraint(SpringLayout.EAST, button, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, button, 20, SpringLayout.SOUTH, anchor)

            parent.add(button)
            this.reportButton = button
        }

        return this.reportButton!!
    }

    private var hideButton: JButton? = null

    /**
     * Left-aligned on the same row as the report button. It is created as the default button
     * through isDefault = true.
     */
    private fun lazyInitHideButton(parent: JPanel): JButton {
        if (this.hideButton == null) {
            val parentLayout = parent.layout as SpringLayout

            val button = UIResourceUtil.getUserPreferenceAwareButton(
                key = "text.info-panel.calling-card.hide-button",
                fallback = "Hide", isDefault = true)
            button.minimumSize = Dimension(125, 30)
            button.preferredSize = Dimension(125, 30)

            val anchor = lazyInitOpenInMobileLabel(parent)

            parentLayout.putConstraint(SpringLayout.WEST, button, 10, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, button, 20, SpringLayout.SOUTH, anchor)

            button.addActionListener {
                // Sent from innerExecThreadPool. Nothing is sent while no result with a uuid is
                // set, but once one is set the search stored by setSearch must also be present.
                innerExecThreadPool.submit(Runnable {

                    val uuid = this.searchResult?.uuid
                    if (uuid != null) {
                        PubSubUserDidElectToHideSearchResultMessage(
                            this.searchResult!!,
                            this.search!!.uuid.toString()
                        ).sendViaMainHub()
                    }
                })
            }

            this.hideButton = button
            parent.add(button)
        }

        return this.hideButton!!
    }

    private var openInMobileLabel: JTextArea? = null

    /**
     * A one-line hint placed 10 pixels below the QR code and centred on it.
     */
    private fun lazyInitOpenInMobileLabel(parent: JPanel): JTextArea {
        if (this.openInMobileLabel == null) {
            val parentLayout = parent.layout as SpringLayout

            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.open-in-mobile-label",
                "Open on a mobile device")
            // Turning off both line and word wrapping keeps the hint on a single line, so the
            // centring against the QR code stays exact.
            label.lineWrap =  false
            label.wrapStyleWord = false
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitQrCodeImage(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.openInMobileLabel = label
            parent.add(label)
        }

        return this.openInMobileLabel!!
    }

    private var qrCodeImage: UserPreferenceAwareQrCodeLabel? = null

    /**
     * Centred horizontally on the open button and 20 pixels below it. Its content is set by
     * setTextToEncode in setValues.
     */
    private fun lazyInitQrCodeImage(parent: JPanel): UserPreferenceAwareQrCodeLabel {
        if (this.qrCodeImage == null) {
            val parentLayout = parent.layout as SpringLayout

            val label = UserPreferenceAwareQrCodeLabel()

            val anchor = lazyInitOpenButton(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.SOUTH, anchor)

            this.qrCodeImage = label
            parent.add(label)
        }

        return this.qrCodeImage!!
    }

    private var legalIcon: JLabel? = null

    /**
     * Sits 10 pixels to the left of the legalese text with matching top edges, inside the 50-pixel
     * indent that the legalese label leaves.
     */
    private fun lazyInitLegalIcon(parent: JPanel): JLabel {
        if (this.legalIcon == null) {

            // The icon is loaded from the "legal.svg" resource name through
            // UserPreferenceAwareLabel.
            val icon = UserPreferenceAwareLabel("legal.svg")

            val anchor = lazyInitLegaleseLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, icon, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, icon, 0, SpringLayout.NORTH, anchor)

            parent.add(icon)
            this.legalIcon = icon
        }

        return this.legalIcon!!
    }

    private var legaleseLabel: JTextArea? = null

    /**
     * The notice under the home page box. setValues removes it for path10-related cards and
     * rebuilds it for all other cards.
     */
    private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea {
        if (this.legaleseLabel == null) {

            val parentLayout = parent.layout as SpringLayout

            val fallbackText = "All contents listed above were provided by the owner of this calling card and not Path10."

            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.legalese-label", fallbackText)
            label.wrapStyleWord = true
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitHomePagePanel(parent)

            // Starts 50 pixels from the panel's west edge so that the icon fits in front of it,
            // and ends at the home page box's right edge.
            parentLayout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, 0, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 15, SpringLayout.SOUTH, anchor)

            this.legaleseLabel = label
            parent.add(label)
        }

        return this.legaleseLabel!!
    }

    private var metadataSeparator: JSeparator? = null

    /**
     * Separates the card content from the metadata rows. Its NORTH constraint is the only one that
     * setValues re-targets, depending on whether the legal notice is shown.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (this.metadataSeparator == null) {
            val separator = JSeparator()

            val uiMode = UIModeManager.getUIMode()
            separator.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)

            val anchor = lazyInitLegaleseLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, separator, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, separator, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, separator, 40, SpringLayout.SOUTH, anchor)

            this.metadataSeparator = separator
            parent.add(separator)
        }

        return this.metadataSeparator!!
    }

    private var metadataLabel: JLabel? = null

    /**
     * The metadata heading, 10 pixels below the separator and aligned with its left end.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (this.metadataLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "text.info-panel.calling-card.metadata-label",
                "Metadata")

            val anchor = lazyInitMetadataSeparator(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)
            parentLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, anchor)

            this.metadataLabel = label
            parent.add(label)
        }

        return this.metadataLabel!!
    }

    private var idLabel: JTextArea? = null

    /**
     * The "ID" name label is right-aligned into the gap before the value column. RIGHT_TO_LEFT
     * orientation keeps its text against its right edge.
     */
    private fun lazyInitIdLabel(parent: JPanel): JTextArea {
        if (this.idLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.id-label",
                "ID", isLabel = true)

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitIdValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            // Centring on the value with a -1 offset sets the bold name 1 pixel above the value's
            // vertical centre.
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.idLabel = label
            parent.add(label)
        }

        return this.idLabel!!
    }

    private var idValueLabel: JTextArea? = null

    /**
     * The first value row, 10 pixels below the metadata heading. It spans from valueWestOffset to
     * 20 pixels before the panel's right edge.
     */
    private fun lazyInitIdValueLabel(parent: JPanel): JTextArea {
        if (this.idValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                fallback = Theme.Label.FadedLabelForeground
            )
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitMetadataLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.idValueLabel = label
            parent.add(label)
        }

        return this.idValueLabel!!
    }

    private var tierLabel: JTextArea? = null

    private fun lazyInitTierLabel(parent: JPanel): JTextArea {
        if (this.tierLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.tier-label",
                "Tier", isLabel = true
            )

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitTierValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.tierLabel = label
            parent.add(label)
        }

        return this.tierLabel!!
    }

    private var tierValueLabel: JTextArea? = null

    /**
     * This row hangs below the ID name label, not below the ID value. Creating it therefore also
     * creates the whole ID row above it.
     */
    private fun lazyInitTierValueLabel(parent: JPanel): JTextArea {
        if (this.tierValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                fallback = Theme.Label.FadedLabelForeground
            )

            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitIdLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.tierValueLabel = label
            parent.add(label)
        }

        return this.tierValueLabel!!
    }

    private var sortScoreLabel: JTextArea? = null

    /**
     * Uses the same right-aligned name label pattern as the ID row, paired with the sort score
     * value.
     */
    private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (this.sortScoreLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.sort-score-label",
                "Sort score", isLabel = true
            )

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitSortScoreValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.sortScoreLabel = label
            parent.add(label)
        }

        return this.sortScoreLabel!!
    }

    private var sortScoreValueLabel: JTextArea? = null

    /**
     * 10 pixels below the tier value. setValues fills it with the ranking formatted by
     * AppProperties.format with 3 as the second argument.
     */
    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (this.sortScoreValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitTierValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.sortScoreValueLabel = label
            parent.add(label)
        }

        return this.sortScoreValueLabel!!
    }

    private var addedLabel: JTextArea? = null

    /**
     * Name label for the added date, right-aligned to the added value.
     */
    private fun lazyInitAddedLabel(parent: JPanel): JTextArea {
        if (this.addedLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.added-label",
                "Added", isLabel = true)

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitAddedValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.addedLabel = label
            parent.add(label)
        }

        return this.addedLabel!!
    }

    private var addedValueLabel: JTextArea? = null

    /**
     * 10 pixels below the sort score value. It shows the formatted date followed by the scaled
     * timestamp in brackets.
     */
    private fun lazyInitAddedValueLabel(parent: JPanel): JTextArea {
        if (this.addedValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitSortScoreValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.addedValueLabel = label
            parent.add(label)
        }

        return this.addedValueLabel!!
    }

    private var modifiedLabel: JTextArea? = null

    /**
     * Name label for the modified date, right-aligned to the modified value.
     */
    private fun lazyInitModifiedLabel(parent: JPanel): JTextArea {
        if (this.modifiedLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.modified-label",
                "Modified", isLabel = true
            )

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitModifiedValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.modifiedLabel = label
            parent.add(label)
        }

        return this.modifiedLabel!!
    }

    private var modifiedValueLabel: JTextArea? = null

    /**
     * 10 pixels below the added value. It shows "--" unless the modified and added timestamps are
     * more than 300 apart.
     */
    private fun lazyInitModifiedValueLabel(parent: JPanel): JTextArea {
        if (this.modifiedValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitAddedValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.modifiedValueLabel = label
            parent.add(label)
        }

        return this.modifiedValueLabel!!
    }

    private var objectionableContentLabel: JTextArea? = null

    /**
     * Name label for the content rating, and the last name label created in the constructor.
     */
    private fun lazyInitObjectionableContentsLabel(parent: JPanel): JTextArea {
        if (this.objectionableContentLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.objectionable-content-label",
                "Content Rating", isLabel = true
            )

            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.preferredFont, Font.BOLD, 11)
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())

            val anchor = lazyInitObjectionableContentsValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, anchor)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -1, SpringLayout.VERTICAL_CENTER, anchor)

            this.objectionableContentLabel = label
            parent.add(label)
        }

        return this.objectionableContentLabel!!
    }

    private var objectionableContentValueLabel: JTextArea? = null
    /**
     * The bottom row of the metadata, 10 pixels below the modified value. Its text is the summary
     * that getObjectionableContentSummary computes from the whole result.
     */
    private fun lazyInitObjectionableContentsValueLabel(parent: JPanel): JTextArea {
        if (this.objectionableContentValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(UIModeManager.getUIMode())
            label.font = Font(FontManager.preferredFont, Font.PLAIN, 11)

            val anchor = lazyInitModifiedValueLabel(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            this.objectionableContentValueLabel = label
            parent.add(label)
        }

        return this.objectionableContentValueLabel!!
    }
}
