/*
 * Bundles an ActionCallback, a filename and a nullable Search under the
 * appDidRequestGetAllBookmarks topic, so receivers must handle a missing search.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.genericactions.ActionCallback
import net.peldenex.momijicore.models.search.Search
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestGetAllBookmarksMessage(val callback: ActionCallback, val filename: String, val search: Search?): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestGetAllBookmarks) {
}
