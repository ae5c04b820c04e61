package net.peldenex.momiji.app.ui.custom

import javax.swing.table.DefaultTableModel

import net.peldenex.momiji.app.contracts.SortableTableModelReorderListener

class SortableTableModel(val reorderListener: SortableTableModelReorderListener, rows: Int, columns: Int) : DefaultTableModel(rows, columns), Reorderable {

    /**
     * toIndex is a drop position counted before the source row is removed. For example, moving row
     * 1 to position 4 puts it at index 3.
     */
    override fun reorder(fromIndex: Int, toIndex: Int) {
        var bIndex = toIndex
        // Removing the source row shifts the later drop positions up by one
        if (toIndex > fromIndex) {
            bIndex--
        }
        moveRow(fromIndex, fromIndex, bIndex)
        // The listener is notified only after the row has moved.
        this.reorderListener.didReorder(this)
    }
}
