/*
 * Carries one enabled flag under the share-index-when-not-downloading setting topic, without an
 * onBehalfOfId.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyShareIndexEvenWhenNotDownloadingSettingMessage(val enabled: Boolean) :
    PubSubBaseMessage(PubSubTopics.userDidModifyShareIndexEvenWhenNotDownloadingSetting)
