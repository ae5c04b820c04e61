/*
 * Carries a tag the user chose to add to the search criteria, with a nullable onBehalfOfId
 * forwarded to the base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToAddTagToSearchCriteriaMessage(
    val tag: String,
    onBehalfOfId: String?
) : PubSubBaseMessage(
    PubSubTopics.userDidElectToAddTagToSearchCriteria,
    onBehalfOfId = onBehalfOfId
)
