/*
 * Holds no data of its own; only the topic and onBehalfOfId reach the base message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidProceedToAddBookmarkMessage(onBehalfOfId: String) : PubSubBaseMessage(PubSubTopics.userDidProceedToAddBookmark, onBehalfOfId)
