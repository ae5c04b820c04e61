/*
 * Carries the Result the user chose to open, and is built without any onBehalfOfId argument.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.Result
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToOpenSearchResultMessage(val result: Result) :
    PubSubBaseMessage(PubSubTopics.userDidElectToOpenSearchResult)
