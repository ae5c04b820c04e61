/*
 * Carries a Search under the appDidRequestSearch topic, and takes the base class's second argument
 * from search.uuid converted to a string.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestSearchMessage(val search: Search): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestSearch, search.uuid.toString()) {
}
