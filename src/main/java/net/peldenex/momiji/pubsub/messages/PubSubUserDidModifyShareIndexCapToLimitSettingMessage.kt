/*
 * Carries the new integer cap, taking its topic from the core package's PubSubTopics.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyShareIndexCapToLimitSettingMessage(val value: Int) :
    PubSubBaseMessage(PubSubTopics.userDidModifyShareIndexCapToLimitSetting)
