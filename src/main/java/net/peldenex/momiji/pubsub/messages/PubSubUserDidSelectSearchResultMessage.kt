/*
 * Carries the chosen search Result; onBehalfOfId is passed to the base message rather than kept as
 * a field.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.Result
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidSelectSearchResultMessage(val result: Result, onBehalfOfId: String) :
    PubSubBaseMessage(PubSubTopics.userDidSelectSearchResult, onBehalfOfId)
