/*
 * Message carrying a Search; that search's uuid, as a string, fills the base-message slot other
 * messages use for onBehalfOfId.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFindAppSearchResultsMessage(
    val search: Search): PubSubBaseMessage(PubSubTopics.appDidFindAppSearchResults, search.uuid.toString())
