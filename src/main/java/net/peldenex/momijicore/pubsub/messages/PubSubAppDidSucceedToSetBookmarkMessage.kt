/*
 * Carries the Bookmark that was set under the set-succeeded topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

/**
 * onBehalfOfId is nullable here, unlike both delete-bookmark messages, and is not stored on this
 * class.
 */
class PubSubAppDidSucceedToSetBookmarkMessage (val bookmark: Bookmark, onBehalfOfId: String?) :
    PubSubBaseMessage(PubSubTopics.appDidSucceedToSetBookmark, onBehalfOfId)
