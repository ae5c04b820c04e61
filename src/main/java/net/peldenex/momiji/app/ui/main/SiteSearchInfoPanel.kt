/*
 * Shows the details of one site search result in a Swing panel whose rows are stacked with
 * SpringLayout. The rows are a title, type, query and URL rows, an open-in-browser button, privacy
 * and license notes, legal text, optional terms and donation buttons, and a metadata section with
 * the sort score. The constructor creates every component once and hangs each row's top edge from
 * a row above it, so the order in which components are created matters. setSiteSearchResult stores
 * a result and calls setValues, which fills localized templates, shows or hides optional rows,
 * re-anchors the rows beneath them and then posts a resize notice. Button clicks publish messages
 * to the pub/sub hub from a worker pool, and a preferred-language change message reruns setValues.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Color
import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.Font
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities

import net.peldenex.contentlicense.models.LicenseType
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.RoundedBorder
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareButton
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSiteSearchDonationPageMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSiteSearchTermsOfServiceMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The parent must use SpringLayout, because init casts its layout without a check. The panel is
 * pinned to all four edges of the parent. It implements PubSubSubscriber so that it can react to
 * hub messages.
 */
class SiteSearchInfoPanel(parent: JPanel) : InfoPanel(), PubSubSubscriber {

    companion object {
        /**
         * These topics are added to the ones the superclass subscribes to; getTopicsOfInterest
         * merges the two sets.
         */
        val topicsOfInterest = setOf(PubSubTopics.userDidModifyPreferredLanguageSetting)
    }
    /**
     * This is the distance from the panel's west edge to the value column, used by the sort score
     * value. For example, a panel width of 400 with a value section of 250 puts values 150 px in.
     * The type value row computes the same expression inline, so the two stay aligned only while
     * both use these constants.
     */
    private val valueWestOffset = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth
    /**
     * This field is null until setSiteSearchResult is called, and setValues returns at once while
     * it is null. Button tasks read whatever value the field holds when they run.
     */
    internal var siteSearchResult: SiteSearchResult? = null
    /**
     * Each component field starts null and is filled once during construction. The lazyInit
     * helpers return the existing instance on later calls instead of adding a second component.
     */
    private var nameValueLabel: JTextArea? = null
    private var typeLabel: JTextArea? = null
    private var typeValueLabel: JTextArea? = null
    private var accountRequiredBadge: JLabel? = null
    private var queryLabel: JTextArea? = null
    private var queryValueLabel: JTextArea? = null
    private var urlLabel: JTextArea? = null
    private var urlValueLabel: JTextArea? = null
    private var performSearchButton: UserPreferenceAwareButton? = null
    private var privacyWarningIcon: JLabel? = null
    private var privacyWarningLabel: JTextArea? = null
    private var licenseValueLabel: JTextArea? = null
    private var legalIcon: UserPreferenceAwareLabel? = null
    private var legaleseLabel: JTextArea? = null
    private var viewTermsButton: UserPreferenceAwareButton? = null
    private var donationButton: UserPreferenceAwareButton? = null
    private var metadataSeparator: JSeparator? = null
    private var metadataLabel: UserPreferenceAwareLabel? = null
    private var sortScoreLabel: JTextArea? = null
    private var sortScoreValueLabel: JTextArea? = null

    /**
     * Order matters here, because each component is constrained against components that already
     * exist. The type, query and URL value labels must be created before their captions. Each
     * lazyInit helper first builds any missing component it is anchored to.
     */
    init {
        val parentLayout = parent.layout as SpringLayout
        val layout = SpringLayout()
        this.layout = layout
        parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
        parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
        parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
        parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)
        lazyInitNameValueLabel(this)
        lazyInitTypeValueLabel(this)
        initTypeLabel(this)
        initAccountRequiredBadge(this)
        initQueryValueLabel(this)
        initQueryLabel(this)
        initUrlValueLabel(this)
        initUrlLabel(this)
        initPerformSearchButton(this)
        // Creating the icon also creates the privacy warning text it is anchored to, so the call
        // on the next line only returns that existing label.
        lazyInitPrivacyWarningIcon(this)
        lazyInitPrivacyWarningLabel(this)
        initLicenseValueLabel(this)
        // The legal icon is anchored to the license label that was created just above.
        lazyInitLegalIcon(this)
        initLegaleseLabel(this)
        lazyInitViewTermsButton(this)
        initDonationButton(this)
        lazyInitMetadataSeparator(this)
        lazyInitMetadataLabel(this)
        // Building the caption also builds the sort score value label, so the call after it
        // returns the existing one.
        lazyInitSortScoreLabel(this)
        lazyInitSortScoreValueLabel(this)
        // Subscribing last means every component that setValues touches already exists before the
        // first language change can be handled.
        setUpSubscriptions()
    }

    /**
     * The result is stored before the redraw, because setValues reads only the field.
     */
    fun setSiteSearchResult(siteSearchResult: SiteSearchResult) {
        this.siteSearchResult = siteSearchResult
        setValues()
    }

    /**
     * Rebuilds every result-dependent text from the current locale and decides which optional rows
     * are shown. Rows below an optional row are re-anchored so they follow whichever row is
     * actually visible. Each run repeats all steps from scratch, so it can be called again at any
     * time, for example after a language change.
     */
    override fun setValues() {
        if (siteSearchResult == null) {
            return
        }
        val layout = layout as SpringLayout
        // The locale selects translated templates, while the closest supported language selects
        // entries from the result's per-language text maps.
        val preferredLocale = LocaleManager.getPreferredLocale()
        val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
        // The title is set first because the legalese below reuses this label's text as the site
        // name.
        nameValueLabel?.text = getPreferredText(siteSearchResult!!.titles, preferredLanguage)
        queryValueLabel?.text = siteSearchResult!!.actionableQuery
        urlValueLabel?.text = siteSearchResult!!.url
        // Placeholders are replaced as plain substrings: <variable-a> becomes the site title and
        // <variable-b> the owner. For example, title Foo and owner Bar give "Foo is the property
        // of Bar and ...".
        val legaleseFallbackText = "<variable-a> is the property of <variable-b> and is in no way or manner affiliated with Example Studio nor with Momiji."
        val legaleseTemplate = UIResourceUtil.getLocalizedText(
            "text.info-panel.site-search.legalese-label",
            preferredLocale,
            legaleseFallbackText
        )
        var legalese =  legaleseTemplate.replace("<variable-a>", nameValueLabel!!.text)
        legalese = legalese.replace("<variable-b>", getPreferredText(siteSearchResult!!.owner, preferredLanguage))
        legaleseLabel?.text = legalese
        // The terms button is shown only when the result has at least one terms URL. The donation
        // button is anchored below the terms button when it is shown, and below the legalese when
        // it is hidden.
        val termsOfServiceUrl = siteSearchResult?.termsOfServiceUrls
        if (termsOfServiceUrl != null && termsOfServiceUrl.isNotEmpty()) {
            val fallbackText = "Open <variable> Terms of Service"
            val termsHypertextTemplate = UIResourceUtil.getLocalizedText(
                "text.info-panel.site-search.view-terms-button",
                preferredLocale,
                fallbackText
            )
            // The button label uses the site title. For example, the template "Open <variable>
            // Terms of Service" with title Foo gives "Open Foo Terms of Service".
            val termsHypertextText = termsHypertextTemplate.replace("<variable>", getPreferredText(siteSearchResult?.titles, preferredLanguage))
            viewTermsButton?.text = termsHypertextText
            viewTermsButton?.isVisible = true
            // putConstraint on an edge that already has a constraint replaces the earlier one. On
            // every run, this overrides the anchor that initDonationButton set during
            // construction.
            layout.putConstraint(SpringLayout.NORTH, donationButton, 25, SpringLayout.SOUTH, viewTermsButton)
        } else {
            viewTermsButton?.isVisible = false
            layout.putConstraint(SpringLayout.NORTH, donationButton, 25, SpringLayout.SOUTH, legaleseLabel)
        }
        // The button is visible only for a non-null, non-empty donation URL. The visibility just
        // set then decides whether the label text below is filled in.
        donationButton?.isVisible = !siteSearchResult?.donationUrl.isNullOrEmpty()
        if (donationButton?.isVisible == true) {
            val donationButtonTemplate = UIResourceUtil.getLocalizedText(
                "text.info-panel.site-search.donation-button",
                preferredLocale,
                "Donate to <variable>")
            // The donation label names the site owner, not the site title.
            val donationButtonText = donationButtonTemplate.replace("<variable>",
                getPreferredText(siteSearchResult?.owner, preferredLanguage)
            )
            donationButton?.text = donationButtonText
        }
        // The safe call makes this expression nullable, and the elvis fallback keeps the badge
        // hidden in that case.
        accountRequiredBadge?.isVisible = siteSearchResult?.requiresAccount ?: false
        val licenseType = siteSearchResult!!.license.licenseType
        // Generic license types are not shown; the legalese then follows the privacy warning directly.
        if(licenseType == LicenseType.Unassigned
            || licenseType == LicenseType.Attribution
            || licenseType == LicenseType.PublicDomain
            || licenseType == LicenseType.Copyrighted) {
            licenseValueLabel?.isVisible = false
            // The legalese is re-anchored 15 px under the privacy warning, which replaces the
            // license label anchor set in initLegaleseLabel.
            layout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15, SpringLayout.SOUTH, privacyWarningLabel)
        } else {
            val licenseValueFallbackText = "Offered under <variable> license."
            val licenseValueTemplate = UIResourceUtil.getLocalizedText(
                "text.info-panel.site-search.license-value-label",
                preferredLocale,
                licenseValueFallbackText
            )
            // The placeholder becomes the license type's name, then "v", then the version's a
            // value. For example, type X gives "Offered under X v… license." with the English
            // fallback.
            val licenseValueText = licenseValueTemplate.replace("<variable>", "${siteSearchResult!!.license.licenseType.name} v${siteSearchResult!!.license.version.a}")
            licenseValueLabel?.text = licenseValueText
            licenseValueLabel?.isVisible = true
            // When the license line is shown, the legalese follows it with the same 15 px gap.
            layout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15, SpringLayout.SOUTH, licenseValueLabel)
        }
        // The helper returns the label created during construction. The ranking is formatted
        // through AppProperties.format with 3 as its second argument.
        lazyInitSortScoreValueLabel(this).text = AppProperties.format(siteSearchResult!!.ranking, 3)
        // invokeLater queues the send on the event dispatch thread to run after the current event
        // finishes, once the new texts and constraints are in place.
        SwingUtilities.invokeLater { PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel) }
    }

    /**
     * This is a thin wrapper over TextUtils.getPreferredText. It takes a nullable map, so callers
     * can pass safe-call results such as siteSearchResult?.titles directly.
     */
    internal fun getPreferredText(textMap: Map<String, String>?, preferredLanguage: String): String {
        val result = TextUtils.getPreferredText(textMap, preferredLanguage)
        return result
    }

    /**
     * This is the title row: bold 24 pt text that wraps at word boundaries and spans the section
     * margins at the top of the panel. The type row and, through it, every row below hang from
     * this label.
     */
    private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
        if (nameValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            label.wrapStyleWord = true
            label.font = Font(FontManager.getPreferredFont(), Font.BOLD, 24)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.NORTH,
                parent
            )
            nameValueLabel = label
            parent.add(label)
        }
        return nameValueLabel!!
    }

    /**
     * The type text is fixed. Its west edge marks the value column that the query and URL values
     * align to, and its south edge is where the query row starts.
     */
    private fun lazyInitTypeValueLabel(parent: JPanel): JTextArea {
        if (typeValueLabel == null) {
            val layout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.site-search.type-value-label",
                "Site Search"
            )
            layout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth,
                SpringLayout.WEST,
                parent
            )
            layout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, nameValueLabel)
            typeValueLabel = label
            parent.add(label)
        }
        return typeValueLabel!!
    }

    /**
     * The caption is set right-to-left so its text sits against its east edge, which is 10 px left
     * of the value column. Its top is aligned with the value. typeValueLabel must already exist,
     * which the constructor's order ensures.
     */
    private fun initTypeLabel(parent: JPanel): JTextArea {
        val layout = parent.layout as SpringLayout
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.info-panel.site-search.type-label", "Type", null,
            true
        )
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        layout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, typeValueLabel)
        layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, typeValueLabel)
        typeLabel = label
        parent.add(label)
        return label
    }

    /**
     * This is a red rounded badge on the type row. It sits between the type value and the right
     * margin and is vertically centered on the value. setValues shows it only for results that
     * require an account.
     */
    private fun initAccountRequiredBadge(parent: JPanel): JLabel {
        val layout = parent.layout as SpringLayout
        val label = UIResourceUtil.getUserPreferenceAwareLabel(
            "text.info-panel.app-search.account-required-badge",
            "Account Required", null, null
        )
        label.horizontalAlignment = JLabel.CENTER
        label.border = RoundedBorder(Color.RED, 10)
        label.foreground = Color.RED
        layout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.EAST, typeValueLabel)
        layout.putConstraint(
            SpringLayout.EAST,
            label,
            -Constants.uISectionRightMargin,
            SpringLayout.EAST,
            parent
        )
        layout.putConstraint(
            SpringLayout.VERTICAL_CENTER,
            label,
            0,
            SpringLayout.VERTICAL_CENTER,
            typeValueLabel
        )
        accountRequiredBadge = label
        parent.add(label)
        return label
    }

    /**
     * This uses the same caption pattern as the type row, aligned to the query value, so it must
     * run after initQueryValueLabel.
     */
    private fun initQueryLabel(parent: JPanel): JTextArea {
        val layout = parent.layout as SpringLayout
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.info-panel.site-search.query-label", "Query", null,
            true
        )
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        layout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, queryValueLabel)
        layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, queryValueLabel)
        queryLabel = label
        parent.add(label)
        return label
    }

    /**
     * The query value shares the type value's west edge and sits 10 px below it. setValues fills
     * it with the result's actionable query.
     */
    private fun initQueryValueLabel(parent: JPanel): JTextArea {
        val layout = parent.layout as SpringLayout
        queryValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
        layout.putConstraint(
            SpringLayout.WEST,
            queryValueLabel,
            0,
            SpringLayout.WEST,
            typeValueLabel
        )
        layout.putConstraint(
            SpringLayout.EAST,
            queryValueLabel,
            -Constants.uISectionRightMargin,
            SpringLayout.EAST,
            parent
        )
        layout.putConstraint(
            SpringLayout.NORTH,
            queryValueLabel,
            10,
            SpringLayout.SOUTH,
            typeValueLabel
        )
        parent.add(queryValueLabel)
        return queryValueLabel!!
    }

    /**
     * This uses the caption pattern again, anchored to the URL value that was created just before
     * it.
     */
    private fun initUrlLabel(parent: JPanel): JTextArea {
        val layout = parent.layout as SpringLayout
        val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
            "text.info-panel.site-search.url-label", "URL", null,
            true
        )
        label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
        layout.putConstraint(SpringLayout.EAST, label, -10, SpringLayout.WEST, urlValueLabel)
        layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, urlValueLabel)
        urlLabel = label
        parent.add(label)
        return label
    }

    /**
     * The URL value continues the value column 10 px below the query value.
     */
    private fun initUrlValueLabel(parent: JPanel): JTextArea {
        val layout = parent.layout as SpringLayout
        urlValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
        layout.putConstraint(
            SpringLayout.WEST,
            urlValueLabel,
            0,
            SpringLayout.WEST,
            queryValueLabel
        )
        layout.putConstraint(
            SpringLayout.EAST,
            urlValueLabel,
            -Constants.uISectionRightMargin,
            SpringLayout.EAST,
            parent
        )
        layout.putConstraint(
            SpringLayout.NORTH,
            urlValueLabel,
            10,
            SpringLayout.SOUTH,
            queryValueLabel
        )
        parent.add(urlValueLabel)
        return urlValueLabel!!
    }

    /**
     * The button spans the full width and sits a top margin below the URL row. Its click handler
     * hands the publish step to innerExecThreadPool instead of sending from the event thread.
     */
    private fun initPerformSearchButton(parent: JPanel): JButton {
        val layout = parent.layout as SpringLayout
        val button = UIResourceUtil.getUserPreferenceAwareButton(
            null,
            "text.info-panel.site-search.perform-search-button", "Open in Browser..."
        )
        button.minimumSize = Dimension(100, 30)
        button.preferredSize = Dimension(100, 30)
        layout.putConstraint(
            SpringLayout.WEST,
            button,
            Constants.uISectionLeftMargin,
            SpringLayout.WEST,
            parent
        )
        layout.putConstraint(
            SpringLayout.EAST,
            button,
            -Constants.uISectionRightMargin,
            SpringLayout.EAST,
            parent
        )
        layout.putConstraint(
            SpringLayout.NORTH,
            button,
            Constants.uISectionTopMargin,
            SpringLayout.SOUTH,
            urlValueLabel
        )
        button.addActionListener {
            // siteSearchResult is read on the pool thread when the task runs, so the message
            // carries the result being shown at that moment.
            innerExecThreadPool.submit(Runnable {
                PubSubUserDidElectToOpenSearchResultMessage(
                    siteSearchResult!!
                ).sendViaMainHub()
            })
        }
        performSearchButton = button
        parent.add(button)
        return button
    }

    /**
     * The warning icon sits 10 px left of the privacy text and is top-aligned with it. It creates
     * that text first if needed, which is why the constructor can call this helper before
     * lazyInitPrivacyWarningLabel.
     */
    private fun lazyInitPrivacyWarningIcon(parent: JPanel): JLabel {
        if (privacyWarningIcon == null) {
            val label = UserPreferenceAwareLabel("warning.svg")
            val labelLayoutOwner = lazyInitPrivacyWarningLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                labelLayoutOwner
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                0,
                SpringLayout.NORTH,
                labelLayoutOwner
            )
            parent.add(label)
            privacyWarningIcon = label
        }
        return privacyWarningIcon!!
    }

    /**
     * The privacy notice is fixed 11 pt text placed a top margin below the open button. It is
     * indented 50 px, leaving room on its left for the icon that hangs off its west edge.
     */
    private fun lazyInitPrivacyWarningLabel(parent: JPanel): JTextArea {
        if (privacyWarningLabel == null) {
            val layout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.site-search.privacy-warning-label",
                "Clicking on the above button will open the URL in the browser.  Your privacy cannot be guaranteed once this happens.  Your query, the time of search, your location and username (if you are logged in to any SSO services) may be revealed."
            )
            label.wrapStyleWord = true
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.PLAIN, 11)
            layout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                performSearchButton
            )
            privacyWarningLabel = label
            parent.add(label)
        }
        return privacyWarningLabel!!
    }
    /**
     * The initial text comes from the same resource key that setValues later uses as a template,
     * and setValues overwrites or hides it. The label sits 10 px below the privacy notice with the
     * same 50 px indent.
     */
    private fun initLicenseValueLabel(parent: JPanel): JTextArea {
        if (licenseValueLabel == null) {
            val layout = parent.layout as SpringLayout
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.site-search.license-value-label",
                "Various licenses"
            )
            label.wrapStyleWord = true
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.PLAIN, 11)
            layout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                10,
                SpringLayout.SOUTH,
                privacyWarningLabel
            )
            licenseValueLabel = label
            parent.add(label)
        }
        return licenseValueLabel!!
    }

    /**
     * The legal icon sits beside the license line with the same 10 px gap and top alignment as the
     * warning icon.
     */
    private fun lazyInitLegalIcon(parent: JPanel): JLabel {
        if (legalIcon == null) {
            val label = UserPreferenceAwareLabel("legal.svg")
            val labelLayoutOwner = initLicenseValueLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                labelLayoutOwner
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                0,
                SpringLayout.NORTH,
                labelLayoutOwner
            )
            parent.add(label)
            legalIcon = label
        }
        return legalIcon!!
    }

    /**
     * The first anchor is the license line, and setValues moves it under the privacy notice when
     * the license line is hidden. setValues also replaces the text with the filled-in template
     * from the same resource key.
     */
    private fun initLegaleseLabel(parent: JPanel): JTextArea {
        if (legaleseLabel == null) {
            val layout = parent.layout as SpringLayout
            val fallbackText = "This site search is the property of OWNER and is in no way or manner affiliated with Example Studio nor with Momiji."
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.site-search.legalese-label",
                fallbackText
            )
            label.wrapStyleWord = true
            val fontName = FontManager.getPreferredFont()
            label.font = Font(fontName, Font.PLAIN, 11)
            layout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.WEST, parent)
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                15,
                SpringLayout.SOUTH,
                licenseValueLabel
            )
            legaleseLabel = label
            parent.add(label)
        }
        return legaleseLabel!!
    }

    /**
     * The button is created with empty text because setValues builds its label from the site
     * title. On click, the pool task resolves the terms URL for the language that is closest at
     * that moment and publishes it only if it is non-empty.
     */
    private fun lazyInitViewTermsButton(parent: JPanel): JButton {
        if (viewTermsButton == null) {
            val layout = parent.layout as SpringLayout
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "", ""
            )
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)
            button.addActionListener {
                innerExecThreadPool.submit(Runnable {
                    // This overload takes no locale, unlike setValues, which passes
                    // LocaleManager's preferred locale.
                    val preferredLanguage = EnvironmentUtils.getClosestSupportedLanguage()
                    val termsOfServiceUrl = getPreferredText(siteSearchResult?.termsOfServiceUrls, preferredLanguage)
                    if (termsOfServiceUrl.isNotEmpty()) {
                        PubSubUserDidElectToOpenSiteSearchTermsOfServiceMessage(termsOfServiceUrl).sendViaMainHub()
                    }
                })
            }
            layout.putConstraint(
                SpringLayout.WEST,
                button,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            layout.putConstraint(
                SpringLayout.EAST,
                button,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                button,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                legaleseLabel
            )
            viewTermsButton = button
            parent.add(button)
        }

        return viewTermsButton!!
    }

    /**
     * The button is first placed below the terms button, and setValues moves it under the legalese
     * when the terms button is hidden. The click task checks the donation URL again, so a result
     * without one sends nothing.
     */
    private fun initDonationButton(parent: JPanel): JButton {
        if (donationButton == null) {
            val layout = parent.layout as SpringLayout
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "", ""
            )
            button.minimumSize = Dimension(100, 30)
            button.preferredSize = Dimension(100, 30)
            button.addActionListener {
                innerExecThreadPool.submit(Runnable {
                    val donationUrl = siteSearchResult?.donationUrl
                    if (donationUrl != null && donationUrl.isNotEmpty()) {
                        PubSubUserDidElectToOpenSiteSearchDonationPageMessage(donationUrl).sendViaMainHub()
                    }
                })
            }
            val labelLayoutOwner = lazyInitViewTermsButton(parent)
            layout.putConstraint(
                SpringLayout.WEST,
                button,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            layout.putConstraint(
                SpringLayout.EAST,
                button,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                button,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                labelLayoutOwner
            )
            donationButton = button
            parent.add(button)
        }

        return donationButton!!
    }

    /**
     * This divider starts the metadata section. It is inset 20 px on both sides and sits 20 px
     * below the donation button. Its color is the theme's faded label color for the UI mode
     * current at creation, and nothing here updates it afterwards.
     */
    private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
        if (metadataSeparator == null) {
            val separator = JSeparator()
            val mode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            separator.foreground = theme.getFadedLabelForegroundColor(mode)
            val labelLayoutOwner = initDonationButton(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, separator, 20, SpringLayout.WEST, parent)
            layout.putConstraint(
                SpringLayout.EAST,
                separator,
                -20,
                SpringLayout.EAST,
                parent
            )
            layout.putConstraint(
                SpringLayout.NORTH,
                separator,
                20,
                SpringLayout.SOUTH,
                labelLayoutOwner
            )
            metadataSeparator = separator
            parent.add(separator)
        }
        return metadataSeparator!!
    }

    /**
     * The section heading sits 10 px below the separator and is left-aligned with it.
     */
    private fun lazyInitMetadataLabel(parent: JPanel): JLabel {
        if (metadataLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "text.info-panel.site-search.metadata-label",
                "Metadata"
            )
            val labelLayoutOwner = lazyInitMetadataSeparator(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                SpringLayout.NORTH,
                label,
                10,
                SpringLayout.SOUTH,
                labelLayoutOwner
            )
            layout.putConstraint(
                SpringLayout.WEST,
                label,
                0,
                SpringLayout.WEST,
                labelLayoutOwner
            )
            metadataLabel = label
            parent.add(label)
        }
        return metadataLabel!!
    }

    /**
     * The caption is bold 11 pt text in the faded color, and creating it also creates the value
     * label it is anchored to. Its vertical center sits 1 px above the value's center, and its
     * east edge is 10 px left of the value.
     */
    private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {
        if (sortScoreLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.info-panel.site-search.sort-score-label",
                "Sort score", null,
                true
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
            val mode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            label.foreground = theme.getFadedLabelForegroundColor(mode)
            val labelLayoutOwner = lazyInitSortScoreValueLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                labelLayoutOwner
            )
            layout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                -1,
                SpringLayout.VERTICAL_CENTER,
                labelLayoutOwner
            )
            sortScoreLabel = label
            parent.add(label)
        }
        return sortScoreLabel!!
    }

    /**
     * The sort score value sits in the value column, 20 px from the right edge and 10 px under the
     * metadata heading. setValues fills it from the result's ranking.
     */
    private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
        if (sortScoreValueLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            val mode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            label.foreground = theme.getFadedLabelForegroundColor(mode)
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val labelLayoutOwner = lazyInitMetadataLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, label, valueWestOffset, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, labelLayoutOwner)
            sortScoreValueLabel = label
            parent.add(label)
        }
        return sortScoreValueLabel!!
    }

    /**
     * Registers this panel with the hub; init calls this as its last step.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    /**
     * Returns the union of the superclass topics and this class's own topics; the HashSet keeps
     * only one copy of any topic both contribute.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        val result = HashSet<PubSubTopic>()
        result.addAll(super.getTopicsOfInterest())
        result.addAll(Companion.topicsOfInterest)
        return result
    }

    /**
     * Language changes are handled here and reported as handled by returning true. Every other
     * topic falls through to the superclass.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }
        return super.didReceive(message)
    }

    /**
     * The message content is not used. setValues rereads the preferred locale and redraws, and
     * does nothing if no result has been set.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setValues()
    }
}
