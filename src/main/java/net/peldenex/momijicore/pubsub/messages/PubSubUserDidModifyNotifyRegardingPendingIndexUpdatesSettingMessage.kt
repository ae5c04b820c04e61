/*
 * Carries one enabled flag under the pending-index-updates notification setting topic, without an
 * onBehalfOfId.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyNotifyRegardingPendingIndexUpdatesSettingMessage(val enabled: Boolean) :
    PubSubBaseMessage(PubSubTopics.userDidModifyNotifyRegardingPendingIndexUpdatesSetting)
