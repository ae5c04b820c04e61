/*
 * Message carrying the current bookmark total as an Int under its own topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineCurrentBookmarkCountMessage(val count: Int) : PubSubBaseMessage(PubSubTopics.appDidDetermineCurrentBookmarkCount)
