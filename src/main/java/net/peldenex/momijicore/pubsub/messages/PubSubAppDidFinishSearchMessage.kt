/*
 * Message carrying the finished Search, whose uuid string is passed as the base message's second
 * argument.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFinishSearchMessage(
    val search: Search): PubSubBaseMessage(PubSubTopics.appDidFinishSearch, search.uuid.toString())
