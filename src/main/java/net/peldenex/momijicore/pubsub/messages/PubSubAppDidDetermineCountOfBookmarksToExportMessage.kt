/*
 * Message carrying an Int bookmark count under the topic for bookmarks to export.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineCountOfBookmarksToExportMessage(val count: Int) : PubSubBaseMessage(PubSubTopics.appDidDetermineCountOfBookmarksToExport)
