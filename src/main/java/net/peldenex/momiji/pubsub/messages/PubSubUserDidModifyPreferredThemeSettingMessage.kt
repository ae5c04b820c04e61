/*
 * Carries the new theme as a code string under the preferred-theme topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyPreferredThemeSettingMessage(val themeCode: String) : PubSubBaseMessage(PubSubTopics.userDidModifyPreferredThemeSetting)
