/*
 * Names the bookmark to delete by its UUID; unlike the validation messages, onBehalfOfId here is
 * non-null and is passed to the base by name.
 */
package net.peldenex.momiji.pubsub.messages

import java.util.UUID

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToDeleteBookmarkMessage(
    val bookmarkUuid: UUID,
    onBehalfOfId: String
) : PubSubBaseMessage(
    PubSubTopics.userDidElectToDeleteBookmark,
    onBehalfOfId = onBehalfOfId
)
