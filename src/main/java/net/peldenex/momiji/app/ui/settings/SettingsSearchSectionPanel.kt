/*
 * Builds the search section of the settings screen. It holds a result-count spinner, a
 * drag-to-reorder table of sort aspects, English and Japanese checkboxes, six
 * objectionable-content sliders with captions and level readouts, an unrated-results checkbox and
 * a hidden-results button. Each control is made on first request by a lazyInit method, which first
 * calls the lazyInit of the control it is pinned to in the SpringLayout, so asking for one control
 * builds the whole chain above it. User edits leave as pub-sub messages, and stored values come in
 * from AppProperties. Jurisdiction features must load before the UI is built, because they choose
 * the explanation text and can pin and lock the content controls.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.Font
import java.util.ArrayList
import java.util.Dictionary
import java.util.HashSet
import java.util.Hashtable
import java.util.LinkedHashSet
import java.util.Locale

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.JSpinner
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.SpinnerNumberModel
import javax.swing.SpringLayout
import javax.swing.SwingUtilities

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.SortableTableModelReorderListener
import net.peldenex.momiji.app.processing.jurisdiction.JurisdictionFeatureManager
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.SortableTable
import net.peldenex.momiji.app.ui.custom.SortableTableModel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareSlider
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyMaxResultCountRangeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyObjectionableContentLevelSettingMessage
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeatureJustification
import net.peldenex.momijicore.models.sort.SortAspect
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSortAspectsMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Takes the panel it should sit in and adds itself to that panel at the end of construction. It
 * handles reorders of its own sort table through didReorder. On the pub-sub hub it listens for its
 * own topic and for whatever SettingsPanel listens for.
 */
class SettingsSearchSectionPanel(parent: JPanel) : SettingsPanel(), SortableTableModelReorderListener,
    PubSubSubscriber {

    /**
     * Each control field stays null until its lazyInit method runs, and is set once, when the
     * control is added to the panel. Later calls return the stored control, so a control is never
     * added twice, however many lazyInit chains reach it.
     */
    private var resultCountHeaderLabel: JLabel? = null
    private var resultCountLabel: JTextArea? = null
    private var resultCountSpinner: JSpinner? = null

    private var sortHeaderLabel: JLabel? = null
    private var sortAspectsLabel: JTextArea? = null
    /**
     * Set by lazyInitSortAspectsTable. It holds both the visible label column and the
     * selection-code column that the table view hides. didReorder compares against it by identity,
     * so it reacts only to reorders of this table.
     */
    private var sortAspectsTableModel: SortableTableModel? = null
    private var sortAspectsTable: JTable? = null
    private var sortAspectsInstructionsInfoIcon: JLabel? = null
    private var sortAspectsInstructionsLabel: JTextArea? = null

    private var languageFiltersHeaderLabel: JLabel? = null
    private var includedSearchResultLanguagesLabel: JTextArea? = null
    private var includedSearchResultLanguageEnglish: JCheckBox? = null
    private var includedSearchResultLanguageJapanese: JCheckBox? = null

    private var objectionableContentHeaderLabel: JLabel? = null
    private var objectionableContentExplanationLabel: JTextArea? = null
    /**
     * Each content category has three parts: a slider from 0 to 100, a caption to its left and a
     * level readout under the caption. The readout text is set only from the slider's change
     * listener.
     */
    private var discriminationSlider: JSlider? = null
    private var discriminationLabel: JLabel? = null
    private var discriminationLevelLabel: JLabel? = null
    private var narcoticsSlider: JSlider? = null
    private var narcoticsLabel: JLabel? = null
    private var narcoticsLevelLabel: JLabel? = null
    private var profanitySlider: JSlider? = null
    private var profanityLabel: JLabel? = null
    private var profanityLevelLabel: JLabel? = null
    private var sexualSlider: JSlider? = null
    private var sexualLabel: JLabel? = null
    private var sexualLevelLabel: JLabel? = null
    /**
     * Only the sexuality category has an info icon and a note, and they sit between the sexuality
     * slider and the substance-use slider.
     */
    private var sexualExplanationInfoIcon: JLabel? = null
    private var sexualExplanationLabel: JTextArea? = null
    private var substanceUseSlider: JSlider? = null
    private var substanceUseLabel: JLabel? = null
    private var substanceUseLevelLabel: JLabel? = null
    private var violenceSlider: JSlider? = null
    private var violenceLabel: JLabel? = null
    private var violenceLevelLabel: JLabel? = null
    private var treatUnratedSearchResultsAsObjectionableCheckbox: JCheckBox? = null

    private var hiddenSearchResultsHeaderLabel: JLabel? = null
    private var showHiddenSearchResultsButton: JButton? = null

    /**
     * Jurisdiction features, null until lazyImplementFeatures loads them in the constructor. The
     * explanation label and implementFeatures both treat null as having no features.
     */
    private var features: List<JurisdictionFeature>? = null

    companion object {
        /**
         * Topics this panel adds on top of those of SettingsPanel; getTopicsOfInterest merges the
         * two sets.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(PubSubTopics.userDidModifyPreferredLanguageSetting)
    }

    /**
     * Sets the SpringLayout before anything else, because every lazyInit casts the parent's layout
     * to SpringLayout and would throw with any other layout. It then builds all controls and loads
     * stored settings into them. The call order below decides only when each control is added.
     * Placement comes from the anchor each lazyInit pins to, and an anchor that does not exist yet
     * is built on the spot.
     */
    private fun initUI() {
        layout = SpringLayout()

        val uiMode = UIModeManager.getUIMode()

        background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)
        // The width is 500 minus the right margin. The preferred height of 5000 is far above the
        // 500 minimum.
        minimumSize = Dimension(500 - Constants.uISectionRightMargin, 500)
        preferredSize = Dimension(500 - Constants.uISectionRightMargin, 5000)

        // Every lazyInit gets this panel as the parent, so "parent" edges in the constraints are
        // this panel's own edges.
        val myParent = this

        lazyInitResultCountHeaderLabel(myParent)
        lazyInitResultCountLabel(myParent)
        lazyInitResultCountSpinner(myParent)
        lazyInitSortHeader(myParent)
        lazyInitSortAspectsLabel(myParent)
        lazyInitSortAspectsTable(myParent)
        lazyInitSortAspectsInstructionsLabel(myParent)
        lazyInitLanguageFiltersHeader(myParent)
        lazyInitFiltersIncludedSearchResultLanguagesLabel(myParent)
        lazyInitFiltersIncludedSearchResultLanguageEnglish(myParent)
        lazyInitFiltersIncludedSearchResultLanguageJapanese(myParent)

        lazyInitObjectionableContentHeader(myParent)
        lazyInitObjectionableContentExplanationLabel(myParent)

        lazyInitDiscriminationSlider(myParent)
        lazyInitDiscriminationLabel(myParent)
        lazyInitDiscriminationLevelLabel(myParent)

        lazyInitNarcoticsSlider(myParent)
        lazyInitNarcoticsLabel(myParent)
        lazyInitNarcoticsLevelLabel(myParent)

        lazyInitProfanitySlider(myParent)
        lazyInitProfanityLabel(myParent)
        lazyInitProfanityLevelLabel(myParent)

        lazyInitSexualSlider(myParent)
        lazyInitSexualExplanationLabel(myParent)
        lazyInitSexualLabel(myParent)
        lazyInitSexualLevelLabel(myParent)

        lazyInitSubstanceUseSlider(myParent)
        lazyInitSubstanceUseLabel(myParent)
        lazyInitSubstanceUseLevelLabel(myParent)

        lazyInitViolenceSlider(myParent)
        lazyInitViolenceLabel(myParent)
        lazyInitViolenceLevelLabel(myParent)

        lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(myParent)

        lazyInitHiddenSearchResultsHeaderLabel(myParent)
        lazyInitShowHiddenSearchResultsButton(myParent)

        // Filling the sort rows is queued for later on the event thread. The two calls after it
        // load the language flags and content levels right away.
        resetSortAspectsTableModel(myParent)

        setIncludedLanguages()
        // Assigning slider values fires each slider's change listener when the value differs from
        // the starting 0. That listener sets the readout and publishes the level. A stored level
        // of 0 leaves the readout at None and sends nothing.
        setObjectionableContent()
    }

    /**
     * The topmost control is pinned to the panel's own left, right and top edges, inset by the
     * section margins, and everything below hangs from it.
     */
    private fun lazyInitResultCountHeaderLabel(parent: JPanel): JLabel {
        if (this.resultCountHeaderLabel == null) {
            val label =
                UIResourceUtil.getUserPreferenceAwareLabel("settings.search.result-count-header-label", "Result Count")
            val preferredFont =
                FontManager.getPreferredFont()
            // Bold at size 15 in the preferred font, the same style as every section header in
            // this panel.
            label.font = Font(preferredFont, Font.BOLD, 15)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.NORTH,
                parent
            )
            this.resultCountHeaderLabel = label
            parent.add(label)
        }
        return resultCountHeaderLabel!!
    }

    /**
     * The right edge is not constrained, so the fixed 300 by 20 preferred size sets the width. The
     * text is indented one left margin from the header's left edge and sits one top margin below
     * the header.
     */
    private fun lazyInitResultCountLabel(parent: JPanel): JTextArea {
        if (this.resultCountLabel == null) {
            val label = UIResourceUtil
                .getUserPreferenceAwareTextAreaLabel(
                    "settings.search.result-count-label",
                    "Maximum results to display", null, false, true
                )
            // Height is fixed at 20, which fits a single line of text.
            label.preferredSize = Dimension(300, 20)
            val anchor = lazyInitResultCountHeaderLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.resultCountLabel = label
            parent.add(label)
        }
        return resultCountLabel!!
    }

    /**
     * Range comes from the Constants bounds. The spinner starts at 100 and steps by 10. It is
     * right-aligned to the panel and vertically centred on its caption, so the caption and spinner
     * read as one row.
     */
    private fun lazyInitResultCountSpinner(parent: JPanel): JSpinner {
        if (this.resultCountSpinner == null) {
            val spinner = JSpinner()
            spinner.preferredSize = Dimension(150, 25)
            // Fires on every value change, whether stepped by the user or assigned by setValues,
            // and sends the new Int in a max-result-count message. The cast holds while the model
            // keeps Integer values, as a SpinnerNumberModel built from Int arguments does.
            spinner.addChangeListener {
                val value = spinner.value as Int
                PubSubUserDidModifyMaxResultCountRangeSettingMessage(value).sendViaMainHub()
            }
            val model = SpinnerNumberModel(
                100, Constants.maxResultCountLowerRange,
                Constants.maxResultCountUpperRange, 10
            )
            spinner.setModel(model)
            // Building the caption here, through its anchor chain, also builds the header above
            // it.
            val anchor = lazyInitResultCountLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                spinner,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                spinner,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.resultCountSpinner = spinner
            parent.add(spinner)
        }
        return resultCountSpinner!!
    }

    /**
     * Hangs one top margin below the spinner rather than the spinner's caption.
     */
    private fun lazyInitSortHeader(parent: JPanel): JLabel {
        if (this.sortHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel("settings.search.sort-header-label", "Sorting")
            val preferredFont =
                FontManager.getPreferredFont()
            label.font = Font(preferredFont, Font.BOLD, 15)
            val anchor = lazyInitResultCountSpinner(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.sortHeaderLabel = label
            parent.add(label)
        }
        return sortHeaderLabel!!
    }

    /**
     * The right edge sits flush with the panel's right edge with no margin, so the wrapped text
     * can run to the edge.
     */
    private fun lazyInitSortAspectsLabel(parent: JPanel): JTextArea {
        if (this.sortAspectsLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.search.sort-aspects-label",
                "Momiji will sort search results, using the below aspects, based on what is most important to you."
            )
            // Indented one left margin from the sort header and placed one top margin below it.
            val anchor = lazyInitSortHeader(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.sortAspectsLabel = label
            parent.add(label)
        }
        return sortAspectsLabel!!
    }

    /**
     * Builds the table and its model together and keeps the model in sortAspectsTableModel. The
     * model receives this panel, whose didReorder handles row moves. Each row holds a localized
     * label and a selection code.
     */
    private fun lazyInitSortAspectsTable(parent: JPanel): JTable {
        if (this.sortAspectsTable == null) {
            val model = SortableTableModel(this, 0, 2)
            val table: JTable = SortableTable()
            table.setModel(model)
            this.sortAspectsTableModel = model
            // The second column holds the selection code and stays hidden from view
            val myTableColumn1 = table.getColumnModel().getColumn(1)
            table.getColumnModel().removeColumn(myTableColumn1)
            val anchor = lazyInitSortAspectsLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                table,
                0,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                table,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            // Sits 10 pixels below the sort description and spans from its left edge to the
            // panel's right margin.
            parentLayout.putConstraint(SpringLayout.NORTH, table, 10, SpringLayout.SOUTH, anchor)
            this.sortAspectsTable = table
            parent.add(table)
        }
        return sortAspectsTable!!
    }

    /**
     * Info icon to the left of the sort instructions, 10 pixels below the table with left edges
     * aligned. initUI never calls this method directly; it is built through the instructions
     * label's anchor call.
     */
    private fun lazyInitSortAspectsInstructionsInfoIcon(parent: JPanel): JLabel {
        if (this.sortAspectsInstructionsInfoIcon == null) {
            val label = UserPreferenceAwareLabel("info.svg")
            val anchor = lazyInitSortAspectsTable(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                0,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                10,
                SpringLayout.SOUTH,
                anchor
            )
            parent.add(label)
            this.sortAspectsInstructionsInfoIcon = label
        }
        return sortAspectsInstructionsInfoIcon!!
    }

    /**
     * Instruction text sits 10 pixels right of the icon with its top aligned to the icon's top. It
     * uses a smaller plain font (11) and ends at the panel's right margin.
     */
    private fun lazyInitSortAspectsInstructionsLabel(parent: JPanel): JTextArea {
        if (this.sortAspectsInstructionsLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.search.sort-aspects-instructions-label",
                "Drag the aspects that matter most toward the top, and the ones that matter least toward the bottom."
            )
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val anchor = lazyInitSortAspectsInstructionsInfoIcon(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                10,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                0,
                SpringLayout.NORTH,
                anchor
            )
            this.sortAspectsInstructionsLabel = label
            parent.add(label)
        }
        return sortAspectsInstructionsLabel!!
    }

    /**
     * Starts the language section one top margin below the sort instructions.
     */
    private fun lazyInitLanguageFiltersHeader(parent: JPanel): JLabel {
        if (this.languageFiltersHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.language-filters-header-label",
                "Language Filter"
            )
            val preferredFont =
                FontManager.getPreferredFont()
            label.font = Font(preferredFont, Font.BOLD, 15)
            val anchor = lazyInitSortAspectsInstructionsLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.languageFiltersHeaderLabel = label
            parent.add(label)
        }
        return languageFiltersHeaderLabel!!
    }

    /**
     * Indented from the language header and flush with the panel's right edge, like the sort
     * description.
     */
    private fun lazyInitFiltersIncludedSearchResultLanguagesLabel(parent: JPanel): JTextArea {
        if (this.includedSearchResultLanguagesLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.search.filters-include-languages-label",
                "Include search results in the below languages"
            )
            val anchor = lazyInitLanguageFiltersHeader(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.includedSearchResultLanguagesLabel = label
            parent.add(label)
        }
        return includedSearchResultLanguagesLabel!!
    }

    /**
     * Public access to the English checkbox. Once initUI has run it returns the instance built
     * there.
     */
    val filtersIncludedSearchResultLanguageEnglish: JCheckBox
        get() = lazyInitFiltersIncludedSearchResultLanguageEnglish(this)

    /**
     * Setting the checked state in code, as setIncludedLanguages does, fires no action event.
     * Loading stored values therefore publishes nothing. The message sent on a click carries only
     * its topic, not whether the box is now checked.
     */
    private fun lazyInitFiltersIncludedSearchResultLanguageEnglish(parent: JPanel): JCheckBox {
        if (this.includedSearchResultLanguageEnglish == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.search.filters-include-language-english-checkbox",
                "English"
            )
            checkbox.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidModifyIncludeEnglishResultsSetting)
            }
            // The checkbox's left edge lines up with the language caption, and it sits 10 pixels
            // below it.
            val label = lazyInitFiltersIncludedSearchResultLanguagesLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                checkbox,
                0,
                SpringLayout.WEST,
                label
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                checkbox,
                10,
                SpringLayout.SOUTH,
                label
            )
            this.includedSearchResultLanguageEnglish = checkbox
            parent.add(checkbox)
        }
        return includedSearchResultLanguageEnglish!!
    }

    /**
     * Public access to the Japanese checkbox, built on first use like the English one.
     */
    val filtersIncludedSearchResultLanguageJapanese: JCheckBox
        get() = lazyInitFiltersIncludedSearchResultLanguageJapanese(this)

    /**
     * Stacked 10 pixels under the English box with the same left edge. A click sends the Japanese
     * topic.
     */
    private fun lazyInitFiltersIncludedSearchResultLanguageJapanese(parent: JPanel): JCheckBox {
        if (this.includedSearchResultLanguageJapanese == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.search.filters-include-language-japanese-checkbox",
                "Japanese"
            )
            checkbox.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidModifyIncludeJapaneseResultsSetting)
            }
            val anchor = lazyInitFiltersIncludedSearchResultLanguageEnglish(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                checkbox,
                0,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                checkbox,
                10,
                SpringLayout.SOUTH,
                anchor
            )
            this.includedSearchResultLanguageJapanese = checkbox
            parent.add(checkbox)
        }
        return includedSearchResultLanguageJapanese!!
    }

    /**
     * Opens the content section one top margin below the Japanese checkbox.
     */
    private fun lazyInitObjectionableContentHeader(parent: JPanel): JLabel {
        if (this.objectionableContentHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-filters-header-label",
                "Objectionable Content Filters"
            )
            val preferredFont =
                FontManager.getPreferredFont()
            label.font = Font(preferredFont, Font.BOLD, 15)
            val anchor = lazyInitFiltersIncludedSearchResultLanguageJapanese(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.objectionableContentHeaderLabel = label
            parent.add(label)
        }
        return objectionableContentHeaderLabel!!
    }

    /**
     * Picks one of two texts by scanning features for an entry that matches the default Locale,
     * the objectionable-content adjustment feature id and type Off; the first match wins. A match
     * with a justification gives the locked text. Otherwise, including when features is still
     * null, the ordinary explanation is shown. The text is chosen once, when the label is built,
     * and is not refreshed afterwards.
     */
    private fun lazyInitObjectionableContentExplanationLabel(parent: JPanel): JTextArea {
        if (this.objectionableContentExplanationLabel == null) {
            var isLocked = false
            var justification: JurisdictionFeatureJustification? = null
            // The scan compares against the JVM default Locale, not LocaleManager's preferred
            // locale, which sets the display language elsewhere in this panel.
            val userLocale = Locale.getDefault()
            for (feature in features.orEmpty()) {
                if (feature.locale == userLocale &&
                    feature.featureId == net.peldenex.momijicore.extra.Constants.objectionableContentAdjustmentFeatureId &&
                    feature.type == JurisdictionFeature.Type.Off
                ) {
                    isLocked = true
                    justification = feature.justification
                    break
                }
            }
            val label = if (isLocked && justification != null) {
                // Maps the <variable> placeholder in the locked text to the justification's names
                // and passes that map in as the variable texts.
                val variableTexts = mapOf("<variable>" to justification!!.names)

                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "settings.search.objectionable-content-explanation-locked-label",
                    "Unfortunately, <variable>, objectionable content customization is not currently available in your jurisdiction.",
                    variableTexts
                )
            } else {
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                    "settings.search.objectionable-content-explanation-label",
                    "Search results may contain contents which you may prefer not to see. You can specify how comfortable you are with each type of content using the controls below."
                )
            }
            // Spans from one left margin inside the header to the panel's right margin, one top
            // margin below the header.
            val anchor = lazyInitObjectionableContentHeader(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.objectionableContentExplanationLabel = label
            parent.add(label)
        }
        return objectionableContentExplanationLabel!!
    }

    /**
     * Not cached: each read builds a new slider from 0 to 100 that starts at 0. Each lazyInit
     * slider method therefore reads it once into a local and keeps that one instance.
     */
    private val slider: JSlider
        get() {
            val slider = UserPreferenceAwareSlider(
                javax.swing.SwingConstants.HORIZONTAL, 0, 100,
                0
            )
            return slider
        }

    /**
     * The first slider is centred under the explanation text, 20 pixels down. The other five stack
     * under it, with their right edges chained back to this one.
     */
    private fun lazyInitDiscriminationSlider(parent: JPanel): JSlider {
        if (this.discriminationSlider == null) {
            val slider = slider
            slider.addChangeListener {
                // Turns the 0 to 100 position into a 0 to 1 level; for example, 40 becomes 0.4.
                // That value is both the key for the readout text and the level that is published.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.discriminationLevelLabels[value]
                // A missing entry becomes an empty key, so getLocalizedText always gets a non-null
                // key, with None as its fallback text.
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                // Reached through lazyInit, so the readout is found, or built, wherever the change
                // comes from.
                lazyInitDiscriminationLevelLabel(parent).setText(localizedText)
                // Published on every change, including values assigned by setObjectionableContent.
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeyDiscrimination, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            // Snapping with a tick spacing of 20 makes user drags settle on 0, 20, 40, 60, 80 or
            // 100, that is levels 0.0 to 1.0 in steps of 0.2. Values set in code are not snapped.
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            // Tick labels keyed by slider value. The cast matches setLabelTable's Dictionary
            // parameter.
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val anchor = lazyInitObjectionableContentExplanationLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.HORIZONTAL_CENTER,
                slider,
                0,
                SpringLayout.HORIZONTAL_CENTER,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                20,
                SpringLayout.SOUTH,
                anchor
            )
            this.discriminationSlider = slider
            parent.add(slider)
        }
        return discriminationSlider!!
    }

    /**
     * The caption uses right-to-left orientation and a 200 by 30 minimum size. Its right edge sits
     * 10 pixels left of the slider, and it is vertically centred on the slider.
     */
    private fun lazyInitDiscriminationLabel(parent: JPanel): JLabel {
        if (this.discriminationLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-discrimination-label",
                "Discrimination"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitDiscriminationSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.discriminationLabel = label
            parent.add(label)
        }
        return discriminationLabel!!
    }

    /**
     * The readout under the caption starts as None, in the preferred font at size 11 and the
     * theme's regular label colour. It spans from 20 pixels inside the panel's left edge to the
     * caption's right edge, 5 pixels below the caption.
     */
    private fun lazyInitDiscriminationLevelLabel(parent: JPanel): JLabel {
        if (this.discriminationLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitDiscriminationLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                20,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.discriminationLevelLabel = label
            parent.add(label)
        }
        return discriminationLevelLabel!!
    }

    /**
     * Wired like the discrimination slider but for narcotics, with its own label map and content
     * key. Its right edge aligns with the discrimination slider, and it sits 20 pixels below it.
     */
    private fun lazyInitNarcoticsSlider(parent: JPanel): JSlider {
        if (this.narcoticsSlider == null) {
            val slider = slider
            slider.addChangeListener {
                // For example, a release at 80 looks up 0.8 in the narcotics map and publishes 0.8
                // under the narcotics key.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.narcoticsLevelLabels[value]
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                lazyInitNarcoticsLevelLabel(parent).text = localizedText
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeyNarcotics, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val anchor = lazyInitDiscriminationSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                slider,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                20,
                SpringLayout.SOUTH,
                anchor
            )
            this.narcoticsSlider = slider
            parent.add(slider)
        }
        return narcoticsSlider!!
    }

    /**
     * Caption to the left of the narcotics slider, with the same orientation, size and offsets as
     * the discrimination caption.
     */
    private fun lazyInitNarcoticsLabel(parent: JPanel): JLabel {
        if (this.narcoticsLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-narcotics-label",
                "Narcotics"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitNarcoticsSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.narcoticsLabel = label
            parent.add(label)
        }
        return narcoticsLabel!!
    }

    /**
     * Narcotics readout, placed and styled like the discrimination readout. Its text is set only
     * by the narcotics slider's listener.
     */
    private fun lazyInitNarcoticsLevelLabel(parent: JPanel): JLabel {
        if (this.narcoticsLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitNarcoticsLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                20,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.narcoticsLevelLabel = label
            parent.add(label)
        }
        return narcoticsLevelLabel!!
    }

    /**
     * Sits 15 pixels under the narcotics slider, a tighter gap than the 20 between the first two
     * sliders. Its right edge follows the narcotics slider.
     */
    private fun lazyInitProfanitySlider(parent: JPanel): JSlider {
        if (this.profanitySlider == null) {
            val slider = slider
            slider.addChangeListener {
                // The same 0 to 1 conversion, looked up in the profanity label map and published
                // under the profanity key.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.profanityLevelLabels[value]
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                lazyInitProfanityLevelLabel(parent).setText(localizedText)
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeyProfanity, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val anchor = lazyInitNarcoticsSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                slider,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                15,
                SpringLayout.SOUTH,
                anchor
            )
            this.profanitySlider = slider
            parent.add(slider)
        }
        return profanitySlider!!
    }

    /**
     * Caption for the profanity slider, centred on it vertically and ending 10 pixels left of it.
     */
    private fun lazyInitProfanityLabel(parent: JPanel): JLabel {
        if (this.profanityLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-profanity-label",
                "Profanity"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitProfanitySlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.profanityLabel = label
            parent.add(label)
        }
        return profanityLabel!!
    }

    /**
     * Profanity readout, 5 pixels below its caption, from 20 pixels inside the panel to the
     * caption's right edge.
     */
    private fun lazyInitProfanityLevelLabel(parent: JPanel): JLabel {
        if (this.profanityLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitProfanityLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                20,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.profanityLevelLabel = label
            parent.add(label)
        }
        return profanityLevelLabel!!
    }

    /**
     * Sits 15 pixels under the profanity slider. The info icon and note below it push the
     * substance-use slider further down.
     */
    private fun lazyInitSexualSlider(parent: JPanel): JSlider {
        if (this.sexualSlider == null) {
            val slider = slider
            slider.addChangeListener {
                // Uses the sexuality label map and key. A slider at 60 publishes 0.6.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.sexualLevelLabels[value]
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                lazyInitSexualLevelLabel(parent).setText(localizedText)
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeySexual, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val anchor = lazyInitProfanitySlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                slider,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                15,
                SpringLayout.SOUTH,
                anchor
            )
            this.sexualSlider = slider
            parent.add(slider)
        }
        return sexualSlider!!
    }

    /**
     * Info icon 15 pixels under the sexuality slider, left edges aligned. It is built only as the
     * anchor of lazyInitSexualExplanationLabel.
     */
    private fun lazyInitSexualExplanationInfoIcon(parent: JPanel): JLabel {
        if (this.sexualExplanationInfoIcon == null) {
            val label = UserPreferenceAwareLabel("info.svg")
            val anchor = lazyInitSexualSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                0,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                15,
                SpringLayout.SOUTH,
                anchor
            )
            parent.add(label)
            this.sexualExplanationInfoIcon = label
        }
        return sexualExplanationInfoIcon!!
    }

    /**
     * Note text 10 pixels right of the icon, top-aligned with it and ending at the panel's right
     * margin, in the small size-11 font. Its wrapped height decides where the substance-use slider
     * starts.
     */
    private fun lazyInitSexualExplanationLabel(parent: JPanel): JTextArea {
        if (this.sexualExplanationLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "settings.search.objectionable-content-sexual-explanation-label",
                "Brightfold does not provide links to gratuitously sexual content (porn) in Momiji.  Momiji may however contain links to music videos, movies, etc... with suggestive scenes."
            )
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitSexualExplanationInfoIcon(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                10,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                0,
                SpringLayout.NORTH,
                anchor
            )
            this.sexualExplanationLabel = label
            parent.add(label)
        }
        return sexualExplanationLabel!!
    }

    /**
     * Caption for the sexuality slider. initUI builds the note first, but this caption is anchored
     * only to the slider, so the order does not change its position.
     */
    private fun lazyInitSexualLabel(parent: JPanel): JLabel {
        if (this.sexualLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-sexual-label",
                "Sexuality"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitSexualSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.sexualLabel = label
            parent.add(label)
        }
        return sexualLabel!!
    }

    /**
     * Sexuality readout, placed under its caption like the other readouts.
     */
    private fun lazyInitSexualLevelLabel(parent: JPanel): JLabel {
        if (this.sexualLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitSexualLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                20,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.sexualLevelLabel = label
            parent.add(label)
        }
        return sexualLevelLabel!!
    }

    /**
     * Uses two anchors. Its right edge follows the sexuality slider to keep the column of sliders
     * aligned. Its top hangs 15 pixels below the sexuality note rather than the slider, so the
     * note never overlaps it.
     */
    private fun lazyInitSubstanceUseSlider(parent: JPanel): JSlider {
        if (this.substanceUseSlider == null) {
            val slider = slider
            slider.addChangeListener {
                // Uses the substance-use label map and key. A slider at 20 publishes 0.2.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.substanceUseLevelLabels[value]
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                lazyInitSubstanceUseLevelLabel(parent).setText(localizedText)
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeySubstanceUse, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val eastAnchor = lazyInitSexualSlider(parent)
            val northAnchor = lazyInitSexualExplanationLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                slider,
                0,
                SpringLayout.EAST,
                eastAnchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                15,
                SpringLayout.SOUTH,
                northAnchor
            )
            this.substanceUseSlider = slider
            parent.add(slider)
        }
        return substanceUseSlider!!
    }

    /**
     * Caption for the substance-use slider, sitting 10 pixels to the slider's left.
     */
    private fun lazyInitSubstanceUseLabel(parent: JPanel): JLabel {
        if (this.substanceUseLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-substance-use-label",
                "Substance Use"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitSubstanceUseSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.substanceUseLabel = label
            parent.add(label)
        }
        return substanceUseLabel!!
    }

    /**
     * Unlike the other readouts, its left edge matches the caption's left edge rather than a 20
     * pixel inset from the panel.
     */
    private fun lazyInitSubstanceUseLevelLabel(parent: JPanel): JLabel {
        if (this.substanceUseLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitSubstanceUseLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                0,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.substanceUseLevelLabel = label
            parent.add(label)
        }
        return substanceUseLevelLabel!!
    }

    /**
     * The last slider sits 15 pixels under the substance-use slider, with its right edge in the
     * same column.
     */
    private fun lazyInitViolenceSlider(parent: JPanel): JSlider {
        if (this.violenceSlider == null) {
            val slider = slider
            slider.addChangeListener {
                // Uses the violence label map and key. A slider at 100 publishes 1.0.
                val value = slider.value.toDouble() / 100
                val preferredLocale = LocaleManager.getPreferredLocale()
                var location = Constants.violenceLevelLabels[value]
                if (location == null) {
                    location = ""
                }
                val localizedText = UIResourceUtil.getLocalizedText(
                    location, preferredLocale, "None"
                )
                lazyInitViolenceLevelLabel(parent).setText(localizedText)
                PubSubUserDidModifyObjectionableContentLevelSettingMessage(Constants.objectionableContentKeyViolence, value)
                    .sendViaMainHub()
            }
            slider.setMinimumSize(Dimension(250, 30))
            slider.setPreferredSize(slider.getMinimumSize())
            slider.setSnapToTicks(true)
            slider.setMajorTickSpacing(20)
            slider.setPaintTicks(true)
            val labelTable = Hashtable<Int, JLabel>()
            labelTable[0] = JLabel("0")
            labelTable[20] = JLabel("20")
            labelTable[40] = JLabel("40")
            labelTable[60] = JLabel("60")
            labelTable[80] = JLabel("80")
            labelTable[100] = JLabel("100")
            slider.setLabelTable(labelTable as Dictionary<*, *>?)
            val anchor = lazyInitSubstanceUseSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                slider,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                slider,
                15,
                SpringLayout.SOUTH,
                anchor
            )
            this.violenceSlider = slider
            parent.add(slider)
        }
        return violenceSlider!!
    }

    /**
     * Caption for the violence slider, vertically centred on it.
     */
    private fun lazyInitViolenceLabel(parent: JPanel): JLabel {
        if (this.violenceLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.objectionable-content-violence-label",
                "Violence"
            )
            label.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT)
            label.setMinimumSize(Dimension(200, 30))
            val anchor = lazyInitViolenceSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -10,
                SpringLayout.WEST,
                anchor
            )
            parentLayout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                label,
                0,
                SpringLayout.VERTICAL_CENTER,
                anchor
            )
            this.violenceLabel = label
            parent.add(label)
        }
        return violenceLabel!!
    }

    /**
     * Only the right edge and top are constrained. SpringLayout places the left edge from the
     * label's own width, so the readout ends under the caption's right edge.
     */
    private fun lazyInitViolenceLevelLabel(parent: JPanel): JLabel {
        if (this.violenceLevelLabel == null) {
            val label = JLabel(
                "None"
            )
            label.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            val uiMode = UIModeManager.getUIMode()
            label.foreground = UIModeManager.getTheme().getRegularLabelForegroundColor(uiMode)
            val anchor = lazyInitViolenceLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                0,
                SpringLayout.EAST,
                anchor
            )
            parentLayout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.SOUTH, anchor)
            this.violenceLevelLabel = label
            parent.add(label)
        }
        return violenceLevelLabel!!
    }

    /**
     * Public access to the unrated-results checkbox, built on first use.
     */
    fun getTreatUnratedSearchResultsAsObjectionableCheckbox(): JCheckBox =
        lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(this)

    /**
     * Aligned left with the explanation text, 20 pixels below the violence slider and stretched to
     * the right margin. Clicks publish a message that carries only its topic; setting the state in
     * code sends none.
     */
    private fun lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(parent: JPanel): JCheckBox {
        if (this.treatUnratedSearchResultsAsObjectionableCheckbox == null) {
            val checkbox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "settings.search.filters-treat-unrated-as-objectionable-checkbox",
                "Treat unrated search results as \"highly objectionable\""
            )
            checkbox.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidModifyTreatUnratedSearchResultsAsObjectionableSetting)
            }
            // The two anchors pull from different places: the left edge from the explanation text,
            // the top from the last slider.
            val westAnchor = lazyInitObjectionableContentExplanationLabel(parent)
            val northAnchor = lazyInitViolenceSlider(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                checkbox,
                0,
                SpringLayout.WEST,
                westAnchor
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                checkbox,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                checkbox,
                20,
                SpringLayout.SOUTH,
                northAnchor
            )
            this.treatUnratedSearchResultsAsObjectionableCheckbox = checkbox
            parent.add(checkbox)
        }
        return treatUnratedSearchResultsAsObjectionableCheckbox!!
    }

    /**
     * Header for hidden results, one top margin below the unrated checkbox and inset from both
     * panel edges.
     */
    private fun lazyInitHiddenSearchResultsHeaderLabel(parent: JPanel): JLabel {
        if (this.hiddenSearchResultsHeaderLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareLabel(
                "settings.search.hidden-search-results-header-label",
                "Hidden Search Results"
            )
            val preferredFont =
                FontManager.getPreferredFont()
            label.font = Font(preferredFont, Font.BOLD, 15)
            val anchor = lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.WEST,
                label,
                Constants.uISectionLeftMargin,
                SpringLayout.WEST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.EAST,
                label,
                -Constants.uISectionRightMargin,
                SpringLayout.EAST,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                label,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.hiddenSearchResultsHeaderLabel = label
            parent.add(label)
        }
        return hiddenSearchResultsHeaderLabel!!
    }

    /**
     * A fixed 300 by 30 button, centred on the panel and one top margin under its header. A click
     * publishes the topic asking to show hidden results.
     */
    private fun lazyInitShowHiddenSearchResultsButton(parent: JPanel): JButton {
        if (this.showHiddenSearchResultsButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "settings.search.show-hidden-search-results-button",
                "Show Hidden Search Results...",
                null,
                null,
                null,
                false,
                false,
                0,
                0
            )
            button.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToShowHiddenSearchResults)
            }
            button.setMinimumSize(Dimension(300, 30))
            button.setPreferredSize(Dimension(300, 30))
            val anchor = lazyInitHiddenSearchResultsHeaderLabel(parent)
            val parentLayout = parent.getLayout() as SpringLayout
            parentLayout.putConstraint(
                SpringLayout.HORIZONTAL_CENTER,
                button,
                0,
                SpringLayout.HORIZONTAL_CENTER,
                parent
            )
            parentLayout.putConstraint(
                SpringLayout.NORTH,
                button,
                Constants.uISectionTopMargin,
                SpringLayout.SOUTH,
                anchor
            )
            this.showHiddenSearchResultsButton = button
            parent.add(button)
        }
        return showHiddenSearchResultsButton!!
    }

    /**
     * Reacts only to reorders of this panel's own sort model. It reads the hidden code column row
     * by row, top to bottom, so the list follows the new order. For example, rows coded A, B, C
     * dragged into B, A, C give [B, A, C].
     */
    override fun didReorder(model: SortableTableModel) {
        if (model === sortAspectsTableModel) {
            val newOrder: MutableList<String> = ArrayList()
            for (i in 0..<sortAspectsTableModel!!.getRowCount()) {
                // Column 1 is the model's code column, removed from the view but still stored. The
                // cast assumes it holds Strings, as resetSortAspectsTableModel fills it.
                val selectionCode = sortAspectsTableModel!!.getValueAt(i, 1) as String
                newOrder.add(selectionCode)
            }
            persistSortAspects(newOrder)
        }
    }

    /**
     * Maps codes to SortAspect values in a LinkedHashSet, which keeps the given order and keeps
     * only the first place of a repeated aspect. If any code maps to an unassigned aspect, it
     * returns at once, saves nothing and publishes nothing, so the stored order stays as it was.
     * Otherwise it stores the set in AppProperties and broadcasts it.
     */
    private fun persistSortAspects(selectionCodes: List<String>) {
        val sortAspects: MutableSet<SortAspect> = LinkedHashSet()
        for (selectionCode in selectionCodes) {
            val aspect = SortAspect.getBySelectionCode(selectionCode)
            if (aspect.isUnassigned) {
                return
            }
            sortAspects.add(aspect)
        }
        val appProperties = AppProperties.lazyLoadProperties()
        appProperties.sortAspects = sortAspects
        PubSubAppDidDetermineSortAspectsMessage(sortAspects).sendViaMainHub()
    }

    private fun resetSortAspectsTableModel(parent: JPanel) {
        // Runs on the event thread, so the rows change there. At construction the rows appear only
        // after the constructor has returned.
        SwingUtilities.invokeLater {
            val locale = LocaleManager.getPreferredLocale()
            val table = lazyInitSortAspectsTable(parent)
            // Clears the current rows before refilling, so a language change replaces the labels
            // instead of adding a second copy of every aspect.
            if (sortAspectsTableModel != null && sortAspectsTableModel!!.getDataVector() != null) {
                sortAspectsTableModel!!.getDataVector().removeAllElements()
            }
            // This is the same model object held in sortAspectsTableModel, reached through the
            // table.
            val model = table.getModel() as SortableTableModel
            val properties = AppProperties.lazyLoadProperties()
            val aspects = properties.sortAspects
            // Rows follow the order stored in properties. Each row shows the aspect's label in the
            // preferred locale, falling back to its fallBackText, and keeps the selection code in
            // the hidden column that didReorder reads.
            for (sa in aspects) {
                val label = UIResourceUtil.getLocalizedText(sa.location, locale, sa.fallBackText)
                val rowData = arrayOf(label, sa.selectionCode)
                model.addRow(rowData)
            }
            // Revalidate and repaint so the changed row count is laid out and drawn.
            this@SettingsSearchSectionPanel.revalidate()
            this@SettingsSearchSectionPanel.repaint()
        }
    }

    /**
     * Copies the two stored language flags into the checkboxes. Nothing is published, because
     * setting the state fires no action events.
     */
    private fun setIncludedLanguages() {
        val appProperties = AppProperties.lazyLoadProperties()
        lazyInitFiltersIncludedSearchResultLanguageEnglish(this).isSelected =
            appProperties.getIncludeEnglishResults()
        lazyInitFiltersIncludedSearchResultLanguageJapanese(this).isSelected =
            appProperties.getIncludeJapaneseResults()
    }

    /**
     * Scales each stored level (0 to 1) to slider units; for example, 0.2 becomes 20. toInt
     * truncates, so 0.555 becomes 55. Each changed slider fires its listener, which updates the
     * readout and publishes the level again. It also reloads the unrated checkbox, whose state
     * change publishes nothing.
     */
    private fun setObjectionableContent() {
        val appProperties = AppProperties.lazyLoadProperties()
        lazyInitDiscriminationSlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeyDiscrimination)).toInt()
        lazyInitNarcoticsSlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeyNarcotics)).toInt()
        lazyInitProfanitySlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeyProfanity)).toInt()
        lazyInitSexualSlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeySexual)).toInt()
        lazyInitSubstanceUseSlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeySubstanceUse)).toInt()
        lazyInitViolenceSlider(this).value =
            (100 * appProperties.getObjectionableContentLevel(Constants.objectionableContentKeyViolence)).toInt()
        lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(this).isSelected =
            appProperties.getTreatUnratedSearchResultsAsObjectionable()
    }

    /**
     * Registers with the hub. It is called last in the constructor, so messages arrive only after
     * all controls exist.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    /**
     * Returns a new set that joins the inherited topics with this panel's own, so a topic listed
     * in both appears once.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        val result = HashSet<PubSubTopic>()
        val toi = super.getTopicsOfInterest()
        result.addAll(toi)
        result.addAll(topicsOfInterest)
        return result
    }

    /**
     * Handles the preferred-language topic by rebuilding the sort rows in the new language and
     * reports it as handled. Every other topic goes to SettingsPanel.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        if (topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            resetSortAspectsTableModel(this)
            return true
        }
        return super.didReceive(message)
    }

    /**
     * Runs in the constructor before initUI. It loads features from a new
     * JurisdictionFeatureManager, then applies any lock. The explanation label reads features when
     * it is built, so this must come first.
     */
    private fun lazyImplementFeatures() {
        val jfm = JurisdictionFeatureManager()
        features = jfm.lazyInitJurisdictionFeatures()

        implementFeatures()
    }

    /**
     * For each feature matching the default Locale, the adjustment feature id and type Off, it
     * writes the fixed level for all six categories and sets the unrated flag in AppProperties,
     * then queues the locking of the controls. return@forEach ends only the current lambda call,
     * so the scan goes on and any further matching feature repeats the same work.
     */
    private fun implementFeatures() {
        features?.let {
            val locale = Locale.getDefault()
            it.forEach {
                // Where the jurisdiction turns off adjustment, pin every level to a fixed default and lock the controls
                if (it.locale == locale &&
                    it.featureId == net.peldenex.momijicore.extra.Constants.objectionableContentAdjustmentFeatureId &&
                    it.type == JurisdictionFeature.Type.Off
                ) {
                    // Shows on the sliders as 20 once it is loaded back through
                    // setObjectionableContent.
                    val defaultLevel = 0.2
                    val appProperties =
                        AppProperties.lazyLoadProperties()
                    val keys = setOf(
                        Constants.objectionableContentKeyDiscrimination, Constants.objectionableContentKeyNarcotics,
                        Constants.objectionableContentKeyProfanity, Constants.objectionableContentKeySexual,
                        Constants.objectionableContentKeySubstanceUse, Constants.objectionableContentKeyViolence
                    )
                    for (key in keys) {
                        appProperties.setObjectionableContentLevel(key, defaultLevel)
                    }
                    // Stored before initUI runs, so initUI's own load already shows the pinned
                    // values and the checked box.
                    appProperties.setTreatUnratedSearchResultsAsObjectionable(true)

                    // Disabling is queued on the event thread. The lazyInit calls return the
                    // controls if they are built and build them if not. The captions, readouts,
                    // sliders and unrated checkbox are all disabled.
                    SwingUtilities.invokeLater {
                        lazyInitDiscriminationLabel(this).isEnabled = false
                        lazyInitNarcoticsLabel(this).isEnabled = false
                        lazyInitProfanityLabel(this).isEnabled = false
                        lazyInitSexualLabel(this).isEnabled = false
                        lazyInitSubstanceUseLabel(this).isEnabled = false
                        lazyInitViolenceLabel(this).isEnabled = false

                        lazyInitDiscriminationLevelLabel(this).isEnabled = false
                        lazyInitNarcoticsLevelLabel(this).isEnabled = false
                        lazyInitProfanityLevelLabel(this).isEnabled = false
                        lazyInitSexualLevelLabel(this).isEnabled = false
                        lazyInitSubstanceUseLevelLabel(this).isEnabled = false
                        lazyInitViolenceLevelLabel(this).isEnabled = false

                        lazyInitDiscriminationSlider(this).isEnabled = false
                        lazyInitNarcoticsSlider(this).isEnabled = false
                        lazyInitProfanitySlider(this).isEnabled = false
                        lazyInitSexualSlider(this).isEnabled = false
                        lazyInitSubstanceUseSlider(this).isEnabled = false
                        lazyInitViolenceSlider(this).isEnabled = false

                        lazyInitTreatUnratedSearchResultsAsObjectionableCheckbox(this).isEnabled = false

                        // Reloads the controls from the pinned values just written. A slider whose
                        // value already matches fires no change and sends nothing.
                        setObjectionableContent()
                    }

                    return@forEach
                }
            }
        }
    }

    /**
     * Loads the stored maximum into the spinner. If it differs from the current value, the
     * spinner's listener fires and publishes it again.
     */
    override fun setValues() {
        lazyInitResultCountSpinner(this).value = AppProperties.lazyLoadProperties().maxResultCount
    }

    /**
     * Order matters here. Features load first so the explanation text and locks can see them, then
     * the UI is built and filled, then the panel joins its parent, and only after that does it
     * subscribe to messages.
     */
    init {
        lazyImplementFeatures()
        initUI()
        parent.add(this)
        setUpSubscriptions()
    }
}
