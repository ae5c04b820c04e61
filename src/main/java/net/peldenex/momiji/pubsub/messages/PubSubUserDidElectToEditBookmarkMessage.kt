/*
 * Carries the WebResult the user chose to edit as a bookmark, with a required non-null
 * onBehalfOfId forwarded to the base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToEditBookmarkMessage(
    val bookmarkResult: WebResult,
    onBehalfOfId: String
) : PubSubBaseMessage(
    PubSubTopics.userDidElectToEditBookmark,
    onBehalfOfId = onBehalfOfId
)
