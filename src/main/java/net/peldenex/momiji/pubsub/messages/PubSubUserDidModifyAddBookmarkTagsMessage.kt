/*
 * Signals that the add-bookmark tags were modified; the message carries no payload.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyAddBookmarkTagsMessage :
    PubSubBaseMessage(PubSubTopics.userDidModifyAddBookmarkTags)
