/*
 * Carries the new max result count range setting as a plain Int, with no bounds check in this
 * message.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyMaxResultCountRangeSettingMessage(val value: Int) :
    PubSubBaseMessage(PubSubTopics.userDidModifyMaxResultCountRangeSetting)
