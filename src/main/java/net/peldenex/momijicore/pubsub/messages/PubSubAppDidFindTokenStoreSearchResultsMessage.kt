/*
 * Message carrying a list of TextEntry search results, with a required non-null onBehalfOfId
 * handed to the base message.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage
import net.peldenex.tokenstore.models.TextEntry

class PubSubAppDidFindTokenStoreSearchResultsMessage(
val searchResults: List<TextEntry>, onBehalfOfId: String): PubSubBaseMessage(PubSubTopics.appDidFindTokenStoreSearchResults, onBehalfOfId)
