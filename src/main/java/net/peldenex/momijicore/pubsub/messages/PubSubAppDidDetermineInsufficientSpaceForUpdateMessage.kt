/*
 * Message naming an update file with the space it needs and the space remaining, both as unsigned
 * longs.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetermineInsufficientSpaceForUpdateMessage(val updateFilename: String,val spaceRequired: ULong,val spaceRemaining: ULong) : PubSubBaseMessage(PubSubTopics.appDidDetermineInsufficientSpaceForUpdate)
