/*
 * Carries the new add-bookmark URL text, with a non-null onBehalfOfId forwarded by name to the
 * base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyAddBookmarkUrlMessage(
    val newValue: String,
    onBehalfOfId: String
) : PubSubBaseMessage(
    PubSubTopics.userDidModifyAddBookmarkUrl,
    onBehalfOfId = onBehalfOfId
)
