/*
 * Same shape as the app-results message: the Search's uuid string goes to the base message, here
 * on the site-results topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFindSiteSearchResultsMessage(
    val search: Search) :
    PubSubBaseMessage(PubSubTopics.appDidFindSiteSearchResults, search.uuid.toString())
