/*
 * Message carrying the Bookmark for the set-failure topic; its onBehalfOfId may be null and is
 * passed on to the base message.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailToSetBookmarkMessage(val bookmark: Bookmark, onBehalfOfId: String?) : PubSubBaseMessage(PubSubTopics.appDidFailToSetBookmark, onBehalfOfId)
