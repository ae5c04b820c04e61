/*
 * Tracks requested downloads by zip filename and, for each one, downloads the file over HTTP
 * through WebDownloader after a short delay, while also acting as that library's event listener.
 * addTorrent records a WorkUnit, marks the client ready and arms a five-second timer. When the
 * timer fires, listeners are told the download started and a download strategy is handed to
 * WebDownloader. Block callbacks add up progress per work unit and pass it to listeners. A
 * successful whole-file validation reports completion and may then stop the client if nothing else
 * still needs downloading.
 */
package net.peldenex.momijicore.services

import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

import net.peldenex.webdownloader.client.WebDownloader
import net.peldenex.webdownloader.contracts.LocalFile
import net.peldenex.webdownloader.contracts.WebDownloadEventListener
import net.peldenex.webdownloader.models.ClientType
import net.peldenex.webdownloader.models.ManualValidationResult
import net.peldenex.webdownloader.models.MessageDigestType
import net.peldenex.webdownloader.models.ValidationTechnique
import net.peldenex.webdownloader.models.WebDownloadFailureRecourse
import net.peldenex.webdownloader.models.WebDownloadStrategy
import net.peldenex.webdownloader.models.WebDownloadStrategyFailureReason

class MomijiBitTorrentClient: WebDownloadEventListener {
    companion object {
        /**
         * Single shared instance, so all callers see the same work units, folder and listeners.
         */
        val shared = MomijiBitTorrentClient()
    }

    private var isReady = false
    /**
     * Turning this off while ready re-checks whether the client can stop; turning it on while not
     * ready marks it ready. The other two combinations only store the value.
     */
    var shouldBeActiveIfNotDownloading: Boolean = false
        set(value) {
            field = value
            if (isReady && value == false) {
                toggleSessionManagerState()
            } else if (isReady == false && value) {
                lazyInit()
            }
        }

    /**
     * Keyed by zip filename. Downloader callbacks look up by localFile.filename, so they find a
     * unit only when that name equals a key. Adding the same name again replaces the earlier unit.
     */
    private val workUnits = TreeMap<String, WorkUnit>()
    /**
     * One folder shared by every work unit; each addTorrent call overwrites it, so the last
     * caller's folder is used for all downloads and checks.
     */
    private var downloadFolderPath = ""
    /**
     * Plain list; the notify methods iterate over a copy, so a listener can add or remove
     * listeners during a callback without breaking the loop.
     */
    private val listeners = ArrayList<MomijiBitTorrentClientListener>()

    private val canUseBitTorrentLibrary: Boolean
        get() {
            return false
        }

    /**
     * Both lazyStop and lazyInit lock the instance and only flip isReady, so repeated calls do
     * nothing.
     */
    @Synchronized
    fun lazyStop() {
        if (isReady == false) { return }
        isReady = false
    }

    @Synchronized
    fun lazyInit() {
        if (isReady == true) { return }
        isReady = true
    }

    /**
     * The delay is in seconds, e.g. 5.0 becomes 5000 ms. Any earlier task and timer are cancelled
     * first, so calling again restarts the countdown. An unknown filename does nothing.
     */
    private fun resetFallBackOnWebDownloadTimer(zipFilename: String, delay: Double) {
        val delayInMilliseconds = (delay * 1000.0).toLong()
        val workUnit = getWorkUnitFor(zipFilename) ?: return
        synchronized(workUnit) {
            if (workUnit.fallBackOnWebDownloadTimerTask != null) {
                workUnit.fallBackOnWebDownloadTimerTask!!.cancel()
                workUnit.fallBackOnWebDownloadTimerTask = null
            }
            if (workUnit.fallBackOnWebDownloadTimer != null) {
                workUnit.fallBackOnWebDownloadTimer!!.cancel()
                workUnit.fallBackOnWebDownloadTimer = null
            }
            // Each work unit gets its own Timer, and the fallback runs on that timer's thread.
            workUnit.fallBackOnWebDownloadTimer = Timer()
            workUnit.fallBackOnWebDownloadTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Keeps the running task so a later reset can cancel it.
                    workUnit.fallBackOnWebDownloadTimerTask = this
                    lazyFallBackOnWebDownload(workUnit)
                }
            }, delayInMilliseconds)
        }
    }

    private fun lazyFallBackOnWebDownload(workUnit: WorkUnit) {
        synchronized(workUnit) {
            // Checked and set under the unit's lock. Nothing here clears it, so each work unit
            // falls back at most once even if timers overlap.
            if (workUnit.isFallingBackOnWebDownload) { return }
            workUnit.isFallingBackOnWebDownload = true
        }
        if (canUseBitTorrentLibrary) {
            notifyListenersOfReset(workUnit.torrentFilePath)
        } else {
            notifyListenersOfStartDownload(workUnit.torrentFilePath)
        }
        try {
            // The requested name comes from mifFilename, not zipFilename, e.g. "index.mif"
            // requests "index.mif.zip".
            val zipFilename = workUnit.mifFilename + ".zip"
            // The mirror base is the path10Url system property plus "/updates/", or the fixed
            // default. The file is split into 50 blocks and validated automatically with MD5.
            val strategy = WebDownloadStrategy(
                zipFilename,
                this.downloadFolderPath,
                setOf(System.getProperty("path10Url")?.plus("/updates/") ?: "https://updates.example/updates/"),
                ClientType.UserFacingApp,
                "Momiji Index Web Downloader"
            ).setBlockCount(50u)
                .setFileValidationMessageDigestType(MessageDigestType.MD5)
                .setFileValidationTechnique(ValidationTechnique.Automated)

            // This object receives the library's callbacks. Exceptions thrown here are only
            // printed, after listeners were already told the download started.
            WebDownloader.perform(strategy, this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun lazyAddListener(listener: MomijiBitTorrentClientListener) {
        listeners.add(listener)
    }
    fun removeListener(listener: MomijiBitTorrentClientListener) {
        listeners.remove(listener)
    }


    /**
     * Units with an empty fileChecksum are ignored by isCurrentlyWarrantingAnyDownload. The
     * checksum is also given to the downloader for whole-file validation.
     */
    fun addTorrent(mifFilename: String, zipFilename: String, torrentFilePath: String, downloadFolderPath: String, fileChecksum: String, autoApply: Boolean) {
        lazyInit()
        val workUnit = WorkUnit()
        workUnit.torrentFilePath = torrentFilePath
        workUnit.mifFilename = mifFilename
        workUnit.zipFilename = zipFilename
        workUnit.fileChecksum = fileChecksum
        workUnit.isAutoApply = autoApply
        this.downloadFolderPath = downloadFolderPath
        addWorkUnit(zipFilename, workUnit)
        // The web fallback starts five seconds after each add.
        resetFallBackOnWebDownloadTimer(zipFilename, 5.0)
        if (canUseBitTorrentLibrary == false) { return }

        val torrentFile = File(torrentFilePath)
        val downloadFolder = File(downloadFolderPath)
        val zipFilePath = Paths.get(downloadFolderPath, zipFilename).toAbsolutePath().toString()
        var zipFile: File? = File(zipFilePath)
        if (zipFile?.exists() != true) {
            zipFile = null
        }
    }

    private fun notifyListenersOfStartDownload(torrentFilePath: String) {
        val torrentFilename = getFilenameFromPath(torrentFilePath)
        val setCopy = listeners.toList()
        for (listener in setCopy) {
            listener.didStartDownload(torrentFilename)
        }
    }

    private fun notifyListenersOfReset(torrentFilePath: String) {
        val torrentFilename = getFilenameFromPath(torrentFilePath)
        val setCopy = listeners.toList()
        for (listener in setCopy) {
            listener.didResetDownload(torrentFilename)
        }
    }

    private fun notifyListenersOfProgress(torrentFilePath: String, downloadSize: Long, totalSize: Long, percent: Double) {
        val torrentFilename = getFilenameFromPath(torrentFilePath)
        val setCopy = listeners.toList()
        for (listener in setCopy) {
            listener.didDownloadPiece(torrentFilename, downloadSize, totalSize, percent)
        }
    }

    private fun notifyListenersOfFinishDownload(torrentFilePath: String) {
        // Strips every ".torrent" to find the work unit, e.g. "data.zip.torrent" gives "data.zip".
        // If no key matches, autoApply is reported as false.
        var filename = getFilenameFromPath(torrentFilePath)
        filename = filename.replace(".torrent", "")
        val workUnit = getWorkUnitFor(filename)
        val autoApply = workUnit?.isAutoApply ?: false

        // Listeners still get the full torrent filename, extension included.
        val torrentFilename = getFilenameFromPath(torrentFilePath)
        val setCopy = listeners.toList()
        for (listener in setCopy) {
            listener.didFinishDownload(torrentFilename, autoApply)
        }
    }

    override fun willStartDownload(localFile: LocalFile) { }

    override fun willDownloadBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ){ }

    override fun willRetryDownloadOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ) { }

    override fun willPostponeDownloadOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ) { }

    override fun didDownloadBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ) {
        // Locking the client keeps concurrent block callbacks from losing updates to the running
        // total.
        synchronized(this) {
            val workUnit = getWorkUnitFor(localFile.filename)
            if (workUnit == null) { return }

            // The block length is second minus first, e.g. (1024, 2048) adds 1024.
            workUnit.downloadedSize += (block.second - block.first).toLong()
            workUnit.totalSize = localFile.fileSize.toLong()
            // The tiny addend avoids dividing by zero before a size is known. The result is a
            // fraction, not a percentage, e.g. 500 of 1000 bytes gives about 0.5.
            val percent =  workUnit.downloadedSize / (workUnit.totalSize + 0.000000001)
            notifyListenersOfProgress(workUnit.torrentFilePath, workUnit.downloadedSize, workUnit.totalSize, percent)
        }
    }

    override fun didFailToDownloadBlockOrFile(
        localFile: LocalFile,
        block: Pair<ULong, ULong>?,
        remoteParentPath: String,
        reason: WebDownloadStrategyFailureReason
    ): WebDownloadFailureRecourse {
        // A null block means the whole file failed; the client may then stop. Every failure
        // answers TryAlternativeIfAvailable.
        if (block == null) { //failed to download the whole file
            toggleSessionManagerState()
        }
        return WebDownloadFailureRecourse.TryAlternativeIfAvailable
    }

    override fun didFailToWriteBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ) { }

    override fun didFinishDownload(localFile: LocalFile) { }

    override fun willPerformAutomatedValidationOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ): String {
        return ""
    }

    override fun didPerformAutomatedValidationOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ) { }

    override fun didFailAutomatedValidationOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>, expectedChecksum: String, actualChecksum: String, offendingRemoteParentPath: String
    ): Boolean {
        return true
    }

    override fun willRequestToPerformManualValidationOfBlock(
        localFile: LocalFile, block: Pair<ULong, ULong>
    ): ManualValidationResult {
        return ManualValidationResult.None
    }

    /**
     * Supplies the checksum given to addTorrent, which the downloader compares against its MD5 of
     * the file.
     */
    override fun willPerformAutomatedValidationOfFile(localFile: LocalFile): String {
        val workUnit = getWorkUnitFor(localFile.filename)
        if (workUnit != null) {
            return workUnit.fileChecksum
        }
        return ""
    }

    /**
     * Completion is reported before the stop check, so listeners hear about it even if the client
     * stops right after.
     */
    override fun didPerformAutomatedValidationOfFile(localFile: LocalFile) {
        val workUnit = getWorkUnitFor(localFile.filename)
        if (workUnit != null) {
            notifyListenersOfFinishDownload(workUnit.torrentFilePath)
        }
        toggleSessionManagerState()
    }

    override fun didFailAutomatedValidationOfFile(
        localFile: LocalFile, expectedChecksum: String, actualChecksum: String
    ) {
    }

    override fun willRequestToPerformManualValidationOfFile(localFile: LocalFile): ManualValidationResult {
        return ManualValidationResult.None
    }




    /**
     * File.name is the last path segment, e.g. "/a/b/x.torrent" gives "x.torrent"; an exception
     * gives an empty string.
     */
    private fun getFilenameFromPath(path: String): String {
        try {
            val f = File(path)
            val name = f.name
            return name
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ""
    }

    /**
     * Locks the map itself, separately from the client lock taken in didDownloadBlock.
     */
    private fun getWorkUnitFor(zipFilename: String): WorkUnit? {
        synchronized(this.workUnits) {
            this.workUnits[zipFilename]?.let {  return it  }
            return null
        }
    }

    private fun addWorkUnit(zipFilename: String, workUnit: WorkUnit) {
        synchronized(this.workUnits) {
            this.workUnits[zipFilename] = workUnit
        }
    }

    /**
     * True if any unit with a checksum has no zip in the folder. It is also true when the unit's
     * mif file exists but its length differs from totalSize, which holds the size the downloader
     * reported. A differing MD5 of the mif file also counts. A present zip with no mif file does
     * not count. Files are hashed while the map lock is held.
     */
    private fun isCurrentlyWarrantingAnyDownload(): Boolean {
        synchronized(this.workUnits) {
            for(workUnit in this.workUnits.values) {
                if(workUnit.fileChecksum.isNotEmpty()) {
                    val path = Paths.get(this.downloadFolderPath, workUnit.zipFilename)
                    val zipFile = File(path.toAbsolutePath().toString())
                    if (zipFile.exists() == false) { return true }

                    val mifPath = Paths.get(this.downloadFolderPath, workUnit.mifFilename)
                    val mifFile = File(mifPath.toAbsolutePath().toString())
                    if (mifFile.exists()) {
                        val decompressedSize = mifFile.length()
                        if (decompressedSize != workUnit.totalSize) { return true }

                        //perform Checksum
                        val actualChecksum = getChecksumOfFile(mifPath.toAbsolutePath().toString())
                        if (actualChecksum.equals(workUnit.fileChecksum) == false) { return true }
                    }
                }
            }
        }
        return false
    }

    private fun getChecksumOfFile(filePath: String): String {
        val md5: MessageDigest = MessageDigest.getInstance("MD5")
        md5.reset()
        val fis = FileInputStream(filePath)

        // A read of 0 bytes skips the update, and read returns -1 only at end of stream, which
        // ends the loop.
        val buffer = ByteArray(1024) // read 1k at a time
        var numRead: Int
        do {
            numRead = fis.read(buffer)
            if (numRead > 0) { md5.update(buffer, 0, numRead) }
        } while (numRead != -1)

        fis.close()
        return md5.digest().toHex()
    }
    private fun ByteArray.toHex(): String {
        // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"), so
        // a 16-byte MD5 gives 32 characters.
        return joinToString("") { eachByte -> "%02x".format(eachByte) }
    }

    /**
     * The timer fields are owned by resetFallBackOnWebDownloadTimer. downloadedSize and totalSize
     * are updated only in didDownloadBlock.
     */
    private class WorkUnit {
        var zipFilename = ""
        var mifFilename = ""
        var torrentFilePath = ""
        var downloadedSize = 0L
        var totalSize = 0L
        var fileChecksum = ""
        var isAutoApply = false
        var fallBackOnWebDownloadTimerTask: TimerTask? = null
        var fallBackOnWebDownloadTimer: Timer? = null
        var isFallingBackOnWebDownload = false
    }


    /**
     * Stops only when the user has not asked to stay active and no tracked file still needs
     * downloading. Stopping only clears isReady.
     */
    private fun toggleSessionManagerState() {
        if (shouldBeActiveIfNotDownloading) { return } //user specifically wants Torrenting enabled
        if (isCurrentlyWarrantingAnyDownload()) { return } //some file is still missing or not valid

        lazyStop()
    }
}
