/*
 * Read-only view of a downloading file's size, completion flag, and per-block download and
 * validation progress, implemented by WebDownloadLocalFile.
 */
package net.peldenex.webdownloader.contracts

interface LocalFile {

    val filename: String
    val fileSize: ULong
    val isComplete: Boolean

    val downloadedBlockCount: UInt
    val downloadedByteCount: ULong

    val validatedBlockCount: UInt
    val validatedByteCount: ULong

    val percentDownloaded: Double
    val percentValidated: Double

}
