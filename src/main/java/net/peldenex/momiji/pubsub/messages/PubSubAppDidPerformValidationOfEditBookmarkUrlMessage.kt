/*
 * Reports whether an edit-bookmark URL passed validation, on its own topic; onBehalfOfId may be
 * null and goes to the base message by name.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPerformValidationOfEditBookmarkUrlMessage(
    val isValid: Boolean,
    onBehalfOfId: String?
) : PubSubBaseMessage(
    PubSubTopics.appDidPerformValidationOfEditBookmarkUrl,
    onBehalfOfId = onBehalfOfId
)
