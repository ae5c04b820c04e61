/*
 * Carries the new Boolean for the use-my-location setting under its topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyUseMyLocationSettingMessage(val value: Boolean) : PubSubBaseMessage(PubSubTopics.userDidModifyUseMyLocationSetting)
