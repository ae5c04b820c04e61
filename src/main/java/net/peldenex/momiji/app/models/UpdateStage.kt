/*
 * Stages of an update check, each with a distinct integer id from 0 to 7.
 */
package net.peldenex.momiji.app.models

enum class UpdateStage(val id: Int) {
    None(0),
    CheckingForUpdates(1),
    DidDownloadManifestFile(2),
    DidFailToDownloadManifestFile(3),
    WillDownloadIndexFile(4),
    DidDownloadIndexFile(5),
    DidFailToDownloadIndexFile(6),
    Updating(7)
}
