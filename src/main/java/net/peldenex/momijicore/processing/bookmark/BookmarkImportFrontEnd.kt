/*
 * Starts a bookmark import when the hub delivers an import request. The file path is checked on
 * the calling thread, and parsing then moves to a shared background pool. The parser is chosen by
 * file extension. Progress is announced through the hub: will-begin comes first, then the
 * background task sends begin and finish. A missing file ends the flow with a failure message, and
 * the background steps never run.
 */
package net.peldenex.momijicore.processing.bookmark

import java.io.File
import net.peldenex.momijicore.processing.bookmark.parsers.JsonBookmarkFileParser
import net.peldenex.momijicore.processing.bookmark.parsers.NetscapeHtmlBookmarkFileParser
import net.peldenex.momijicore.processing.bookmark.parsers.XmlBookmarkFileParser
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailBookmarkImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkImportingMessage
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Handles requests to import bookmarks by calling into the data processor.
 * */
class BookmarkImportFrontEnd: PubSubSubscriber {
    /**
     * Will-begin is sent before the existence check, so a missing file produces will-begin
     * followed by a NonExistentFile failure, with no begin or finish.
     */
    private  fun beginImport(filePath: String) {
        PubSubHub.sendBasicMessage(PubSubTopics.appWillBeginBookmarkImporting)
        val file = File(filePath)
        val fileExists = file.exists()
        if (!fileExists) {
            val pubSubAppDidFailBookmarkImportingMessage = PubSubAppDidFailBookmarkImportingMessage(
                filePath, PubSubAppDidFailBookmarkImportingMessage.ErrorCode.NonExistentFile)
            pubSubAppDidFailBookmarkImportingMessage.sendViaMainHub()
            return
        }
        // Perform in background.
        innerExecThreadPool.submit(Runnable {
            // Parsing runs at the lowest thread priority.
            Thread.currentThread().priority = Thread.MIN_PRIORITY
            val finalFilePath = filePath
            importInBackground(finalFilePath)
        })
    }

    private fun importInBackground(filePath: String) {
        try {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidBeginBookmarkImporting)
            // Extension matching ignores case, so "Bookmarks.HTML" uses the Netscape parser. A
            // path with none of the three extensions is not parsed, though begin and finish are
            // still sent.
            if (filePath.endsWith(".html", true)) {
                val netscapeParser = NetscapeHtmlBookmarkFileParser()
                netscapeParser.parse(filePath)
            } else if (filePath.endsWith(".json", true)) {
                val jsonParser = JsonBookmarkFileParser()
                jsonParser.parse(filePath)
            } else if (filePath.endsWith(".xml", true)) {
                val xmlParser = XmlBookmarkFileParser()
                xmlParser.parse(filePath)
            }
        } finally {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidFinishBookmarkImporting)
        }
    }

    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appDidRequestBookmarkImporting)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Handles only the import request topic and returns false for anything else.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        var topic = message.topic
        if (topic == PubSubTopics.appDidRequestBookmarkImporting) {
            handleAppDidRequestBookmarkImporting(message)
        }
        else {
            return false
        }
        return true
    }

    private fun handleAppDidRequestBookmarkImporting(message: PubSubMessage) {
        message as PubSubAppDidRequestBookmarkImportingMessage
        val filePath = message.filePath
        beginImport(filePath)
    }

}
