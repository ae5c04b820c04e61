/*
 * Carries the name of an index file under the will-download topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppWillDownloadIndexFileMessage (val filename: String)
    : PubSubBaseMessage(PubSubTopics.appWillDownloadIndexFile)
