/*
 * Lists possible download actions, each with a fixed integer id.
 */
package net.peldenex.momijicore.models.update

enum class DownloadAction(val id: Int) {
    None(0),
    DownloadAndImport(1),
    ImportOnly(2);
}
