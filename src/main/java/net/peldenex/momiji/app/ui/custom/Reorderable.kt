/*
 * Lets a table model move one row; TableRowTransferHandler calls reorder on drops.
 */
package net.peldenex.momiji.app.ui.custom

interface Reorderable {
    fun reorder(fromIndex: Int, toIndex: Int)
}
