/*
 * Carries the Result the user chose to hide; onBehalfOfId is non-null, so a sender id must be
 * supplied whenever this message is built.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.Result
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToHideSearchResultMessage(
    val result: Result,
    onBehalfOfId: String
) : PubSubBaseMessage(
    PubSubTopics.userDidElectToHideSearchResult,
    onBehalfOfId = onBehalfOfId
)
