/*
 * Carries one UpdateEvent under the appDidImportSingleUpdateEntry topic, and hands the caller's
 * onBehalfOfId string to PubSubBaseMessage along with the topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidImportSingleUpdateEntryMessage(val updateEvent: UpdateEvent, onBehalfOfId: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidImportSingleUpdateEntry, onBehalfOfId) {
}
