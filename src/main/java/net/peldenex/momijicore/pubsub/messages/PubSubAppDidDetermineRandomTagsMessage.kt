/*
 * Message pairing a Search with a set of tag strings; because the tags are a Set, none repeats.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineRandomTagsMessage(val search: Search, val randomTags: Set<String>) : PubSubBaseMessage(PubSubTopics.appDidDetermineRandomTags)
