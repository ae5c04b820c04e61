/*
 * Message carrying the Bookmark it reports, under the single-bookmark export topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidExportSingleBookmarkMessage(val bookmark: Bookmark) : PubSubBaseMessage(PubSubTopics.appDidExportSingleBookmark)
