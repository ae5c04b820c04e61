/*
 * Carries the new auto-check-for-updates flag; its topic comes from the momijicore PubSubTopics,
 * not from this package's.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyAutoCheckForUpdatesSettingMessage(val enabled: Boolean) :
    PubSubBaseMessage(PubSubTopics.userDidModifyAutoCheckForUpdatesSetting)
