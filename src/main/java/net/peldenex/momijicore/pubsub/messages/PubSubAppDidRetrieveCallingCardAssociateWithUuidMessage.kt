/*
 * Pairs a uuid with the calling card retrieved for it under one topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

/**
 * callingCard is nullable, so subscribers must handle a uuid that came with no card.
 */
class PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage(
    val uuid: String,
    val callingCard: CallingCard?
) : PubSubBaseMessage(PubSubTopics.appDidRetrieveCallingCardAssociateWithUuid)
