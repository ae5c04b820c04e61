/*
 * Carries a Search and a randomTagMaxCount under the open-new-search topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

/**
 * randomTagMaxCount is 0 whenever a caller leaves it out.
 */
class PubSubUserDidOpenNewSearchMessage(val search: Search, val randomTagMaxCount: Int = 0) :
    PubSubBaseMessage(PubSubTopics.userDidOpenNewSearch)
