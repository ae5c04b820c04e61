/*
 * Listener contract whose single method receives a SortableTableModel.
 */
package net.peldenex.momiji.app.contracts

import net.peldenex.momiji.app.ui.custom.SortableTableModel

interface SortableTableModelReorderListener {
    fun didReorder(model: SortableTableModel)
}
