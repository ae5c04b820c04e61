/*
 * Carries search text and a delayed-search flag that defaults to true; onBehalfOfId goes only to
 * the base message and is not kept as a field here.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifySearchCriteriaMessage(val searchCriteria: String, val performDelayedSearch: Boolean = true, onBehalfOfId: String) :
    PubSubBaseMessage(PubSubTopics.userDidModifySearchCriteria, onBehalfOfId)
