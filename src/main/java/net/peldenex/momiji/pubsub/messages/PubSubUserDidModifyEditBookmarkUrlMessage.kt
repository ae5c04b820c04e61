/*
 * Carries the new edit-bookmark URL text, with a non-null onBehalfOfId forwarded by name to the
 * base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyEditBookmarkUrlMessage(
    val newValue: String,
    onBehalfOfId: String
) : PubSubBaseMessage(
    PubSubTopics.userDidModifyEditBookmarkUrl,
    onBehalfOfId = onBehalfOfId
);
