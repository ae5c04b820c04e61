/*
 * Carries the Search whose result tab the user chose to duplicate, as the message's only payload
 * field.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.search.Search
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToDuplicateSearchResultTabMessage(val search: Search) :
    PubSubBaseMessage(PubSubTopics.userDidElectToDuplicateSearchResultTab)
