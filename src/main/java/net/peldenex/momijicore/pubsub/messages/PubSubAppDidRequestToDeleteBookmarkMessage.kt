/*
 * Carries a bookmark uuid under the delete-request topic; onBehalfOfId goes only to the base
 * constructor and is not kept as a property.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestToDeleteBookmarkMessage(val uuid: String, onBehalfOfId: String) :
    PubSubBaseMessage(PubSubTopics.appDidRequestToDeleteBookmark, onBehalfOfId)
