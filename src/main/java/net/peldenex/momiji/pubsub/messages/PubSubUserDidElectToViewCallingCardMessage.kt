/*
 * Carries a calling card's UUID, held as a String rather than as a UUID object.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToViewCallingCardMessage(
    val callingCardUuid: String
) : PubSubBaseMessage(
    PubSubTopics.userDidElectToViewCallingCard
)
