/*
 * Carries the new auto-apply index updates flag; its topic comes from the momijicore PubSubTopics,
 * not from this package's.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyAutoApplyIndexUpdatesSettingMessage(val enabled: Boolean) :
    PubSubBaseMessage(PubSubTopics.userDidModifyAutoApplyIndexUpdatesSetting)
