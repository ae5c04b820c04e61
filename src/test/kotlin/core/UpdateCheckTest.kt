/*
 * Runs the update service's manual check against a local HTTP server that serves a temporary
 * folder, with the path10Url system property set to that server's address. Each test writes the
 * manifests and files into the folder, calls checkForUpdates(true), and reads the outcome from
 * pub-sub messages and from LongProcessManager. JUnit builds a new instance per test, so every
 * test gets its own folder and server, and stop() removes both afterwards. The init block starts
 * the harness and sets the property before any test body runs.
 */
package core

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.test.assertEquals
import kotlin.test.assertFalse

import net.peldenex.momiji.app.services.MomijiUpdateService
import net.peldenex.momijicore.models.data.LongProcess
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidParseAppManifestFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidParseDataManifestFileMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import updateserver.startUpdateServer

/**
 * "Check for updates now" (MomijiUpdateService.checkForUpdates(true)) with the path10Url setting
 * pointing the program at the stand-in update server of stubs/updateserver, started on a free
 * loopback port over a temporary folder.
 */
class UpdateCheckTest {
    /**
     * Each instance gets its own temporary folder, which is the root of the URLs built below.
     */
    private val folder = Files.createTempDirectory("update-server").toFile()
    private val updates = File(folder, "momiji/updates").apply { mkdirs() }
    /**
     * Port 0 lets the system pick a free port; the URL below reads back the port actually bound.
     */
    private val server = startUpdateServer(folder, 0)
    private val url = "http://${server.address.hostString}:${server.address.port}"
    /**
     * The index file name that the data manifest announces and that the download test expects
     * back.
     */
    private val mifName = "momiji_search_index_delta_served.mif"

    init {
        CoreHarness.start()
        // The update check's base URL now names the local server.
        System.setProperty("path10Url", url)
        File(folder, "index.html").writeText("<html><body>update server</body></html>")
    }

    @AfterEach
    fun stop() {
        server.stop(0)
        folder.deleteRecursively()
    }

    /**
     * Produces a hex digest with two lowercase digits per byte, so MD5 gives 32 characters and
     * SHA-1 gives 40. A negative byte such as -1 still prints as ff.
     */
    private fun hex(algorithm: String, data: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }

    /** The "manifest" part both manifests share: where the certificate lies and its digests. */
    private fun manifest(certificate: ByteArray) = JSONObject().put("path10Certificate", JSONObject()
        .put("path", "$url/momiji/updates/net.peldenex.cer").put("md5", hex("MD5", certificate)).put("sha1", hex("SHA-1", certificate)))

    /**
     * Calling put on index adds filename to the caller's object, so the entry always names
     * mifName, whatever else it holds.
     */
    private fun publishDataManifest(certificate: ByteArray, index: JSONObject) =
        File(updates, "data-manifest.json").writeText(JSONObject().put("manifest", manifest(certificate))
            .put("momijiIndex", JSONArray().put(index.put("filename", mifName))).toString())

    @Test
    fun `pointed at another update server, the update check fetches its manifests there`() {
        // A single linux release, version 9.9.9, whose path points at this server.
        val linux = JSONObject().put("version", "9.9.9").put("releaseTimestamp", 1).put("fileSize", 1)
            .put("paths", JSONArray().put("$url/app.zip")).put("md5", "").put("sha1", "")
        File(updates, "app-manifest.json").writeText(JSONObject().put("manifest", manifest(ByteArray(0)))
            .put("momijiApp", JSONObject().put("linux", linux)).toString())
        // An index entry that holds nothing but the filename.
        publishDataManifest(ByteArray(0), JSONObject())
        Recorder(PubSubTopics.appDidParseAppManifestFile, PubSubTopics.appDidParseDataManifestFile).use { recorder ->
            MomijiUpdateService.getSharedService().checkForUpdates(true)
            // Both manifests must be parsed, one message per topic, before their contents are
            // read.
            eventually { recorder.drain().size == 2 }
            val app = recorder.all.filterIsInstance<PubSubAppDidParseAppManifestFileMessage>().single().manifest
            assertEquals("9.9.9", app.getOs("linux")?.version)
            val data = recorder.all.filterIsInstance<PubSubAppDidParseDataManifestFileMessage>().single().dataManifest
            assertEquals(mifName, data.momijiIndex.single()["filename"])
        }
    }

    @Test
    fun `a finished index download leaves no download in progress`() {
        // Writes net.peldenex.cer into momiji/updates, where the manifest's certificate path
        // leads. The 2048-bit key is only used for its certificate here, since file(), which needs
        // a 512-byte signature, is not called.
        UpdateFileProcessorTest.Signer(updates, keySize = 2048)
        // The zip sits under updates at the folder's root, which is a different folder from
        // momiji/updates.
        val zip = File(folder, "updates/$mifName.zip").apply { parentFile.mkdirs() }
        // The zip holds a single entry of 1000 zero bytes; its MD5 goes into the manifest as
        // zipMd5.
        ZipOutputStream(FileOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("momiji_update.mif"))
            it.write(ByteArray(1000))
            it.closeEntry()
        }
        // Fetched and kept; the program's BitTorrent library is off, so nothing reads it.
        File(updates, "$mifName.zip.torrent").writeText("torrent")
        // The certificate's digests and the zip's MD5 are taken from the files just written, so
        // they match what the server serves.
        publishDataManifest(File(updates, "net.peldenex.cer").readBytes(), JSONObject().put("startTimestamp", 120)
            .put("endTimestamp", 120).put("count", 1).put("zipMd5", hex("MD5", zip.readBytes())))
        Recorder(PubSubTopics.appDidDownloadIndexFile).use { recorder ->
            MomijiUpdateService.getSharedService().checkForUpdates(true)
            // MomijiBitTorrentClient hands the zip to WebDownloader 5 s after adding it.
            recorder.await<PubSubAppDidDownloadIndexFileMessage>(PubSubTopics.appDidDownloadIndexFile, 60) { it.filename == mifName }
        }
        // Once the download message has arrived, the file must no longer count as being processed
        // for an update.
        assertFalse(LongProcessManager.sharedManager.isProcessingFileForUpdate(mifName))
        val left = LongProcessManager.sharedManager.getProcessesOfType(LongProcess.Type.IndexUpdateDownload).orEmpty()
        // Leftover processes are shown as extra:percent%, so a failure lists each one still open.
        assertEquals(listOf(), left.map { "${it.extra}:${it.percent}%" })
    }
}
