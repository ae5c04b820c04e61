/*
 * Message pairing a Search with an Int count under the search-task-count topic, with no
 * onBehalfOfId argument.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineSearchTaskCountMessage(val search: Search, val count: Int) : PubSubBaseMessage(PubSubTopics.appDidDetermineSearchTaskCount)
