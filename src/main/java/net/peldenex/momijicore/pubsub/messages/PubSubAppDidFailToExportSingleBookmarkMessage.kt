/*
 * Failure counterpart of the single-bookmark export message, carrying the same kind of Bookmark
 * payload under its own topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailToExportSingleBookmarkMessage(val bookmark: Bookmark) : PubSubBaseMessage(PubSubTopics.appDidFailToExportSingleBookmark)
