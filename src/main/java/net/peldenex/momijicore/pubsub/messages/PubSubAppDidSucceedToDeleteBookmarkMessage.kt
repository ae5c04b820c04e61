/*
 * Carries a bookmark uuid under the delete-succeeded topic; onBehalfOfId is required here and
 * passed straight to the base.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidSucceedToDeleteBookmarkMessage(val uuid: String, onBehalfOfId: String) :
    PubSubBaseMessage(PubSubTopics.appDidSucceedToDeleteBookmark, onBehalfOfId)
