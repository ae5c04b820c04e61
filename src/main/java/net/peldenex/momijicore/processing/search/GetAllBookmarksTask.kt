/*
 * Loads every bookmark and passes them to the callback as BookmarksActionOutputs, with the
 * processor as caller.
 */
package net.peldenex.momijicore.processing.search

import net.peldenex.genericactions.ActionCallback
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSearchTaskCountMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetAllBookmarksMessage

class GetAllBookmarksTask(
    private val msg: PubSubAppDidRequestGetAllBookmarksMessage,
    private val processor: SearchFrontEndProcessor,
    private val callback: ActionCallback
) : Runnable {
    override fun run() {
        msg.search?.let {
            // Announce how many bookmarks will be retrieved.
            PubSubAppDidDetermineSearchTaskCountMessage(it, processor.bookmarksDbManager.getAllBookmarksCount()).sendViaMainHub()
        }
        // This line runs even when search is null, and in that case no count message is sent
        // first. The count and the list come from two separate database calls.
        val bookmarks = processor.bookmarksDbManager.getAllBookmarks(msg.search)
        val outputs = BookmarksActionOutputs(bookmarks, msg.filename, msg.search)
        callback.didPerform(processor, outputs)
    }
}
