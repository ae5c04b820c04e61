/*
 * Download lifecycle callbacks keyed by torrent file name: reset, start, per-piece sizes and
 * percent, finish.
 */
package net.peldenex.momijicore.services

interface MomijiBitTorrentClientListener {
    fun didResetDownload(torrentFileName: String)
    fun didStartDownload(torrentFileName: String)
    fun didDownloadPiece(torrentFileName: String, downloadedSize: Long, totalSize: Long, percent: Double)
    fun didFinishDownload(torrentFileName: String, autoApply: Boolean)
}
