/*
 * Carries the update-check frequency as a Double, taking its topic from the core package's
 * PubSubTopics.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyUpdateCheckFrequencySettingMessage(val frequency: Double) :
    PubSubBaseMessage(PubSubTopics.userDidModifyUpdateCheckFrequencySetting)
