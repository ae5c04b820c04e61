/*
 * Carries a uuid, held as a plain String, under the appDidRequestCallingCardAssociatedWithUuid
 * topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestCallingCardAssociatedWithUuidMessage(val uuid: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestCallingCardAssociatedWithUuid) {
}
