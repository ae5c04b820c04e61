/*
 * Builds and fills a Swing side panel for one location search result: its title, type, tags,
 * coordinates, distance from the user, a map-opening button with privacy and licence notes, a QR
 * code of the map URL, share, report and hide actions, and a metadata block. The constructor
 * creates every control through lazyInit methods, and each of them first creates the control it is
 * anchored to, so the SpringLayout constraints form one top-to-bottom chain. setSearch and
 * setSearchResult store the data. setValues, which must run on the event dispatch thread, rewrites
 * the texts and re-anchors a few controls. Pub/sub messages re-run setValues after a language or
 * unit change, and the calling-card reply enables the calling-card button.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.ActionListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.util.UUID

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
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.properties.GeolocationProperties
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
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToHideSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToViewCallingCardMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.extra.Constants as CoreConstants
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics as CorePubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestCallingCardAssociatedWithUuidMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage
import net.peldenex.momijicore.services.MapOpenerFactory
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.LatLongUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The panel fills the parent it is given, whose layout must be a SpringLayout, and lays out its
 * own children with a second SpringLayout. Content appears only after setSearchResult. Until then,
 * clicking the open or report button would hit the !! on a null searchResult.
 */
class LocationInfoPanel(parent: JPanel) : InfoPanel(), PubSubSubscriber {
    companion object {
        /**
         * Added to the topics from the superclass in getTopicsOfInterest. A change to either
         * setting makes setValues run again, so the labels and the distance unit follow the new
         * preference. The calling-card reply enables the calling-card button.
         */
        val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.userDidModifyPreferredLanguageSetting,
            PubSubTopics.userDidModifyPreferredUnitsSetting,
            CorePubSubTopics.appDidRetrieveCallingCardAssociateWithUuid
        )
    }
    /**
     * Holds the calling-card uuid from the latest reply. setSearchResult clears it for each new
     * result, and the calling-card button's listener does nothing while it is null or empty.
     */
    private var associatedCallingCardUuid: String? = null
    /**
     * Sets the x offset, from the panel's west edge, where the value column starts. Value labels
     * are pinned here and their captions end 10 px to its left. For example, a panel width of 400
     * and a value section width of 250 put the values 150 px in.
     */
    private val valueWestOffset = Constants.infoPanelWidth-Constants.infoPanelValueSectionWidth;
    /**
     * Holds the result on display. It is set only by setSearchResult and is read by setValues,
     * setTags and the open, report and hide listeners.
     */
    private var searchResult: LocationResult? = null
   /* Dialogue & display name properties: */
   private var openCallingCardButton: JButton? = null

    /**
     * The bold 24-point title at the top. It wraps on word boundaries and anchors the rest of the
     * layout.
     */
    private var nameValueLabel: JTextArea? = null

    /**
     * Each caption/value pair is built from a caption that is right-aligned and pinned 10 px west
     * of its value, and a value that is pinned to valueWestOffset and stacked 10 px below the
     * value above it.
     */
    private var typeLabel: JTextArea? = null
    private var typeValueLabel: JTextArea? = null
    private var tagsLabel: JTextArea? = null
    private var tagsPanel: JPanel? = null
    private var latitudeLabel: JTextArea? = null
    private var latitudeValueLabel: JTextArea? = null
    private var longitudeLabel: JTextArea? = null
    private var longitudeValueLabel: JTextArea? = null
    private var distanceLabel: JTextArea? = null
    private var distanceValueLabel: JTextArea? = null

    /**
     * Map-opening section: the button, the QR code of the map URL, and the caption under the QR
     * code.
     */
    private var openButton: JButton? = null
    private var openInMobileLabel: JTextArea? = null
    private var qrCodeImage: UserPreferenceAwareQrCodeLabel? = null

    /**
     * Each notice below the open button has an icon pinned 10 px west of its text with the tops
     * aligned. The legalese text is filled in per result.
     */
    private var privacyWarningIcon: UserPreferenceAwareLabel? = null
    private var privacyWarningLabel: JTextArea? = null
    private var licenseValueLabel: JTextArea? = null
    private var legalIcon: UserPreferenceAwareLabel? = null
    private var legaleseLabel: JTextArea? = null

    /**
     * Action buttons. Share opens a popup menu, and report and hide publish pub/sub messages for
     * the current result.
     */
    private var shareButton: JButton? = null
    private var reportButton: JButton? = null
    private var hideButton: JButton? = null

    /**
     * Metadata block under a separator. Its captions and values use the theme's faded foreground
     * colour and an 11-point font.
     */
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
     * Set through setSearch. The hide button's listener needs it for the search uuid and
     * dereferences it with !!.
     */
    private var search: Search?= null
    /**
     * Runs on construction. It installs the layouts, builds every control once and registers with
     * the pub/sub hub.
     */
    init{
        // Casts the parent's layout, so a parent without a SpringLayout throws ClassCastException
        // here.
        val southLayout = parent.layout as SpringLayout
        val centerPanelLayout = SpringLayout()
        layout = centerPanelLayout
        // Pins all four edges of this panel to the parent's edges, so the panel takes the parent's
        // full area.
        southLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        southLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        southLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        southLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        // First call some of the lazyInit() methods which set up prerequisite values to other controls in the layout...
        lazyInitNameValueLabel(this)
        // The call order here does not decide positions, because each lazyInit creates its anchor
        // first and returns the stored control on later calls. For example, lazyInitTagsPanel at
        // this point creates the distance value label, which first creates the longitude and
        // latitude value labels.
        lazyInitTypeValueLabel(this)
        lazyInitTypeLabel(this)
        lazyInitTagsPanel(this)
        lazyInitTagsLabel(this)
        lazyInitLatitudeValueLabel(this)
        lazyInitLatitudeLabel(this)
        lazyInitLongitudeValueLabel(this)
        lazyInitLongitudeLabel(this)
        lazyInitDistanceLabel(this)
        lazyInitDistanceValueLabel(this)

        // Builds the lower half, in the same way, from the open button down through the privacy
        // and licence notes, the legalese, the QR code and its caption.
        lazyInitOpenButton(this)
        lazyInitOpenInMobileLabel(this)
        lazyInitQrCodeImage(this)
        lazyInitPrivacyWarningIcon(this)
        lazyInitPrivacyWarningLabel(this)
        lazyInitLegalIcon(this)
        lazyInitLicenseValueLabel(this)
        lazyInitLegaleseLabel(this)

        // Share and report both hang below the "open on mobile" caption, and hide sits below
        // report.
        lazyInitShareButton(this)
        lazyInitReportButton(this)
        lazyInitHideButton(this)

        // Each metadata value hangs below the previous one, down to the modified date, which is
        // the last control in the chain.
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

        // Registration goes last, so a message that arrives right away finds every control already
        // built.
        setUpSubscriptions()
    }

    /**
     * Stores the search the result came from. Only the hide button's message reads it.
     */
    fun setSearch(search: Search) {
        this.search = search
    }

    /**
     * Switches the panel to a new result. It resets the calling-card state, requests the card if
     * one is linked, and then refreshes every label through setValues, so it must run on the event
     * dispatch thread.
     */
    fun setSearchResult(searchResult: LocationResult) {
        this.searchResult = searchResult
        // Clears any uuid left by the previous result, so the calling-card button cannot open the
        // old card.
        associatedCallingCardUuid = null
        if (searchResult.isAssociatedToCallingCard) {
            // The button is shown, but stays disabled until the associated uuid is known.
            lazyInitOpenCallingCardButton(this).isEnabled = false
            lazyInitOpenCallingCardButton(this).isVisible = true
            val uuid = searchResult.uuid.toString()
            // Asks the app for the card linked to this result. The reply arrives in didReceive,
            // which stores the uuid and enables the button.
            PubSubAppDidRequestCallingCardAssociatedWithUuidMessage(uuid).sendViaMainHub()
        } else {
            // Results without a card hide the button. The first call here also creates it, since
            // the constructor does not.
            lazyInitOpenCallingCardButton(this).isVisible = false
        }
        setValues()

    }

    /**
     * Refreshes every text from searchResult and the current preferences. Language, units, map
     * opener and the user's location are all read fresh on each call, which is why the settings
     * handlers simply call it again. It does nothing until a result is set.
     */
    override fun setValues() {
        // Throws NotInUIThreadException off the event dispatch thread. This is why every caller
        // outside the UI thread wraps it in invokeLater.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        if (searchResult != null) {
            val searchResult = this.searchResult!!
            val searchResultId = searchResult.uuid.toString()

            val layout = layout as SpringLayout

            val appProperties = AppProperties.lazyLoadProperties()
            val preferredLocale = LocaleManager.getPreferredLocale()
            // Picks the supported language closest to the preferred locale. The title, map opener
            // name and owner name are all chosen in this language.
            val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)

            nameValueLabel?.let { nameValueLabel ->
                nameValueLabel.text = TextUtils.getPreferredText(this.searchResult!!.titles, preferredLanguage)
            }



// SHOW LOCATION INFO (LAT/LONG/DISTANCE/ACTION TO TAKE):
            val preferredMapOpenerId = appProperties.preferredMapOpenerId
            // The stored map opener id must parse as a UUID, or UUID.fromString throws
            // IllegalArgumentException, and the factory must return an opener, or the !! throws.
            val mapOpener = MapOpenerFactory.getMapOpener(UUID.fromString(preferredMapOpenerId))!!

            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            val preferredMapOpenerName = TextUtils.getPreferredText(mapOpener.names, languageCode)
            val fallbackText = "Open in <variable>..."
            // Loads the localized button text and then puts the opener's name in place of the
            // "<variable>" placeholder. This text overwrites whatever the button was created with.
            var text = UIResourceUtil.getLocalizedText("text.info-panel.location.open-button", preferredLocale, fallbackText)
            text = text.replace("<variable>", preferredMapOpenerName)
            lazyInitOpenButton(this).text = text

            // Rebuilds the tag chips for the current result before the coordinates are written.
            setTags()

            // Passes 7 as the precision to AppProperties.format for latitude and longitude, and 2
            // for the distance below.
            lazyInitLatitudeValueLabel(this).text = AppProperties.format(this.searchResult!!.latitude, 7)
            lazyInitLongitudeValueLabel(this).text  = AppProperties.format(this.searchResult!!.longitude, 7)

            var latLongText = ""
            val approxLocationLabel = UIResourceUtil.getLocalizedText("results.location.distance-approx", preferredLocale, "~")
            var distance: Double? = null
            // A new GeolocationProperties is read on every call, so a location saved since the
            // last refresh is picked up. If either coordinate is null, the distance stays null.
            val geolocationProperties = GeolocationProperties()
            val latitude = geolocationProperties.getLatitude()
            val longitude = geolocationProperties.getLongitude()
            if (latitude == null || longitude == null) {
                // Let the user know we don't know where they are:
                latLongText = "???"
                lazyInitDistanceValueLabel(this).text = latLongText
            } else {
                // Converts metres to kilometres. For example, a distance of 12345 m becomes 12.345
                // km.
                if (this.searchResult != null) {
                    // The following gives us a distance in meters:
                    val distanceInMeters = LatLongUtils.getDistanceBetween(latitude, longitude, this.searchResult!!.latitude, this.searchResult!!.longitude)
                    distance = distanceInMeters / 1000 // Convert to kilometers
                }
            }
            var distanceUnitOfMeasureLabel:String? = null
            val preferredUnits = appProperties.preferredUnits
            // Imperial is used only when a distance exists. The kilometre value is multiplied by
            // Constants.milesInOneKilometer and shown with the localized mile suffix after the
            // approximation mark.
            if (preferredUnits == SupportedUnitSystem.Imperial.setting && distance != null) {
                distanceUnitOfMeasureLabel = UIResourceUtil.getLocalizedText("results.location.distance-unit-imperial", preferredLocale,"mi")
                distance = distance * Constants.milesInOneKilometer
                latLongText = "$approxLocationLabel ${AppProperties.format(distance, 2)}$distanceUnitOfMeasureLabel"
            } else {
                // Covers the metric or any other units setting. The kilometre value is shown as
                // is, for example 12.345 formatted with precision 2 after "~". With no location,
                // the label reads "???".
                if (distance != null) {
                    distanceUnitOfMeasureLabel = UIResourceUtil.getLocalizedText("results.location.distance-unit-metric", preferredLocale,"km")
                    latLongText = "$approxLocationLabel ${AppProperties.format(distance, 2)}$distanceUnitOfMeasureLabel"
                } else {
                    latLongText = "???"
                }
            }
            lazyInitDistanceValueLabel(this).text = latLongText

            // The report button is disabled for results whose uuid SetupUtils.isPath10RelatedUuid
            // accepts, and re-enabled for all others.
            lazyInitReportButton(this).isEnabled = !SetupUtils.isPath10RelatedUuid(searchResultId)

            // The opener builds the URL for this result. The same URL is encoded into the QR code
            // below, so scanning it opens the same target as the button.
            val mapUrl = mapOpener.getUrlToOpen(this.searchResult!!)

            // Puts the result owner's name, in the chosen language, in place of "<variable>" in
            // the localized legalese text.
            val legalese = UIResourceUtil.getLocalizedText("text.info-panel.location.legalese-label", preferredLocale,
                "This location data is offered by <variable> and is in no way or manner affiliated with Examplesoft nor with Momiji.")
                .replace("<variable>", TextUtils.getPreferredText(this.searchResult!!.owner, languageCode))
            legaleseLabel?.let {
                it.text = legalese
            }

            val qrCode = lazyInitQrCodeImage(this)
            // Takes the first non-null label in this chain. After the constructor has run,
            // legaleseLabel is always set, so the QR code hangs 30 px below the legalese text and
            // the gap set when the QR code was created is replaced.
            val northHook = legaleseLabel ?: licenseValueLabel ?: privacyWarningLabel ?: lazyInitOpenButton(this)
            layout.putConstraint(SpringLayout.NORTH, qrCode, 30, SpringLayout.SOUTH, northHook)

            qrCode.setTextToEncode(mapUrl)

            val licenseType = this.searchResult!!.license.licenseType
            val hasLicenseInfo = licenseType != LicenseType.Unassigned && licenseType != LicenseType.PublicDomain && licenseType != LicenseType.Copyrighted
            if (hasLicenseInfo) {
                // Builds the licence id from the enum name and version.a. For example, a type
                // named N with version.a of 4 gives "N v4".
                val licenseIdString = "${this.searchResult!!.license.licenseType.name} v${this.searchResult!!.license.version.a}"
                val licenseValueLabelText = UIResourceUtil.getLocalizedText("text.info-panel.location.license-value-label", preferredLocale,
                    "Offered under <variable> license.")
                    .replace("<variable>", licenseIdString)
                licenseValueLabel?.let {
                    it.text = licenseValueLabelText
                }
                licenseValueLabel?.isVisible = true
                // Moves the legalese under whichever label is visible. With the licence line
                // hidden, it hangs directly under the privacy warning, so the hidden label leaves
                // no gap.
                layout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15, SpringLayout.SOUTH, licenseValueLabel)
            } else {
                licenseValueLabel?.isVisible = false
                layout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15, SpringLayout.SOUTH, privacyWarningLabel)
            }

            lazyInitIdValueLabel(this).text = this.searchResult!!.uuid.toString()
            lazyInitSortScoreValueLabel(this).text = AppProperties.format(this.searchResult!!.ranking, 3)
            val addedDateTime = DateTimeUtils.getDateTimeStringForTimestamp(this.searchResult!!.firstAddedTimestamp)
            // The added date label shows the formatted date and, in parentheses, the first-added
            // timestamp multiplied by 60.
            val addedDelta = (this.searchResult!!.firstAddedTimestamp * 60)
            lazyInitAddedValueLabel(this).text = "$addedDateTime  ($addedDelta)"

            // Only show modified date if it differs noticeably from first added.
            if (abs(this.searchResult!!.lastModifiedTimestamp - this.searchResult!!.firstAddedTimestamp) > 300) {
                val modifiedDateTime = DateTimeUtils.getDateTimeStringForTimestamp(this.searchResult!!.lastModifiedTimestamp)
                val modifiedDelta = (this.searchResult!!.lastModifiedTimestamp * 60)
                lazyInitModifiedValueLabel(this).text =  "$modifiedDateTime  ($modifiedDelta)"
            } else {
                lazyInitModifiedValueLabel(this).text = "--"
            }

            // Posts the resize notice as a later event on the event dispatch thread, after this
            // refresh and its constraint changes have finished.
            SwingUtilities.invokeLater {
                PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
            }
        }
    }

    /**
     * Rebuilds the tag row from scratch on each refresh, so chips from the previous result never
     * remain. Each tag becomes a TagView chip, and each tag value must be a String because of the
     * cast.
     */
    private fun setTags() {
        val tagsPanel = lazyInitTagsPanel(this)
        tagsPanel.removeAll()
        // A null result, null tags and an empty tag list all count as having no tags and show the
        // placeholder.
        val hasTags = searchResult?.tags?.isNotEmpty() == true
        if (hasTags) {
            (tagsPanel.layout as WrapLayout).apply { vgap = 3 }
            for (tagValue in this.searchResult!!.tags) {
                val tagView = TagView()
                tagView.text = tagValue as String
                tagsPanel.add(tagView)
            }
        } else {
            (tagsPanel.layout as WrapLayout).apply { vgap = 0 }
            val defaultLabelText = "None"
            // The placeholder is a localized label, "None" by default, drawn with a rounded border
            // in its own foreground colour to look like a chip.
            val text = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.location.no-tag-label", defaultLabelText)
            text.setBorder(RoundedBorder(text.foreground, 10))
            text.setVerticalAlignment(SwingConstants.TOP) // Align to the top
            tagsPanel.add(text)
        }
    }

    /**
     * Creates the calling-card button on first use and returns the same instance afterwards. It
     * sits in the top-right corner, level with the title. Clicks publish a view request only after
     * a reply has supplied a uuid.
     */
    private fun lazyInitOpenCallingCardButton(parent: JPanel): JButton {
        if (openCallingCardButton == null) {
            openCallingCardButton = UIResourceUtil.getUserPreferenceAwareToolBarButton("calling-card.svg", "text.info-panel.webpage.open-calling-card-button", "Open associated Calling Card...")
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, openCallingCardButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, openCallingCardButton, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            // Reads the uuid when clicked rather than when the button is built, so the button
            // always follows the latest reply.
            openCallingCardButton!!.addActionListener(ActionListener {
                val uuid = associatedCallingCardUuid
                if (!uuid.isNullOrEmpty()) {
                    PubSubUserDidElectToViewCallingCardMessage(uuid).sendViaMainHub()
                }
            })
            parent.add(openCallingCardButton)
        }
        return openCallingCardButton!!
    }

    /**
     * Creates the title label once. Every other control hangs, directly or through others, below
     * this label's south edge, so its height after wrapping pushes the whole layout down.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (nameValueLabel == null) {
            nameValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            nameValueLabel!!.setWrapStyleWord(true);
            nameValueLabel!!.setFont(Font(FontManager.preferredFont, Font.BOLD, 24))
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, nameValueLabel, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, nameValueLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, nameValueLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
            parent.add(nameValueLabel)
        }
        return nameValueLabel!!
    }

    /**
     * The type value uses a fixed localized text, "Location" by default, and is never updated by
     * setValues. It starts the value column 20 px under the title.
     */
    private fun lazyInitTypeValueLabel(parent: JPanel): JTextArea {
        if (typeValueLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "Location"
            typeValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.type-value-label", defaultText)
            val topLayoutControl = lazyInitNameValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, typeValueLabel, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, typeValueLabel, 20, SpringLayout.SOUTH, topLayoutControl)
            parent.add(typeValueLabel)
        }
        return typeValueLabel!!
    }

    /**
     * Right-to-left orientation keeps the caption's text against its east edge, which sits 10 px
     * left of the value. Its vertical centre sits 1 px above the value's centre.
     */
    private fun lazyInitTypeLabel(parent: JPanel): JTextArea {
        if (typeLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "Type"
            typeLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.type-label", defaultText, null, true)
            typeLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val layoutCompRef = lazyInitTypeValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.EAST, typeLabel, -10, SpringLayout.WEST, layoutCompRef)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, typeLabel, -1, SpringLayout.VERTICAL_CENTER, layoutCompRef)
            parent.add(typeLabel)
        }
        return typeLabel!!
    }

    /**
     * Tags wrap onto more rows when they do not fit the panel width. The maximum size caps the
     * width at the info panel width and leaves the height practically unbounded, so WrapLayout can
     * keep adding rows. The panel hangs 10 px under the distance value and starts at that value's
     * west edge.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel {
        if (tagsPanel == null) {
            // Tags wrap onto additional rows when they don't fit the panel width.
            val panel = UserPreferenceAwarePanel(Theme.Label.PaneBackground)
            val tagFlowLayout = WrapLayout(FlowLayout.LEFT)
            panel.setLayout(tagFlowLayout)
            panel.setMaximumSize(Dimension(Constants.infoPanelWidth, 50_000))
            panel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            val topLayoutControl = lazyInitDistanceValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, topLayoutControl)
            parentLayout.putConstraint(SpringLayout.EAST, panel, -10, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, panel, 10, SpringLayout.SOUTH, topLayoutControl)

            parent.add(panel)
            tagsPanel = panel
        }
        return tagsPanel!!
    }

    /**
     * Pinned 4 px below the panel's top instead of centred, so the caption lines up with the first
     * row of chips however many rows there are.
     */
    private fun lazyInitTagsLabel(parent: JPanel): JTextArea {
        if (tagsLabel == null) {
            val defaultText = "Tags"
            tagsLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.tag-label", defaultText, null, true)
            tagsLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val tagsPanel = lazyInitTagsPanel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, tagsLabel, -10, SpringLayout.WEST, tagsPanel)
            parentLayout.putConstraint(SpringLayout.NORTH, tagsLabel, 4, SpringLayout.NORTH, tagsPanel)
            parent.add(tagsLabel)
        }
        return tagsLabel!!
    }

    /**
     * The latitude caption, aligned to its value in the same way as the other captions.
     */
    private fun lazyInitLatitudeLabel(parent: JPanel): JTextArea {
        if (latitudeLabel == null) {
            val defaultText = "Latitude"
            latitudeLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.latitude-label", defaultText, null, true)
            latitudeLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val layoutComponentRef = lazyInitLatitudeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, latitudeLabel, -10, SpringLayout.WEST, layoutComponentRef)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, latitudeLabel, -1, SpringLayout.VERTICAL_CENTER, layoutComponentRef)
            parent.add(latitudeLabel)
        }
        return latitudeLabel!!
    }

    /**
     * The first coordinate row, 10 px under the type value and 20 px inside the east edge.
     */
    private fun lazyInitLatitudeValueLabel(parent: JPanel): JTextArea {
        if (latitudeValueLabel == null) {
            latitudeValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            latitudeValueLabel!!.setWrapStyleWord(true);
            val topControl = lazyInitTypeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, latitudeValueLabel, 0, SpringLayout.WEST, topControl)
            parentLayout.putConstraint(SpringLayout.EAST, latitudeValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, latitudeValueLabel, 10, SpringLayout.SOUTH, topControl)
            parent.add(latitudeValueLabel)
        }
        return latitudeValueLabel!!
    }

    /**
     * The longitude caption, aligned to its value in the same way as the other captions.
     */
    private fun lazyInitLongitudeLabel(parent: JPanel): JTextArea {
        if (longitudeLabel == null) {
            val defaultText = "Longitude"
            longitudeLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.longitude-label", defaultText, null, true)
            longitudeLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val layoutComponentRef = lazyInitLongitudeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, longitudeLabel, -10, SpringLayout.WEST, layoutComponentRef)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, longitudeLabel, -1, SpringLayout.VERTICAL_CENTER, layoutComponentRef)
            parent.add(longitudeLabel)
        }
        return longitudeLabel!!
    }

    /**
     * Stacked 10 px under latitude. The distance row hangs from this one.
     */
    private fun lazyInitLongitudeValueLabel(parent: JPanel): JTextArea {
        if (longitudeValueLabel == null) {
            longitudeValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            longitudeValueLabel!!.setWrapStyleWord(true);
            val topControl = lazyInitLatitudeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, longitudeValueLabel, 0, SpringLayout.WEST, topControl)
            parentLayout.putConstraint(SpringLayout.EAST, longitudeValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, longitudeValueLabel, 10, SpringLayout.SOUTH, topControl)
            parent.add(longitudeValueLabel)
        }
        return longitudeValueLabel!!
    }

    /**
     * The distance caption, aligned to its value in the same way as the other captions.
     */
    private fun lazyInitDistanceLabel(parent: JPanel): JTextArea {
        if (distanceLabel == null) {
            val defaultText = "Distance"
            distanceLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.distance-label", defaultText, null, true)
            distanceLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            val layoutComponentRef = lazyInitDistanceValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, distanceLabel, -10, SpringLayout.WEST, layoutComponentRef)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, distanceLabel, -1, SpringLayout.VERTICAL_CENTER, layoutComponentRef)
            parent.add(distanceLabel)
        }
        return distanceLabel!!
    }

    /**
     * Filled by setValues with an approximate distance or with "???" when the user's location is
     * unknown.
     */
    private fun lazyInitDistanceValueLabel(parent: JPanel): JTextArea {
        if (distanceValueLabel == null) {
            distanceValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val topControl = lazyInitLongitudeValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, distanceValueLabel, 0, SpringLayout.WEST, topControl)
            parentLayout.putConstraint(SpringLayout.EAST, distanceValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, distanceValueLabel, 10, SpringLayout.SOUTH, topControl)
            parent.add(distanceValueLabel)
        }
        return distanceValueLabel!!
    }


    /**
     * Creates the map-opening button, spanning the section margins, 20 px under the tag panel and
     * 30 px high. The initial label gets English and Japanese versions of the preferred opener's
     * name for its placeholder, and setValues later overwrites it.
     */
    private fun lazyInitOpenButton(parent: JPanel): JButton {
        if (openButton == null) {
            val parentLayout = parent.layout as SpringLayout
            val preferredMapOpenerId = AppProperties.lazyLoadProperties().preferredMapOpenerId
            val preferredMapUUID = UUID.fromString(preferredMapOpenerId)
            val mapOpener = MapOpenerFactory.getMapOpener(preferredMapUUID)!!
            val mapOpenerNames = mapOpener.names
            val defaultText = "Open in <variable>..."
            val variableTexts = mapOf(
                "<variable>" to mapOf(
                    CoreConstants.languageEnglish to TextUtils.getPreferredText(mapOpenerNames as Map<String?, String?>, CoreConstants.languageEnglish),
                    CoreConstants.languageJapanese to TextUtils.getPreferredText(mapOpenerNames, CoreConstants.languageJapanese)
                )
            )
            openButton = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "text.info-panel.location.open-button", defaultText,
                variableTexts
            )
            openButton!!.setMinimumSize(Dimension(100, 30))
            openButton!!.setPreferredSize(Dimension(100, 30))
            val topControl = lazyInitTagsPanel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, openButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, openButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, openButton, 20, SpringLayout.SOUTH, topControl)
            // Click handling requires setSearchResult to have run first, because the listener
            // dereferences searchResult with !! when the task runs.
            openButton!!.addActionListener(ActionListener {
                // Publish from a background thread rather than the UI thread.
                innerExecThreadPool.submit(Runnable {
                    PubSubUserDidElectToOpenSearchResultMessage(searchResult!!).sendViaMainHub()
                })
            })
            parent.add(openButton)
        }
        return openButton!!
    }

    /**
     * The icon sits 10 px west of the warning text, which starts 50 px in to leave room for it.
     */
    private fun lazyInitPrivacyWarningIcon(parent: JPanel): UserPreferenceAwareLabel {
        if (privacyWarningIcon == null) {
            privacyWarningIcon = UserPreferenceAwareLabel("warning.svg")
            val layoutReferenceComp = lazyInitPrivacyWarningLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, privacyWarningIcon, -10, SpringLayout.WEST, layoutReferenceComp)
            parentLayout.putConstraint(SpringLayout.NORTH, privacyWarningIcon, 0, SpringLayout.NORTH, layoutReferenceComp)
            parent.add(privacyWarningIcon)
        }
        return privacyWarningIcon!!
    }

    /**
     * Fixed localized warning in 11-point text, placed the section's top margin below the open
     * button.
     */
    private fun lazyInitPrivacyWarningLabel(parent: JPanel): JTextArea {
        if (privacyWarningLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "Clicking on the above button will open the location.  Your privacy cannot be guaranteed once this happens.  Your query, the time of search, your location and username (if you are logged in to any SSO services) may be revealed."
            privacyWarningLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.privacy-warning-label", defaultText)
            privacyWarningLabel!!.setWrapStyleWord(true);
            privacyWarningLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutReferenceComp = lazyInitOpenButton(parent)
            // The 50 px west inset is shared with the licence and legalese labels, which copy this
            // label's west edge.
            parentLayout.putConstraint(SpringLayout.WEST, privacyWarningLabel, 50, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, privacyWarningLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, privacyWarningLabel, Constants.uISectionTopMargin, SpringLayout.SOUTH, layoutReferenceComp)
            parent.add(privacyWarningLabel)
        }
        return privacyWarningLabel!!
    }

    /**
     * Created visible with generic text. setValues replaces the text and hides the label for
     * results without licence information.
     */
    private fun lazyInitLicenseValueLabel(parent: JPanel): JTextArea {
        if (licenseValueLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "Various licenses"
            licenseValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.license-value-label", defaultText)
            licenseValueLabel!!.setWrapStyleWord(true);
            licenseValueLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutReferenceControl = lazyInitPrivacyWarningLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, licenseValueLabel, 0, SpringLayout.WEST, layoutReferenceControl)
            parentLayout.putConstraint(SpringLayout.EAST, licenseValueLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, licenseValueLabel, 10, SpringLayout.SOUTH, layoutReferenceControl)
            parent.add(licenseValueLabel)
        }
        return licenseValueLabel!!
    }

    /**
     * Anchored to the licence label, so it keeps that label's position even while setValues hides
     * the licence text.
     */
    private fun lazyInitLegalIcon(parent: JPanel): JLabel {
        if (legalIcon == null) {
            legalIcon = UserPreferenceAwareLabel("legal.svg")
            val layoutReferenceControl = lazyInitLicenseValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, legalIcon, -10, SpringLayout.WEST, layoutReferenceControl)
            parentLayout.putConstraint(SpringLayout.NORTH, legalIcon, 0, SpringLayout.NORTH, layoutReferenceControl)
            parent.add(legalIcon)
        }
        return legalIcon!!
    }

    /**
     * Placed 10 px under the licence label at first. setValues re-anchors it under either the
     * licence or the privacy label for each result.
     */
    private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea {
        if (legaleseLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "This location data is offered by OWNER and is in no way or manner affiliated with Examplesoft nor with Momiji."
            legaleseLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.legalese-label", defaultText)
            legaleseLabel!!.setWrapStyleWord(true);
            legaleseLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutReferenceControl = lazyInitLicenseValueLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, legaleseLabel, 0, SpringLayout.WEST, layoutReferenceControl)
            parentLayout.putConstraint(SpringLayout.EAST, legaleseLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, legaleseLabel, 10, SpringLayout.SOUTH, layoutReferenceControl)
            parent.add(legaleseLabel)
        }
        return legaleseLabel!!
    }

    /**
     * Opens the share popup at the click point, converted to coordinates relative to the window.
     * The window ancestor must be a MainWindow, or the cast throws. It uses a mouse listener, so
     * only mouse clicks trigger it.
     */
    private fun lazyInitShareButton(parent: JPanel): JButton {
        if (shareButton == null) {
            val parentLayout = parent.layout as SpringLayout
            shareButton = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.location.share-button", "Share")
            shareButton!!.addMouseListener(object : MouseListener {
                override fun mouseClicked(e: MouseEvent?) {
                    val window = SwingUtilities.getWindowAncestor(parent) as MainWindow
                    val locationX = shareButton!!.locationOnScreen.x
                    val locationY = shareButton!!.locationOnScreen.y
                    val windowX = window.x
                    val windowY = window.y
                    // For example, a click 12 px into a button at screen x 500, in a window at
                    // screen x 100, gives x = 12 + (500 - 100) = 412.
                    val x = e!!.x + (locationX - windowX)
                    val y = e.y + (locationY - windowY)
                    window.controller.openSharePopupMenuAt(x, y)
                }
                override fun mousePressed(e: MouseEvent?) {}
                override fun mouseReleased(e: MouseEvent?) {}
                override fun mouseEntered(e: MouseEvent?) {}
                override fun mouseExited(e: MouseEvent?) {}
            });

            shareButton!!.setMinimumSize(Dimension(150, 30))
            shareButton!!.setPreferredSize(Dimension(150, 30))
            val layoutReferenceControl = lazyInitOpenInMobileLabel(parent)
            parentLayout.putConstraint(SpringLayout.WEST, shareButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, shareButton, Constants.uISectionTopMargin, SpringLayout.SOUTH, layoutReferenceControl)
            parent.add(shareButton)
        }
        return shareButton!!
    }

    /**
     * Sits on the right, 20 px under the QR caption, across from the share button. setValues
     * enables or disables it for each result.
     */
    private fun lazyInitReportButton(parent: JPanel): JButton {
        if (reportButton == null) {
            reportButton = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.location.report-button", "Report...")
            reportButton!!.setMinimumSize(Dimension(150, 30))
            reportButton!!.setPreferredSize(Dimension(150, 30))
            reportButton!!.addActionListener(ActionListener {
                PubSubUserDidElectToReportSearchResultMessage(searchResult!!).sendViaMainHub()
            })
            val layoutReferenceControl = lazyInitOpenInMobileLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, reportButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, reportButton, 20, SpringLayout.SOUTH, layoutReferenceControl)
            parent.add(reportButton)
        }
        return reportButton!!
    }

    /**
     * Spans the section margins under the report button and is styled as dangerous.
     */
    private fun lazyInitHideButton(parent: JPanel): JButton {
        if (hideButton == null) {
            val parentLayout = parent.layout as SpringLayout
            hideButton = UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.location.hide-button", "Hide this location", isDangerous = true)
            hideButton!!.setMinimumSize(Dimension(150, 30))
            hideButton!!.setPreferredSize(Dimension(150, 30))
            val layoutReferenceControl = lazyInitReportButton(parent)
            parentLayout.putConstraint(SpringLayout.WEST, hideButton, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, hideButton, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, hideButton, Constants.uISectionTopMargin, SpringLayout.SOUTH, layoutReferenceControl)
            hideButton!!.addActionListener(ActionListener {
                // Publish from a background thread rather than the UI thread.
                innerExecThreadPool.submit(Runnable {
                    // Publishes only when the current result has a uuid. The message also needs
                    // the search uuid, so setSearch must have been called first.
                    searchResult?.uuid?.let {
                        PubSubUserDidElectToHideSearchResultMessage(searchResult!!, search!!.uuid.toString()).sendViaMainHub()
                    }
                })
            })
            parent.add(hideButton)
        }
        return hideButton!!
    }

    /**
     * Line wrapping is off, so the caption keeps its natural one-line width and stays centred
     * under the QR code.
     */
    private fun lazyInitOpenInMobileLabel(parent: JPanel): JTextArea {
        if (openInMobileLabel == null) {
            val parentLayout = parent.layout as SpringLayout
            val defaultText = "Open on a mobile device"
            openInMobileLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.open-in-mobile-label", defaultText)
            openInMobileLabel!!.lineWrap = false
            openInMobileLabel!!.setWrapStyleWord(false)
            openInMobileLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutOffComp = lazyInitQrCodeImage(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, openInMobileLabel, 0, SpringLayout.HORIZONTAL_CENTER, layoutOffComp)
            parentLayout.putConstraint(SpringLayout.NORTH, openInMobileLabel, 10, SpringLayout.SOUTH, layoutOffComp)
            parent.add(openInMobileLabel)
        }
        return openInMobileLabel!!
    }

    /**
     * Centred horizontally in the panel. It starts the section's top margin under the legalese,
     * and setValues later moves it to 30 px under its hook. The share and report rows hang from
     * its caption.
     */
    private fun lazyInitQrCodeImage(parent: JPanel): UserPreferenceAwareQrCodeLabel {
        if (qrCodeImage == null) {
            val parentLayout = parent.layout as SpringLayout
            qrCodeImage = UserPreferenceAwareQrCodeLabel()
            val layoutRefComp = lazyInitLegaleseLabel(parent) ?: lazyInitOpenButton(parent)
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, qrCodeImage, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, qrCodeImage, Constants.uISectionTopMargin, SpringLayout.SOUTH, layoutRefComp)
            parent.add(qrCodeImage)
        }
        return qrCodeImage!!
    }

    /**
     * Reads the faded colour from the current theme and UI mode when the separator is created. It
     * spans the panel with 20 px insets, 20 px under the hide button.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (metadataSeparator == null) {
            metadataSeparator = JSeparator()
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val separatorForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            metadataSeparator!!.foreground = separatorForegroundColor
            val layoutControlRef = lazyInitHideButton(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, metadataSeparator, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, metadataSeparator, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, metadataSeparator, 20, SpringLayout.SOUTH, layoutControlRef)
            parent.add(metadataSeparator)
        }
        return metadataSeparator!!
    }

    /**
     * Heading for the metadata rows, left-aligned with the separator.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (metadataLabel == null) {
            val defaultText = "Metadata"
            metadataLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.location.metadata-label", defaultText)
            val layoutRefComp = lazyInitMetadataSeparator(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.NORTH, metadataLabel, 10, SpringLayout.SOUTH, layoutRefComp)
            parentLayout.putConstraint(SpringLayout.WEST, metadataLabel, 0, SpringLayout.WEST, layoutRefComp)
            parent.add(metadataLabel)
        }
        return metadataLabel!!
    }

    /**
     * Metadata captions are bold 11-point text in the faded colour, otherwise aligned like the
     * captions above.
     */
    private fun lazyInitIdLabel(parent: JPanel): JTextArea {
        if (idLabel == null) {
            val defaultText = "ID"
            idLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.id-label", defaultText, null, true)
            idLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            idLabel!!.setFont(Font(FontManager.preferredFont, Font.BOLD, 11))
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            idLabel!!.foreground = fadedForegroundColor
            val layoutForComp = lazyInitIdValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, idLabel, -10, SpringLayout.WEST, layoutForComp)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, idLabel, -1, SpringLayout.VERTICAL_CENTER, layoutForComp)
            parent.add(idLabel)
        }
        return idLabel!!
    }

    /**
     * Shows the result uuid in faded 11-point text and starts the metadata value column under the
     * heading.
     */
    private fun lazyInitIdValueLabel(parent: JPanel): JTextArea {
        if (idValueLabel == null) {
            idValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            idValueLabel!!.foreground = fadedForegroundColor
            idValueLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutFromComp = lazyInitMetadataLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, idValueLabel, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, idValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, idValueLabel, 10, SpringLayout.SOUTH, layoutFromComp)
            parent.add(idValueLabel)
        }
        return idValueLabel!!
    }

    /**
     * Caption for the sort score row.
     */
    private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (sortScoreLabel == null) {
            val defaultText = "Sort score"
            sortScoreLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.sort-score-label", defaultText, null, true)
            sortScoreLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            sortScoreLabel!!.setFont(Font(FontManager.preferredFont, Font.BOLD, 11))
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            sortScoreLabel!!.foreground = fadedForegroundColor
            val layoutFromComp = lazyInitSortScoreValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, sortScoreLabel, -10, SpringLayout.WEST, layoutFromComp)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, sortScoreLabel, -1, SpringLayout.VERTICAL_CENTER, layoutFromComp)
            parent.add(sortScoreLabel)
        }
        return sortScoreLabel!!
    }

    /**
     * Shows the ranking formatted with precision 3, for example.
     */
    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (sortScoreValueLabel == null) {
            sortScoreValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            sortScoreValueLabel!!.foreground = fadedForegroundColor
            sortScoreValueLabel!!.setFont(Font(FontManager.preferredFont, Font.PLAIN, 11))
            val layoutReferenceControl = lazyInitIdValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, sortScoreValueLabel, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, sortScoreValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, sortScoreValueLabel, 10, SpringLayout.SOUTH, layoutReferenceControl)
            parent.add(sortScoreValueLabel)
        }
        return sortScoreValueLabel!!
    }

    /**
     * Caption for the date the result was first added.
     */
    private fun lazyInitAddedLabel(parent: JPanel): JTextArea {
        if (addedLabel == null) {
            val defaultText = "Added"
            addedLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.added-label", defaultText, null, true)
            addedLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            addedLabel!!.setFont(Font(FontManager.preferredFont, Font.BOLD, 11))
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            addedLabel!!.foreground = fadedForegroundColor
            val layoutForComp = lazyInitAddedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, addedLabel, -10, SpringLayout.WEST, layoutForComp)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, addedLabel, -1, SpringLayout.VERTICAL_CENTER, layoutForComp)
            parent.add(addedLabel)
        }
        return addedLabel!!
    }

    /**
     * Shows the first-added date, with the timestamp multiplied by 60 in parentheses.
     */
    private fun lazyInitAddedValueLabel(parent: JPanel): JTextArea {
        if (addedValueLabel == null) {
            addedValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val fadedForegroundColor = theme.getFadedLabelForegroundColor(uiMode)
            addedValueLabel!!.foreground = fadedForegroundColor
            addedValueLabel!!.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val fromLayoutComp = lazyInitSortScoreValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, addedValueLabel, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, addedValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, addedValueLabel, 10, SpringLayout.SOUTH, fromLayoutComp)
            parent.add(addedValueLabel)
        }
        return addedValueLabel!!
    }

    /**
     * Caption for the last-modified row.
     */
    private fun lazyInitModifiedLabel(parent: JPanel): JTextArea {
        if (modifiedLabel == null) {
            val defaultText = "Modified"
            modifiedLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.location.modified-label", defaultText, null, true)
            modifiedLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            modifiedLabel!!.setFont(Font(FontManager.preferredFont, Font.BOLD, 11))
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val foregroundColor = theme.getFadedLabelForegroundColor(uiMode)
            modifiedLabel!!.foreground = foregroundColor
            val layoutForComp = lazyInitModifiedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, modifiedLabel, -10, SpringLayout.WEST, layoutForComp)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, modifiedLabel, -1, SpringLayout.VERTICAL_CENTER, layoutForComp)
            parent.add(modifiedLabel)
        }
        return modifiedLabel!!
    }

    /**
     * The last control in the chain. It shows "--" when the modified and added times are within
     * 300 of each other.
     */
    private fun lazyInitModifiedValueLabel(parent: JPanel): JTextArea {
        if (modifiedValueLabel == null) {
            modifiedValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val theme = UIModeManager.getTheme()
            val uiMode = UIModeManager.getUIMode()
            val foregroundColor = theme.getFadedLabelForegroundColor(uiMode)
            modifiedValueLabel!!.foreground = foregroundColor
            modifiedValueLabel!!.font = Font(FontManager.preferredFont, Font.PLAIN, 11)
            val fromCompRef = lazyInitAddedValueLabel(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, modifiedValueLabel, valueWestOffset, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, modifiedValueLabel, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, modifiedValueLabel, 10, SpringLayout.SOUTH, fromCompRef)
            parent.add(modifiedValueLabel)
        }
        return modifiedValueLabel!!
    }

    // ==================================================================================
    // BEGIN PubSubSubscriber METHODS:
    // ----------------------------------------------------------------------------------
    override fun setUpSubscriptions() {
        // Registers this panel with the hub. The hub then uses getTopicsOfInterest to route
        // messages to didReceive.
        PubSubHub.add(this)
    }

    /**
     * Returns a new set each time. It merges the superclass topics with this panel's own topics,
     * and duplicates collapse because it is a set.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        // Starts from the superclass topics, so handlers that InfoPanel relies on keep receiving
        // their messages.
        val topics = super.getTopicsOfInterest() // get parent subscription topics
        val toi : MutableSet<PubSubTopic> = HashSet()
        toi.addAll(topics)
        toi.addAll(Companion.topicsOfInterest)
        return toi
    }

    /**
     * Returns true for the two setting topics and the calling-card reply handled here. Every other
     * topic is passed on to the superclass.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == CorePubSubTopics.appDidRetrieveCallingCardAssociateWithUuid) {
            // Reads the uuid here, on the delivering thread, and applies it on the event dispatch
            // thread. A reply with no card gives a null uuid, which keeps the button disabled.
            val uuid = (message as PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage).callingCard?.uuid?.toString()
            SwingUtilities.invokeLater {
                associatedCallingCardUuid = uuid
                lazyInitOpenCallingCardButton(this).isEnabled = uuid != null
            }
            return true
        }
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }
        if (topic == PubSubTopics.userDidModifyPreferredUnitsSetting) {
            handleUserDidModifyPreferredUnitsSetting(message)
            return true
        }
        return super.didReceive(message)
    }

    /**
     * The message content is not used. The refresh re-reads the preferred locale itself, and
     * invokeLater moves it onto the UI thread that setValues requires.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        SwingUtilities.invokeLater {
            setValues()
        }
    }

    /**
     * Like the language handler, this one re-runs setValues on the UI thread, which reads the
     * units from AppProperties again and switches between km and mi.
     */
    private fun handleUserDidModifyPreferredUnitsSetting(message: PubSubMessage) {
        SwingUtilities.invokeLater {
            setValues()
        }
    }



    // ----------------------------------------------------------------------------------
    // END PubSubSubscriber METHODS
    // ==================================================================================
}
