/*
 * Downloads one remote file into a local file in byte ranges, using HTTP Range GET requests spread
 * over a set of remote parent paths, and reports every step to a listener that also decides how
 * failures are handled. perform clones and checks the strategy, then on a coordinator thread tries
 * a HEAD request for the size and builds a shuffled block plan where each block gets its own
 * rotated stack of remote paths. With no plan it runs the serial flow, which fetches blocks from
 * byte 0 until a short read or until a Content-Range total lets it build a plan and hand off to
 * the parallel flow. The parallel flow feeds blocks to a pool of eight threads that write into one
 * shared RandomAccessFile. The flows share the WorkUnit's block list (guarded by its own monitor),
 * its canContinue flag and the output file held on the strategy, and they end by moving a
 * temp-built file into place before the file is validated.
 */
package net.peldenex.webdownloader.client

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Random
import java.util.Stack
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import net.peldenex.webdownloader.contracts.WebDownloadEventListener
import net.peldenex.webdownloader.models.FileSizeDiscoveryType
import net.peldenex.webdownloader.models.ManualValidationResult
import net.peldenex.webdownloader.models.MessageDigestType
import net.peldenex.webdownloader.models.ValidationTechnique
import net.peldenex.webdownloader.models.WebDownload
import net.peldenex.webdownloader.models.WebDownloadFailureRecourse
import net.peldenex.webdownloader.models.WebDownloadLocalFile
import net.peldenex.webdownloader.models.WebDownloadStrategy
import net.peldenex.webdownloader.models.WebDownloadStrategyFailureReason
import net.peldenex.webdownloader.utils.UrlUtils

/**
 * All behaviour lives in the companion object, so calls go through WebDownloader.perform and no
 * instance is needed.
 */
class  WebDownloader {

    /**
     * Members here are shared by every download running in the process, including the thread pools
     * and the digest cache.
     */
    companion object {
        /**
         * Holds one MessageDigest per digest type for file and block checksums. Lookups lock the
         * map, and each hashing run locks the digest itself, because a MessageDigest keeps running
         * state between update and digest calls.
         */
        private val messageDigests = TreeMap<MessageDigestType, MessageDigest>()
        /**
         * Runs the block downloads of the parallel flow. Because it is fixed at eight threads and
         * shared by all downloads, at most eight blocks are in flight process-wide and further
         * tasks wait in its queue.
         */
        private val execThreadPool: ExecutorService = Executors.newFixedThreadPool(8)
        /**
         * Each perform call keeps one of these threads busy for its whole download, since the
         * coordinator body blocks on HTTP calls and polls with sleeps.
         */
        private val coordinatorThreadPool: ExecutorService = Executors.newCachedThreadPool()

        /**
         * The Future returned by submit is dropped, so an exception escaping body would never be
         * seen; the parallel task body catches its own exceptions for that reason.
         */
        private inline fun <T> executeAsynchronously(crossinline body: () -> T) {
            execThreadPool.submit(Runnable { body() })
        }

        /**
         * Fire-and-forget like executeAsynchronously; perform wraps its body in a catch-all so
         * failures still reach the listener.
         */
        private inline fun executeCoordinationAsynchronously(crossinline body: () -> Unit) {
            coordinatorThreadPool.submit(Runnable { body() })
        }

        /**
         * Formats each byte as two lowercase hex digits, with a negative byte taken as unsigned:
         * bytes {0x0A, -1} give "0aff", so the text is always twice the byte count.
         */
        private fun toHex(bytes: ByteArray): String {
            return bytes.joinToString("") { eachByte ->
                "%02x".format(eachByte)
            }
        }

        /**
         * Only the strategy validation and the local path check run on the caller's thread, so
         * their exceptions are thrown to the caller. Everything after that runs on the coordinator
         * pool, and its outcome reaches the caller only through listener callbacks.
         */
        fun perform(
            strategy: WebDownloadStrategy,
            listener: WebDownloadEventListener
        ) {
            // (1) Validate and ready the strategy for use
            val strategyClone = strategy.clone() as WebDownloadStrategy
            // Later setters such as setFileSize and setOutputFile act on this clone, not on the
            // strategy object the caller passed in.
            strategyClone.validate()

            // (2) Basic check on local path suitability for writing
            val localFile = WebDownloadLocalFile(strategyClone.filename, strategyClone.getFileSize())
            // The WorkUnit constructor copies any web downloads already predefined on the
            // strategy; if there are some, no plan is generated and the parallel flow is taken
            // directly.
            val workUnit = WorkUnit(strategyClone, listener, localFile)

            // Throws IllegalStateException before any thread is started, so a bad target path
            // never reaches the network.
            checkLocalParentPathSetUp(workUnit)

            // (3) Asynchronous run the download
            executeCoordinationAsynchronously {
                // Any exception inside the coordinator is caught below and reported as
                // InsurmountableFailure, with a null block and an empty remote path.
                try {
                    // (4) Optionally, get the file size if unknown by performing a HEAD request to the remote server
                    val fileSize: ULong = workUnit.localFile.fileSize
                    // The size is a ULong, so this test means exactly zero, which stands for an
                    // unknown size.
                    if (fileSize < 1UL) {
                        // On success the helper has already stored the size on the strategy and
                        // local file. On failure it returns 0 and marks discovery as naive
                        // sequential, which later makes plan generation skip and sends control to
                        // the serial flow.
                        val discoveredFileSize = getFileSizeViaRemoteServerHeadRequest(workUnit)
                        if (discoveredFileSize > 0UL) {
                            workUnit.strategy.setFileSize(discoveredFileSize)
                            workUnit.strategy.setFileSizeDiscoveryType(FileSizeDiscoveryType.InitialHttpHeadResponse)
                            workUnit.localFile.fileSize = discoveredFileSize
                        }
                    }
                    // (5) Generate the blocks download plan at this point too if the file size is known
                    optionallyGenerateBlockDownloadPlan(workUnit)

                    // (6) Tell the user what we're about to do
                    listener.willStartDownload(workUnit.localFile)

                    // (7) Call the appropriate download flow (serial or parallel)
                    if (workUnit.webDownloads.isEmpty()) {
                        // This flow can switch to downloadBlocksInParallel itself once a response
                        // reveals the total size.
                        downloadBlocksSerially(workUnit)
                    } else {
                        downloadBlocksInParallel(workUnit)
                    }

                    // (8) Check how and if the downloading ended
                    if (workUnit.canContinue) {
                        listener.didFinishDownload(workUnit.localFile)
                        // Both download flows move a temp-built file into place before returning,
                        // so validation normally reads the final path.
                        optionallyPerformFileValidation(workUnit)
                    } else {
                        // Deletes the partial output only when the strategy asks for it, and does
                        // so before the listener hears of the failure.
                        optionallyDeleteFileOnInsurmountableFailure(workUnit)
                        listener.didFailToDownloadBlockOrFile(localFile, null, "", WebDownloadStrategyFailureReason.InsurmountableFailure)
                    }
                } catch (ex: Exception) {
                    // The exception is printed and turned into a listener callback, not rethrown,
                    // because the caller's thread has already returned.
                    ex.printStackTrace()
                    listener.didFailToDownloadBlockOrFile(localFile, null, "", WebDownloadStrategyFailureReason.InsurmountableFailure)
                }
            }
        }

        /**
         * Creates no folders. An existing target only has to be writable, while a new target needs
         * an existing, writable parent directory.
         */
        private fun checkLocalParentPathSetUp(workUnit: WorkUnit) {
            val localParentPath = workUnit.strategy.localParentPath
            // A relative parent path is resolved against the process working directory by
            // toAbsolutePath.
            val path = Paths.get(localParentPath, workUnit.strategy.filename)
            val absolutePath = path.toAbsolutePath().toString()

            val file = File(absolutePath)
            if (file.exists()) {
                if (!file.canWrite()) {
                    throw IllegalStateException("Cannot write to already existing final file with path [$absolutePath]")
                }
                // When the target file exists, the parent directory is not examined at all.
                return
            } else {
                val folder = File(workUnit.strategy.localParentPath)
                if (!folder.exists()) {
                    throw IllegalStateException("The parent path for the final file does not exist! [${workUnit.strategy.localParentPath}]")
                }
                if (!folder.isDirectory()) {
                    throw IllegalStateException("The parent path for the final file is not a folder! [${workUnit.strategy.localParentPath}]")
                }
                if (!folder.canWrite()) {
                    throw IllegalStateException("Cannot write to the parent path! [${workUnit.strategy.localParentPath}]")
                }
            }
        }

        /**
         * Asks only the first remote parent path, and returns the size or 0 when it cannot be
         * learned.
         */
        private fun getFileSizeViaRemoteServerHeadRequest(workUnit: WorkUnit): ULong {
            val filename = workUnit.strategy.filename
            // first() and the URL constructor below run outside the try, so an empty path set or a
            // malformed URL throws to perform's catch-all and ends the download as
            // InsurmountableFailure.
            val remoteParentPath = workUnit.strategy.remoteParentPaths.first()
            val urlPath = UrlUtils.getUrl(remoteParentPath, filename)
            val url = URL(urlPath)

            var connection: HttpURLConnection? = null
            try {
                connection = url.openConnection() as HttpURLConnection
                connection.addRequestProperty("User-Agent", workUnit.strategy.getUserAgent())
                connection.requestMethod = "HEAD"
                // Connect and read each time out after 30 seconds.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000

                val status = connection.responseCode
                // Only a 200 answer counts. Any other status, or a 200 without Content-Length,
                // falls through to the naive sequential discovery type at the end.
                if (status == HttpURLConnection.HTTP_OK) {
                    // Header names match in any case, as HTTP defines them.
                    val contentLength = connection.getHeaderField("Content-Length")
                    if (contentLength != null) {
                        // Only the last Content-Length value is used. If the value does not
                        // parse, the catch below falls back to the naive sequential discovery
                        // type.
                        val result = contentLength.toULong()
                        // For a header value "1048576" the size becomes 1048576UL. It is stored on
                        // the local file and the strategy before returning, so the caller's repeat
                        // of these assignments changes nothing.
                        workUnit.localFile.fileSize = result
                        workUnit.strategy.setFileSize(result)
                        workUnit.strategy.setFileSizeDiscoveryType(FileSizeDiscoveryType.InitialHttpHeadResponse)

                        return result
                    }
                }
            }
            catch(ex: Exception) {
                // Failures are printed and swallowed, so a network error here only downgrades
                // discovery and never stops the download.
                ex.printStackTrace()
            }
            finally {
                if (null != connection) {
                    // Runs on every path, including the early return with the parsed size.
                    connection.disconnect()
                }
            }

            // Reached on a non-200 status, a missing header, or any exception. With this type set,
            // plan generation is skipped, and the first Content-Range seen in a GET may reveal the
            // size later.
            workUnit.strategy.setFileSizeDiscoveryType(FileSizeDiscoveryType.NaiveSequentialHttpGetRequestsUntilEnd)

            return 0UL
        }

        /**
         * Lists every path once, starting at startingAtIndex and wrapping around. Because a
         * Stack's peek returns the last element added, the first path tried is the one just before
         * the start index. For paths [A,B,C] and start 0 the attempts go C, B, A; for start 1 they
         * go A, C, B.
         */
        private fun getRoundRobinRemoteParentPathStack(availableRemoteParentPaths: Set<String>, startingAtIndex: Int): Stack<String> {
            val result = Stack<String>()
            val asList = availableRemoteParentPaths.toList()

            // The order comes from the Set's own iteration order, which toList keeps.
            for(index in startingAtIndex..asList.lastIndex) {
                val item = asList[index]
                result.add(item)
            }

            for(index in 0 .. (startingAtIndex - 1)) {
                val item = asList[index]
                result.add(item)
            }

            return result
        }

        /**
         * Splits the file into contiguous [start, end) ranges of the strategy's block size and
         * shuffles them. Each range is then paired with its own rotated stack of remote paths.
         * When justDownloadedBlock is given, planning starts at its end, so that range is not
         * fetched again.
         */
        private fun optionallyGenerateBlockDownloadPlan(workUnit: WorkUnit, justDownloadedBlock: Pair<ULong, ULong>? = null) {
            // A plan is built at most once; predefined or already generated entries win.
            if (workUnit.webDownloads.isNotEmpty()) {
                return
            }

            // The naive sequential type means the total size is still unknown, so ranges cannot be
            // planned.
            val fileSizeDiscoveryType = workUnit.strategy.getFileSizeDiscoveryType()
            if (fileSizeDiscoveryType == FileSizeDiscoveryType.NaiveSequentialHttpGetRequestsUntilEnd) {
                // Can't generate blocks without knowing the file size
                return
            }

            val fileSize = workUnit.strategy.getFileSize()
            val blockSize = workUnit.strategy.getBlockSize()
            var lastEndIndex = false
            // Unsigned subtraction wraps modulo 2^64, so the first += blockSize in the loop lands
            // exactly on 0. With blockSize 1000 the value starts at 2^64-1000 and becomes 0.
            var startInclusive = 0UL - blockSize
            val remoteParentPaths = workUnit.strategy.remoteParentPaths.toList()
            var remoteParentPathRoundRobinIndex = 0
            val remoteParentPatCount = remoteParentPaths.size

            if (null != justDownloadedBlock) {
                // With justDownloadedBlock (0,1000) and blockSize 1000, the first range planned
                // starts at 1000. This holds even if the block size was just reset to another
                // value, because the same blockSize is subtracted here and added back in the loop.
                startInclusive = justDownloadedBlock.second - blockSize
            }
            // Stays one block ahead of startInclusive, so after each += pass the range spans
            // exactly blockSize bytes.
            var endExclusive = startInclusive + blockSize

            val random = Random()
            val blocks = mutableListOf<Pair<ULong,ULong>>()

            // For fileSize 2500 and blockSize 1000 this yields (0,1000), (1000,2000), (2000,2500).
            // For fileSize 2000 the second range reaches the size and ends the loop, so no empty
            // trailing range is made.
            do {
                startInclusive += blockSize

                endExclusive += blockSize
                if (endExclusive >= fileSize) {
                    endExclusive = fileSize
                    lastEndIndex = true
                }

                // Each new range goes in at a random index from 0 to the current size, which
                // shuffles the order in which the parallel flow picks blocks.
                blocks.add(random.nextInt(0, blocks.size + 1), Pair(startInclusive, endExclusive))
            } while (!lastEndIndex)

            for(block in blocks) {
                // Start indexes cycle 0, 1, …, n-1, 0, so blocks that are next to each other in
                // the shuffled list begin on different remote paths.
                val remoteServerParentPaths = getRoundRobinRemoteParentPathStack(workUnit.strategy.remoteParentPaths, remoteParentPathRoundRobinIndex)
                remoteParentPathRoundRobinIndex += 1
                if (remoteParentPathRoundRobinIndex >= remoteParentPatCount) {
                    remoteParentPathRoundRobinIndex = 0
                }
                // Each WebDownload gets its own stack, so popping a failed path for one block
                // leaves other blocks unaffected.
                val webDownload = WebDownload(remoteServerParentPaths, block)

                workUnit.webDownloads.add(webDownload)
            }
        }


        /**
         * Fetches ranges of the block size one after another from byte 0. It stops on a short
         * read, when canContinue is cleared, or when a Content-Range total has produced a plan, at
         * which point it hands off to the parallel flow.
         */
        internal fun downloadBlocksSerially(workUnit: WorkUnit) {
            // (1) We'll download the first block, get the remote file size and generate blocks download plan
            optionallyLazyInitFile(workUnit)
            // Opened just above by optionallyLazyInitFile and stored on the strategy, which is
            // where the parallel flow reads it from after a hand-off.
            var outputFile = workUnit.strategy.getOutputFile()
            var startByte = 0UL // inclusive
            val desiredBlockSize = workUnit.strategy.getBlockSize()
            // With block size 1000 the first request covers bytes 0-999.
            var endByte = startByte + desiredBlockSize  // exclusive
            var exhausted = false // "exhausted" meaning the remote server won't send more bytes

            var remoteParentPathRoundRobinIndex = 0
            val remoteParentPathCount = workUnit.strategy.remoteParentPaths.size

            try {
                do {
                    // Each range gets a fresh stack rotated one step further than the previous
                    // one, so consecutive requests start on different remote paths.
                    val remoteServerParentPaths = getRoundRobinRemoteParentPathStack(workUnit.strategy.remoteParentPaths, remoteParentPathRoundRobinIndex)
                    remoteParentPathRoundRobinIndex += 1
                    if (remoteParentPathRoundRobinIndex >= remoteParentPathCount) {
                        remoteParentPathRoundRobinIndex = 0
                    }
                    val block = Pair(startByte, endByte)
                    val webDownload = WebDownload(remoteServerParentPaths, block)

                    // (2) Download the block from the remote server via HTTPRequest
                    val byteArray = performWebDownload(workUnit, webDownload, true)

                    // (3) Check if the server sent less bytes than we requested
                    if (byteArray != null) {
                        // performWebDownload trims its array to the bytes actually read, so this
                        // size can be below the requested size.
                        val actualBlockSize = byteArray.size.toULong()
                        // Fewer bytes than requested means the server has nothing beyond this
                        // point. For a 2500-byte file with block size 1000, the third request
                        // returns 500 bytes and ends the loop after it is written.
                        if (actualBlockSize < desiredBlockSize) {
                            exhausted = true
                        }

                        // (4) Write to output file from here on
                        if (actualBlockSize > 0u) {
                            // The lock covers only the bytes received, not the whole requested
                            // range.
                            val actualBlock = Pair(startByte, startByte + actualBlockSize)

                            // Only this thread writes in the serial flow; the region lock guards
                            // against other holders of the file.
                            val lock = acquireLockForBlock(outputFile!!, actualBlock)
                            if (lock != null && lock.isValid) {
                                try {
                                    // Seeks to the absolute file offset of the range before
                                    // writing.
                                    outputFile!!.seek(startByte.toLong())
                                    outputFile!!.write(byteArray)
                                } catch (ex: Exception) {
                                    // A write failure is reported but does not stop the loop, so
                                    // the next range is still fetched.
                                    workUnit.listener.didFailToWriteBlock(workUnit.localFile, webDownload.block)
                                } finally {
                                    releaseLock(lock)
                                }
                            } else {
                                // Reached when tryLock returned null or failed three times; the
                                // range is reported as unwritten.
                                workUnit.listener.didFailToWriteBlock(workUnit.localFile, block)
                            }
                        }
                    }

                    // (4b) We might have now the file size, time to generate the block download plan and switch to parallel download flow
                    if (workUnit.strategy.getFileSizeDiscoveryType() == FileSizeDiscoveryType.InitialBlockResponse) {
                        // The plan stays empty when the file ended inside this block, so the
                        // serial loop simply carries on.
                        if (workUnit.webDownloads.isNotEmpty()) {
                            // (4c) Reset the block size
                            workUnit.strategy.resetBlockSize()
                            // (4d) All set for later so pass everything off to the parallel download flow
                            downloadBlocksInParallel(workUnit)
                            // Skips the offset advance. The finally below still runs after the
                            // parallel flow has closed and moved the file: a second close does
                            // nothing, and the move returns early because the temp file is gone.
                            break
                        }
                    }

                    // (5) Move on to the next block
                    startByte += desiredBlockSize
                    // Advances by the requested size even after a short read, which is harmless
                    // because a short read also ends the loop.
                    endByte += desiredBlockSize

                } while (workUnit.canContinue && !exhausted)
            } finally {
                // Closing is attempted on every exit, and close errors, including a null output
                // file, are ignored.
                try {
                    outputFile!!.close()
                } catch (ex: Exception) {}
                // Runs whether or not the download completed, so a temp-built file is moved to the
                // final path in both cases.
                optionallyLazyMoveFileAfterDownloading(workUnit)
            }
        }

        /**
         * Keeps dispatching plan entries to the pool until the list is empty or canContinue is
         * cleared. An entry leaves the list only after its bytes are written and validated, so
         * failed entries stay and are picked again.
         */
        internal fun downloadBlocksInParallel(workUnit: WorkUnit) {
            // (1) file size and block download plan should be known at this point
            optionallyLazyInitFile(workUnit)
            // optionallyLazyInitFile always stores an output file, so the non-null assertion holds
            // here.
            val outputFile = workUnit.strategy.getOutputFile()!!

            // (2) while we can continue and the download plan is not empty ...
            while (workUnit.canContinue && workUnit.webDownloads.isNotEmpty()) {
                // (3) ... keep getting the next web download available
                val webDownload = workUnit.getFirstAvailableWebDownload()

                // Null means no entry in the list currently reports itself available, so the loop
                // waits before polling again.
                if (webDownload != null) {
                    try {
                        // (4a) Lock the web download, so other threads don't attempt the same download
                        webDownload.lock()

                        // The task's finally unlocks the entry whatever the outcome;
                        // postponeWebDownload may already have unlocked it on a retry.
                        executeAsynchronously {
                            var encounteredError = false
                            try {
                                // (4b) Download the block from the remote server via HTTPRequest
                                val byteArray = performWebDownload(workUnit, webDownload, false)
                                // Null covers a failed request, a cleared canContinue and a
                                // postponed retry; in each case the entry stays in the list.
                                if (byteArray == null) {
                                    encounteredError = true
                                } else {
                                    // (5) Write to output file from here on
                                    val actualBlockSize = byteArray.size.toULong()
                                    // A zero-byte response is neither written nor removed, so the
                                    // same range is requested again later.
                                    if (actualBlockSize > 0u) {
                                        // Seek and write share one file pointer, so the monitor
                                        // keeps tasks from interleaving them. FileLock cannot do
                                        // this, because it is held for the whole JVM and not per
                                        // thread, and holding the monitor also means two
                                        // overlapping locks from this JVM never meet.
                                        synchronized(outputFile) {
                                            // The write offset is the planned start of the range,
                                            // so bytes land at their absolute file position.
                                            val offset = webDownload.block.first
                                            val actualBlock = Pair(offset, offset + actualBlockSize)
                                            val lock = acquireLockForBlock(outputFile, actualBlock)
                                            if (lock != null && lock.isValid) {
                                                try {
                                                    outputFile.seek(offset.toLong())
                                                    outputFile.write(byteArray)
                                                } catch (ex: Exception) {
                                                    encounteredError = true
                                                    workUnit.listener.didFailToWriteBlock(workUnit.localFile, webDownload.block)
                                                } finally {
                                                    releaseLock(lock)
                                                }
                                            } else {
                                                encounteredError = true
                                                workUnit.listener.didFailToWriteBlock(workUnit.localFile, webDownload.block)
                                            }
                                        }

                                        // (6) Optionally perform block checksum validation/verification
                                        val isBlockValid = optionallyPerformBlockValidation(workUnit, webDownload)
                                        // Validation runs after the write, so a rejected block's
                                        // bytes stay in the file until the range is fetched and
                                        // written again.
                                        if (!isBlockValid) {
                                            encounteredError = true
                                        }

                                        // (7) Remove web download since we're done with it
                                        if (!encounteredError) {
                                            // The list is also changed by postponeWebDownload and
                                            // read by getFirstAvailableWebDownload, all under the
                                            // same monitor.
                                            synchronized(workUnit.webDownloads) {
                                                workUnit.webDownloads.remove(webDownload)
                                            }
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                // Unexpected errors are printed; the entry stays in the list and
                                // is unlocked below, so it will be tried again.
                                ex.printStackTrace()
                            } finally {
                                // Makes the entry selectable again unless it was removed above.
                                webDownload.unlock()
                            }
                        }
                    } catch (ex: Exception) {
                        // Catches failures while dispatching, such as the pool rejecting the task.
                        ex.printStackTrace()
                    }
                }
                else {
                    // Polls every 500 ms while all remaining entries are busy.
                    Thread.sleep(500)
                }
            }

            // After done with downloading, close the output file, if not already done
            try {
                // Close errors are ignored, because the serial flow may already have closed this
                // file.
                outputFile.close()
            } catch (ex: Exception) {}
            // Moves the temp-built file into place whether the loop ended by finishing or by a
            // cleared canContinue.
            optionallyLazyMoveFileAfterDownloading(workUnit)
        }

        /**
         * Performs one Range GET against the remote path on top of the block's stack. On success
         * it returns the bytes, trimmed to what was read, and records the block; on failure it
         * asks the listener for a recourse and returns null or the result of a retry.
         */
        internal fun performWebDownload(workUnit: WorkUnit, webDownload: WebDownload, isSerial: Boolean): ByteArray? {
            if (!workUnit.canContinue) {
                return null
            }

            // (1) Set up the content (ie the range of bytes we actually want to download)
            var encounteredError: Boolean = false
            var failureReason = WebDownloadStrategyFailureReason.None
            val filename = workUnit.strategy.filename
            // peek leaves the path on the stack; only optionallySetUpForRetry pops it after a
            // failure.
            val remoteParentPath = webDownload.remoteServerParentPaths.peek()
            val block = webDownload.block
            val urlPath = UrlUtils.getUrl(remoteParentPath, filename)
            val url = URL(urlPath)

            var result: ByteArray? = null
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var totalReadCount = 0
            var contentRangeValue = ""
            try {
                // (2) Tell the user what we're about to do
                workUnit.listener.willDownloadBlock(workUnit.localFile, block)

                // (2) Build and execute the web request
                val rangeValue = "bytes=${block.first}-${block.second - 1UL}"
                connection = url.openConnection() as HttpURLConnection
                connection!!.addRequestProperty("User-Agent", workUnit.strategy.getUserAgent())
                // The HTTP range end is inclusive, so block (1000,2000) becomes "bytes=1000-1999".
                connection.addRequestProperty("Range", rangeValue)
                connection.requestMethod = "GET"
                // Connect gives up after 15 seconds, and each read after 60 seconds without data.
                connection.connectTimeout = 15000
                connection.readTimeout = 60000

                // Reading responseCode sends the request; both the request and the status are
                // handled inside the surrounding try.
                when (val status = connection.responseCode) {
                    200, 206 -> { // HTTP OK and Partial Content
                        // A 206 usually carries a value such as "bytes 0-999/2500", whose total is
                        // parsed later; a missing header becomes "".
                        contentRangeValue = connection.getHeaderField("Content-Range") ?: ""
                        // The range length is converted to Int, so a single block must fit in an
                        // Int-sized array.
                        val blockSize = (block.second - block.first).toInt()
                        // Sized for the full range; the copy is trimmed after the read loop if
                        // fewer bytes arrive.
                        result = ByteArray(blockSize)
                        inputStream = connection.inputStream
                        val bis = BufferedInputStream(inputStream, blockSize)
                        // A 200 answer carries the body from the file start, so the bytes before
                        // the block are skipped.
                        if (status == 200) {
                            var remainingSkip = block.first.toLong()
                            while (remainingSkip > 0L) {
                                val skipped = bis.skip(remainingSkip)
                                // A skip of zero or less stops skipping early, and reading then
                                // continues from wherever the stream is.
                                if (skipped <= 0L) break
                                remainingSkip -= skipped
                            }
                        }
                        var offset = 0
                        var remainingRetryCount = 3
                        // Reads in chunks of at most 1024 bytes; a 500-byte block uses a 500-byte
                        // chunk.
                        val baSize = min(result!!.size, 1024)
                        var ba = ByteArray(baSize)
                        // Stops when the block is full or after three end-of-stream results in a
                        // row. A stream ending at 500 of 1000 bytes sleeps twice, about 2 seconds,
                        // and leaves with totalReadCount 500.
                        while (remainingRetryCount > 0 && totalReadCount < blockSize) {
                            val readCount = bis.read(ba)
                            when (readCount) {
                                -1 -> {
                                    remainingRetryCount -= 1
                                    if (remainingRetryCount == 0) {
                                        break
                                    }
                                    Thread.sleep(1000)
                                }
                                else -> {
                                    java.lang.System.arraycopy(ba, 0, result, offset, readCount)
                                    offset += readCount
                                    totalReadCount += readCount
                                    // Any progress restores the full retry budget.
                                    remainingRetryCount = 3
                                }
                            }
                        }
                    }
                    // Redirect statuses are treated as failures, and the Location header is never
                    // read.
                    302, 303, 307, 308 -> {
                        encounteredError = true
                        failureReason = WebDownloadStrategyFailureReason.Redirected
                    }
                    404, 410 -> {
                        encounteredError = true
                        failureReason = WebDownloadStrategyFailureReason.NotFound
                    }
                    429 -> {
                        encounteredError = true
                        failureReason = WebDownloadStrategyFailureReason.TooManyRequests
                    }
                    else -> {
                        // Any other status, such as 500, is printed to standard output and
                        // reported as UnhandledReason.
                        println("HTTP response code $status")
                        encounteredError = true
                        failureReason = WebDownloadStrategyFailureReason.UnhandledReason
                    }
                }
            }
            catch (e: SocketTimeoutException) {
                // Covers both connect and read timeouts; it must come before the general Exception
                // catch to be reached.
                encounteredError = true
                failureReason = WebDownloadStrategyFailureReason.RequestTimeout
            }
            catch(ex: Exception) {
                ex.printStackTrace()
                encounteredError = true
                failureReason = WebDownloadStrategyFailureReason.UnhandledReason
            }
            finally {
                try {
                    // The stream and connection are released on every path, including timeouts.
                    inputStream?.close()
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }
                connection?.disconnect()
            }

            // (4) Optionally handle download failure
            if (encounteredError) {
                // The listener's answer decides between stopping everything, trying another remote
                // path, or neither.
                val recourse = workUnit.listener.didFailToDownloadBlockOrFile(workUnit.localFile, block, remoteParentPath, failureReason)
                // Stops the whole download; both flows check canContinue before fetching the next
                // block.
                if (recourse == WebDownloadFailureRecourse.AcceptFailure) {
                    workUnit.canContinue = false
                    return null
                } else if (recourse == WebDownloadFailureRecourse.TryAlternativeIfAvailable) {
                    // The serial flow retries at once on the next remote path, while the parallel
                    // flow postpones the block and gets null. Any other recourse leaves
                    // canContinue set and returns null below: the parallel flow keeps the block in
                    // its list with the same path, and the serial flow moves on to the next range.
                    return optionallySetUpForRetry(workUnit, webDownload, isSerial)
                }
            } else if (result != null && totalReadCount < result.size) {
                // re-fit the byte array to only the exact amount of bytes that have been read
                val fitted = ByteArray(totalReadCount)
                // For 1000 bytes requested and 500 read, the result becomes a 500-byte copy.
                java.lang.System.arraycopy(result, 0, fitted, 0, totalReadCount)
                result = fitted
            }

            // (3) Finally, if no error lodged so far, mark the block as successfully downloaded
            if (!encounteredError) {
                // (5) Optional file size detection and block download plan generation (if file size is unknown)
                optionallyLazyDetectFileSizeAndGenerateBlockDownloadPlan(workUnit, contentRangeValue, block)
                // The content is kept so getChecksumOfBlock can hash it after the write.
                webDownload.content = result
                // The exact range recorded here is what getChecksumOfBlock checks before hashing.
                workUnit.localFile.addDownloadedBlock(webDownload.block)
                workUnit.listener.didDownloadBlock(workUnit.localFile, block)
            }

            // On error the caller gets null, even when a listener recourse returned early above.
            return if (encounteredError) null else result
        }

        /**
         * Opens the output file on first use and stores it on the strategy. Returns the path being
         * written: a new temp file when building in the temp folder first, otherwise the final
         * path under localParentPath.
         */
        private fun optionallyLazyInitFile(workUnit: WorkUnit): String {
            var outputFile = workUnit.strategy.getOutputFile()
            if (outputFile == null) {
                if (workUnit.strategy.getBuildInTempFolderFirst()) {
                    // Created in the JVM's default temp directory, which may be on another file
                    // system than the final path.
                    val tempFile = File.createTempFile("_webdownloader_", ".tmp")
                    val absolutePath = tempFile.absolutePath
                    workUnit.strategy.setTemporaryFilename(absolutePath)

                    // Mode "rw" opens the file for reading and writing and creates it if it is
                    // missing.
                    outputFile = RandomAccessFile(absolutePath, "rw")
                    workUnit.strategy.setOutputFile(outputFile)

                    return absolutePath
                } else {
                    val outputFilePath = Paths.get(workUnit.strategy.localParentPath, workUnit.localFile.filename).toAbsolutePath().toString()
                    outputFile = RandomAccessFile(outputFilePath, "rw")
                    workUnit.strategy.setOutputFile(outputFile)

                    return outputFilePath
                }
            }
            else {
                // The file is already open, so only its path is rebuilt, from the stored temp name
                // or from the final path.
                return if (workUnit.strategy.getBuildInTempFolderFirst()) {
                    workUnit.strategy.getTemporaryFilename()
                } else {
                    Paths.get(workUnit.strategy.localParentPath, workUnit.strategy.filename).toAbsolutePath().toString()
                }
            }
        }

        /**
         * Moves the temp file over the final path, replacing any existing file. When the temp file
         * no longer exists, a second call returns without doing anything.
         */
        private fun optionallyLazyMoveFileAfterDownloading(workUnit: WorkUnit) {
            if (!workUnit.strategy.getBuildInTempFolderFirst()) {
                return
            }
            val temporaryFilename = workUnit.strategy.getTemporaryFilename()
            val file = File(temporaryFilename)
            if (!file.exists()) {
                return
            }

            // Move it!
            try {
                val sourcePath  = Paths.get(temporaryFilename)
                val targetPath = Paths.get(workUnit.strategy.localParentPath, workUnit.strategy.filename)
                // Files.move may copy and then delete when source and target are on different file
                // systems.
                Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING)
            }
            catch (ex: Exception) {
                ex.printStackTrace()
                // A failed move clears canContinue, so perform reports InsurmountableFailure.
                workUnit.canContinue = false
            }
        }

        private fun optionallyLazyDetectFileSizeAndGenerateBlockDownloadPlan(workUnit: WorkUnit, contentRangeValue: String, block: Pair<ULong, ULong>) {
            val fileSizeDiscoveryType = workUnit.strategy.getFileSizeDiscoveryType()
            if (fileSizeDiscoveryType == FileSizeDiscoveryType.NaiveSequentialHttpGetRequestsUntilEnd) {
                if (contentRangeValue.contains('/')) {
                    val lastSlashIndex = contentRangeValue.lastIndexOf('/')
                    val rightHandSide = contentRangeValue.substring(lastSlashIndex + 1)

                    try {
                        val fileSize = rightHandSide.toULong()
                        // Reset first, because plan generation reads getBlockSize after this.
                        workUnit.strategy.resetBlockSize()
                        // Setting this type makes later calls skip the parse, and it tells the
                        // serial loop that a plan may now exist.
                        workUnit.strategy.setFileSizeDiscoveryType(FileSizeDiscoveryType.InitialBlockResponse)
                        workUnit.strategy.setFileSize(fileSize)
                        workUnit.localFile.fileSize = fileSize

                        // A file that ended within this block has nothing left to plan.
                        if (fileSize > block.second) optionallyGenerateBlockDownloadPlan(workUnit, block)
                    }
                    catch(ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        /**
         * For Automated it compares the listener's expected checksum with the file's hex digest,
         * ignoring case; for Manual it asks the listener. A failure can delete the file but never
         * clears canContinue, and didFinishDownload has already been sent.
         */
        internal fun optionallyPerformFileValidation(workUnit: WorkUnit) {
            val listener = workUnit.listener
            val localFile = workUnit.localFile

            val fileValidationTechnique = workUnit.strategy.getFileValidationTechnique()
            if (fileValidationTechnique == ValidationTechnique.Automated) {
                val expectedChecksum = listener.willPerformAutomatedValidationOfFile(localFile)
                // With digest type None the actual value is empty, and an empty expected value
                // also fails, so the check can pass only when both are set and equal.
                val actualChecksum = getChecksumOfFile(workUnit) ?: ""

                if (expectedChecksum.isNotEmpty() && expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
                    listener.didPerformAutomatedValidationOfFile(localFile)
                }
                else {
                    listener.didFailAutomatedValidationOfFile(localFile, expectedChecksum, actualChecksum)
                    optionallyDeleteFileOnInsurmountableFailure(workUnit)
                }
            } else if (fileValidationTechnique == ValidationTechnique.Manual) {
                val result = listener.willRequestToPerformManualValidationOfFile(localFile)
                // Any answer other than Passed counts as a failure here, including the
                // try-alternative answer.
                if (result != ManualValidationResult.Passed) {
                    optionallyDeleteFileOnInsurmountableFailure(workUnit)
                }
            }
        }

        /**
         * Returns false only when the block must be fetched again or the download must stop, so
         * the parallel flow then keeps the block in its list. An automated mismatch that the
         * listener declines to retry falls through to true, and the written block is kept.
         */
        internal fun optionallyPerformBlockValidation(workUnit: WorkUnit, webDownload: WebDownload): Boolean {
            val blockValidationTechnique = workUnit.strategy.getBlockValidationTechnique()

            if (blockValidationTechnique == ValidationTechnique.None) {
                return true
            }

            val listener = workUnit.listener
            if (blockValidationTechnique == ValidationTechnique.Automated) {
                val expectedChecksum = listener.willPerformAutomatedValidationOfBlock(workUnit.localFile, webDownload.block)
                val actualChecksum = getChecksumOfBlock(workUnit, webDownload) ?: ""

                if (expectedChecksum.isNotEmpty() && expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
                    // Only blocks that pass automated validation are recorded as validated on the
                    // local file.
                    workUnit.localFile.addValidatedBlock(webDownload.block)
                    listener.didPerformAutomatedValidationOfBlock(workUnit.localFile, webDownload.block)
                    return true // good to go!
                }
                else {
                    val retryAlternative = listener.didFailAutomatedValidationOfBlock(workUnit.localFile, webDownload.block, expectedChecksum, actualChecksum,
                                                                                webDownload.remoteServerParentPaths.peek())
                    if (retryAlternative) {
                        // Pops the current remote path. If none are left, the whole download
                        // stops; otherwise the block is moved to the end of the list and unlocked.
                        optionallySetUpForRetry(workUnit, webDownload, false)
                        return false
                    }
                }
            } else if (blockValidationTechnique == ValidationTechnique.Manual) {
                val validationResult = workUnit.listener.willRequestToPerformManualValidationOfBlock(workUnit.localFile, webDownload.block)
                // A full stop clears canContinue, which ends the parallel loop after in-flight
                // tasks finish their current step.
                if (validationResult == ManualValidationResult.FailedFullStop) {
                    workUnit.canContinue = false
                    return false
                }
                else if (validationResult == ManualValidationResult.FailedTryAlternative) {
                    optionallySetUpForRetry(workUnit, webDownload, false)
                    return false
                }
            }

            return true
        }

        /**
         * Hashes the whole file in 1024-byte chunks with the cached digest for the file validation
         * type, and returns lowercase hex or null when the type is None.
         */
        private fun getChecksumOfFile(workUnit: WorkUnit) : String? {
            val messageDigestType = workUnit.strategy.getFileValidationMessageDigestType()
            if (messageDigestType == MessageDigestType.None) return null

            // getInstance throws NoSuchAlgorithmException for an unknown algorithm name, which
            // ends up in perform's catch-all.
            val messageDigest = synchronized(messageDigests) {
                messageDigests[messageDigestType] ?:
                    MessageDigest.getInstance(messageDigestType.algorithm)
                        .also { messageDigests[messageDigestType] = it }
            }

            if (messageDigest == null) return null

            val filePath: String
            // The temp file is preferred only while it still exists, meaning the move did not
            // happen.
            if (workUnit.strategy.getBuildInTempFolderFirst() && File(workUnit.strategy.getTemporaryFilename()).exists()) {
                filePath = workUnit.strategy.getTemporaryFilename()
            }
            else {
                val path = Paths.get(workUnit.strategy.localParentPath, workUnit.strategy.filename)
                filePath = path.toAbsolutePath().toString()
            }

            // Like the block digest below, this holds the lock on the shared digest from reset
            // through digest(), so that two files checked at once cannot mix their bytes.
            val digest = synchronized(messageDigest) {
                messageDigest.reset()

                val fis = FileInputStream(filePath)
                var byteArray = ByteArray(1024)
                var bytesCount = 0
                // read returns -1 at end of file, which ends the loop.
                do {
                    bytesCount = fis.read(byteArray)
                    if (bytesCount > 0) {
                        messageDigest.update(byteArray, 0, bytesCount)
                    };
                } while (bytesCount != -1);
                fis.close();

                messageDigest.digest()
            }
            return toHex(digest)
        }

        /**
         * Hashes the block's in-memory content rather than rereading the file. It returns null
         * when the type is None or the exact range was never recorded as downloaded.
         */
        private fun getChecksumOfBlock(workUnit: WorkUnit, webDownload: WebDownload): String? {
            val messageDigestType = workUnit.strategy.getBlockValidationMessageDigestType()
            if (messageDigestType == MessageDigestType.None) return null

            val messageDigest = synchronized(messageDigests) {
                messageDigests[messageDigestType] ?:
                    MessageDigest.getInstance(messageDigestType.algorithm)
                        .also { messageDigests[messageDigestType] = it }
            }

            if (messageDigest == null) return null

            // Was the block in fact downloaded?
            var wasInFactDownloaded = false
            // Ranges must match at both ends; performWebDownload records the planned range, so a
            // block with a short read still matches.
            for (item in workUnit.localFile.downloadedBlocks) {
                if (item.first == webDownload.block.first && item.second == webDownload.block.second) {
                    wasInFactDownloaded = true
                    break
                }
            }
            if (!wasInFactDownloaded) return null

            // digest() also resets the MessageDigest, so null or empty content yields the digest
            // of empty input.
            synchronized(messageDigest) {
                webDownload.content?.let {
                    if (it.isNotEmpty()) {
                        messageDigest.reset()
                        messageDigest.update(it, 0, it.size)
                    }
                }

                val digest = messageDigest.digest()
                return toHex(digest)
            }
        }

        /**
         * Deletes the temp file if it still exists, otherwise the final path. The result of delete
         * is ignored, so a failed delete goes unreported.
         */
        internal fun optionallyDeleteFileOnInsurmountableFailure(workUnit: WorkUnit) {
            if (workUnit.strategy.getRemoveLocalFileOnInsurmountableFailure()) {
                val filePath: String
                if (workUnit.strategy.getBuildInTempFolderFirst() && File(workUnit.strategy.getTemporaryFilename()).exists()) {
                    filePath = workUnit.strategy.getTemporaryFilename()
                }
                else {
                    val path = Paths.get(workUnit.strategy.localParentPath, workUnit.strategy.filename)
                    filePath = path.toAbsolutePath().toString()
                }
                val file = File(filePath)
                file.delete()
            }
        }

        /**
         * Moves the block to the end of the list and unlocks it under the list's monitor, so the
         * coordinator tries other blocks before this one again.
         */
        private fun postponeWebDownload(workUnit: WorkUnit, webDownload: WebDownload) {
            synchronized (workUnit.webDownloads) {
                workUnit.webDownloads.remove(webDownload)
                workUnit.webDownloads.add(webDownload)
                webDownload.unlock()
            }
            workUnit.listener.willPostponeDownloadOfBlock(workUnit.localFile, webDownload.block)
        }

        /**
         * Each failure pops one remote path, so every block tries each path once. With stack [B,
         * A], a failure on A leaves B on top; a failure on B leaves the stack empty, which stops
         * the whole download.
         */
        private fun optionallySetUpForRetry(workUnit: WorkUnit, webDownload: WebDownload, isSerial: Boolean) : ByteArray? {
            // Locks the stack because the task thread and validation can both reach here for the
            // same block.
            synchronized(webDownload.remoteServerParentPaths) {
                if (webDownload.remoteServerParentPaths.isNotEmpty()) webDownload.remoteServerParentPaths.pop()
                if (webDownload.remoteServerParentPaths.isEmpty()) {
                    // No alternatives to try, accept failure
                    workUnit.canContinue = false
                    return null
                }
            }

            if (isSerial) {
                workUnit.listener.willRetryDownloadOfBlock(workUnit.localFile, webDownload.block)
                // Recursion depth is bounded by the number of remote paths on the stack.
                return performWebDownload(workUnit, webDownload, isSerial)
            } else {
                postponeWebDownload(workUnit, webDownload)
            }
            return null
        }

        /**
         * Tries an exclusive, non-blocking lock on the range. tryLock returns null when another
         * program holds an overlapping lock, and that null is returned at once. Exceptions are
         * retried after sleeps of 2, 4 and 8 seconds, 14 seconds in all, before giving up with
         * null.
         */
        internal fun acquireLockForBlock(randomAccessFile: RandomAccessFile, block: Pair<ULong, ULong>): FileLock? {
            var delay = 1.0
            var retryCount = 3
            while (retryCount > 0) {
                try {
                    val size = block.second - block.first
                    val lock = randomAccessFile.channel.tryLock(block.first.toLong(), size.toLong(), false)
                    return lock
                }
                catch (ex: Exception) {
                    retryCount -= 1
                    delay *= 2.0
                    Thread.sleep((delay * 1000.0).toLong())
                }
            }

            return null
        }

        /**
         * Errors on release are ignored, so a failed release never masks the outcome of a write.
         */
        internal fun releaseLock(lock: FileLock) {
            try {
                lock.release()
            }
            catch (ex: Exception) {}
        }

        /**
         * Holds the per-download state shared by the coordinator thread and the pool threads: the
         * clone of the strategy, the listener, the local file record, the block list and the stop
         * flag.
         */
        internal class WorkUnit (val strategy: WebDownloadStrategy, val listener: WebDownloadEventListener, val localFile: WebDownloadLocalFile) {
            /**
             * Every shown change to this list, and the search in getFirstAvailableWebDownload,
             * happens under its own monitor.
             */
            val webDownloads = ArrayList<WebDownload>()
            /**
             * Once cleared, performWebDownload returns null at once and both download loops stop
             * fetching.
             */
            var canContinue = true

            init {
                // Predefined downloads make the plan generator return early and send perform
                // straight to the parallel flow.
                val p = strategy.getWebDownloads()
                if (p.isNotEmpty()) {
                    webDownloads.addAll(p)
                }
            }

            /**
             * Scans in list order, which is the shuffled plan with postponed blocks moved to the
             * end, and returns the first entry that reports itself available.
             */
            fun getFirstAvailableWebDownload(): WebDownload? {
                synchronized(webDownloads) {
                    for(webDownload in webDownloads) {
                        if (webDownload.isAvailable()) {
                            return webDownload
                        }
                    }
                }

                return null
            }
        }
    }
}
