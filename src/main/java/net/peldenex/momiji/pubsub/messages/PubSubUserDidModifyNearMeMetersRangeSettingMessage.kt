/*
 * Carries the new near-me range as a Double, published under its own settings topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyNearMeMetersRangeSettingMessage(val value: Double) : PubSubBaseMessage(PubSubTopics.userDidModifyNearMeMetersRangeSetting)
