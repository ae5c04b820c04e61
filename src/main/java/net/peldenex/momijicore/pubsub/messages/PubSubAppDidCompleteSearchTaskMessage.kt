/*
 * Message published on the search-task completion topic, carrying the Search whose task it
 * reports.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidCompleteSearchTaskMessage(val search: Search) : PubSubBaseMessage(PubSubTopics.appDidCompleteSearchTask)
