/*
 * Message naming an index file by filename, plus an autoApply flag for whoever receives it.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDownloadIndexFileMessage(val filename: String, val autoApply: Boolean) : PubSubBaseMessage(PubSubTopics.appDidDownloadIndexFile)
