/*
 * Message carrying a Long count of update entries; onBehalfOfId is passed to the base message and
 * not kept as a property here.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage(val count: Long, onBehalfOfId: String) : PubSubBaseMessage(PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport, onBehalfOfId)
