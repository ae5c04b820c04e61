/*
 * Shows the details of one app search result in a panel laid out with SpringLayout: a bold title,
 * type and query rows, an open button, privacy and legal notices, an optional license line and a
 * metadata section with the sort score. The constructor builds each component once and chains its
 * edges to components built before it, so creation order matters; the lazy initializers create
 * their own anchors when called first. setAppSearchResult stores a result and calls setValues,
 * which fills in the texts, chooses where the legalese sits and queues a resize message. The panel
 * also registers with the hub and reruns setValues when the preferred language changes.
 */
package net.peldenex.momiji.app.ui.main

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
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic


/**
 * Fills the whole parent panel and stacks its own children top to bottom, with captions in a left
 * column and values in a right column that starts at valueWestOffset.
 */
class AppSearchInfoPanel(parent: JPanel): InfoPanel(), PubSubSubscriber {

	/**
	 * Distance from the panel's west edge to the value column; for example, a panel width of 300
	 * and a value section width of 200 put values 100 px in from the west edge.
	 */
	private val valueWestOffset = Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth

	/**
	 * Stays null until setAppSearchResult is called; setValues and the open button's task both
	 * read it.
	 */
	internal var appSearchResult: AppSearchResult? = null

	/**
	 * Each component field starts null and is filled in init; the lazyInit methods test for null,
	 * so a second call returns the component already built.
	 */
	private var nameValueLabel: JTextArea? = null
	private var typeLabel: JTextArea? = null
	private var typeValueLabel: JTextArea? = null
	private var queryLabel: JTextArea? = null
	private var queryValueLabel: JTextArea? = null

	private var performSearchButton: JButton? = null

	private var privacyWarningIcon: JLabel? = null
	private var privacyWarningLabel: JTextArea? = null
	private var licenseValueLabel: JTextArea? = null
	private var legalIcon: JLabel? = null
	private var legaleseLabel: JTextArea? = null

	private var metadataSeparator: JSeparator? = null
	private var metadataLabel: JLabel? = null

	private var sortScoreLabel: JTextArea? = null
	private var sortScoreValueLabel: JTextArea? = null

	init {
		// The cast throws ClassCastException if the parent is not laid out with SpringLayout.
		val parentLayout = parent.layout as SpringLayout

		layout = SpringLayout()

		val uiMode = UIModeManager.uiMode
		with(UIModeManager.theme) {
			background = this.getPaneBackgroundColor(uiMode)
		}
		// All four edges are pinned at offset 0, so this panel takes the parent's full area.
		parentLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, parent)
		parentLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, parent)
		parentLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, parent)
		parentLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, parent)

		// Every child's constraints go on this panel's own SpringLayout, set just above, so it
		// must be in place before any component is added.
		nameValueLabel = lazyInitNameValueLabel(this)

		// The type value must exist before its caption, because initTypeLabel anchors to the field
		// and does not create it.
		typeValueLabel = initTypeValueLabel(this)
		typeLabel = initTypeLabel(this)

		// Built after the type value, which fixes its west edge and top; its caption follows for
		// the same reason as the type caption.
		queryValueLabel = initQueryValueLabel(this)
		queryLabel = initQueryLabel(this)

		// Built after the query value it sits under; the privacy warning label is anchored below
		// this button.
		performSearchButton = initPerformSearchButton(this)

		// This call also creates the privacy warning label as its anchor, so the call on the next
		// line returns the existing label.
		privacyWarningIcon = lazyInitPrivacyWarningIcon(this)
		privacyWarningLabel = lazyInitPrivacyWarningLabel(this)

		// Must come after the privacy warning label, which it sits under, and before the legalese
		// label, which is first anchored beneath it.
		licenseValueLabel = initLicenseValueLabel(this)

		// Creates the legalese label as the icon's anchor; the next line returns that same label.
		legalIcon = lazyInitLegalIcon(this)
		legaleseLabel = lazyInitLegaleseLabel(this)

		metadataSeparator = lazyInitMetadataSeparator(this)
		metadataLabel = lazyInitMetadataLabel(this)

		// Creates the sort score value label, which in turn needs the metadata label, so the next
		// line only returns the existing value label.
		sortScoreLabel = lazyInitSortScoreLabel(this)
		sortScoreValueLabel = lazyInitSortScoreValueLabel(this)

		// Registering last means every component already exists when a hub message can trigger
		// setValues.
		setUpSubscriptions()
	}

	/**
	 * The only public way to show a result; it also refreshes every text at once.
	 */
	fun setAppSearchResult(appSearchResult: AppSearchResult) {
		this.appSearchResult = appSearchResult
		setValues()
	}

	override fun setValues() {

		// Before any result is set, calls such as a language change do nothing.
		if (appSearchResult == null) {
			return
		}

		// This is this panel's own layout, the one every child constraint was put on.
		val parentLayout = layout as SpringLayout

		val userPreferredLocale = LocaleManager.getPreferredLocale()
		val mom = appSearchResult!!
		// The locale picks the resource strings, while this closest supported language picks
		// entries from the result's title and owner maps.
		val userPreferredLanguage = EnvironmentUtils.getClosestSupportedLanguage(userPreferredLocale)

		nameValueLabel?.apply {
			text = getPreferredText(mom.titles, userPreferredLanguage)
		}

		queryValueLabel?.apply {
			text = mom.actionableQuery
		}

		val legaleseDefaultText = "<variable-a> is the property of <variable-b> and is in no way " +
			"or manner affiliated with Brightleaf Studio nor with Momiji."
		val legaleseLabelText = UIResourceUtil.getLocalizedText(
			"text.info-panel.app-search.legalese-label", userPreferredLocale, legaleseDefaultText)

		// The name label's text was set just above, so the legalese gets the current title; if the
		// localized text has no placeholder, replace leaves it unchanged.
		var legaleseValReplacedA = legaleseLabelText.replace("<variable-a>", nameValueLabel!!.text)

		val ownerText = getPreferredText(mom.owner, userPreferredLanguage)
		val legaleseValReplacedB = legaleseValReplacedA.replace("<variable-b>",  ownerText)

		legaleseLabel?.apply {
			text = legaleseValReplacedB
		}

		//Licenses other than these four get a license line; otherwise the line is hidden
		//and the legalese text goes below the privacy warning label.
		with (mom.license.licenseType) {
			if (this != LicenseType.Unassigned &&
				this != LicenseType.Attribution &&
				this != LicenseType.PublicDomain &&
				this != LicenseType.Copyrighted
				) {
				// With the default text, a license type named Foo whose version.a is 2 becomes
				// "Offered under Foo v2 license."
				val licenseDefaultText = "Offered under <variable> license."
				val licenseLabelText = UIResourceUtil.getLocalizedText(
				"text.info-panel.app-search.license-value-label", userPreferredLocale, licenseDefaultText)
				val licenseText = licenseLabelText
					.replace("<variable>",
						"${mom.license.licenseType.name} v${mom.license.version.a}")
				licenseValueLabel?.apply {
					text = licenseText
				}
				licenseValueLabel?.apply {
					isVisible = true
				}
				// Replaces the legalese label's NORTH anchor, so it sits 15 px below the now
				// visible license line.
				parentLayout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15,
					SpringLayout.SOUTH, licenseValueLabel)
			} else {
				licenseValueLabel?.apply {
					isVisible = false
				}
				// Anchors the legalese directly under the privacy warning instead of the hidden
				// license line.
				parentLayout.putConstraint(SpringLayout.NORTH, legaleseLabel, 15,
					SpringLayout.SOUTH, privacyWarningLabel)
			}
		}

		// The label already exists after init, so this returns it rather than building a new one.
		lazyInitSortScoreValueLabel(this).apply {
			text = AppProperties.format(mom.ranking, 3)
		}

		// Queued on the Swing event queue, so the resize message goes out after this call and the
		// events already waiting have run.
		SwingUtilities.invokeLater {
			PubSubHub.sendBasicMessage(PubSubTopics.appDidResizeInfoPanel)
		}
	}

	/**
	 * Looks the language up in the map through TextUtils; both titles and owner go through here.
	 */
	private fun getPreferredText(map: Map<String, String>?,
	                             userPreferredLanguage: String
	): String {
		return TextUtils.getPreferredText(map, userPreferredLanguage)
	}

	/*
	Here is some static display stuff
	 */
	private fun lazyInitNameValueLabel(parent: JPanel): JTextArea {
		// The null check lets other initializers call this for their anchor without creating a
		// second title label.
		if (nameValueLabel == null) {
			nameValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().apply {
				//Wrap the text at word breaks.
				wrapStyleWord = true

				//set this to the default font (preference aware value) before the invocation of setValues
				font = Font(FontManager.preferredFont, Font.BOLD, 24)

			}

			val parentLayout = parent.layout as SpringLayout

			// The title spans the full width between the section margins at the top of the panel.
			parentLayout.putConstraint(SpringLayout.WEST, nameValueLabel, Constants.uISectionLeftMargin,
				SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, nameValueLabel, -Constants.uISectionRightMargin,
				SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, nameValueLabel,
				Constants.uISectionTopMargin, SpringLayout.NORTH, parent)
			parent.add(nameValueLabel)
		}

		return nameValueLabel!!
	}

	/**
	 * Places the type value in the value column, the same offset held in valueWestOffset, 10 px
	 * under the title.
	 */
	private fun initTypeValueLabel(parent: JPanel): JTextArea {
		if (typeValueLabel == null) {

			val parentLayout = parent.layout as SpringLayout

			typeValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.type-value-label", "App Search")

			// Fetching the title through its lazy initializer makes sure the anchor exists.
			val horizontalAnchor = lazyInitNameValueLabel(parent)
			parentLayout.putConstraint(SpringLayout.WEST, typeValueLabel,
				Constants.infoPanelWidth - Constants.infoPanelValueSectionWidth,
				SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, typeValueLabel,
				-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, typeValueLabel, 10,
				SpringLayout.SOUTH, horizontalAnchor)
			parent.add(typeValueLabel)
		}
		return typeValueLabel!!
	}

	/**
	 * Unlike the lazy initializers, this builds a new caption on each call and needs
	 * typeValueLabel to be set already.
	 */
	private fun initTypeLabel(parent: JPanel): JTextArea {
		val parentLayout = parent.layout as SpringLayout

		typeLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.type-label", "Type", null, true).apply {
			// Right-to-left orientation lines the caption text up against its east edge, next to
			// the value.
			componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
		}

		parentLayout.putConstraint(SpringLayout.EAST, typeLabel, -10, SpringLayout.WEST, typeValueLabel)
		// The caption ends 10 px left of the value and is centered on it, 1 px higher.
		parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, typeLabel, -1, SpringLayout.VERTICAL_CENTER, typeValueLabel)
		parent.add(typeLabel)

		return typeLabel!!
	}

	/**
	 * Needs queryValueLabel to exist; it lines the caption's top up with the value's top, 1 px
	 * higher, rather than centering it.
	 */
	private fun initQueryLabel(parent: JPanel): JTextArea {
		val parentLayout = parent.layout as SpringLayout

		queryLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.query-label", "Query", null, true).apply {
			componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
		}

		parentLayout.putConstraint(SpringLayout.EAST, queryLabel, -10, SpringLayout.WEST, queryValueLabel)
		parentLayout.putConstraint(SpringLayout.NORTH, queryLabel, -1, SpringLayout.NORTH, queryValueLabel)
		parent.add(queryLabel)

		return queryLabel!!
	}

	/**
	 * Shares the type value's west edge and sits 10 px under it, so the two values form one
	 * column.
	 */
	private fun initQueryValueLabel(parent: JPanel): JTextArea {
		val parentLayout = parent.layout as SpringLayout
		queryValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()

		parentLayout.putConstraint(SpringLayout.WEST, queryValueLabel, 0, SpringLayout.WEST, typeValueLabel)
		parentLayout.putConstraint(SpringLayout.EAST, queryValueLabel,
			-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
		parentLayout.putConstraint(SpringLayout.NORTH, queryValueLabel, 10, SpringLayout.SOUTH, typeValueLabel)
		parent.add(queryValueLabel)

		return queryValueLabel!!
	}

	/**
	 * A full-width button held at 100 by 30 px, placed one top margin below the query value.
	 */
	private fun initPerformSearchButton(parent: JPanel): JButton {
		val parentLayout = parent.layout as SpringLayout

		performSearchButton =
			UIResourceUtil.getUserPreferenceAwareButton(null, "text.info-panel.app-search.perform-search-button", "Open in App...").apply {
			minimumSize = Dimension(100, 30)
			preferredSize = Dimension(100, 30)
		}

		parentLayout.putConstraint(SpringLayout.WEST, performSearchButton,
			Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
		parentLayout.putConstraint(SpringLayout.EAST, performSearchButton,
			-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
		parentLayout.putConstraint(SpringLayout.NORTH, performSearchButton,
			Constants.uISectionTopMargin, SpringLayout.SOUTH, queryValueLabel)
		// The listener runs on the Swing thread and only submits a task, so a click never waits on
		// the hub.
		performSearchButton!!.addActionListener {
			//Hand the result off to the main hub from a background thread
			innerExecThreadPool.submit(Runnable {
				// The result is read when the task runs, not at the time of the click.
				val appSearchResult = appSearchResult!!
				val message = PubSubUserDidElectToOpenSearchResultMessage(appSearchResult)
				message.sendViaMainHub()
			})
		}
		parent.add(performSearchButton)
		return performSearchButton!!
	}

	/**
	 * The warning icon sits 10 px left of the privacy label with their tops aligned.
	 */
	private fun lazyInitPrivacyWarningIcon(parent: JPanel): JLabel {
		if (privacyWarningIcon == null) {

			privacyWarningIcon = UserPreferenceAwareLabel("warning.svg")

			val horizontalAnchor = lazyInitPrivacyWarningLabel(parent)
			val parentLayout = parent.layout as SpringLayout

			parentLayout.putConstraint(SpringLayout.EAST, privacyWarningIcon,
				-10, SpringLayout.WEST, horizontalAnchor)
			parentLayout.putConstraint(SpringLayout.NORTH, privacyWarningIcon,
				0, SpringLayout.NORTH, horizontalAnchor)
			parent.add(privacyWarningIcon)
		}

		return privacyWarningIcon!!
	}

	/**
	 * Placed one top margin below performSearchButton, which must already exist.
	 */
	private fun lazyInitPrivacyWarningLabel(parent: JPanel): JTextArea {
		if (privacyWarningLabel == null) {

			val parentLayout = parent.layout as SpringLayout

			privacyWarningLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.privacy-warning-label", "Clicking on the above button will open the URL in the browser.  Your privacy cannot be guaranteed once this happens.  Your query, the time of search, your location and username (if you are logged in to any SSO services) may be revealed.").apply {
				wrapStyleWord = true
				font = Font(FontManager.preferredFont, Font.PLAIN, 11)
			}

			// The 50 px indent leaves room for the warning icon in the left margin.
			parentLayout.putConstraint(SpringLayout.WEST, privacyWarningLabel,
				50, SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, privacyWarningLabel,
				-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, privacyWarningLabel,
				Constants.uISectionTopMargin, SpringLayout.SOUTH, performSearchButton)
			parent.add(privacyWarningLabel)
		}

		return privacyWarningLabel!!
	}

	/**
	 * Its default text shows until setValues either rewrites or hides this label.
	 */
	private fun initLicenseValueLabel(parent: JPanel): JTextArea {
		val parentLayout = parent.layout as SpringLayout

		licenseValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.license-value-label", "Various licenses").apply {
			wrapStyleWord = true
			font = Font(FontManager.preferredFont, Font.PLAIN, 11)
		}

		// Indented 30 px and placed 10 px below the privacy warning.
		parentLayout.putConstraint(SpringLayout.WEST, licenseValueLabel, 30, SpringLayout.WEST, parent)
		parentLayout.putConstraint(SpringLayout.EAST, licenseValueLabel, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
		parentLayout.putConstraint(SpringLayout.NORTH, licenseValueLabel, 10, SpringLayout.SOUTH, privacyWarningLabel)
		parent.add(licenseValueLabel)
		return licenseValueLabel!!
	}


	/**
	 * The legal icon sits 10 px left of the legalese label, tops aligned, the same way as the
	 * warning icon.
	 */
	private fun lazyInitLegalIcon(parent: JPanel): JLabel {
		if (legalIcon == null) {

			legalIcon = UserPreferenceAwareLabel("legal.svg")

			val horizontalAnchor = lazyInitLegaleseLabel(parent)
			val parentLayout = parent.layout as SpringLayout

			parentLayout.putConstraint(SpringLayout.EAST, legalIcon,
				-10, SpringLayout.WEST, horizontalAnchor)
			parentLayout.putConstraint(SpringLayout.NORTH, legalIcon,
				0, SpringLayout.NORTH, horizontalAnchor)
			parent.add(legalIcon)
		}

		return legalIcon!!
	}

	/**
	 * First anchored 15 px below the license line; setValues may move that anchor up to the
	 * privacy warning.
	 */
	private fun lazyInitLegaleseLabel(parent: JPanel): JTextArea {
		if (legaleseLabel == null) {

			val parentLayout = parent.layout as SpringLayout

			val legaleseDefaultText = "This site search is the property of OWNER and is in no way or manner affiliated with Brightleaf Studio nor with Momiji."
			legaleseLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.legalese-label", legaleseDefaultText).apply {
				wrapStyleWord = true
				font = Font(FontManager.preferredFont, Font.PLAIN, 11)
			}

			parentLayout.putConstraint(SpringLayout.WEST, legaleseLabel,50, SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, legaleseLabel,-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, legaleseLabel,15, SpringLayout.SOUTH, licenseValueLabel)
			parent.add(legaleseLabel)
		}

		return legaleseLabel!!
	}

	/**
	 * The separator uses the theme's faded label color and opens the metadata section one top
	 * margin below the legalese.
	 */
	private fun lazyInitMetadataSeparator(parent: JPanel): JSeparator {
		if (metadataSeparator == null) {

			metadataSeparator = JSeparator()
			val uiMode = UIModeManager.uiMode
			with(UIModeManager.theme) {
				metadataSeparator!!.foreground = this.getFadedLabelForegroundColor(uiMode)
			}

			val horizontalAnchor = lazyInitLegaleseLabel(parent)
			val parentLayout = parent.layout as SpringLayout

			parentLayout.putConstraint(SpringLayout.WEST, metadataSeparator, Constants.uISectionLeftMargin, SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, metadataSeparator, -Constants.uISectionRightMargin, SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, metadataSeparator, Constants.uISectionTopMargin, SpringLayout.SOUTH, horizontalAnchor)
			parent.add(metadataSeparator)
		}

		return metadataSeparator!!
	}

	/**
	 * The caption shares the separator's west edge, 10 px below it.
	 */
	private fun lazyInitMetadataLabel(parent: JPanel): JLabel {

		if (metadataLabel == null) {

			metadataLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.info-panel.app-search.metadata-label", "Metadata")

			val horizontalAnchor = lazyInitMetadataSeparator(parent)

			val parentLayout = parent.layout as SpringLayout

			parentLayout.putConstraint(SpringLayout.NORTH, metadataLabel, 10,SpringLayout.SOUTH, horizontalAnchor)
			parentLayout.putConstraint(SpringLayout.WEST, metadataLabel,0, SpringLayout.WEST, horizontalAnchor)
			parent.add(metadataLabel)
		}

		return metadataLabel!!
	}

	/**
	 * Styled bold 11 pt in the faded color; it is centered on the value label and ends 10 px left
	 * of it.
	 */
	private fun lazyInitSortScoreLabel(parent: JPanel): JTextArea {

		if (sortScoreLabel == null) {

			sortScoreLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.info-panel.app-search.sort-score-label", "Sort score", null, true).apply {
				componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
				font = Font(FontManager.preferredFont, Font.BOLD, 11)

				val uiMode = UIModeManager.uiMode
				with(UIModeManager.theme) {
					foreground = this.getFadedLabelForegroundColor(uiMode)
				}
			}

			//To the left of value label
			val horizontalAnchor = lazyInitSortScoreValueLabel(parent)


			val parentLayout = parent.layout as SpringLayout
			parentLayout.putConstraint(SpringLayout.EAST, sortScoreLabel,
				-10, SpringLayout.WEST, horizontalAnchor)
			parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, sortScoreLabel,
				-1, SpringLayout.VERTICAL_CENTER, horizontalAnchor)
			parent.add(sortScoreLabel)
		}

		return sortScoreLabel!!
	}

	/**
	 * Sits in the value column 10 px below the metadata caption; setValues writes the formatted
	 * ranking here.
	 */
	private fun lazyInitSortScoreValueLabel(parent: JPanel): JTextArea {
		if (sortScoreValueLabel == null) {
			sortScoreValueLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel().apply {
				val uiMode = UIModeManager.uiMode
				with(UIModeManager.theme) {
					foreground = this.getFadedLabelForegroundColor(uiMode)
				}
				font = Font(FontManager.preferredFont, Font.PLAIN, 11)
			}

			val horizontalAnchor = lazyInitMetadataLabel(parent)

			val parentLayout = parent.layout as SpringLayout

			parentLayout.putConstraint(SpringLayout.WEST, sortScoreValueLabel,
				valueWestOffset, SpringLayout.WEST, parent)
			parentLayout.putConstraint(SpringLayout.EAST, sortScoreValueLabel,
				-Constants.uISectionRightMargin, SpringLayout.EAST, parent)
			parentLayout.putConstraint(SpringLayout.NORTH, sortScoreValueLabel,
				10, SpringLayout.SOUTH, horizontalAnchor)
			parent.add(sortScoreValueLabel)
		}

		return sortScoreValueLabel!!
	}

	/**
	 * Adds this panel to the hub; the hub delivers messages for the topics from
	 * getTopicsOfInterest.
	 */
	override fun setUpSubscriptions() {
		PubSubHub.add(this)
	}

	/**
	 * Merges the parent's topics with the user preference topics; the HashSet drops topics present
	 * in both.
	 */
	override fun getTopicsOfInterest(): Set<PubSubTopic> {
		val result = HashSet<PubSubTopic>()
		result.addAll(super.getTopicsOfInterest())
		result.addAll(UserPreferenceAwarePanel.topicsOfInterest)
		return result
	}

	/**
	 * Returns true when a handler here or in the parent class took the message, and false
	 * otherwise.
	 */
	override fun didReceive(message: PubSubMessage): Boolean {

		with(message.topic) {
			when(this) {
				PubSubTopics.userDidModifyPreferredLanguageSetting -> {
						handleUserDidModifyPreferredLanguageSetting(message)
					return true
				}
				else -> {
					//Not handled here - try to find in ancestor-hierarchy
					if (super.didReceive(message)) {
						return true
					}
				}
			}
		}
		return false
	}

	/**
	 * Rerunning setValues reloads the localized texts and map entries for the new language; it
	 * does nothing while no result is set.
	 */
	private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
		setValues()
	}
}
