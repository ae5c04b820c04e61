/*
 * Wraps a file path in a message bound to the appDidFinishUpdateImporting topic of PubSubTopics.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFinishUpdateImportingMessage(val filePath: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidFinishUpdateImporting) {
}
