/*
 * Carries a Bookmark under the appDidRequestSetBookmark topic, and hands the caller's onBehalfOfId
 * to PubSubBaseMessage along with the topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestSetBookmarkMessage(val bookmark: Bookmark, onBehalfOfId: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestSetBookmark, onBehalfOfId) {
}
