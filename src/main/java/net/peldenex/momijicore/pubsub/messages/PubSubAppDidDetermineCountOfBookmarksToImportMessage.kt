/*
 * Message carrying an Int bookmark count under the topic for bookmarks to import.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineCountOfBookmarksToImportMessage(val count: Int) : PubSubBaseMessage(PubSubTopics.appDidDetermineCountOfBookmarksToImport)
