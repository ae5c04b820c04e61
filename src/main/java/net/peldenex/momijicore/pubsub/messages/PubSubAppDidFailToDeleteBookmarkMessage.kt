/*
 * Message identifying, by a uuid string, the bookmark that the delete-failure topic refers to.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailToDeleteBookmarkMessage(val uuid: String) : PubSubBaseMessage(PubSubTopics.appDidFailToDeleteBookmark)
