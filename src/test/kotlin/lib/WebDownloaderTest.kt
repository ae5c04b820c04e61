/*
 * Exercises WebDownloader against a local HttpServer that serves fixed random bytes, answering
 * HEAD with Content-Length and ranged GETs with 206 partial content. Each test builds a
 * WebDownloadStrategy, starts it with perform and then waits on the Listener's latch, since the
 * download reports back asynchronously through WebDownloadEventListener callbacks. The Listener
 * records the callbacks that matter as strings, and the server records every Range header. That
 * lets tests assert event order, the number of block requests and the bytes written. setUp and
 * tearDown give each test its own port, temporary folder and thread pool.
 */
package lib

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.peldenex.webdownloader.client.WebDownloader
import net.peldenex.webdownloader.contracts.LocalFile
import net.peldenex.webdownloader.contracts.WebDownloadEventListener
import net.peldenex.webdownloader.models.ClientType
import net.peldenex.webdownloader.models.ManualValidationResult
import net.peldenex.webdownloader.models.MessageDigestType
import net.peldenex.webdownloader.models.ValidationTechnique
import net.peldenex.webdownloader.models.WebDownload
import net.peldenex.webdownloader.models.WebDownloadFailureRecourse
import net.peldenex.webdownloader.models.WebDownloadStrategy
import net.peldenex.webdownloader.models.WebDownloadStrategyFailureReason

/**
 * Downloads from an HttpServer on 127.0.0.1 that answers HEAD with the size and GET with the
 * requested byte range, as an update server does.
 */
class WebDownloaderTest {
    /**
     * Seeded with 7, so the 200,000 bytes are the same on every run; index.zip serves all of them
     * and small.zip the first 1,000.
     */
    private val data = Random(7).nextBytes(200_000)
    /**
     * Server threads add to this list while the test thread reads it, hence the synchronized list.
     */
    private val rangeHeaders: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile because a test sets it on its own thread while the handler reads it on a pool
     * thread. False makes HEAD answer 405, so the downloader cannot learn the size up front.
     */
    @Volatile private var answerHead = true
    /**
     * Four threads let the server answer several block requests at once.
     */
    private val serverThreads = Executors.newFixedThreadPool(4)
    private lateinit var server: HttpServer
    private lateinit var folder: File
    private lateinit var baseUrl: String

    @BeforeTest
    fun setUp() {
        folder = Files.createTempDirectory("webdownloader").toFile()
        // Port 0 takes any free port, and the port actually bound is read back from server.address
        // for baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/updates/index.zip") { exchange -> serve(exchange, data) }
        server.createContext("/updates/small.zip") { exchange -> serve(exchange, data.copyOf(1_000)) }
        server.executor = serverThreads
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/updates/"
    }

    @AfterTest
    fun tearDown() {
        // Stopping with delay 0 and shutdownNow ends the handlers at once, even if a download is
        // still running, before the folder and downloaded files are deleted.
        server.stop(0)
        serverThreads.shutdownNow()
        folder.deleteRecursively()
    }

    /**
     * Answers one exchange in one of four ways. HEAD gives only the size, or 405. A GET without
     * Range gets the whole body with 200, and a GET with Range gets the slice with 206 and a
     * Content-Range header. use closes the exchange on every return path.
     */
    private fun serve(exchange: HttpExchange, body: ByteArray) {
        exchange.use {
            if (exchange.requestMethod == "HEAD") {
                if (!answerHead) {
                    exchange.sendResponseHeaders(405, -1)
                    return
                }
                exchange.responseHeaders.set("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, -1)
                return
            }
            val range = exchange.requestHeaders.getFirst("Range")
            if (range == null) {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
                return
            }
            // Only ranged requests are recorded, so rangeHeaders counts block requests.
            rangeHeaders.add(range)
            // Only the bytes=first-last form is parsed. The inclusive last index is clamped to the
            // body, so for the 1,000-byte body and bytes=0-102399, end becomes 1000 and the header
            // reads bytes 0-999/1000.
            val (first, last) = range.removePrefix("bytes=").split('-').map { it.toInt() }
            val end = minOf(last + 1, body.size)
            exchange.responseHeaders.set("Content-Range", "bytes $first-${end - 1}/${body.size}")
            exchange.sendResponseHeaders(206, (end - first).toLong())
            exchange.responseBody.write(body, first, end - first)
        }
    }

    /**
     * Lower-case hex, two digits per byte, the form passed to the downloader as the expected
     * checksum.
     */
    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Records the calls and answers with the given checksums; done counts down once at the end. */
    private open inner class Listener(
        val expectedFileChecksum: String = "",
        val recourse: WebDownloadFailureRecourse = WebDownloadFailureRecourse.AcceptFailure
    ) : WebDownloadEventListener {
        /**
         * Opens on file validation success or failure, or on an insurmountable failure; tests wait
         * on it before asserting.
         */
        val done = CountDownLatch(1)
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        /**
         * Kept from willStartDownload and the failure callback so tests can read the size and
         * validated byte count the downloader recorded.
         */
        var file: LocalFile? = null

        override fun willStartDownload(localFile: LocalFile) { file = localFile }
        override fun willDownloadBlock(localFile: LocalFile, block: Pair<ULong, ULong>) {}
        override fun willRetryDownloadOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>) {}
        override fun willPostponeDownloadOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>) {}
        override fun didDownloadBlock(localFile: LocalFile, block: Pair<ULong, ULong>) {}
        override fun didFailToDownloadBlockOrFile(
            localFile: LocalFile, block: Pair<ULong, ULong>?, remoteParentPath: String,
            reason: WebDownloadStrategyFailureReason
        ): WebDownloadFailureRecourse {
            events.add("fail $reason")
            file = localFile
            // Only the insurmountable failure ends the wait; earlier failures such as NotFound are
            // just recorded.
            if (reason == WebDownloadStrategyFailureReason.InsurmountableFailure) done.countDown()
            return recourse
        }
        override fun didFailToWriteBlock(localFile: LocalFile, block: Pair<ULong, ULong>) { events.add("write failed") }
        override fun didFinishDownload(localFile: LocalFile) { events.add("finished") }
        /**
         * No expected block checksum by default; the block validation test overrides this.
         */
        override fun willPerformAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>): String = ""
        override fun didPerformAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>) {}
        override fun didFailAutomatedValidationOfBlock(
            localFile: LocalFile, block: Pair<ULong, ULong>, expectedChecksum: String,
            actualChecksum: String, offendingRemoteParentPath: String
        ): Boolean {
            events.add("block invalid $block")
            return false
        }
        override fun willRequestToPerformManualValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>) =
            ManualValidationResult.Passed
        /**
         * The checksum the whole file must match when automated file validation is on.
         */
        override fun willPerformAutomatedValidationOfFile(localFile: LocalFile): String = expectedFileChecksum
        override fun didPerformAutomatedValidationOfFile(localFile: LocalFile) {
            events.add("file valid")
            done.countDown()
        }
        override fun didFailAutomatedValidationOfFile(localFile: LocalFile, expectedChecksum: String, actualChecksum: String) {
            events.add("file invalid $actualChecksum")
            done.countDown()
        }
        override fun willRequestToPerformManualValidationOfFile(localFile: LocalFile) = ManualValidationResult.Passed
    }

    /** The strategy the program's update download builds: MD5 file validation, 50 blocks. */
    private fun updateStrategy(filename: String) =
        WebDownloadStrategy(filename, folder.path, setOf(baseUrl), ClientType.UserFacingApp, "Test Index Web Downloader")
            .setBlockCount(50u)
            .setFileValidationMessageDigestType(MessageDigestType.MD5)
            .setFileValidationTechnique(ValidationTechnique.Automated)

    @Test
    fun downloadsTheUpdateFileInRangedBlocksAndValidatesItsChecksum() {
        val listener = Listener(expectedFileChecksum = md5(data))
        WebDownloader.perform(updateStrategy("index.zip"), listener)

        // The latch bounds the wait at 20 seconds, so a download that never reports fails the test
        // instead of hanging.
        assertTrue(listener.done.await(20, TimeUnit.SECONDS))
        assertEquals(listOf("finished", "file valid"), listener.events)
        assertContentEquals(data, File(folder, "index.zip").readBytes())
        // The HEAD answer gave the size, so the file was fetched as a plan of ranged blocks.
        assertEquals(200_000UL, listener.file!!.fileSize)
        // The first range, 0-51199, is 51,200 bytes, and four such ranges cover the 200,000 bytes,
        // so four Range requests were made.
        assertEquals(4, rangeHeaders.size)
        assertTrue("bytes=0-51199" in rangeHeaders)
    }

    @Test
    fun withoutAHeadAnswerASmallFileIsFetchedSeriallyUntilTheServerSendsLess() {
        answerHead = false
        val listener = Listener(expectedFileChecksum = md5(data.copyOf(1_000)))
        WebDownloader.perform(updateStrategy("small.zip"), listener)

        assertTrue(listener.done.await(20, TimeUnit.SECONDS))
        assertEquals(listOf("finished", "file valid"), listener.events)
        assertContentEquals(data.copyOf(1_000), File(folder, "small.zip").readBytes())
        // The first block's Content-Range told the size; nothing was left to plan or fetch.
        assertEquals(1_000UL, listener.file!!.fileSize)
        // Without HEAD, the first request asks for 102,400 bytes. The server sends only 1,000, and
        // that short answer with its Content-Range ends the download after one request.
        assertEquals(listOf("bytes=0-102399"), rangeHeaders)
    }

    @Test
    fun blockValidationChecksEachBlockAgainstTheListenersChecksum() {
        val listener = object : Listener(expectedFileChecksum = md5(data)) {
            // The expected block checksum comes from the test's own copy of the data, with
            // block.second used as an exclusive end, as copyOfRange takes it.
            override fun willPerformAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>) =
                md5(data.copyOfRange(block.first.toInt(), block.second.toInt()))
        }
        val strategy = updateStrategy("index.zip")
            .setBlockValidationTechnique(ValidationTechnique.Automated)
            .setBlockValidationMessageDigestType(MessageDigestType.MD5)
        WebDownloader.perform(strategy, listener)

        assertTrue(listener.done.await(20, TimeUnit.SECONDS))
        assertEquals(listOf("finished", "file valid"), listener.events)
        // All 200,000 bytes passed block validation.
        assertEquals(200_000UL, listener.file!!.validatedByteCount)
    }

    @Test
    fun aChecksumMismatchFailsValidationAndRemovesTheFileWhenAsked() {
        // An expected checksum that differs from the data's MD5, so file validation reports the
        // actual digest as invalid.
        val listener = Listener(expectedFileChecksum = "0".repeat(32))
        val strategy = updateStrategy("index.zip").setRemoveLocalFileOnInsurmountableFailure(true)
        WebDownloader.perform(strategy, listener)

        assertTrue(listener.done.await(20, TimeUnit.SECONDS))
        assertEquals(listOf("finished", "file invalid ${md5(data)}"), listener.events)
        // The listener hears of the mismatch just before the file is removed.
        val file = File(folder, "index.zip")
        // Polls for up to 100 × 50 ms = 5 seconds, because the latch opens before the file is
        // gone.
        repeat(100) { if (file.exists()) Thread.sleep(50) }
        assertFalse(file.exists())
    }

    @Test
    fun filesDownloadedAtOnceAreEachValidatedAgainstTheirOwnChecksum() {
        // Four 4,000,000-byte bodies from different seeds, so a mix-up between concurrent
        // downloads would fail a checksum.
        val bodies = (1..4).map { Random(it).nextBytes(4_000_000) }
        // Each handler captures its own body; contexts added after start are served as well.
        bodies.forEachIndexed { i, body -> server.createContext("/updates/together$i.zip") { serve(it, body) } }
        val listeners = bodies.map { Listener(expectedFileChecksum = md5(it)) }
        // All four downloads are started before any wait, so they overlap.
        listeners.forEachIndexed { i, listener -> WebDownloader.perform(updateStrategy("together$i.zip"), listener) }

        // Up to 60 seconds each, as every file is 20 times the size of index.zip.
        listeners.forEach { assertTrue(it.done.await(60, TimeUnit.SECONDS)) }
        assertEquals(List(bodies.size) { listOf("finished", "file valid") }, listeners.map { it.events })
    }

    @Test
    fun aMissingFileIsReportedAsNotFoundThenAsAnInsurmountableFailure() {
        val listener = Listener(expectedFileChecksum = md5(data))
        // No context serves missing.zip, so the JDK server answers 404.
        WebDownloader.perform(updateStrategy("missing.zip").setRemoveLocalFileOnInsurmountableFailure(true), listener)

        assertTrue(listener.done.await(20, TimeUnit.SECONDS))
        // NotFound comes first and AcceptFailure is returned. The downloader then gives up with
        // InsurmountableFailure and, as the strategy asks, leaves no local file.
        assertEquals(listOf("fail NotFound", "fail InsurmountableFailure"), listener.events)
        assertFalse(File(folder, "missing.zip").exists())
    }

    @Test
    fun invalidStrategiesAreRejectedBeforeAnyRequest() {
        val listener = Listener()
        // A validation technique without a digest type.
        val noDigest = WebDownloadStrategy("index.zip", folder.path, setOf(baseUrl), ClientType.UserFacingApp)
            .setFileValidationTechnique(ValidationTechnique.Automated)
        // perform throws at once for a rejected strategy, before any callback or request.
        assertFailsWith<IllegalStateException> { WebDownloader.perform(noDigest, listener) }
        // Preset blocks that overlap; adjacent ones are fine.
        val overlapping = listOf(WebDownload(baseUrl, Pair(0UL, 100UL)), WebDownload(baseUrl, Pair(50UL, 150UL)))
        val adjacent = listOf(WebDownload(baseUrl, Pair(0UL, 100UL)), WebDownload(baseUrl, Pair(100UL, 200UL)))
        assertFailsWith<IllegalStateException> {
            // The preset ranges 0-100 and 50-150 overlap, so validate throws, while 0-100 followed
            // by 100-200 passes. An end value equal to the next start therefore counts as no
            // overlap.
            WebDownloadStrategy("index.zip", folder.path, setOf(baseUrl), ClientType.UserFacingApp, webDownloads = overlapping).validate()
        }
        WebDownloadStrategy("index.zip", folder.path, setOf(baseUrl), ClientType.UserFacingApp, webDownloads = adjacent).validate()
        // A missing local folder, a bot without its own user agent, and no remote path.
        val gone = WebDownloadStrategy("index.zip", File(folder, "gone").path, setOf(baseUrl), ClientType.UserFacingApp)
        assertFailsWith<IllegalStateException> { WebDownloader.perform(gone, listener) }
        // These constructor checks throw IllegalArgumentException, whereas the checks made by
        // validate and perform throw IllegalStateException.
        assertFailsWith<IllegalArgumentException> {
            WebDownloadStrategy("index.zip", folder.path, setOf(baseUrl), ClientType.Bot, " WebDownloader ")
        }
        assertFailsWith<IllegalArgumentException> {
            WebDownloadStrategy("index.zip", folder.path, emptySet(), ClientType.UserFacingApp)
        }
        // No Range request reached the server during any of these rejections.
        assertEquals(0, rangeHeaders.size)
    }
}
