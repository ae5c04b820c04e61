/*
 * Builds and fills a Swing panel that shows one calling card search result: a favicon and name, a
 * home page box with the URL, tags, an open button, a QR code and hide and report buttons, an
 * about box with images, a links box, a legal notice and a metadata grid. Each child component
 * comes from a lazyInit method that, on its first call, creates it, pins it in SpringLayout to an
 * anchor obtained from another lazyInit call, adds it to the parent and caches it in a field, so
 * one call builds its whole anchor chain and later calls just return the cached component. The
 * constructor builds the layout top to bottom. setSearchResult stores a result and calls
 * setValues, which must run on the event dispatch thread; it rewrites the texts, rebuilds the tag,
 * image and link children, then defers resizing and publishes appDidResizeInfoPanel.
 * Panel-dimension messages from the pub/sub hub trigger a similar resize of the about and images
 * panels.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.util.TreeMap

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.CallingCardImagePanel
import net.peldenex.momiji.app.ui.custom.CallingCardLinkPanel
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.custom.TagView
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareQrCodeLabel
import net.peldenex.momiji.app.ui.custom.WrapLayout
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.CollectionUtils
import net.peldenex.momiji.app.ui.util.DateTimeUtils
import net.peldenex.momiji.app.ui.util.SetupUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidUpdatePanelDimensionsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.FiftyList
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubTopic

/**
 * Keeps the current Search and CallingCardResult plus one nullable field per child component. The
 * constructor fills every component field except imagesPanel, which is created the first time
 * setValues or the dimension handler asks for it. Once a component field is set, its lazyInit
 * method ignores the parent argument and returns the cached component.
 */
class FullCallingCardInfoPanel(parent: JPanel) : InfoPanel() {
    /**
     * Public to read but written only through setSearch; nothing in this panel's rendering depends
     * on it.
     */
    var search: Search? = null
        private set
    /**
     * Left offset shared by every metadata value label, so all values start in one column; for
     * example, with a panel width of 400 and a value section width of 250, the values begin 150
     * pixels from the panel's west edge.
     */
    private val valueWestOffset = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth
    /**
     * The card being shown; while it is null, setValues does nothing and the components keep their
     * texts.
     */
    var searchResult: CallingCardResult? = null
        private set
    private var nameValueLabel: JTextArea? = null
    /**
     * Icon file the favicon label starts with; setSearchResult resets it to the same generic globe
     * before each new card, and its current value seeds the reference handed to the favicon
     * caching task.
     */
    private var faviconFilename = "globe.svg"
    private var favicon: UserPreferenceAwareLabel? = null
    private var homePageLabel: JTextArea? = null
    private var homePagePanel: JPanel? = null
    private var urlValueLabel: JTextArea? = null
    private var tagsPanel: JPanel? = null
    private var openButton: JButton? = null
    private var openInMobileLabel: JTextArea? = null
    private var qrCodeImage: UserPreferenceAwareQrCodeLabel? = null
    private var hideButton: JButton? = null
    private var reportButton: JButton? = null
    private var aboutLabel: JTextArea? = null
    private var aboutPanel: JPanel? = null
    private var aboutValueLabel: JTextArea? = null
    /**
     * Created lazily on first use by setValues or handleAppDidUpdatePanelDimensions rather than in
     * the constructor, and always placed inside aboutPanel.
     */
    private var imagesPanel: JPanel? = null
    private var linksLabel: JTextArea? = null
    private var linksPanel: JPanel? = null
    /**
     * legalIcon and legaleseLabel are removed for flagged cards and set back to null later, so
     * code must not assume either is still attached to this panel.
     */
    private var legalIcon: JLabel? = null
    private var legaleseLabel: JTextArea? = null
    /**
     * Its NORTH constraint is re-pointed on every setValues, either below the legal notice or
     * directly below the links panel.
     */
    private var metadataSeparator: JSeparator? = null
    private var metadataLabel: JLabel? = null
    private var idLabel: JTextArea? = null
    private var idValueLabel: JTextArea? = null
    private var tierLabel: JTextArea? = null
    private var tierValueLabel: JTextArea? = null
    private var sortScoreLabel: JTextArea? = null
    private var sortScoreValueLabel: JTextArea? = null
    private var addedLabel: JTextArea? = null
    private var addedValueLabel: JTextArea? = null
    private var modifiedLabel: JTextArea? = null
    private var modifiedValueLabel: JTextArea? = null
    private var objectionableContentLabel: JTextArea? = null
    private var objectionableContentValueLabel: JTextArea? = null

    init {
        // The parent must use SpringLayout, or this cast throws ClassCastException before any
        // child is built.
        val parentLayout = parent.layout as SpringLayout
        // Every lazyInit method that receives this panel as parent casts its layout to
        // SpringLayout, so this assignment must come before those calls.
        this.layout = SpringLayout()
        val uiMode = UIModeManager.getUIMode()
        // The background is read once from the theme at construction; a later change of UI mode
        // does not update it here.
        background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)
        // Pins this panel to the parent's west, north and south edges and stops it 10 pixels short
        // of the parent's east edge.
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, -10, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)

        /*********************************************************************************************
         * Render the pieces of the panel in the order they appear, top to bottom.
         *********************************************************************************************/
        // Favicon
        lazyInitFavicon(this)
        // Calling Card name
        lazyInitNameValueLabel(this)
        // Home page header
        lazyInitHomePageLabel(this)
        // Home page panel
        lazyInitHomePagePanel(this).also { panel ->
            // URLs
            lazyInitUrlValueLabel(panel)
            // Tags
            lazyInitTagsPanel(panel)
            // Open button
            lazyInitOpenButton(panel)
            // Open in Mobile label
            lazyInitOpenInMobileLabel(panel)
            // QR code image
            lazyInitQrCodeImage(panel)
            // Hide button
            lazyInitHideButton(panel)
            // Report button
            lazyInitReportButton(panel)
        }
        // About header
        lazyInitAboutLabel(this)
        // About panel
        lazyInitAboutPanel(this).also { panel ->
            // About text
            lazyInitAboutValueLabel(panel)
        }
        // Links header
        lazyInitLinksLabel(this)
        // Links panel
        lazyInitLinksPanel(this)
        // Legal icon
        lazyInitLegalIcon(this)
        // Legalese
        lazyInitLegaleseLabel(this)
        // Meta-data separator
        lazyInitMetadataSeparator(this)
        // Meta-data header
        lazyInitMetadataLabel(this)
        // ID
        lazyInitIdLabel(this)
        // ID value
        lazyInitIdValueLabel(this)
        // Tier
        lazyInitTierLabel(this)
        // Tier value
        lazyInitTierValueLabel(this)
        // Sort score
        lazyInitSortScoreLabel(this)
        // Sort score value
        lazyInitSortScoreValueLabel(this)
        // Added date
        lazyInitAddedLabel(this)
        // Added date value
        lazyInitAddedValueLabel(this)
        // Modified date
        lazyInitModifiedLabel(this)
        // Modified date value
        lazyInitModifiedValueLabel(this)
        // Content rating
        lazyInitObjectionableContentsLabel(this)
        // Content rating summary
        lazyInitObjectionableContentsValueLabel(this)
    }

    /**
     * Only stores the search; unlike setSearchResult it triggers no redraw.
     */
    fun setSearch(search: Search) {
        this.search = search
    }

    /**
     * Runs setValues synchronously, so callers must be on the event dispatch thread or
     * NotInUIThreadException is thrown after the favicon has already been reset.
     */
    fun setSearchResult(searchResult: CallingCardResult) {
        this.searchResult = searchResult
        // The name and the shown icon are reset before setValues, so a card with no favicon entry
        // keeps the generic globe and does not show the prior card's file.
        faviconFilename = "globe.svg"
        // The filename is set on the label and the icon is rebuilt at 32 by 32 in the label's
        // foreground colour, so the generic icon shows at once, before setValues runs.
        favicon?.setIconFilename(faviconFilename)
        favicon?.icon = UIResourceUtil.getSvgIcon(faviconFilename, 32, 32, favicon?.foreground)
        setValues()
    }

    /**
     * Adds the panel-dimension topic to whatever topics InfoPanel already subscribes to, so that
     * didReceive gets those messages.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return super.getTopicsOfInterest().plus(PubSubTopics.appDidUpdatePanelDimensions)
    }

    /**
     * Returns true after handling the dimension topic itself; every other topic is passed to
     * InfoPanel, whose return value is passed back unchanged.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (val topic = message.topic) {
            PubSubTopics.appDidUpdatePanelDimensions -> {
                // The handler may be called from any thread and moves its Swing work onto the
                // event dispatch thread itself.
                handleAppDidUpdatePanelDimensions(message)
                return true
            }
            else -> {
                return super.didReceive(message)
            }
        }
    }

    /**
     * Lets InfoPanel refresh first, then repopulates every value from the stored result.
     */
    override fun updatePanel() {
        super.updatePanel()
        setValues()
    }

    /**
     * Copies the current search result into the components in a fixed order and then schedules a
     * resize pass. It touches Swing directly, so it refuses to run off the event dispatch thread.
     * Several steps depend on earlier ones: the QR code encodes the URL text just written, and the
     * separator anchor depends on whether the legal notice is shown.
     */
    override fun setValues() {
        // Throwing here, rather than reposting with invokeLater as the dimension handler does,
        // makes a call from a worker thread fail immediately.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }
        // With no result set, the whole method is a no-op, apart from the thread check above.
        searchResult?.let { searchResult ->
            val uuid = searchResult.uuid.toString()
            // The UUID string is checked by SetupUtils; a flagged card gets a disabled report
            // button and no legal notice below its links.
            val isPath10Related = SetupUtils.isPath10RelatedUuid(uuid)

            // Favicon
            val locale = LocaleManager.getPreferredLocale()
            // Maps the user's locale to the nearest language the core supports; every localised
            // field below is picked with this one value.
            val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage(locale)
            // Key that keeps cached favicons apart per card and language; for a card whose UUID
            // text is U and the language en, it reads "U-light-en".
            val cacheSeparationId = "${uuid}-light-${preferredLanguage}"

            // The per-language favicon entries are copied into a sorted map, which is the form
            // getPreferredText takes, before one URL is chosen.
            val faviconUrl = TreeMap<String, String?>()
            // A card without a favicon map submits no task, so the globe icon set by
            // setSearchResult stays in place.
            searchResult.favicon?.let { fav ->
                for ((languageCode, favicon) in fav) {
                    faviconUrl[languageCode] = favicon
                }
                // The chosen URL, possibly null, goes to FaviconCacheRunnable together with a
                // reference holding the current filename, the cache key and this panel.
                val favUrl = TextUtils.getPreferredText(faviconUrl, preferredLanguage)
                // Background task that preserves UI responsiveness
                innerExecThreadPool.submit(FaviconCacheRunnable(Ref.ObjectRef<String?>().also { it.element = faviconFilename }, cacheSeparationId, favUrl, this))
            }
            // Names
            lazyInitUrlValueLabel(this).also { urlValueLabel ->
                nameValueLabel?.text = TextUtils.getPreferredText(searchResult.titles, preferredLanguage)

                // Both this call and the lazyInitUrlValueLabel call wrapping it return components
                // the constructor already made, so their parent arguments have no effect.
                lazyInitHomePagePanel(this).also { homePagePanel ->
                    // URLs
                    val urls = TreeMap<String, String?>()
                    // Each language's home page contributes its URL; a null home page becomes a
                    // null entry rather than being skipped.
                    for ((languageCode, homePage) in searchResult.homePage) {
                        urls[languageCode] = homePage?.url
                    }
                    // Rebuilds the tag chips from the current result before the URL text is
                    // written.
                    setTags()
                    // The URL shown is the home page URL for the preferred language, chosen from
                    // the sorted per-language map.
                    urlValueLabel.text = TextUtils.getPreferredText(urls, preferredLanguage)
                    // QR code
                    lazyInitQrCodeImage(homePagePanel).also { qrCodeImage ->
                        val urlTextToEncode = urlValueLabel.text
                        // The QR code encodes exactly the text just placed in the URL label, so
                        // both always show the same address.
                        qrCodeImage.setTextToEncode(urlTextToEncode)
                    }

                    // Report button
                    lazyInitReportButton(homePagePanel).also {
                        // Flagged cards get a disabled report button; any other card re-enables
                        // it, because the button is reused across cards.
                        it.isEnabled = !isPath10Related
                    }

                    // For a flagged card the legal notice is taken out and the separator is hung
                    // 40 pixels under the links panel, so no gap is left where the notice was.
                    if (isPath10Related) {
                        // Removes both pieces of the legal notice from this panel; the fields
                        // still point at them, and the else branch uses the missing parent to
                        // detect the removal.
                        remove(legalIcon)
                        remove(legaleseLabel)
                        (layout as SpringLayout).also { parentLayout ->
                            val separator = lazyInitMetadataSeparator(this)
                            val anchor = lazyInitLinksPanel(this)
                            // Re-pointing the separator's NORTH edge moves the metadata grid as
                            // well, because each metadata row is chained below the separator.
                            parentLayout.putConstraint(
                                SpringLayout.NORTH,
                                separator,
                                40,
                                SpringLayout.SOUTH,
                                anchor
                            )
                        }
                    } else {
                        // Recreate the legal notice if an earlier card removed it.
                        if (legaleseLabel?.parent == null) {
                            // Both fields are cleared so the lazyInit chain builds a fresh icon
                            // and a fresh legalese label instead of returning the detached ones.
                            legalIcon = null
                            legaleseLabel = null
                            // lazyInitLegalIcon calls lazyInitLegaleseLabel first, so this one
                            // call recreates both, with the icon placed 10 pixels left of the new
                            // label.
                            lazyInitLegalIcon(this)
                        }
                        (layout as SpringLayout).also { parentLayout ->
                            val separator = lazyInitMetadataSeparator(this)
                            // The anchor is the legalese label that is shown now, possibly the one
                            // just recreated, so the separator sits 40 pixels below it.
                            val anchor = lazyInitLegaleseLabel(this)
                            parentLayout.putConstraint(
                                SpringLayout.NORTH,
                                separator,
                                40,
                                SpringLayout.SOUTH,
                                anchor
                            )
                        }
                    }

                    // Already built by the constructor; it is fetched here as the parent for the
                    // about text and the images panel.
                    val aboutPanel = lazyInitAboutPanel(this)
                    // Short about text for the calling card
                    var aboutText = ""
                    // Without about text for any language, the label is set to an empty string
                    // rather than keeping the previous card's text.
                    if (searchResult.aboutText.isNotEmpty()) {
                        aboutText =
                            TextUtils.getPreferredText(searchResult.aboutText, preferredLanguage)
                    }
                    // The about text label is reused across cards; only its text changes.
                    lazyInitAboutValueLabel(aboutPanel).text = aboutText

                    // Images
                    lazyInitImagesPanel(aboutPanel).also { imagesPanel ->
                        // Clear any other images that might already be there.
                        imagesPanel.removeAll()
                        // Picks the image list for the preferred language. The cast to ThreeList
                        // expects an entry to be found, and each image in it must be non-null for
                        // the !! below.
                        val preferredEntry =
                            CollectionUtils.getPreferredEntry(searchResult.images, preferredLanguage)
                        val imagesList = preferredEntry as ThreeList<FullCallingCardImage>
                        // Adds one CallingCardImagePanel per image in list order, each given the
                        // images panel, the image URL and its description.
                        for (image in imagesList.all) {
                            val imagePanel = CallingCardImagePanel(
                                imagesPanel,
                                image!!.url,
                                image.description
                            )
                            imagesPanel.add(imagePanel)
                        }
                    }

                    // Links
                    val linksPanel = lazyInitLinksPanel(this)
                    // Clears the previous card's links before adding new ones, so links never
                    // accumulate across cards.
                    linksPanel.removeAll()
                    // The promotion link might not always exist
                    val promotionLink = CollectionUtils.getPreferredEntry(
                        searchResult.promotionLink,
                        preferredLanguage
                    ) as WebPage?
                    if (promotionLink != null) {
                        // The promotion link, when present, is always added first, titled in the
                        // preferred language; its URL must be non-null.
                        val linkText =
                            TextUtils.getPreferredText(promotionLink.titles, preferredLanguage)
                        val linkPanel =
                            CallingCardLinkPanel(linksPanel, linkText, promotionLink.url!!, promotionLink.tags)
                        linksPanel.add(linkPanel)
                    }
                    // The remaining links come from the preferred-language entry of webProperties;
                    // when none is found, only the promotion link, if any, is shown.
                    val wp = searchResult.webProperties
                    val remainingLinks = CollectionUtils.getPreferredEntry(wp, preferredLanguage) as FiftyList<WebPage>?
                    if (remainingLinks != null) {
                        // Each web property becomes a CallingCardLinkPanel below the promotion
                        // link, in list order, with its localised title, URL and tags.
                        for (link in remainingLinks.all) {
                            val linkText = TextUtils.getPreferredText(link.titles, preferredLanguage)
                            val linkPanel = CallingCardLinkPanel(linksPanel, linkText, link.url!!, link.tags)
                            linksPanel.add(linkPanel)
                        }
                    }

                    // Metadata

                    // UUID
                    lazyInitIdValueLabel(this).also {
                        // Shows the full UUID string, the same text used for the flag check and
                        // the favicon cache key.
                        it.text = uuid
                    }

                    // Tier
                    val tierLocation: String
                    // Charity and Full have their own resource keys; every other tier, including
                    // any added later, is labelled as basic.
                    when (searchResult.tier) {
                        CallingCardCustomerTier.Charity -> tierLocation = "calling-cards.charity-tier-label"
                        CallingCardCustomerTier.Full -> tierLocation = "calling-cards.full-tier-label"
                        else -> tierLocation = "calling-cards.basic-tier-label"
                    }
                    lazyInitTierValueLabel(homePagePanel).also {
                        // If the resource key has no text for the locale, the value shows "--".
                        it.text = UIResourceUtil.getLocalizedText(tierLocation, locale, "--")
                    }

                    // Sort score
                    lazyInitSortScoreValueLabel(this).also {
                        // The ranking is passed to the app's number formatter with 3 as the
                        // precision argument.
                        it.text = AppProperties.format(searchResult.ranking, 3)
                    }

                    // Added
                    val adts: String =
                        DateTimeUtils.getDateTimeStringForTimestamp(searchResult.firstAddedTimestamp)
                    // The parenthesised number is the added timestamp multiplied by 60; a
                    // timestamp of 1000 would show as the formatted date followed by (60000).
                    val adspts = (searchResult.firstAddedTimestamp * 60)
                    lazyInitAddedValueLabel(this).also {
                        // Two spaces separate the formatted date from the raw number.
                        it.text = "$adts  ($adspts)"
                    }

                    // Modified
                    val timeDiff = searchResult.lastModifiedTimestamp.minus(searchResult.firstAddedTimestamp).absoluteValue
                    // A modified time is shown only when it differs from the added time by more
                    // than 300; added 1000 and modified 1200 gives 200 and shows "--", while
                    // modified 1400 gives 400 and shows the date.
                    if (timeDiff > 300.0) {
                        val mdts: String = DateTimeUtils.getDateTimeStringForTimestamp(searchResult.lastModifiedTimestamp)
                        val mdspts = (searchResult.lastModifiedTimestamp * 60)
                        lazyInitModifiedValueLabel(this).also {
                            it.text = "$mdts  ($mdspts)"
                        }
                    } else {
                        // The "--" is written explicitly so that a previous card's modified date
                        // is replaced rather than left in place.
                        lazyInitModifiedValueLabel(this).also {
                            it.text = "--"
                        }
                    }

                    // Content rating
                    val ocs = net.peldenex.momiji.app.ui.util.TextUtils.getObjectionableContentSummary(searchResult)
                    // The summary comes from the app's own TextUtils, written out in full because
                    // the imported TextUtils is the core class with the same simple name.
                    lazyInitObjectionableContentsValueLabel(this).also {
                        it.text = ocs
                    }

                    // Re-layout the panels now that their contents have changed.
                    homePagePanel.revalidate()
                    // Repainting now shows the new texts at once; the sizes are recomputed
                    // afterwards, once the queued layout work has run.
                    homePagePanel.repaint()
                    // Sizing is deferred with invokeLater so UIUtils measures the home page, links
                    // and about panels after the children added above have been laid out.
                    SwingUtilities.invokeLater {
                        // Preferred size and actual size are both set, so the SpringLayout springs
                        // and the current bounds agree on the home page panel's height.
                        var recommendedSize = UIUtils.getRecommendedSize(homePagePanel, 0)
                        homePagePanel.preferredSize = recommendedSize
                        homePagePanel.size = recommendedSize
                        var extraBottom = 0
                        // On platforms other than macOS the links panel gets 20 extra pixels at
                        // the bottom; on macOS it gets none.
                        if (!EnvironmentUtils.isRunningInMacOs()) {
                            extraBottom = 20
                        }
                        recommendedSize = UIUtils.getRecommendedSize(linksPanel, extraBottom)
                        linksPanel.preferredSize = recommendedSize
                        linksPanel.size = recommendedSize
                        recommendedSize = UIUtils.getRecommendedSize(aboutPanel, 0)
                        aboutPanel.preferredSize = recommendedSize
                        aboutPanel.size = recommendedSize
                        // Announces the new sizes once all three panels have been measured, so
                        // listeners can adjust the surrounding containers.
                        PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the tag row from the tags of every language's home page, not only the preferred
     * one, then fixes the row's size to its wrapped layout.
     */
    private fun setTags() {
        lazyInitTagsPanel(this).also { tagsPanel ->
            tagsPanel.removeAll()
            // The LinkedHashSet removes duplicates but keeps first-seen order; tags shared by the
            // English and French pages, for example, appear once, in the position where they were
            // first met.
            val tags = LinkedHashSet<String?>()
            // Reads searchResult with !!, so it may only be called after a result is set; a null
            // home page would also throw here.
            searchResult!!.homePage.forEach { (languageCode, homePage) ->
                tags.addAll(homePage!!.tags)
            }

            // The vertical gap between wrapped rows is 3 pixels for tag chips and 0 for the single
            // placeholder, so the placeholder does not gain extra padding.
            if (tags.isNotEmpty()) {
                (tagsPanel.layout as WrapLayout).vgap = 3
                for (tagValue in tags) {
                    val tagView = TagView()
                    tagView.text = tagValue
                    tagsPanel.add(tagView)
                }
            } else {
                // Without tags, show a single "None" label in their place.
                (tagsPanel.layout as WrapLayout).vgap = 0
                // The placeholder uses an empty resource key, so it shows the fallback text
                // "None", drawn with a rounded border in the label's own colour to look like a
                // tag.
                val label = UIResourceUtil.getUserPreferenceAwareLabel("", "None")
                label.border = RoundedBorder(label.getForeground(), 10)
                label.verticalAlignment = SwingConstants.TOP
                tagsPanel.add(label)
            }

            // Force panel to be laid out now so we can grab dimensions
            tagsPanel.revalidate()
            tagsPanel.repaint()
            // The size comes straight from WrapLayout's preferred size, which accounts for wrapped
            // rows, and is pinned as both preferred and actual size so the home page panel can
            // measure the real height.
            val size = tagsPanel.layout.preferredLayoutSize(tagsPanel)
            tagsPanel.preferredSize = size
            tagsPanel.size = size
            // Revalidating again lets the parent lay out again with the pinned size.
            tagsPanel.revalidate()
            tagsPanel.repaint()
        }
    }

    /**
     * Recomputes the images panel's size and then the about panel's size, in that order because
     * the about panel contains the images panel, relays out this panel and publishes
     * appDidResizeInfoPanel. Both branches do the same work; the first just moves it onto the
     * event dispatch thread.
     */
    private fun handleAppDidUpdatePanelDimensions(message: PubSubMessage) {
        // Throws ClassCastException if a message on this topic is not the dimension message type;
        // the message's contents are not read.
        val msg = message as PubSubAppDidUpdatePanelDimensionsMessage
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the event dispatch thread, the whole resize is posted to it, unlike setValues,
            // which throws in that case.
            SwingUtilities.invokeLater {
                // Either branch may be the first caller of lazyInitImagesPanel, so the images
                // panel can be created here.
                lazyInitAboutPanel(this).also { aboutPanel ->
                    lazyInitImagesPanel(aboutPanel).also {
                        it.revalidate()
                        it.repaint()
                        var recommendedSize = UIUtils.getRecommendedSize(it, 0)
                        it.preferredSize = recommendedSize
                        it.size = recommendedSize
                        recommendedSize = UIUtils.getRecommendedSize(aboutPanel, 0)
                        aboutPanel.preferredSize = recommendedSize
                        aboutPanel.size = recommendedSize
                        revalidate()
                        repaint()
                        PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
                    }
                }
            }
        } else {
            // Already on the event dispatch thread, the same resize runs at once, so the resize
            // message is sent before this method returns.
            lazyInitAboutPanel(this).also { aboutPanel ->
                lazyInitImagesPanel(aboutPanel).also {
                    it.revalidate()
                    it.repaint()
                    var recommendedSize = UIUtils.getRecommendedSize(it, 0)
                    it.preferredSize = recommendedSize
                    it.size = recommendedSize
                    recommendedSize = UIUtils.getRecommendedSize(aboutPanel, 0)
                    aboutPanel.preferredSize = recommendedSize
                    aboutPanel.size = recommendedSize
                    revalidate()
                    repaint()
                    PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
                }
            }
        }
    }

    /**
     * The only public lazyInit method and the root of the top section. The favicon sits at the
     * section's left and top margins with a 32 by 32 maximum size, and the name label and home
     * page label are placed relative to it.
     */
    fun lazyInitFavicon(parent: JPanel): UserPreferenceAwareLabel {
        if (favicon == null) {
            // Uses whatever faviconFilename holds on the first call, which in the constructor is
            // the generic globe.
            UserPreferenceAwareLabel(faviconFilename!!, 32, 32).also { theLabel ->
                theLabel.maximumSize = Dimension(32, 32)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
                    parent.add(theLabel)
                    favicon = theLabel
                }
            }
        }
        return favicon!!
    }

    /**
     * The name is a bold 24-point text area that wraps at word boundaries. It is placed 10 pixels
     * right of the favicon, at the same top margin, and stretches to the section's right margin.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (nameValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                theLabel.wrapStyleWord = true
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 24)
                val anchor = lazyInitFavicon(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 10, SpringLayout.EAST, anchor)
                    parentLayout.putConstraint(
                        SpringLayout.EAST, theLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent
                    )
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
                    nameValueLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return nameValueLabel!!
    }

    /**
     * Bold heading aligned under the favicon's left edge and 20 pixels below the name; its east
     * edge follows the name label, so both end at the same right margin.
     */
    private fun lazyInitHomePageLabel(parent: JPanel): JTextArea {
        if (homePageLabel == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.home-page-label",
                    "Homepage",
                    null,
                    true
                ).also { theLabel ->
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 16)
                    val leftAnchor = lazyInitFavicon(parent)
                    val anchor = lazyInitNameValueLabel(parent)
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 0, SpringLayout.WEST, leftAnchor)
                    parentLayout.putConstraint(
                        SpringLayout.EAST, theLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, anchor
                    )
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 20, SpringLayout.SOUTH, anchor)
                    homePageLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return homePageLabel!!
    }

    /**
     * Rounded box that holds the URL, tags, buttons and QR code. It has its own SpringLayout, so
     * its children are constrained to it and not to this panel. It sits 10 pixels below its
     * heading and reaches the section's right margin.
     */
    private fun lazyInitHomePagePanel(parent: JPanel): JPanel {
        if (homePagePanel == null) {
            UserPreferenceAwarePanel(Theme.Label.ListBackground).also { thePanel ->
                thePanel.putClientProperty("FlatLaf.style", "border: 10,10,10,10,,,15")
                thePanel.setLayout(SpringLayout())
                // The minimum and maximum sizes feed the SpringLayout springs for this box, and
                // setValues later overrides its preferred size with a measured one.
                thePanel.minimumSize = Dimension(50, 500)
                thePanel.maximumSize = Dimension(50, 50000)
                val anchor = lazyInitHomePageLabel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, thePanel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(
                        SpringLayout.EAST,
                        thePanel,
                        -Constants.uISectionRightMargin,
                        SpringLayout.EAST,
                        parent
                    )
                    parentLayout.putConstraint(SpringLayout.NORTH, thePanel, 10, SpringLayout.SOUTH, anchor)
                    parent.add(thePanel)
                    homePagePanel = thePanel
                }
            }
        }
        return homePagePanel!!
    }

    /**
     * The first child in the home page box, 10 pixels in from its left, right and top edges;
     * setValues fills it and the QR code copies its text.
     */
    private fun lazyInitUrlValueLabel(parent: JPanel): JTextArea {
        if (urlValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 16)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 10, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.NORTH, parent)
                    parent.add(theLabel)
                    urlValueLabel = theLabel
                }
            }
        }
        return urlValueLabel!!
    }

    /**
     * Uses WrapLayout aligned left, so tag chips flow onto new rows, 20 pixels below the URL and
     * aligned with its left edge; it has no border of its own.
     */
    private fun lazyInitTagsPanel(parent: JPanel): JPanel {
        if (tagsPanel == null) {
            UserPreferenceAwarePanel(Theme.Label.ListBackground).also { thePanel ->
                thePanel.layout = WrapLayout(FlowLayout.LEFT)
                // Width is capped at the info panel width; the large height cap leaves room for
                // many wrapped rows.
                thePanel.maximumSize = Dimension(Constants.infoPanelWidth, 50000)
                thePanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
                val anchor = lazyInitUrlValueLabel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, thePanel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(SpringLayout.EAST, thePanel, 0, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, thePanel, 20, SpringLayout.SOUTH, anchor)
                    parent.add(thePanel)
                    tagsPanel = thePanel
                }
            }
        }
        return tagsPanel!!
    }

    /**
     * Full-width button 30 pixels below the tags. Clicking submits OpenSearchResultRunnable with
     * this panel to the worker pool, so the click does not block the event dispatch thread.
     */
    private fun lazyInitOpenButton(parent: JPanel): JButton {
        if (openButton == null) {
            UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "text.info-panel.calling-card.open-button",
                "Open in Browser..."
            ).also { theButton ->
                theButton.minimumSize = Dimension(100, 30)
                // Minimum and preferred sizes are both set to 100 by 30; the left and right
                // constraints then stretch the button across the box.
                theButton.preferredSize = Dimension(100, 30)
                val anchor = lazyInitTagsPanel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, theButton, 10, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.EAST, theButton, -10, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, theButton, 30, SpringLayout.SOUTH, anchor)
                    theButton.addActionListener {
                        // Background task that preserves UI responsiveness
                        innerExecThreadPool.submit(OpenSearchResultRunnable(this))
                    }
                    openButton = theButton
                    parent.add(theButton)
                }
            }
        }
        return openButton!!
    }

    /**
     * Right-aligned button 20 pixels below the open-on-mobile label, level with the hide button on
     * the left.
     */
    private fun lazyInitReportButton(parent: JPanel): JButton {
        if (reportButton == null) {
            UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "text.info-panel.calling-card.report-button",
                "Report..."
            ).also { theButton ->
                theButton.minimumSize = Dimension(125, 30)
                theButton.preferredSize = Dimension(125, 30)
                theButton.addActionListener {
                    // The listener reads searchResult when clicked, so the report always names the
                    // card shown at that moment, and it expects one to be set.
                    PubSubUserDidElectToReportSearchResultMessage(searchResult!!).sendViaMainHub()
                }
                lazyInitOpenInMobileLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theButton, -10, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theButton, 20, SpringLayout.SOUTH, anchor)
                        parent.add(theButton)
                        reportButton = theButton
                    }
                }
            }
        }
        return reportButton!!
    }

    /**
     * Left-aligned button 20 pixels below the open-on-mobile label. Clicking submits
     * HideSearchResultRunnable with this panel to the worker pool.
     */
    private fun lazyInitHideButton(parent: JPanel): JButton {
        if (hideButton == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UIResourceUtil.getUserPreferenceAwareButton(
                    null,
                    "text.info-panel.calling-card.hide-button",
                    "Hide", null, null, null, true
                ).also { theButton ->
                    theButton.minimumSize = Dimension(125, 30)
                    theButton.preferredSize = Dimension(125, 30)
                    lazyInitOpenInMobileLabel(parent).also { anchor ->
                        parentLayout.putConstraint(
                            SpringLayout.WEST, theButton, 10, SpringLayout.WEST,
                            parent
                        )
                        parentLayout.putConstraint(SpringLayout.NORTH, theButton, 20, SpringLayout.SOUTH, anchor)
                        theButton.addActionListener {
                            // Background task that preserves UI responsiveness
                            innerExecThreadPool.submit(HideSearchResultRunnable(this))
                        }
                        hideButton = theButton
                        parent.add(theButton)
                    }
                }
            }
        }
        return hideButton!!
    }

    /**
     * Small caption centred under the QR code, 10 pixels below it, with wrapping turned off so it
     * stays on one line. Both action buttons hang below it.
     */
    private fun lazyInitOpenInMobileLabel(parent: JPanel): JTextArea {
        if (openInMobileLabel == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.open-in-mobile-label",
                    "Open on a mobile device"
                ).also { theLabel ->
                    theLabel.lineWrap = false
                    theLabel.wrapStyleWord = false
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                    // Asking for the QR code first also builds the open button and everything
                    // above it in the box when it does not exist yet.
                    val anchor = lazyInitQrCodeImage(parent)
                    parentLayout.putConstraint(
                        SpringLayout.HORIZONTAL_CENTER, theLabel, 0,
                        SpringLayout.HORIZONTAL_CENTER, anchor
                    )
                    parentLayout.putConstraint(
                        SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH,
                        anchor
                    )
                    openInMobileLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return openInMobileLabel!!
    }

    /**
     * Centred 20 pixels below the open button. It starts with no text to encode; setValues feeds
     * it the URL text on each update.
     */
    private fun lazyInitQrCodeImage(parent: JPanel): UserPreferenceAwareQrCodeLabel {
        if (qrCodeImage == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UserPreferenceAwareQrCodeLabel().also { label ->
                    lazyInitOpenButton(parent).also { anchor ->
                        parentLayout.putConstraint(
                            SpringLayout.HORIZONTAL_CENTER, label, 0,
                            SpringLayout.HORIZONTAL_CENTER, anchor
                        )
                        parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.SOUTH, anchor)
                        qrCodeImage = label
                        parent.add(label)
                    }
                }
            }
        }
        return qrCodeImage!!
    }

    /**
     * Bold heading 20 pixels below the home page box, sharing the box's left and right edges.
     */
    private fun lazyInitAboutLabel(parent: JPanel): JTextArea {
        if (aboutLabel == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.about-label",
                    "About",
                    null,
                    true
                ).also { theLabel ->
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 16)
                    val anchor = lazyInitHomePagePanel(parent)
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(SpringLayout.EAST, theLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, anchor)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 20, SpringLayout.SOUTH, anchor)
                    aboutLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return aboutLabel!!
    }

    /**
     * Rounded box for the about text and images, built like the home page box with its own
     * SpringLayout, 10 pixels below its heading.
     */
    private fun lazyInitAboutPanel(parent: JPanel): JPanel {
        if (aboutPanel == null) {
            UserPreferenceAwarePanel(Theme.Label.ListBackground).also { thePanel ->
                thePanel.putClientProperty("FlatLaf.style", "border: 10,10,10,10,,,15")
                thePanel.setLayout(SpringLayout())
                thePanel.minimumSize = Dimension(50, 500)
                thePanel.maximumSize = Dimension(50, 50000)
                val anchor = lazyInitAboutLabel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, thePanel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(
                        SpringLayout.EAST,
                        thePanel,
                        -Constants.uISectionRightMargin,
                        SpringLayout.EAST,
                        parent
                    )
                    parentLayout.putConstraint(SpringLayout.NORTH, thePanel, 10, SpringLayout.SOUTH, anchor)
                    parent.add(thePanel)
                    aboutPanel = thePanel
                }
            }
        }
        return aboutPanel!!
    }

    /**
     * Bold 14-point text area at the top of the about box, inset 10 pixels from its left, right
     * and top edges.
     */
    private fun lazyInitAboutValueLabel(parent: JPanel): JTextArea {
        if (aboutValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 10, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.NORTH, parent)
                    parent.add(theLabel)
                    aboutValueLabel = theLabel
                }
            }
        }
        return aboutValueLabel!!
    }

    /**
     * Stacks image panels vertically with a page-axis BoxLayout, 20 pixels below the about text
     * and inset 10 pixels on each side within the about box.
     */
    private fun lazyInitImagesPanel(parent: JPanel): JPanel {
        if (imagesPanel == null) {
            UserPreferenceAwarePanel(Theme.Label.ListBackground).also { thePanel ->
                thePanel.layout = BoxLayout(thePanel, BoxLayout.PAGE_AXIS)
                val anchor = lazyInitAboutValueLabel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, thePanel, 10, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.EAST, thePanel, -10, SpringLayout.EAST, parent)
                    parentLayout.putConstraint(SpringLayout.NORTH, thePanel, 20, SpringLayout.SOUTH, anchor)
                    parent.add(thePanel)
                    imagesPanel = thePanel
                }
            }
        }
        return imagesPanel!!
    }

    /**
     * Bold heading 20 pixels below the about box, sharing that box's left and right edges.
     */
    private fun lazyInitLinksLabel(parent: JPanel): JTextArea {
        if (linksLabel == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.links-label",
                    "Links",
                    null,
                    true
                ).also { theLabel ->
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 16)
                    val anchor = lazyInitAboutPanel(parent)
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(SpringLayout.EAST, theLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, anchor)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 20, SpringLayout.SOUTH, anchor)
                    linksLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return linksLabel!!
    }

    /**
     * Rounded box that stacks link panels vertically with a page-axis BoxLayout. It is the anchor
     * the separator falls back to when the legal notice is hidden.
     */
    private fun lazyInitLinksPanel(parent: JPanel): JPanel {
        if (linksPanel == null) {
            UserPreferenceAwarePanel(Theme.Label.ListBackground).also { thePanel ->
                thePanel.putClientProperty("FlatLaf.style", "border: 10,10,10,10,,,15")
                thePanel.setLayout(BoxLayout(thePanel, BoxLayout.PAGE_AXIS))
                thePanel.minimumSize = Dimension(50, 500)
                thePanel.maximumSize = Dimension(50, 50000)
                val anchor = lazyInitLinksLabel(parent)
                (parent.layout as SpringLayout).also { parentLayout ->
                    parentLayout.putConstraint(SpringLayout.WEST, thePanel, 0, SpringLayout.WEST, anchor)
                    parentLayout.putConstraint(
                        SpringLayout.EAST,
                        thePanel,
                        -Constants.uISectionRightMargin,
                        SpringLayout.EAST,
                        parent
                    )
                    parentLayout.putConstraint(SpringLayout.NORTH, thePanel, 10, SpringLayout.SOUTH, anchor)
                    parent.add(thePanel)
                    linksPanel = thePanel
                }
            }
        }
        return linksPanel!!
    }

    /**
     * Icon placed 10 pixels left of the legalese label with their top edges aligned. Building it
     * also builds the label, which is why setValues recreates both through this one method.
     */
    private fun lazyInitLegalIcon(parent: JPanel): JLabel {
        if (legalIcon == null) {
            UserPreferenceAwareLabel("legal.svg").also { theLabel ->
                lazyInitLegaleseLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 0, SpringLayout.NORTH, anchor)
                        parent.add(theLabel)
                        legalIcon = theLabel
                    }
                }
            }
        }
        return legalIcon!!
    }

    /**
     * Small wrapped notice 15 pixels below the links box, starting 50 pixels from this panel's
     * left edge so the icon fits to its left, and ending at the links box's right edge. The text
     * comes from its resource key, with the inline string as fallback.
     */
    private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea {
        if (legaleseLabel == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                val fallbackText =
                    "All contents listed above were provided by the owner of this calling card and not Path10."
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "text.info-panel.calling-card.legalese-label",
                    fallbackText
                ).also { theLabel ->
                    theLabel.wrapStyleWord = true
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                    val anchor = lazyInitLinksPanel(parent)
                    parentLayout.putConstraint(SpringLayout.WEST, theLabel, 50, SpringLayout.WEST, parent)
                    parentLayout.putConstraint(SpringLayout.EAST, theLabel, 0, SpringLayout.EAST, anchor)
                    parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 15, SpringLayout.SOUTH, anchor)
                    legaleseLabel = theLabel
                    parent.add(theLabel)
                }
            }
        }
        return legaleseLabel!!
    }

    /**
     * Thin rule inset 20 pixels on each side, first placed 40 pixels below the legal notice;
     * setValues may re-anchor it under the links box.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (metadataSeparator == null) {
            (parent.layout as SpringLayout).also { parentLayout ->
                JSeparator().also { theSeparator ->
                    val uiMode = UIModeManager.getUIMode()
                    theSeparator.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                    lazyInitLegaleseLabel(parent).also { anchor ->
                        parentLayout.putConstraint(SpringLayout.WEST, theSeparator, 20, SpringLayout.WEST, parent)
                        parentLayout.putConstraint(SpringLayout.EAST, theSeparator, -20, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theSeparator, 40, SpringLayout.SOUTH, anchor)
                        metadataSeparator = theSeparator
                        parent.add(theSeparator)
                    }
                }
            }
        }
        return metadataSeparator!!
    }

    /**
     * Heading 10 pixels below the separator and aligned with its left edge; the first value row
     * hangs below it.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (metadataLabel == null) {
            UIResourceUtil.getUserPreferenceAwareLabel(
                "text.info-panel.calling-card.metadata-label",
                "Metadata"
            ).also { theLabel ->
                lazyInitMetadataSeparator(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                        parentLayout.putConstraint(SpringLayout.WEST, theLabel, 0, SpringLayout.WEST, anchor)
                        metadataLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return metadataLabel!!
    }

    /**
     * Key labels in the metadata grid are bold 11-point, use the faded theme colour and
     * right-to-left orientation, and sit 10 pixels left of their value with their vertical centre
     * one pixel above the value's.
     */
    private fun lazyInitIdLabel(parent: JPanel): JTextArea {
        if (idLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.id-label",
                "ID", null, true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                // A key label is positioned from its value label, so the value label, and the
                // chain of rows above it, is built first.
                lazyInitIdValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, theLabel, -1, SpringLayout.VERTICAL_CENTER, anchor)
                        idLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return idLabel!!
    }

    /**
     * First value row: starts at the shared value column, ends 20 pixels from the right edge and
     * sits 10 pixels below the metadata heading.
     */
    private fun lazyInitIdValueLabel(parent: JPanel): JTextArea {
        if (idValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(null, Theme.Label.FadedLabelForeground)
                .also { theLabel ->
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                    lazyInitMetadataLabel(parent).also { anchor ->
                        (parent.layout as SpringLayout).also { parentLayout ->
                            parentLayout.putConstraint(SpringLayout.WEST, theLabel, valueWestOffset, SpringLayout.WEST, parent)
                            parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                            parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                            idValueLabel = theLabel
                            parent.add(theLabel)
                        }
                    }
                }
        }
        return idValueLabel!!
    }

    private fun lazyInitTierLabel(parent: JPanel): JTextArea {
        if (tierLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.tier-label",
                "Tier", null, true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                lazyInitTierValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, theLabel, -1, SpringLayout.VERTICAL_CENTER, anchor)
                        tierLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return tierLabel!!
    }

    /**
     * Hangs 10 pixels below the ID key label rather than the ID value, while sharing the same
     * value column.
     */
    private fun lazyInitTierValueLabel(parent: JPanel): JTextArea {
        if (tierValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(null, Theme.Label.FadedLabelForeground)
                .also { theLabel ->
                    theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                    lazyInitIdLabel(parent).also { anchor ->
                        (parent.layout as SpringLayout).also { parentLayout ->
                            parentLayout.putConstraint(SpringLayout.WEST, theLabel, valueWestOffset, SpringLayout.WEST, parent)
                            parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                            parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                            tierValueLabel = theLabel
                            parent.add(theLabel)
                        }
                    }
                }
        }
        return tierValueLabel!!
    }

    /**
     * Key label for the sort score row, laid out the same way as the other key labels.
     */
    private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (sortScoreLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.sort-score-label",
                "Sort score", null, true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                lazyInitSortScoreValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, theLabel, -1, SpringLayout.VERTICAL_CENTER, anchor)
                        sortScoreLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return sortScoreLabel!!
    }

    /**
     * Value row 10 pixels below the tier value; its faded colour is set directly from the theme
     * rather than through the label factory.
     */
    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (sortScoreValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                lazyInitTierValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.WEST, theLabel, valueWestOffset, SpringLayout.WEST, parent)
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                        sortScoreValueLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return sortScoreValueLabel!!
    }

    /**
     * Key label for the added date row, centred on its value.
     */
    private fun lazyInitAddedLabel(parent: JPanel): JTextArea {
        if (addedLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.added-label",
                "Added", null, true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                lazyInitAddedValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(
                            SpringLayout.VERTICAL_CENTER, theLabel, -1,
                            SpringLayout.VERTICAL_CENTER, anchor
                        )
                        addedLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return addedLabel!!
    }

    /**
     * Value row 10 pixels below the sort score value; setValues writes the formatted date plus the
     * raw number.
     */
    private fun lazyInitAddedValueLabel(parent: JPanel): JTextArea {
        if (addedValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                lazyInitSortScoreValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.WEST, theLabel, valueWestOffset, SpringLayout.WEST, parent)
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                        addedValueLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return addedValueLabel!!
    }

    /**
     * Key label for the modified date row, centred on its value.
     */
    private fun lazyInitModifiedLabel(parent: JPanel): JTextArea {
        if (modifiedLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.modified-label",
                "Modified", null, true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                lazyInitModifiedValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, theLabel, -1, SpringLayout.VERTICAL_CENTER, anchor)
                        modifiedLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return modifiedLabel!!
    }

    /**
     * Value row 10 pixels below the added value; it shows either a date or "--" depending on the
     * 300 gap rule in setValues.
     */
    private fun lazyInitModifiedValueLabel(parent: JPanel): JTextArea {
        if (modifiedValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                lazyInitAddedValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.WEST, theLabel, valueWestOffset, SpringLayout.WEST, parent)
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                        modifiedValueLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return modifiedValueLabel!!
    }

    /**
     * Key label for the content rating row, the last key in the grid.
     */
    private fun lazyInitObjectionableContentsLabel(parent: JPanel): JTextArea {
        if (objectionableContentLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.calling-card.objectionable-content-label",
                "Content Rating",
                null,
                true
            ).also { theLabel ->
                theLabel.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
                theLabel.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                lazyInitObjectionableContentsValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -10, SpringLayout.WEST, anchor)
                        parentLayout.putConstraint(
                            SpringLayout.VERTICAL_CENTER, theLabel, -1,
                            SpringLayout.VERTICAL_CENTER, anchor
                        )
                        objectionableContentLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return objectionableContentLabel!!
    }

    /**
     * Last value row, 10 pixels below the modified value; nothing is anchored below it, so it ends
     * the chain of constraints.
     */
    private fun lazyInitObjectionableContentsValueLabel(parent: JPanel): JTextArea {
        if (objectionableContentValueLabel == null) {
            UIResourceUtil.getUserPreferenceAwareTextAreaLabel().also { theLabel ->
                val uiMode = UIModeManager.getUIMode()
                theLabel.foreground = UIModeManager.getTheme().getFadedLabelForegroundColor(uiMode)
                theLabel.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
                lazyInitModifiedValueLabel(parent).also { anchor ->
                    (parent.layout as SpringLayout).also { parentLayout ->
                        parentLayout.putConstraint(
                            SpringLayout.WEST,
                            theLabel,
                            valueWestOffset,
                            SpringLayout.WEST,
                            parent
                        )
                        parentLayout.putConstraint(SpringLayout.EAST, theLabel, -20, SpringLayout.EAST, parent)
                        parentLayout.putConstraint(SpringLayout.NORTH, theLabel, 10, SpringLayout.SOUTH, anchor)
                        objectionableContentValueLabel = theLabel
                        parent.add(theLabel)
                    }
                }
            }
        }
        return objectionableContentValueLabel!!
    }

}
