/*
 * Carries whether the hamburger menu is enabled, under its own settings topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyUseHamburgerMenuSettingMessage(val enabled: Boolean) : PubSubBaseMessage(PubSubTopics.userDidModifyUseHamburgerMenuSetting)
