/*
 * Reports whether an add-bookmark URL passed validation; onBehalfOfId is nullable and is forwarded
 * by name to the base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPerformValidationOfAddBookmarkUrlMessage(
    val isValid: Boolean,
    onBehalfOfId: String?
) : PubSubBaseMessage(
    PubSubTopics.appDidPerformValidationOfAddBookmarkUrl,
    onBehalfOfId = onBehalfOfId
)
