/*
 * Message carrying an index file's download filename and its completed percentage, published under
 * the index-file download progress topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidCompleteDownloadPercentageOfIndexFileMessage(val mifDownloadFilename: String,val percent: Double) : PubSubBaseMessage(PubSubTopics.appDidCompleteDownloadPercentageOfIndexFile)
