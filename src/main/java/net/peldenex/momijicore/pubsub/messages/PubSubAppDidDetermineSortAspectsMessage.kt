/*
 * Message carrying a set of SortAspect values, so each aspect appears in it at most once.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.sort.SortAspect
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineSortAspectsMessage(val sortAspects: Set<SortAspect>) : PubSubBaseMessage(PubSubTopics.appDidDetermineSortAspects)
