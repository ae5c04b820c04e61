/*
 * Carries one index filename under the reset-download topic; no onBehalfOfId is passed to the
 * base.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidResetDownloadOfIndexFileMessage(val filename: String):
    PubSubBaseMessage(PubSubTopics.appDidResetDownloadOfIndexFile)
