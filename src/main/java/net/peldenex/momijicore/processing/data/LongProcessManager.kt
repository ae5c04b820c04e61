/*
 * Tracks long-running app tasks (bookmark export, bookmark import, index file downloads and index
 * update imports) as LongProcess records, driven only by PubSub messages. didReceive routes each
 * topic to a handler. The handler finds the matching process, by type and, for index work, by its
 * extra file name, and then starts, counts, advances, resets or completes it. After a change,
 * handlers broadcast appDidUpdateLongProcessState so listeners can re-read the state through the
 * synchronized getters. Completed processes stay in the map until a later getProcessesOfType call
 * prunes them.
 */
package net.peldenex.momijicore.processing.data

import java.io.File
import java.util.TreeMap
import java.util.UUID

import net.peldenex.momijicore.models.data.LongProcess
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToExportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishUpdateImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestIndexImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidResetDownloadOfIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillDownloadIndexFileMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Singleton reached through sharedManager. The private constructor stops other instances from
 * subscribing and keeping their own separate state.
 */
class LongProcessManager private constructor(): PubSubSubscriber {

    /**
     * Live process lists per type, ordered by the natural order of LongProcess.Type. A type with
     * no list yet maps to null, and a list may stay in the map after pruning has emptied it.
     */
    private val ongoing = TreeMap<LongProcess.Type, ArrayList<LongProcess>>()

    /**
     * Registers with PubSubHub during construction. It relies on ongoing being declared above,
     * because Kotlin runs property initializers and init blocks in source order.
     */
    init {
        setUpSubscriptions()
    }

    /**
     * Builds a new flat list across all types. It does not prune, so completed processes that have
     * not been removed yet can appear here, and callers must check isComplete themselves.
     */
    @Synchronized
    fun getOngoingProcesses(): List<LongProcess> {
        val result: ArrayList<LongProcess> = ArrayList()

        for (list in ongoing.values) {
            result.addAll(list)
        }
        return result
    }

    /**
     * Prunes completed processes first, then returns the live internal list rather than a copy.
     * Changes the caller makes to it change the manager's state directly.
     */
    @Synchronized
    fun getProcessesOfType(type: LongProcess.Type): ArrayList<LongProcess>? {
        lazyManageProcesses()
        return ongoing[type]
    }

    /**
     * Creates the list for a type the first time that type is seen. Because the lookup goes
     * through getProcessesOfType, adding a process can also prune other processes and send a state
     * update.
     */
    @Synchronized
    fun addProcess(process: LongProcess) {

        var list: ArrayList<LongProcess>? = getProcessesOfType(process.type)
        if (list == null) {
            list = ArrayList()
            ongoing[process.type] = list
        }
        list.add(process)
    }

    /**
     * Removes every completed process from every list. It sends at most one state update per call,
     * and only when something was removed.
     */
    @Synchronized
    private fun lazyManageProcesses() {
        var warrantsStateChange = false

        for (list in ongoing.values) {
            // Iterates over a snapshot so that removing from the real list inside the loop does
            // not throw ConcurrentModificationException.
            val listCopy = list.toList()
            for (process: LongProcess in listCopy) {

                if (process.isComplete) {
                    list.remove(process)
                    warrantsStateChange = true
                }
            }
        }

        if (warrantsStateChange) {
            triggerStateUpdate()
        }
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true for each of the sixteen subscribed topics and false for anything else. The
     * handlers cast the message to the concrete message type they expect for their topic.
     */
    override fun didReceive(message: PubSubMessage): Boolean {

        when(message.topic) {
            PubSubTopics.appWillBeginBookmarkExporting -> {
                handleAppWillBeginBookmarkExporting(message)
                return true
            }
            PubSubTopics.appDidDetermineCountOfBookmarksToExport -> {
                handleAppDidDetermineCountOfBookmarksToExport(message)
                return true
            }
            PubSubTopics.appDidExportSingleBookmark -> {
                handleAppDidExportSingleBookmark(message)
                return true
            }
            PubSubTopics.appDidFinishBookmarkExporting -> {
                handleAppDidFinishBookmarkExporting(message)
                return true
            }
            PubSubTopics.appDidBeginBookmarkImporting -> {
                handleAppDidBeginBookmarkImporting(message)
                return true
            }
            PubSubTopics.appDidDetermineCountOfBookmarksToImport -> {
                handleAppDidDetermineCountOfBookmarksToImport(message)
                return true
            }
            PubSubTopics.appDidImportSingleBookmark -> {
                handleAppDidImportSingleBookmark(message)
                return true
            }
            PubSubTopics.appDidFinishBookmarkImporting -> {
                handleAppDidFinishBookmarkImporting(message)
                return true
            }
            PubSubTopics.appDidResetDownloadOfIndexFile -> {
                handleAppDidResetDownloadOfIndexFile(message)
                return true
            }
            PubSubTopics.appWillDownloadIndexFile -> {
                handleAppWillDownloadIndexFile(message)
                return true
            }
            PubSubTopics.appDidCompleteDownloadPercentageOfIndexFile -> {
                handleAppDidCompleteDownloadPercentageOfIndexFile(message)
                return true
            }
            PubSubTopics.appDidDownloadIndexFile -> {
                handleAppDidDownloadIndexFile(message)
                return true
            }
            PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport -> {
                handleAppDidDetermineCountOfUpdateEntriesToImport(message)
                return true
            }
            PubSubTopics.appDidRequestIndexImport -> {
                handleAppDidRequestIndexImport(message)
                return true
            }
            PubSubTopics.appDidImportSingleUpdateEntry -> {
                handleAppDidImportSingleUpdateEntry(message)
                return true
            }
            PubSubTopics.appDidFinishUpdateImporting -> {
                handleAppDidFinishUpdateImporting(message)
                return true
            }
        }
        return false
    }

    /**
     * Prunes through getProcessesOfType before the check, so an export that has already completed
     * does not block a new one.
     */
    private fun handleAppWillBeginBookmarkExporting(message: PubSubMessage) {

        // Only one bookmark export process may be ongoing at a time
        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkExport)

        // Returns silently while an unfinished export exists, so a repeated begin message neither
        // restarts nor duplicates it.
        if (onGoingProcesses.isNullOrEmpty() == false) {
            return
        }

        val uuid = UUID.randomUUID()
        val process = LongProcess(uuid, LongProcess.Type.BookmarkExport)
        addProcess(process)
        triggerStateUpdate()
    }

    /**
     * The bookmark export handlers always use first(), which relies on the single-export rule
     * enforced when the export begins.
     */
    private fun handleAppDidDetermineCountOfBookmarksToExport(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineCountOfBookmarksToExportMessage

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkExport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()
        process.count = msg.count
        triggerStateUpdate()
    }

    private fun handleAppDidExportSingleBookmark(message: PubSubMessage) {

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkExport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()

        // Compares the process's percent before and after the step and publishes only when it
        // differs. This keeps per-bookmark events from producing an update for every item.
        val currentPercent = process.percent
        process.addPerformed()

        val nextPercent = process.percent
        if (currentPercent != nextPercent) {
            triggerStateUpdate()
        }
    }

    private fun handleAppDidFinishBookmarkExporting(message: PubSubMessage) {

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkExport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()
        process.complete()
        triggerStateUpdate()
    }

    /**
     * Mirrors the export begin handler for imports. Export and import are tracked under different
     * types, so one can run while the other does.
     */
    private fun handleAppDidBeginBookmarkImporting(message: PubSubMessage) {

        // Only one bookmark import process may be ongoing at a time
        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkImport)

        if (onGoingProcesses.isNullOrEmpty() == false) {
            return
        }

        val uuid = UUID.randomUUID()
        val process = LongProcess(uuid, LongProcess.Type.BookmarkImport)
        addProcess(process)
        triggerStateUpdate()
    }

    private fun handleAppDidDetermineCountOfBookmarksToImport(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineCountOfBookmarksToImportMessage

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkImport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()
        process.count = msg.count
        triggerStateUpdate()
    }

    private fun handleAppDidImportSingleBookmark(message: PubSubMessage) {

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkImport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()

        val currentPercent = process.percent
        process.addPerformed()

        val nextPercent = process.percent
        if (currentPercent != nextPercent) {
            triggerStateUpdate()
        }
    }

    private fun handleAppDidFinishBookmarkImporting(message: PubSubMessage) {

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.BookmarkImport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        val process = onGoingProcesses.first()
        process.complete()
        triggerStateUpdate()
    }

    /**
     * Creates the download list if it is absent, even though an empty list has nothing to reset.
     * Only the first process whose extra equals the file name is reset, and the update is sent
     * only when a match was found.
     */
    private fun handleAppDidResetDownloadOfIndexFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidResetDownloadOfIndexFileMessage

        var onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateDownload)
        if (onGoingProcesses == null) {
            onGoingProcesses = ArrayList()
            ongoing[LongProcess.Type.IndexUpdateDownload] = onGoingProcesses
        }

        for (process in onGoingProcesses) {
            if (process.extra == msg.filename) {
                process.reset()
                triggerStateUpdate()
                break
            }
        }
    }


    /**
     * Starts a download process for msg.filename without checking for an existing one with the
     * same name. Later handlers act on the first match in list order.
     */
    private fun handleAppWillDownloadIndexFile(message: PubSubMessage) {
        val msg = message as PubSubAppWillDownloadIndexFileMessage
        var onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateDownload)
        if (onGoingProcesses == null) {
            onGoingProcesses = ArrayList()
            ongoing[LongProcess.Type.IndexUpdateDownload] = onGoingProcesses
        }

        val uuid = UUID.randomUUID()
        val process = LongProcess(
            uuid,
            LongProcess.Type.IndexUpdateDownload,
            msg.filename
        )
        // A count of 100 makes performed equal to the downloaded percentage in whole points, which
        // the percentage handler depends on.
        process.count = 100
        addProcess(process)
        triggerStateUpdate()
    }

    /**
     * Sends a state update even when no process matches the file name.
     */
    private fun handleAppDidCompleteDownloadPercentageOfIndexFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage
        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateDownload)
        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }

        // The message percent is a fraction scaled to points and truncated. For example, 0.427
        // becomes 42.
        val completed = (msg.percent * 100.0).toInt()
        val processesCopy = onGoingProcesses.toList()
        for (process in processesCopy) {
            if (process.extra != msg.mifDownloadFilename) {
                continue
            }

            val performed = process.performed
            // Steps performed up to the reported point. With performed at 30 and completed at 42,
            // this runs 12 times. If completed is less than or equal to performed, repeat runs
            // zero times, so progress never goes backwards.
            repeat(completed - performed) {
                process.addPerformed()
            }
            break
        }

        triggerStateUpdate()
    }


    /**
     * Completes only the first process whose extra equals the file name. The completed process is
     * removed later, at the next getProcessesOfType call.
     */
    private fun handleAppDidDownloadIndexFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidDownloadIndexFileMessage
        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateDownload)
        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }

        for (process in onGoingProcesses) {
            if (process.extra == msg.filename) {
                process.complete()
                break
            }
        }

        triggerStateUpdate()
    }

    /**
     * A null file name means any file. Otherwise the name is compared to extra ignoring case,
     * unlike the exact matches the handlers use.
     */
    @Synchronized
    fun isProcessingFileForUpdate(filename: String? = null): Boolean {

        val processingTypes: Set<LongProcess.Type> = setOf(
            LongProcess.Type.IndexUpdateImport,
            LongProcess.Type.IndexUpdateDownload
        )

        val onGoingProcesses = getOngoingProcesses()

        for (process in onGoingProcesses) {

            // The isComplete check is needed because getOngoingProcesses does not prune. A
            // completed download or import that has not been removed yet must not count as busy.
            if (!process.isComplete && processingTypes.contains(process.type) && (filename == null || filename.equals(process.extra, true))) {
                return true
            }
        }

        return false
    }

    /**
     * Refuses a new import while any unfinished download or import exists for any file, not only
     * the requested one.
     */
    private fun handleAppDidRequestIndexImport(message: PubSubMessage) {
        val msg = message as PubSubAppDidRequestIndexImportMessage

        // Skip while any index download or import is ongoing
        if (isProcessingFileForUpdate()) {
            return
        }

        val uuid = UUID.randomUUID()
        val process = LongProcess(
            uuid,
            LongProcess.Type.IndexUpdateImport,
            msg.mifFilename
        )
        addProcess(process)
        triggerStateUpdate()
    }

    /**
     * Matches msg.onBehalfOfId against the extra that the request handler set from mifFilename.
     * Only the first match gets the count.
     */
    private fun handleAppDidDetermineCountOfUpdateEntriesToImport(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage

        val filename = msg.onBehalfOfId
        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateImport)
        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }

        val processesCopy = onGoingProcesses.toList()
        for (process in processesCopy) {
            if (process.extra == filename) {
                process.count = msg.count.toInt()
                break
            }
        }

        triggerStateUpdate()
    }


    /**
     * Advances the first process whose extra matches onBehalfOfId. Like the bookmark handlers, it
     * publishes only when that process's percent changes.
     */
    private fun handleAppDidImportSingleUpdateEntry(message: PubSubMessage) {
        val msg = message as PubSubAppDidImportSingleUpdateEntryMessage
        val filename = msg.onBehalfOfId

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateImport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }
        for (process: LongProcess in onGoingProcesses) {
            if (process.extra != filename) {
                continue
            }

            val currentPercent = process.percent
            process.addPerformed()

            val nextPercent = process.percent
            if (currentPercent != nextPercent) {
                triggerStateUpdate()
            }
            break
        }
    }


    /**
     * Publishes a state update both before the lookup and at the end. Listeners are therefore
     * notified even when no process matches or no import list exists.
     */
    private fun handleAppDidFinishUpdateImporting(message: PubSubMessage) {

        triggerStateUpdate()

        println("handleAppDidFinishUpdateImporting")

        val msg = message as PubSubAppDidFinishUpdateImportingMessage

        // Keeps only the last path segment, so "/tmp/idx/file1" becomes "file1". That segment is
        // then compared exactly to each process's extra.
        val filename = File(msg.filePath).name

        println("handleAppDidFinishUpdateImporting - filename = [${filename}]")

        val onGoingProcesses: ArrayList<LongProcess>? = getProcessesOfType(LongProcess.Type.IndexUpdateImport)

        if (onGoingProcesses.isNullOrEmpty()) {
            return
        }

        println("handleAppDidFinishUpdateImporting - onGoingProcesses = [${onGoingProcesses.size}]")


        for (process in onGoingProcesses) {

            println("handleAppDidFinishUpdateImporting - process.filename = [${process.extra}]")

            if (process.extra == filename) {

                process.complete()
                break
            }
        }

        triggerStateUpdate()
    }

    /**
     * Sends a basic message with no payload. Receivers have to query the manager to learn what
     * changed.
     */
    private fun triggerStateUpdate() {
        PubSubHub.sendBasicMessage(PubSubTopics.appDidUpdateLongProcessState)
    }

    companion object {
        /**
         * The topics reported by getTopicsOfInterest. Each one needs a matching branch in
         * didReceive, because a topic listed here without a branch would be received and then
         * answered with false.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appWillBeginBookmarkExporting,
            PubSubTopics.appDidDetermineCountOfBookmarksToExport,
            PubSubTopics.appDidExportSingleBookmark,
            PubSubTopics.appDidFinishBookmarkExporting,

            PubSubTopics.appDidBeginBookmarkImporting,
            PubSubTopics.appDidDetermineCountOfBookmarksToImport,
            PubSubTopics.appDidImportSingleBookmark,
            PubSubTopics.appDidFinishBookmarkImporting,

            PubSubTopics.appDidResetDownloadOfIndexFile,
            PubSubTopics.appWillDownloadIndexFile,
            PubSubTopics.appDidCompleteDownloadPercentageOfIndexFile,
            PubSubTopics.appDidDownloadIndexFile,

            PubSubTopics.appDidRequestIndexImport,
            PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport,
            PubSubTopics.appDidImportSingleUpdateEntry,
            PubSubTopics.appDidFinishUpdateImporting
        )

        /**
         * Created once, when the companion is first initialized. Its construction also registers
         * it with PubSubHub.
         */
        val sharedManager = LongProcessManager()
    }


}
