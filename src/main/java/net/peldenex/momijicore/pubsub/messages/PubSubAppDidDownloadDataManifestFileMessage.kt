/*
 * Message with no fields of its own, so its topic alone carries the meaning.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDownloadDataManifestFileMessage : PubSubBaseMessage(PubSubTopics.appDidDownloadDataManifestFile)
