/*
 * A single-selection table whose cells are never editable; rows are dragged and dropped between
 * rows, and TableRowTransferHandler performs the move.
 */
package net.peldenex.momiji.app.ui.custom

import javax.swing.DropMode
import javax.swing.ListSelectionModel

internal class SortableTable : UserPreferenceAwareTable()  {

    init {
        dragEnabled = true
        dropMode = DropMode.INSERT_ROWS
        transferHandler = TableRowTransferHandler(this)
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    }

    override fun isCellEditable(row: Int, column: Int): Boolean {
        return false
    }
}
