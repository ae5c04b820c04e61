/*
 * Carries a Search under the begin-search topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

/**
 * The search's uuid, as a string, fills the base's second argument, where other messages pass
 * onBehalfOfId.
 */
class PubSubAppWillBeginSearchMessage (val search: Search) : PubSubBaseMessage(
    PubSubTopics.appWillBeginSearch,
    search.uuid.toString()
)
