/*
 * Carries a file path string under the appDidRequestBookmarkImporting topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestBookmarkImportingMessage(val filePath: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestBookmarkImporting) {
}
