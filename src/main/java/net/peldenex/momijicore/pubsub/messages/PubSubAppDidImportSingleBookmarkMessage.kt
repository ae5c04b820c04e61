/*
 * Carries one Bookmark in a message whose topic is fixed to appDidImportSingleBookmark.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidImportSingleBookmarkMessage(val bookmark: Bookmark): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidImportSingleBookmark) {
}
