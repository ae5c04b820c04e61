/*
 * Message naming the index file for the download-failure topic, with no further error detail.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailToDownloadIndexFileMessage(val filename: String) : PubSubBaseMessage(PubSubTopics.appDidFailToDownloadIndexFile)
