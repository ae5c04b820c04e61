/*
 * Runs the download and import of curated index updates, driven by messages on the pub/sub hub. An
 * update-download request fetches the app and data manifests into the index folder. A parsed data
 * manifest triggers the certificate fetch, whose SHA-1 and MD5 digests must match that manifest. A
 * verified certificate triggers the torrent-file fetch and a download plan that hands zips to the
 * torrent client or asks for imports. Import requests and finished downloads lead to unzipping and
 * to UpdateFileProcessor. indexLocation, the data manifest and the preference sources are set by
 * handlers and read by background threads, and most steps return early until a location message
 * has set indexLocation.
 */
package net.peldenex.momijicore.processing.curated

import io.github.g00fy2.versioncompare.Version
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.TreeMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlin.io.path.absolutePathString
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.CuratedEntryDensityListener
import net.peldenex.momijicore.contracts.IndexVerificationDataSource
import net.peldenex.momijicore.contracts.UpdatePreferencesDataSource
import net.peldenex.momijicore.contracts.UpdatePreferencesDelegate
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCardsAvailability
import net.peldenex.momijicore.models.exceptions.TamperingException
import net.peldenex.momijicore.models.update.AppManifest
import net.peldenex.momijicore.models.update.DataManifest
import net.peldenex.momijicore.models.update.DownloadAction
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.processing.update.UpdateFileProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineInsufficientSpaceForUpdateMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDownloadDataManifestFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishUpdateImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidParseAppManifestFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidParseDataManifestFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareUpdatePreferencesDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareUpdatePreferencesDelegateMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestIndexImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestUpdateDownloadMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidResetDownloadOfIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidVerifyCertificateMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidModifyShareIndexEvenWhenNotDownloadingSettingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidSpecifyIndexLocationMessage
import net.peldenex.momijicore.services.AppVersionDataSource
import net.peldenex.momijicore.services.MomijiBitTorrentClient
import net.peldenex.momijicore.services.MomijiBitTorrentClientListener
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both constructor values are passed to every UpdateFileProcessor that an import creates.
 * actionPerformer can be replaced later by an update-download request whose extra info passes the
 * hash check in handleAppDidRequestUpdateDownload.
 */
class CuratedDataImportFrontEnd(
    private var curatedEntryDensityListener: CuratedEntryDensityListener? = null,
    private var actionPerformer: ActionPerformer? = null
): MomijiBitTorrentClientListener, PubSubSubscriber {
    /**
     * Root folder for app-manifest.json, data-manifest.json, the certificate file, and the
     * torrents and updates subfolders. It stays empty until a location message maps "local" or
     * "shared" to a folder, and while it is empty nearly every file method returns false, null or
     * nothing.
     */
    private var indexLocation: String = ""

    /**
     * Set only by handleAppDidParseManifestFile. While it is null, planning, verification, torrent
     * fetching and the space estimate all work on an empty index, and certificate verification
     * fails.
     */
    private var dataManifest: DataManifest? = null
    /**
     * Written from the verified-certificate message just before torrent fetching and planning run.
     */
    private var certificate: Certificate? = null
    /**
     * Holds the latest plan while lazyDownloadIndexChanges walks it. Each entry is removed once it
     * is handed to the torrent client or to import, so anything left marks where that walk stopped
     * early.
     */
    private val downloadPlan = mutableListOf<Pair<DownloadAction, String>>()

    /**
     * Preference sources arrive by hub messages and are null until then. Every boolean read uses
     * "== true", so a missing source counts as the setting being off.
     */
    private var updatePreferencesDataSource: UpdatePreferencesDataSource? = null
    private var updatePreferencesDelegate: UpdatePreferencesDelegate? = null
    /**
     * Supplies local entry counts to verifyIndex. Without it, verifyIndex returns an empty list.
     */
    private var indexVerificationDataSource: IndexVerificationDataSource? = null

    /**
     * Version of the running app. Any manifest entry whose minAppVersion is higher is skipped when
     * planning and fetching torrents, and it ends verification.
     */
    private val momijiVersion: Version

    /**
     * Registering as a torrent listener and reading the version both happen before subscribing, so
     * any hub message handled afterwards already sees momijiVersion set.
     */
    init {
        MomijiBitTorrentClient.shared.lazyAddListener(this)
        momijiVersion = Version(AppVersionDataSource.lazyLoad().version)
        setUpSubscriptions()
    }

    fun setIndexVerificationDataSource(indexVerificationDataSource: IndexVerificationDataSource) {
        this.indexVerificationDataSource = indexVerificationDataSource
    }

    @Synchronized private fun lazyImport(indexLocation: String, mifFilePath: String) {
        innerExecThreadPool.submit(Runnable { Thread.currentThread().priority = 1; importInBackground(indexLocation, mifFilePath) })
    }

    /**
     * Starts a new, already-started thread so the hub handler returns at once. The Boolean result
     * is dropped, and the outcome is reported only through hub topics.
     */
    private fun lazyGetAppManifestFile(force: Boolean = false) {
        thread(true) {
            lazyGetAppManifestFileInBackground()
        }
    }

    /**
     * Downloads the manifest over the fixed URL into the index folder, replacing any earlier copy,
     * then parses that file. A failed download still falls through to parsing whatever file is
     * already on disk, so parse success or failure is reported on its own topic.
     */
    private fun lazyGetAppManifestFileInBackground(): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        PubSubHub.sendBasicMessage(PubSubTopics.appWillDownloadAppManifestFile)

        val folderPath = indexLocation
        val file = File(folderPath, "app-manifest.json")
        try {
            val manifestInStream = URL(Constants.appUpdatesManifestUrl).openStream()
            Files.copy(manifestInStream, Paths.get(file.canonicalPath), StandardCopyOption.REPLACE_EXISTING)
            PubSubHub.sendBasicMessage(PubSubTopics.appDidDownloadAppManifestFile)
        } catch (ex: Exception) {
            ex.printStackTrace()
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToDownloadAppManifestFile)
        }

        val manifest = parseAppManifest(file.canonicalPath)
        if (manifest == null) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToParseAppManifestFile)
            return false
        }
        PubSubAppDidParseAppManifestFileMessage(manifest).sendViaMainHub()
        return true
    }

    /**
     * Expects a top-level "manifest" object holding path10Certificate {path, md5, sha1}, and a
     * "momijiApp" object keyed by OS. A missing key or a value of the wrong JSON type raises a
     * JSONException or ClassCastException, which is printed and turned into null. An empty
     * "manifest" or "momijiApp" also yields null.
     */
    private fun parseAppManifest(manifestFilePath: String): AppManifest? {
        try {
            val result = AppManifest()

            val file = File(manifestFilePath)
            val contents = file.readText()
            val jsonObject = JSONObject(contents)
            val manifest = jsonObject.get("manifest") as JSONObject
            if (manifest.isEmpty) {
                return null
            }

            val certificate = manifest.get("path10Certificate") as JSONObject
            val certificateUrl = certificate.get("path") as String
            val certificateMd5 = certificate.get("md5") as String
            val certificateSha1 = certificate.get("sha1") as String

            result.certificateUrl = certificateUrl
            result.certificateMd5 = certificateMd5
            result.certificateSha1 = certificateSha1

            val momijiApp = jsonObject.get("momijiApp") as JSONObject
            if (momijiApp.isEmpty) {
                return null
            }

            // Only these four keys are read, and any other key is ignored. Absent keys are
            // skipped, so a manifest can parse with no OS entries at all. A malformed entry fails
            // the whole manifest through parseOsEntry.
            val keysOfInterest = setOf("linux", "macos", "standalone", "windows")
            for (key in keysOfInterest) {
                if (momijiApp.has(key)) {
                    val entry = momijiApp.get(key) as JSONObject
                    val osEntry = parseOsEntry(key, entry)
                    result.addOs(osEntry.osName, osEntry)
                }
            }

            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Same threading as lazyGetAppManifestFile. The parsed-manifest message it may send is what
     * starts the certificate step.
     */
    private fun lazyGetDataManifestFile(force: Boolean = false) {
        thread(true) {
            lazyGetDataManifestFileInBackground()
        }
    }

    /**
     * Mirrors the app manifest flow, writing data-manifest.json. Only a successful parse publishes
     * the message that stores the manifest and fetches the certificate.
     */
    private fun lazyGetDataManifestFileInBackground(): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        PubSubHub.sendBasicMessage(PubSubTopics.appWillDownloadDataManifestFile)

        val folderPath = indexLocation
        val file = File(folderPath, "data-manifest.json")
        try {
            val manifestInStream = URL(Constants.dataUpdatesManifestUrl).openStream()
            Files.copy(manifestInStream, Paths.get(file.canonicalPath), StandardCopyOption.REPLACE_EXISTING)
            PubSubAppDidDownloadDataManifestFileMessage().sendViaMainHub()
        } catch (ex: Exception) {
            ex.printStackTrace()
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToDownloadDataManifestFile)
        }

        val manifest = parseDataManifest(file.canonicalPath)
        if (manifest == null) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToParseDataManifestFile)
            return false
        }
        PubSubAppDidParseDataManifestFileMessage(manifest).sendViaMainHub()
        return true
    }

    /**
     * Reads the same certificate block as the app manifest, plus an optional
     * callingCardsAvailability label and a required non-empty "momijiIndex" array. Unlike the app
     * manifest parser, failures here return null without printing anything.
     */
    private fun parseDataManifest(manifestFilePath: String): DataManifest? {
        try {
            val result = DataManifest()

            val file = File(manifestFilePath)
            val contents = file.readText()
            val jsonObject = JSONObject(contents)
            val manifest = jsonObject.get("manifest") as JSONObject
            if (manifest.isEmpty) {
                return null
            }

            val certificate = manifest.get("path10Certificate") as JSONObject
            val certificateUrl = certificate.get("path") as String
            val certificateMd5 = certificate.get("md5") as String
            val certificateSha1 = certificate.get("sha1") as String

            result.certificateUrl = certificateUrl
            result.certificateMd5 = certificateMd5
            result.certificateSha1 = certificateSha1

           if (jsonObject.has("callingCardsAvailability")) {
               val cca = jsonObject.get("callingCardsAvailability") as String
               val callingCardAvailability = CallingCardsAvailability.getCallingCardsAvailabilityForLabel(cca)
               result.callingCardsAvailability = callingCardAvailability
           }

            val momijiIndex = jsonObject.get("momijiIndex") as JSONArray
            if (momijiIndex.isEmpty) {
                return null
            }

            // JSONArray.toList turns each element object into a Map. The cast is unchecked at
            // runtime, so element types are only checked when entries are read later.
            val momijiIndexList = momijiIndex.toList() as List<Map<String, Any>>
            result.momijiIndex = momijiIndexList

            return result
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Downloads the certificate into the index folder. Both the SHA-1 and the MD5 of its raw bytes
     * must match the stored data manifest. It must then parse as X.509, be within its validity
     * dates, and check out against its own public key. Success publishes the verified message that
     * drives torrent fetching and planning. Any failure publishes a fail topic and returns null.
     */
    private fun lazyGetCertificateFile(certificateUrl: String): Certificate? {
        if (indexLocation.isEmpty()) {
            return null
        }

        val folderPath = indexLocation
        val file = File(folderPath, "net.peldenex.cer")
        try {
            PubSubHub.sendBasicMessage(PubSubTopics.appWillDownloadCertificateFile)
            val certificateInStream = URL(certificateUrl).openStream()
            Files.copy(certificateInStream, Paths.get(file.canonicalPath), StandardCopyOption.REPLACE_EXISTING)
            PubSubHub.sendBasicMessage(PubSubTopics.appDidDownloadCertificateFile)
        } catch (e: Exception) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToDownloadCertificateFile)
            return null
        }

        try {
            PubSubHub.sendBasicMessage(PubSubTopics.appWillVerifyCertificate)
            // dataManifest is set by handleAppDidParseManifestFile just before it calls this
            // method, so the digests compared here come from that same manifest.
            val manifest = dataManifest ?: throw SecurityException("No data manifest for certificate")
            val certificateBytes = file.readBytes()
            if (!digestMatches(certificateBytes, "SHA-1", manifest.certificateSha1) ||
                !digestMatches(certificateBytes, "MD5", manifest.certificateMd5)) {
                throw SecurityException("Certificate digest does not match the data manifest")
            }
            val cerFis = FileInputStream(file)
            val cf = CertificateFactory.getInstance("X.509")
            val certificate = cf.generateCertificate(cerFis) as X509Certificate
            val publicKey = certificate.publicKey
            certificate.checkValidity()
            certificate.verify(publicKey)
            PubSubAppDidVerifyCertificateMessage(certificate).sendViaMainHub()
            return certificate
        } catch (e: Exception) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToVerifyCertificate)
            return null
        }
    }

    /**
     * Returns false for a null or empty expected value, so a manifest without digests fails
     * verification. Each digest byte is formatted as two lowercase hex digits (byte 0x0A becomes
     * "0a"), giving 40 characters for SHA-1 and 32 for MD5. The expected value is trimmed and
     * lowercased first, so " AB12" matches "ab12". MessageDigest.isEqual then compares the two
     * strings as byte arrays.
     */
    private fun digestMatches(data: ByteArray, algorithm: String, expected: String?): Boolean {
        if (expected.isNullOrEmpty()) {
            return false
        }
        val actual = MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(actual.toByteArray(), expected.trim().lowercase().toByteArray())
    }

    /**
     * Builds the plan and copies it into the field, then walks it in order, fetching each torrent
     * file first. For DownloadAndImport, a missing zip checksum or a refused torrent start ends
     * the whole walk. For ImportOnly, autoApply requests the import straight away; otherwise the
     * file is announced as downloaded. A null mifsToApply plans over every entry, while an empty
     * list gives an empty plan and so publishes the up-to-date topic.
     */
    private fun lazyDownloadIndexChanges(mifsToApply: List<String>? = null, autoApply: Boolean) {
        val momijiIndex = dataManifest?.momijiIndex
        if (momijiIndex == null || momijiIndex.isEmpty()) {
            return
        }

        val downloadPlan = lazyGetUpdateFilesDownloadPlan(mifsToApply)
        if (downloadPlan.isEmpty()) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidDetermineIndexIsUpToDate)
            return
        }
        this.downloadPlan.clear()
        this.downloadPlan += downloadPlan

        // The loop walks the local list, not the field, so removals from the field below do not
        // disturb iteration.
        for (downloadActionToFilename in downloadPlan) {
            val downloadAction = downloadActionToFilename.first
            val mifFilename = downloadActionToFilename.second

            this.lazyDownloadTorrentFile(mifFilename)

            if (downloadAction == DownloadAction.DownloadAndImport) {
                val zipFileChecksum = this.getZipFileChecksum(momijiIndex, mifFilename) ?: return
                if (this.lazyInitMifZipAvailability(mifFilename, zipFileChecksum)) {
                    this.downloadPlan.remove(downloadActionToFilename)
                } else {
                    return
                }
            } else if (downloadAction == DownloadAction.ImportOnly) {
                if (autoApply) {
                    PubSubAppDidRequestIndexImportMessage(mifFilename).sendViaMainHub()
                } else {
                    PubSubAppDidDownloadIndexFileMessage(mifFilename, autoApply).sendViaMainHub()
                }
                this.downloadPlan.remove(downloadActionToFilename)
            }
        }
    }

    /**
     * Torrent name is mifFilename plus ".zip.torrent", so "abc" becomes "abc.zip.torrent" under
     * the torrents folder. Any existing non-empty file is reused. Otherwise the file is fetched
     * from path10Url + "/momiji/updates/" and the method returns true only when at least one byte
     * was copied.
     */
    private fun lazyDownloadTorrentFile(mifFilename: String): Boolean {
        val torrentFilename = StringBuilder()
        torrentFilename.append(mifFilename)
        torrentFilename.append(".zip.torrent")

        val torrentsFolder = Paths.get(indexLocation,"torrents")
        val localTorrentFilePath = Paths.get(torrentsFolder.absolutePathString(), torrentFilename.toString())

        val torrentFile = File(localTorrentFilePath.absolutePathString())
        if (torrentFile.exists() && torrentFile.length() > 0L) {
            //the torrent file was already fully downloaded
            return true
        }

        val url = StringBuilder()
        url.append(Constants.path10Url)
        url.append("/momiji/updates/")
        url.append(torrentFilename)
        try {
            val torrentStream = URL(url.toString()).openStream()

            val byteCount = torrentStream.use { Files.copy(it, localTorrentFilePath, StandardCopyOption.REPLACE_EXISTING) }
            val result = byteCount > 0
            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Returns false when there is no index location, or when LongProcessManager is already
     * processing this file, which stops the caller's walk. If the zip is not yet in updates, free
     * space on the index volume must cover the estimate; a shortfall publishes both failure
     * messages. The torrent is added when a download is needed or sharing is enabled, so an
     * existing zip can still be shared. True is also returned when nothing was added.
     */
    private fun lazyInitMifZipAvailability(mifFilename: String, zipFileChecksum: String): Boolean {
        try {
            if (indexLocation.isEmpty()) {
                return false
            }

            if (LongProcessManager.sharedManager.isProcessingFileForUpdate(mifFilename)) {
                return false
            }

            val zipFilename = "$mifFilename.zip"
            val torrentFilename = "$zipFilename.torrent"

            val torrentsFolder = Paths.get(indexLocation,"torrents")
            val localTorrentFilePath = Paths.get(torrentsFolder.absolutePathString(), torrentFilename)

            val updatesFolder = Paths.get(indexLocation,"updates")
            lazyCreateUpdateFilesFolder()

            var warrantsDownload = false
            if (!doesUpdateZipFileExist(zipFilename)) {
                // Determine if there's enough space.
                val requiredSpace = getEstimatedRequiredStorageSpaceToDownloadAndApplyMif(mifFilename)
                // A null estimate, meaning no manifest, no matching entry or no usable size, skips
                // the space check and the download goes ahead.
                if (requiredSpace != null) {
                    val freeSpace = File(indexLocation).freeSpace
                    // Example: size 200_000_000 gives a requirement of 600_000_000, so 500_000_000
                    // bytes free is too little. File.freeSpace is 0 for a path that names no
                    // partition, which always fails the check.
                    if (freeSpace.toULong() < requiredSpace) {
                        PubSubAppDidFailToDownloadIndexFileMessage(mifFilename).sendViaMainHub()
                        PubSubAppDidDetermineInsufficientSpaceForUpdateMessage(mifFilename, requiredSpace, freeSpace.toULong()).sendViaMainHub()
                        return false
                    }
                }
                warrantsDownload = true
            }

            val shareIndexEvenWhenNotDownloading = updatePreferencesDataSource?.isShareIndexEvenWhenNotDownloadingEnabled() == true
            if (warrantsDownload || shareIndexEvenWhenNotDownloading) {
                MomijiBitTorrentClient.shared.addTorrent(
                    mifFilename,
                    zipFilename,
                    localTorrentFilePath.absolutePathString(),
                    updatesFolder.absolutePathString(),
                    zipFileChecksum,
                    updatePreferencesDataSource?.isAutoApplyIndexUpdatesEnabled() == true
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            PubSubAppDidFailToDownloadIndexFileMessage(mifFilename).sendViaMainHub()
            return false
        }

        return true
    }

    /**
     * Uses only the first entry whose filename matches, and returns three times its "size".
     * org.json yields an Int or a Long depending on magnitude, so the Int cast is tried first and
     * Long is the fallback. Any other type, such as a Double, is printed and gives null.
     */
    private fun getEstimatedRequiredStorageSpaceToDownloadAndApplyMif(mifFilename: String): ULong? {
        val myManifest = dataManifest ?: return null
        val momijiIndex = myManifest.momijiIndex
        for (item in momijiIndex) {
            val filename = item.getOrDefault("filename", null)
            if (mifFilename != filename) {
                continue
            }

            val size = item.getOrDefault("size", null)
            if (size == null) {
                break
            }

            try {
                try {
                    val actionableSize = size as Int
                    // Widening to Long before multiplying avoids Int overflow: 1_000_000_000
                    // becomes 3_000_000_000.
                    return (actionableSize.toLong() * 3).toULong()
                } catch (e: Exception) {
                    val actionableSize = size as Long
                    return (actionableSize * 3).toULong()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            break
        }

        return null
    }

    /**
     * Ensures both folders exist, then gathers usable entries into a TreeMap keyed "start_end". It
     * walks from the greatest key down and inserts each action at the front, so the result runs
     * from oldest to newest. Example: keys a < b < c with none on disk produce [a, b, c] as
     * DownloadAndImport. Entries that LongProcessManager is already processing are left out.
     */
    private fun lazyGetUpdateFilesDownloadPlan(mifsToApply: List<String>? = null): List<Pair<DownloadAction, String>> {
        lazyCreateUpdateFilesFolder()
        lazyCreateTorrentFilesFolder()

        // Null means consider every entry, while an empty list means nothing was asked for.
        if (mifsToApply != null && mifsToApply.isEmpty()) {
            return emptyList()
        }

        val momijiIndex = dataManifest?.momijiIndex ?: emptyList()
        val availableIndexFiles = TreeMap<String, String>()
        // Entries lacking a filename or either timestamp, or needing a newer app, are skipped. A
        // non-String filename or a non-Int timestamp (a Long, say) throws a ClassCastException
        // that is printed, and that entry is dropped. Duplicate "start_end" keys keep the later
        // entry.
        for (entry in momijiIndex) {
            try {
                val mifFilename = entry.getOrDefault("filename", null) as String?
                if (mifFilename == null || mifFilename.isEmpty()) {
                    continue
                }
                if (mifsToApply != null && !mifsToApply.contains(mifFilename)) {
                    continue
                }

                val minAppVersion = entry.getOrDefault("minAppVersion", null) as String?
                if (!minAppVersion.isNullOrEmpty()) {
                    val perMifMinAppVersion = Version(minAppVersion.trim())
                    if (momijiVersion < perMifMinAppVersion) {
                        continue
                    }
                }

                val startTimestamp = entry.getOrDefault("startTimestamp", null) as Int?
                if (startTimestamp == null) {
                    continue
                }
                val endTimestamp = entry.getOrDefault("endTimestamp", null) as Int?
                if (endTimestamp == null) {
                    continue
                }

                // Keys sort as strings, so ordering matches numeric order only when the timestamps
                // have the same digit count; "900_1000" sorts after "1000_2000".
                val key = "${startTimestamp}_$endTimestamp"
                availableIndexFiles[key] = mifFilename
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        val actionToFilename = mutableListOf<Pair<DownloadAction, String>>()
        var foundKeyFile = false
        // Stops at the first, newest, entry whose zip already sits in updates; it becomes
        // ImportOnly and older entries are not planned. foundKeyFile records whether the previous,
        // newer entry was a key file (its name starts with the prefix), so the walk stops when a
        // key file directly follows another.
        for (key in availableIndexFiles.keys.reversed()) {
            val mifFilename = availableIndexFiles[key]!!
            val zipFilename = "$mifFilename.zip"
            if (doesUpdateZipFileExist(zipFilename)) {
                // This file matches what we have in device. We can import only!
                // Move this to the top of act-file-groups.
                if (!LongProcessManager.sharedManager.isProcessingFileForUpdate(mifFilename)) {
                    val downloadAction = Pair(DownloadAction.ImportOnly, mifFilename)
                    actionToFilename.add(0, downloadAction)
                }
                break
            } else {
                val isKeyFile = mifFilename.indexOf("momiji_search_index_key_") == 0
                if (isKeyFile && foundKeyFile) {
                    break
                }
                foundKeyFile = isKeyFile

                if (!LongProcessManager.sharedManager.isProcessingFileForUpdate(mifFilename)) {
                    // Move this to the top of act-file-groups.
                    val downloadAction = Pair(DownloadAction.DownloadAndImport, mifFilename)
                    actionToFilename.add(0, downloadAction)
                }
            }
        }

        return actionToFilename
    }

    /**
     * Checks for the file under indexLocation/updates by name only. The file's size and content
     * are not examined.
     */
    private fun doesUpdateZipFileExist(filename: String): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        val dataFolderPath = indexLocation
        val folder = File(dataFolderPath, "updates")
        val filePath = "${folder.canonicalPath}${File.separatorChar}$filename"

        val file = File(filePath)
        val result = file.exists()
        return result
    }

    /**
     * Same check as doesUpdateZipFileExist, but under the torrents folder.
     */
    private fun doesTorrentFileExist(filename: String): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        val dataFolderPath = indexLocation
        val folder = File(dataFolderPath, "torrents")
        val filePath = "${folder.canonicalPath}${File.separatorChar}$filename"

        val file = File(filePath)
        val result = file.exists()
        return result
    }

    /**
     * mkdirs returns false when the folder already exists, so that result is ignored. False is
     * returned only for an empty location or a thrown exception.
     */
    private fun lazyCreateUpdateFilesFolder(): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        try {
            val dataFolderPath = indexLocation
            val folder = File(dataFolderPath, "updates")
            folder.mkdirs()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun lazyCreateTorrentFilesFolder(): Boolean {
        if (indexLocation.isEmpty()) {
            return false
        }

        try {
            val dataFolderPath = indexLocation
            val folder = File(dataFolderPath, "torrents")
            folder.mkdirs()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Streams each entry into the destination through a 1024-byte buffer, creating parent folders
     * and deleting any existing file before writing. read returns -1 at the end of the current
     * entry, which ends the inner loop. A folder that cannot be created throws
     * IllegalStateException, and getNewFile throws for out-of-folder entries, stopping the whole
     * unzip.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    private fun unzip(zipFilePath: String, destinationFolderPath: String) {
        val updateFolder = File(destinationFolderPath)
        val buffer = ByteArray(1024)
        val zis = ZipInputStream(FileInputStream(zipFilePath))
        var zipEntry = zis.nextEntry
        while (zipEntry != null) {
            val newFile = getNewFile(updateFolder, zipEntry)
            if (zipEntry.isDirectory) {
                if (!newFile.isDirectory && !newFile.mkdirs()) {
                    throw IllegalStateException("Failed to create folder $newFile")
                }
            } else {
                val parent = newFile.parentFile
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IllegalStateException("Failed to create folder $parent")
                }

                if (newFile.exists()) {
                    // delete to overwrite
                    newFile.delete()
                }

                // write file content
                val fos = FileOutputStream(newFile)
                var len: Int
                while (zis.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                fos.close()
            }

            zipEntry = zis.nextEntry
        }

        zis.closeEntry()
        zis.close()
    }

    /**
     * The zip path is the index file path plus ".zip", so ".../updates/abc" reads
     * ".../updates/abc.zip". The extracted momiji_update.mif replaces any file at
     * ".../updates/abc", which is then processed.
     */
    private fun importInBackground(indexLocation: String, mifFilePath: String) {
        println("importInBackground($indexLocation, $mifFilePath)")
        val zipFilePath = "$mifFilePath.zip"

        // Every index zip holds the same momiji_update.mif, so each import unzips into a temporary
        // folder of its own; imports run at the same time on the pool.
        val tempFolder = Files.createTempDirectory("momiji_update").toString()
        unzip(zipFilePath, tempFolder)

        val sourceFilePath = Paths.get(tempFolder, "momiji_update.mif")
        val destinationFilePath = Paths.get(mifFilePath)
        Files.move(sourceFilePath, destinationFilePath, StandardCopyOption.REPLACE_EXISTING)
        // File.delete removes only an empty folder, so the temp folder goes away only when the zip
        // held nothing besides momiji_update.mif.
        File(tempFolder).delete()

        UpdateFileProcessor(curatedEntryDensityListener, actionPerformer).processMomijiIndexFile(indexLocation, mifFilePath)
    }

    /**
     * Adds this object to the hub. The topics it handles are those returned by
     * getTopicsOfInterest.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true for each of the twelve topics in topicsOfInterest and false otherwise. Each
     * handler casts to its message class, so a message of another class on a matching topic throws
     * ClassCastException.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.appDidRequestLazyIndexVerification -> { handleAppDidRequestLazyIndexVerification(message); return true }
            PubSubTopics.appDidPrepareUpdatePreferencesDataSource -> { handleAppDidPrepareUpdatePreferencesDataSource(message); return true }
            PubSubTopics.appDidPrepareUpdatePreferencesDelegate -> { handleAppDidPrepareUpdatePreferencesDelegate(message); return true }
            PubSubTopics.appDidRequestUpdateDownload -> { handleAppDidRequestUpdateDownload(message); return true }
            PubSubTopics.appDidRequestIndexImport -> { handleAppDidRequestIndexImport(message); return true }
            PubSubTopics.appDidParseDataManifestFile -> { handleAppDidParseManifestFile(message); return true }
            PubSubTopics.appDidVerifyCertificate -> { handleAppDidVerifyCertificate(message); return true }
            PubSubTopics.appDidFinishUpdateImporting -> { handleAppDidFinishUpdateImporting(message); return true }
            PubSubTopics.userDidSpecifyIndexLocation -> { handleUserDidSpecifyIndexLocation(message); return true }
            PubSubTopics.appDidPrepareIndexLocationDataSource -> { handleAppDidPrepareIndexLocationDataSource(message); return true }
            PubSubTopics.userDidModifyAutoCheckForUpdatesSetting -> { handleUserDidModifyAutoCheckForUpdatesSetting(message); return true }
            PubSubTopics.userDidModifyShareIndexEvenWhenNotDownloadingSetting -> { handleUserDidModifyShareIndexEvenWhenNotDownloadingSetting(message); return true }
            else -> return false
        }
    }

    /**
     * Only "local" and "shared" are accepted. Any other value throws TamperingException out of
     * didReceive and leaves indexLocation unchanged.
     */
    private fun handleUserDidSpecifyIndexLocation(message: PubSubMessage) {
        val msg = message as PubSubUserDidSpecifyIndexLocationMessage
        val sb = StringBuilder()
        if (msg.location == "local") {
            sb.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
        } else if (msg.location == "shared") {
            sb.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
        } else {
            throw TamperingException()
        }
        indexLocation = sb.toString()
    }

    /**
     * Same mapping as a user choice, except that a null or empty value is ignored and keeps the
     * current location.
     */
    private fun handleAppDidPrepareIndexLocationDataSource(message: PubSubMessage) {
        val msg = message as PubSubAppDidPrepareIndexLocationDataSourceMessage
        val indexLocation = msg.indexLocationDataSource.getIndexLocation()
        if (indexLocation.isNullOrEmpty()) {
            return
        }

        val sb = StringBuilder()
        if (indexLocation == "local") {
            sb.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
        } else if (indexLocation == "shared") {
            sb.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
        } else {
            throw TamperingException()
        }
        this.indexLocation = sb.toString()
    }

    private fun handleUserDidModifyAutoCheckForUpdatesSetting(message: PubSubMessage) {
    }

    /**
     * Passes the share setting straight to the torrent client.
     */
    private fun handleUserDidModifyShareIndexEvenWhenNotDownloadingSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyShareIndexEvenWhenNotDownloadingSettingMessage
        MomijiBitTorrentClient.shared.shouldBeActiveIfNotDownloading = msg.enabled
    }

    /**
     * Requests verification, and if any index files are missing, applies them with autoApply
     * forced to true.
     */
    private fun handleAppDidRequestLazyIndexVerification(message: PubSubMessage) {
        val mifsToApply = verifyIndex()
        if (mifsToApply.isEmpty()) {
            return
        }

        lazyDownloadIndexChanges(mifsToApply, true)
    }

    /**
     * Walks the manifest from its last entry to its first. It returns an empty list whenever an
     * entry needs a newer app, lacks a timestamp, has a "count" below 1 or absent, or no local
     * count is available. A local-to-expected ratio of 0.95 or more stops the walk. Otherwise the
     * entry's filename is collected, and the walk ends after the first key file. Example: count
     * 1000 with 960 local entries gives 0.96 and stops, while 900 local entries gives 0.90 and the
     * file is added.
     */
    private fun verifyIndex(): List<String> {
        val momijiIndex = dataManifest?.momijiIndex
        if (momijiIndex.isNullOrEmpty()) {
            return emptyList()
        }

        val mifsToApply = mutableListOf<String>()
        for (mif in momijiIndex.reversed()) {
            val minAppVersion = mif.getOrDefault("minAppVersion", null) as String?
            if (!minAppVersion.isNullOrEmpty()) {
                val v = Version(minAppVersion.trim())
                if (momijiVersion < v) {
                    return emptyList()
                }
            }

            val startTimestamp = mif.getOrDefault("startTimestamp", null) as Int?
            val endTimestamp = mif.getOrDefault("endTimestamp", null) as Int?
            if (startTimestamp == null || endTimestamp == null) {
                return emptyList()
            }

            val entryCount = mif.getOrDefault("count", 0) as Int
            if (entryCount < 1) {
                return emptyList()
            }

            // Timestamps are passed as Doubles, and -1 stands for having no verification source.
            val actualEntryCount = indexVerificationDataSource?.getEntryCountInRange(startTimestamp.toDouble(), endTimestamp.toDouble()) ?: -1
            if (actualEntryCount == -1) {
                return emptyList()
            }

            val deviation = actualEntryCount.toDouble() / entryCount.toDouble()
            if (deviation >= 0.95) {
                break;
            }

            val filename = mif.getOrDefault("filename", null) as String?
            if (filename.isNullOrEmpty()) {
                continue
            }
            mifsToApply.add(filename)

            val isKeyFile = filename.indexOf("momiji_search_index_key_") == 0
            if (isKeyFile) {
                break
            }
        }

        return mifsToApply
    }

    /**
     * The share setting decides at once whether the torrent client is started or stopped. The
     * periodic loop is then submitted to the pool, where it runs until the process ends.
     */
    private fun handleAppDidPrepareUpdatePreferencesDataSource(message: PubSubMessage) {
        val msg = message as PubSubAppDidPrepareUpdatePreferencesDataSourceMessage
        updatePreferencesDataSource = msg.dataSource

        if (updatePreferencesDataSource?.isShareIndexEvenWhenNotDownloadingEnabled() == true) {
            MomijiBitTorrentClient.shared.lazyInit()
        } else {
            MomijiBitTorrentClient.shared.lazyStop()
        }

        innerExecThreadPool.submit(Runnable { periodicallyManageUpdateState() })
    }

    private fun handleAppDidPrepareUpdatePreferencesDelegate(message: PubSubMessage) {
        val msg = message as PubSubAppDidPrepareUpdatePreferencesDelegateMessage
        updatePreferencesDelegate = msg.delegate
    }

    /**
     * When extra info is present, only its first key is hashed. The action performer is replaced
     * only if that hash equals the constant, and it becomes null if the value is absent. Both
     * manifest fetches then run on separate threads at the same time.
     */
    private fun handleAppDidRequestUpdateDownload(message: PubSubMessage) {
        val msg = message as PubSubAppDidRequestUpdateDownloadMessage
        val ei = msg.extraInfo
        if (ei.isNotEmpty()) {
            val key = ei.keys.first()!!
            val hash = EncryptionUtils.getHashOf(key)
            if (hash == Constants.indexUpdateFileImportRequestHash) {
                actionPerformer = msg.extraInfo.getOrDefault(key, null) as ActionPerformer?
            }
        }
        lazyGetAppManifestFile(msg.force)
        lazyGetDataManifestFile(msg.force)
    }

    /**
     * Ignored until a location is set. Otherwise the import targets
     * indexLocation/updates/<mifFilename> on the pool.
     */
    private fun handleAppDidRequestIndexImport(message: PubSubMessage) {
        if (indexLocation.isEmpty()) {
            return
        }

        val msg = message as PubSubAppDidRequestIndexImportMessage
        val filePath = Paths.get(indexLocation, "updates", msg.mifFilename)
        lazyImport(indexLocation, filePath.toString())
    }

    /**
     * The manifest is stored before the certificate fetch because lazyGetCertificateFile reads its
     * digests from the field. The delegate is notified before the certificate is fetched.
     */
    private fun handleAppDidParseManifestFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidParseDataManifestFileMessage
        val manifest = msg.dataManifest
        this.dataManifest = manifest
        updatePreferencesDelegate?.didProcessManifestFile()
        val certificateUrl = manifest.certificateUrl
        lazyGetCertificateFile(certificateUrl)
    }

    /**
     * Fetches torrent files for every compatible entry, then plans from verifyIndex's list with
     * auto-apply taken from preferences. An empty list yields an empty plan, so this path then
     * publishes the up-to-date topic.
     */
    private fun handleAppDidVerifyCertificate(message: PubSubMessage) {
        val msg = message as PubSubAppDidVerifyCertificateMessage
        val certificate = msg.certificate
        this.certificate = certificate
        lazyDownloadAllTorrentFiles()

        val autoApply = updatePreferencesDataSource?.isAutoApplyIndexUpdatesEnabled() == true
        val mifsToApply = verifyIndex()
        lazyDownloadIndexChanges(mifsToApply, autoApply)
    }

    /**
     * Skips entries that need a newer app. For the rest, lazyDownloadTorrentFile itself reuses any
     * non-empty torrent file already on disk.
     */
    private fun lazyDownloadAllTorrentFiles() {
        lazyCreateTorrentFilesFolder()

        val momijiIndex = dataManifest?.momijiIndex ?: emptyList()
        for (entry in momijiIndex) {
            val minAppVersion = entry.getOrDefault("minAppVersion", null) as String?
            if (!minAppVersion.isNullOrEmpty()) {
                val perMifMinAppVersion = Version(minAppVersion.trim())
                if (momijiVersion < perMifMinAppVersion) {
                    continue
                }
            }

            val filename = entry.getOrDefault("filename", null) as String?
            if (filename != null && filename.isNotEmpty()) {
                val torrentFilename = Paths.get(indexLocation, "$filename.torrent").absolutePathString()
                if (doesTorrentFileExist(torrentFilename)) {
                    continue
                }

                lazyDownloadTorrentFile(filename)
            }
        }
    }

    /**
     * Never exits, so it holds one pool thread. Every 600_000 ms, that is 10 minutes, it checks
     * preferences. When auto-check is on and the seconds since the previous check reach the
     * frequency, it sends a basic message whose topic name is decoded from a fixed Base64
     * constant. Example: previous 1000, now 4600, frequency 3600 gives an elapsed time of 3600, so
     * it fires. With auto-apply on, missing files from verifyIndex are downloaded and imported.
     */
    private fun periodicallyManageUpdateState() {
        do {
            val upds = updatePreferencesDataSource
            if (upds != null) {
                if (upds.isAutoCheckForUpdatesEnabled()) {
                    // Without a stored previous check, Constants.unixMidnight is used as the
                    // starting point.
                    val previousTimestamp = upds.getPreviousUpdateCheckTimestamp()?.toDouble() ?: Constants.unixMidnight
                    val frequency = upds.getAutoUpdateCheckFrequency()
                    val now = System.currentTimeMillis() / 1000.0
                    val elapsed = now - previousTimestamp
                    if (frequency != null && elapsed >= frequency) {
                        val bs = Base64.getDecoder().decode("NzllY2I5ODYtMWNkNi00YzNlLTg1ZmEtOGViOGQ0M2JjZTg4")
                        PubSubHub.sendBasicMessage(PubSubTopic(String(bs)))
                    }
                }

                if (upds.isAutoApplyIndexUpdatesEnabled()) {
                    val mifsToApply = verifyIndex()
                    if (mifsToApply.isNotEmpty()) {
                        lazyDownloadIndexChanges(mifsToApply, true)
                    }
                }
            }

            Thread.sleep(600_000L)
        } while (true)
    }

    /**
     * Tells the delegate about the processed file first, then deletes that file. Any error during
     * deletion is ignored.
     */
    private fun handleAppDidFinishUpdateImporting(message: PubSubMessage) {
        val msg = message as PubSubAppDidFinishUpdateImportingMessage
        updatePreferencesDelegate?.didProcessUpdateFile(msg.filePath)
        try {
            val file = File(msg.filePath)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            //silent catch
        }
    }

    /**
     * Strips every ".torrent" and ".zip" occurrence, not just a suffix, so "abc.zip.torrent"
     * becomes "abc", the name the other messages use.
     */
    override fun didResetDownload(torrentFileName: String) {
        val mifFilename = torrentFileName.replace(".torrent", "").replace(".zip", "")
        PubSubAppDidResetDownloadOfIndexFileMessage(mifFilename).sendViaMainHub()
    }

    override fun didStartDownload(torrentFileName: String) {
        val mifFilename = torrentFileName.replace(".torrent", "").replace(".zip", "")
        PubSubAppWillDownloadIndexFileMessage(mifFilename).sendViaMainHub()
    }

    /**
     * Forwards only the percent. The byte counts are not passed on.
     */
    override fun didDownloadPiece(
        torrentFileName: String,
        downloadedSize: Long,
        totalSize: Long,
        percent: Double
    ) {
        val mifFilename = torrentFileName.replace(".torrent", "").replace(".zip", "")
        PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage(mifFilename, percent).sendViaMainHub()
    }

    /**
     * autoApply is the flag given to addTorrent in lazyInitMifZipAvailability, carried through to
     * the downloaded message.
     */
    override fun didFinishDownload(torrentFileName: String, autoApply: Boolean) {
        var mifFilename = torrentFileName.replace(".torrent", "")
        mifFilename = mifFilename.replace(".zip", "")
        PubSubAppDidDownloadIndexFileMessage(mifFilename, autoApply).sendViaMainHub()
    }

    /**
     * All six keys are required, and a missing or mistyped one throws, which makes
     * parseAppManifest return null. Number accepts either Int or Long. fileSize goes through Long
     * to UInt, which keeps only the low 32 bits, so 5_000_000_000 is stored as 705_032_704.
     */
    private fun parseOsEntry(name: String, os: JSONObject): AppManifest.OsEntry {
        val version = os.get("version") as String
        val releaseTimestamp = os.get("releaseTimestamp") as Number
        val fileSize = os.get("fileSize") as Number
        val paths = os.get("paths") as JSONArray
        val md5Checksum = os.get("md5") as String
        val sha1Checksum = os.get("sha1") as String

        val parsedPaths = mutableListOf<String>()
        for (path in paths) {
            parsedPaths += (path as String)
        }

        val result = AppManifest.OsEntry(name, version, releaseTimestamp.toDouble(), fileSize.toLong().toUInt(), parsedPaths, md5Checksum, sha1Checksum)
        return result
    }

    /**
     * Returns the zipMd5 of the first entry with a matching filename that has one. Matching
     * entries without it are passed over, and null makes lazyDownloadIndexChanges end its walk.
     */
    private fun getZipFileChecksum(momijiIndex: List<Map<String, Any?>>, filename: String): String? {
        var zipMd5: String? = null
        for (item in momijiIndex) {
            if (item.containsKey("filename") == false) {
                continue
            }

            if (item["filename"]!! != filename) {
                continue
            }

            if (item.containsKey("zipMd5") == false) {
                continue
            }

            zipMd5 = item["zipMd5"]!! as String
            break
        }

        return zipMd5
    }

    /**
     * Compares canonical paths, so "../" segments and links are resolved first. Example: entry
     * "../x" resolves outside the folder and throws. The added separator keeps a sibling folder
     * such as "/tmp/ab2" from passing for "/tmp/ab".
     */
    @Throws(IllegalArgumentException::class)
    private fun getNewFile(folder: File, zipEntry: ZipEntry): File {
        val destFile = File(folder, zipEntry.name)
        val folderPath = folder.canonicalPath
        val destFilePath = destFile.canonicalPath
        if (!destFilePath.startsWith(folderPath + File.separator)) {
            throw IllegalArgumentException("Entry is outside of the target dir: " + zipEntry.name)
        }
        return destFile
    }

    /**
     * Each topic here has a branch in didReceive, and didReceive has no other branches.
     */
    companion object {
        private val topicsOfInterest = setOf(
            PubSubTopics.appDidPrepareUpdatePreferencesDataSource,
            PubSubTopics.appDidPrepareUpdatePreferencesDelegate,
            PubSubTopics.userDidModifyAutoCheckForUpdatesSetting,
            PubSubTopics.userDidModifyShareIndexEvenWhenNotDownloadingSetting,
            PubSubTopics.userDidSpecifyIndexLocation,
            PubSubTopics.appDidPrepareIndexLocationDataSource,
            PubSubTopics.appDidRequestLazyIndexVerification,
            PubSubTopics.appDidRequestUpdateDownload,
            PubSubTopics.appDidRequestIndexImport,
            PubSubTopics.appDidParseDataManifestFile,
            PubSubTopics.appDidVerifyCertificate,
            PubSubTopics.appDidFinishUpdateImporting,
        )
    }
}
