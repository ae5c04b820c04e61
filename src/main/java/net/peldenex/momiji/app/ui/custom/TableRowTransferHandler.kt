/*
 * Moves a table row by drag and drop within one table. A drag carries the selected row index as
 * plain text. canImport admits only drops back onto the same table and shows a matching cursor.
 * importData parses the index, asks the model, which must be Reorderable, to move the row, and
 * then reselects it.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Cursor
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DragSource

import javax.activation.DataHandler
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.TransferHandler

internal class TableRowTransferHandler(private val table: JTable) : TransferHandler() {
    private val localObjectFlavor: DataFlavor = DataFlavor.stringFlavor
    override fun createTransferable(c: JComponent?): Transferable? {
        // With no selection, selectedRow is -1, which importData later ignores.
        return DataHandler(table.selectedRow.toString(), localObjectFlavor.mimeType)
    }

    override fun canImport(info: TransferSupport): Boolean {
        val result = info.component == table && info.isDrop && info.isDataFlavorSupported(localObjectFlavor)
        table.cursor = if (result) DragSource.DefaultMoveDrop else DragSource.DefaultMoveNoDrop
        return result
    }

    override fun getSourceActions(c: JComponent?): Int {
        return COPY_OR_MOVE
    }

    override fun importData(info: TransferSupport): Boolean {
        val target = info.component as JTable
        val dl = info.dropLocation as JTable.DropLocation
        var index = dl.row
        val max = table.model.rowCount
        // Any out-of-range drop row becomes the end of the table.
        if (index < 0 || index > max) {
            index = max
        }
        target.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
        try {
            val rowFromText = info.transferable.getTransferData(localObjectFlavor) as String
            val rowFrom = rowFromText.toInt()
            // Dropping a row on its own index changes nothing.
            if (rowFrom != -1 && rowFrom != index) {

                val model = table.model
                (model as Reorderable).reorder(rowFrom, index)
                // Reorder removes the source row first, so later targets shift up: dragging row 1
                // to drop index 4 leaves it at row 3.
                if (index > rowFrom) {
                    index--
                }
                target.selectionModel.addSelectionInterval(index, index)
                return true
            }
        } catch (e: Exception) {
            // A non-numeric payload or a model that is not Reorderable ends up here, and the drop
            // reports failure.
            e.printStackTrace()
        }
        return false
    }

    override fun exportDone(c: JComponent?, t: Transferable?, act: Int) {
        if (act == NONE || act == MOVE) {
            table.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
        }
    }
}
