/*
 * A modal dialog that lists hidden search results and lets the user unhide them one at a time. The
 * constructor builds a SpringLayout panel through lazy-init extension functions: each one creates
 * its component once, caches it in a field and anchors it to the components it initialises in
 * turn. setValues then fills a two-column (name, id) table model from the data source, and only
 * the name column is shown. Selecting a row copies its name and id into the value labels and
 * enables the button. Pressing the button asks the delegate to remove the id, drops the row and
 * resets the labels.
 */
package net.peldenex.momiji.app.ui.search.hidden

import java.awt.ComponentOrientation
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ScrollPaneConstants
import javax.swing.SpringLayout
import javax.swing.SpringLayout.EAST
import javax.swing.SpringLayout.NORTH
import javax.swing.SpringLayout.SOUTH
import javax.swing.SpringLayout.VERTICAL_CENTER
import javax.swing.SpringLayout.WEST
import javax.swing.WindowConstants
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import javax.swing.table.DefaultTableModel
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.HideSearchResultDelegate
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momijicore.processing.search.contracts.HideSearchResultIdDataSource
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils

/**
 * Because the dialog is application-modal and initUI makes it visible from the constructor, Swing
 * blocks the constructing call until the dialog closes.
 */
class HiddenSearchResultsDialog(
    window: JFrame,
    private val hideSearchResultIdDataSource: HideSearchResultIdDataSource,
    private val hideSearchResultDelegate: HideSearchResultDelegate
) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL) {


    /**
     * Each component field stays null until its lazyInit function runs, and after that the field
     * is always read through that function, so no caller sees null.
     */
    private var contentPanel: JPanel? = null

    private var introductionLabel: UserPreferenceAwareLabel? = null

    private var unhideButton: JButton? = null

    private var nameLabel: JLabel? = null
    private var nameValueLabel: JLabel? = null

    private var idLabel: JLabel? = null
    private var idValueLabel: JLabel? = null

    private var hiddenSearchResultsTable: JTable? = null
    private var hiddenSearchResultsScrollPane: JScrollPane? = null

    init {
        // Disposing rather than hiding frees the dialog's native resources once the user closes
        // it.
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {

            }

        })
        initUI()
    }

    /**
     * The order matters: setValues needs contentPanel to exist, pack needs the finished panel to
     * compute its size, and centring needs that size, so visibility comes last.
     */
    private fun initUI() {
        isResizable = false
        val preferredLocale = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText( "text.hidden-search-results-dialog.window-title", preferredLocale,  "Hidden Search Results")
        // The panel's preferred size of 600 by 400 is what pack later sizes the dialog to.
        initContentPanel(this)
        setValues()
        pack()
        setLocationRelativeTo(null)
        isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        contentPanel = JPanel()
        contentPanel!!.layout = SpringLayout()
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()
        contentPanel!!.foreground = theme.getRegularLabelForegroundColor(uiMode)
        contentPanel!!.background = theme.getPaneBackgroundColor(uiMode)
        contentPanel!!.preferredSize = Dimension(600, 400)
        // The lazyInit functions call one another, so these calls only fix which component gets
        // created first. For example, lazyInitNameLabel first creates the name value label, which
        // first creates the button. By the time the table is built, every component it anchors to
        // already exists.
        contentPanel!!.lazyInitIntroductionLabel()
        contentPanel!!.lazyInitUnhideButton()
        contentPanel!!.lazyInitNameLabel()
        contentPanel!!.lazyInitNameValueLabel()
        contentPanel!!.lazyInitIdLabel()
        contentPanel!!.lazyInitIdValueLabel()
        contentPanel!!.lazyInitHiddenSearchResultsTable()
        parent.add(contentPanel)
    }

    /**
     * The data source maps each id to a map of names. Each value is cast to Map, so a value of any
     * other type throws here.
     */
    private fun setValues() {
        val results: Map<String, *> =
            hideSearchResultIdDataSource.getHiddenSearchResults()
        // With no results, the table stays empty and the introduction label is given the resource
        // id of the no-results text through setLocation.
        if (results.isEmpty()) {
            contentPanel!!
                .lazyInitIntroductionLabel()
                .setLocation("text.hidden-search-results-dialog.introduction-when-no-hidden-results-label")
        } else {
            val preferredLocale = LocaleManager.getPreferredLocale()
            // The language code picks which entry of each names map TextUtils.getPreferredText
            // returns, and that text becomes the visible cell.
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
            val model = contentPanel!!.lazyInitHiddenSearchResultsTable().model
            val model1: DefaultTableModel = model as DefaultTableModel
            // Rows appear in the key iteration order of the returned map.
            for (id in results.keys) {
                val names = results[id]!! as Map<*, *>
                // An id whose names map is empty gets no row, so this dialog cannot unhide it.
                if (!names.isEmpty()) {
                    val bestName = TextUtils.getPreferredText(names, languageCode)
                    model1.addRow(arrayOf(bestName, id))
                }
            }
        }
    }

    /**
     * The row comes straight from table.selectedRow and is used as a model index. The two coincide
     * because no sorter or filter is set on the table. When the selection is cleared, the row is
     * -1 and getValueAt throws. The catch then leaves the labels and button as they were.
     */
    internal fun selectRow(row: Int) {
        try {
            val model = contentPanel!!.lazyInitHiddenSearchResultsTable().model
            val nameObject: Any = model.getValueAt(row, 0)
            val name = nameObject as String
            // Column 1 still exists in the model even though the table no longer displays it.
            val idObject: Any = model.getValueAt(row, 1)
            val id = idObject as String
            contentPanel!!.lazyInitIdValueLabel().text = id
            contentPanel!!.lazyInitNameValueLabel().text = name
            contentPanel!!.lazyInitUnhideButton().isEnabled = true
        } catch (e: Exception) {
            // Ignored: the row may no longer exist
        }
    }

    /**
     * The button is enabled only after selectRow succeeds, so a selection normally exists here. An
     * empty selection would make first() throw.
     */
    private fun unhideSelectedSearchResult() {
        val selectionModel = contentPanel!!.lazyInitHiddenSearchResultsTable().selectionModel
        val rows: IntArray = selectionModel.selectedIndices
        val row: Int = rows.first()
        val model = contentPanel!!.lazyInitHiddenSearchResultsTable().model
        val model1: DefaultTableModel = model as DefaultTableModel
        val idObject: Any = model1.getValueAt(row, 1)
        val id = idObject as String
        val preferredLocale = LocaleManager.getPreferredLocale()
        val unselected = UIResourceUtil.getLocalizedText("text.hidden-search-results-dialog.unselected-label", preferredLocale, "No selection")
        // The delegate is told first, and then the row is dropped. Removing the selected row can
        // fire a selection change that calls selectRow(-1), which fails silently. The lines after
        // it therefore perform the actual reset.
        hideSearchResultDelegate.remove(id)
        model1.removeRow(row)
        // Disabling the button forces a fresh selection before the next unhide.
        contentPanel!!.lazyInitUnhideButton().isEnabled = false
        contentPanel!!.lazyInitIdValueLabel().text = unselected
        contentPanel!!.lazyInitNameValueLabel().text = unselected
    }

    /**
     * The label is pinned to the top of the panel between the section margins, and every other
     * component stacks below it or up from the bottom. Its local variable shadows the field, which
     * is why the qualified this is needed to store it.
     */
    private fun JPanel.lazyInitIntroductionLabel(): UserPreferenceAwareLabel {
        if (introductionLabel == null) {
            val resourceId = "text.hidden-search-results-dialog.introduction-label"
            val fallBackText = "You can unhide any of the below listed search results"
            val introductionLabel = UIResourceUtil.getUserPreferenceAwareLabel(resourceId, fallBackText)
            introductionLabel.foreground = foreground
            introductionLabel.maximumSize = Dimension(350, 60)
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, introductionLabel, Constants.uISectionLeftMargin, WEST, this)
            layout.putConstraint(EAST, introductionLabel, -Constants.uISectionRightMargin, EAST, this)
            layout.putConstraint(NORTH, introductionLabel, Constants.uISectionTopMargin, NORTH, this)
            add(introductionLabel)

            this@HiddenSearchResultsDialog.introductionLabel = introductionLabel
        }
        return introductionLabel!!
    }

    private fun JPanel.lazyInitHiddenSearchResultsTable(): JTable {
        if (hiddenSearchResultsTable == null) {
            // Zero rows and two columns: column 0 holds the display name and column 1 holds the
            // id.
            val model = DefaultTableModel(0, 2)
            val table = JTable()
            table.border = BorderFactory.createEmptyBorder()
            table.tableHeader.ui = null
            // The model must be set before getColumn(1) below, because the table builds its
            // columns from the model it is given.
            table.model = model
            table.selectionModel.addListSelectionListener(object : ListSelectionListener {
                override fun valueChanged(event: ListSelectionEvent) {
                    // Ignoring adjusting events means selectRow runs once per completed selection
                    // instead of at every step of a mouse drag.
                    if (!event.valueIsAdjusting) {
                        val selectedRow = table.selectedRow
                        selectRow(selectedRow)
                    }

                }

            })
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            // The id column stays in the model but is not shown
            val myTableColumn1 = table.columnModel.getColumn(1)
            // Removing the column from the column model hides it without touching the model data
            // that selectRow and unhide read.
            table.columnModel.removeColumn(myTableColumn1)
            table.background = theme.getListBackgroundColor(uiMode)
            table.selectionBackground = theme.getSelectionBackgroundColor(uiMode)
            hiddenSearchResultsScrollPane = JScrollPane(table)
            hiddenSearchResultsScrollPane!!.border = BorderFactory.createEmptyBorder()
            hiddenSearchResultsScrollPane!!.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            hiddenSearchResultsScrollPane!!.verticalScrollBar.background = theme.getListBackgroundColor(uiMode)
            hiddenSearchResultsScrollPane!!.columnHeader = null
            val northItem = lazyInitIntroductionLabel()
            val southItem = lazyInitIdLabel()
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, hiddenSearchResultsScrollPane, Constants.uISectionLeftMargin, WEST, this)
            layout.putConstraint(EAST, hiddenSearchResultsScrollPane, -Constants.uISectionRightMargin, EAST, this)
            // The scroll pane stretches from just below the introduction label to just above the
            // id label, so it takes up all the vertical space between them.
            layout.putConstraint(NORTH, hiddenSearchResultsScrollPane, Constants.uISectionTopMargin, SOUTH, northItem)
            layout.putConstraint(SOUTH, hiddenSearchResultsScrollPane, -Constants.uISectionBottomMargin, NORTH, southItem)

            hiddenSearchResultsTable = table
            add(hiddenSearchResultsScrollPane)
        }
        return hiddenSearchResultsTable!!
    }

    /**
     * The button starts disabled and is anchored to the bottom-right corner with a fixed 220 by 30
     * size. The value labels above it stack upward from it.
     */
    private fun JPanel.lazyInitUnhideButton(): JButton {
        if (unhideButton == null) {
            val button = UIResourceUtil.getUserPreferenceAwareButton(
                null,
                "text.hidden-search-results-dialog.unhide-button",
                "Unhide",
                null,
                null,
                null,
                true
            )
            button.isEnabled = false
            button.addActionListener {
                unhideSelectedSearchResult()
            }
            button.minimumSize = Dimension(220, 30)
            button.preferredSize = Dimension(220, 30)
            val layout = layout as SpringLayout
            layout.putConstraint(EAST, button, -Constants.uISectionRightMargin, EAST, this)
            layout.putConstraint(SOUTH, button, -Constants.uISectionBottomMargin, SOUTH, this)

            unhideButton = button
            add(button)
        }
        return unhideButton!!
    }

    /**
     * The value label starts with the no-selection text and sits one top margin above the button.
     * Its left edge at 120 pixels leaves room for the caption label to its left.
     */
    private fun JPanel.lazyInitNameValueLabel(): JLabel {
        if (nameValueLabel == null) {
            val resourceId = "text.hidden-search-results-dialog.unselected-label"
            val fallBackText = "No selection"
            val nameValueLabel = UIResourceUtil.getUserPreferenceAwareLabel(resourceId, fallBackText)
            nameValueLabel.foreground = foreground
            nameValueLabel.maximumSize = Dimension(350, 60)
            val southItem = lazyInitUnhideButton()
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, nameValueLabel, 120, WEST, this)
            layout.putConstraint(EAST, nameValueLabel, -Constants.uISectionRightMargin, EAST, this)
            layout.putConstraint(SOUTH, nameValueLabel, -Constants.uISectionTopMargin, NORTH, southItem)

            add(nameValueLabel)
            this@HiddenSearchResultsDialog.nameValueLabel = nameValueLabel
        }
        return nameValueLabel!!
    }

    /**
     * The caption is right-to-left oriented so it lines up against its value. Its east edge ends
     * one margin short of the value label's west edge, and it is vertically centred on that label.
     */
    private fun JPanel.lazyInitNameLabel(): JLabel {
        if (nameLabel == null) {
            val resourceId = "text.hidden-search-results-dialog.name-label"
            val fallBackText = "Name"
            nameLabel = UIResourceUtil.getUserPreferenceAwareLabel(resourceId, fallBackText)
            nameLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            nameLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            nameLabel!!.foreground = foreground
            nameLabel!!.maximumSize = Dimension(350, 60)
            val southItem = lazyInitNameValueLabel()
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, nameLabel, Constants.uISectionLeftMargin, WEST, this)
            layout.putConstraint(EAST, nameLabel, -Constants.uISectionRightMargin, WEST, southItem)
            layout.putConstraint(VERTICAL_CENTER, nameLabel, 0, VERTICAL_CENTER, southItem)

            add(nameLabel)
        }
        return nameLabel!!
    }

    /**
     * The id value row sits 10 pixels above the name value label, so the id row ends up above the
     * name row.
     */
    private fun JPanel.lazyInitIdValueLabel(): JLabel {
        if (idValueLabel == null) {
            val resourceId = "text.hidden-search-results-dialog.unselected-label"
            val fallBackText = "No selection"
            val idValueLabel = UIResourceUtil.getUserPreferenceAwareLabel(resourceId, fallBackText)
            idValueLabel.foreground = foreground
            idValueLabel.maximumSize = Dimension(350, 60)

            val southItem = lazyInitNameValueLabel()
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, idValueLabel, 120, WEST, this)
            layout.putConstraint(EAST, idValueLabel, -Constants.uISectionRightMargin, EAST, this)
            layout.putConstraint(SOUTH, idValueLabel, -10, NORTH, southItem)

            add(idValueLabel)
            this@HiddenSearchResultsDialog.idValueLabel = idValueLabel
        }
        return idValueLabel!!
    }

    /**
     * The table's bottom edge is anchored to this label's top, so this row marks the lower limit
     * of the list. Like the name label, it assigns its field directly rather than through a
     * shadowing local.
     */
    private fun JPanel.lazyInitIdLabel(): JLabel {
        if (idLabel == null) {
            val resourceId = "text.hidden-search-results-dialog.id-label"
            val fallBackText = "ID"
            idLabel = UIResourceUtil.getUserPreferenceAwareLabel(resourceId, fallBackText)
            idLabel!!.componentOrientation = ComponentOrientation.RIGHT_TO_LEFT
            idLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            idLabel!!.foreground = foreground
            idLabel!!.maximumSize = Dimension(350, 60)
            val southItem = lazyInitIdValueLabel()
            val layout = layout as SpringLayout
            layout.putConstraint(WEST, idLabel, Constants.uISectionLeftMargin, WEST, this)
            layout.putConstraint(EAST, idLabel, -Constants.uISectionRightMargin, WEST, southItem)
            layout.putConstraint(VERTICAL_CENTER, idLabel, 0, VERTICAL_CENTER, southItem)
            add(idLabel)
        }
        return idLabel!!
    }
}
