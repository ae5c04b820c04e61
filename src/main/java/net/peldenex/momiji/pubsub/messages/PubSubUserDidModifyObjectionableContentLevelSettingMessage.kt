/*
 * Carries which objectionable-content setting changed, by key, and its new level, both under one
 * shared topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyObjectionableContentLevelSettingMessage(val settingKey: String, val level: Double) : PubSubBaseMessage(PubSubTopics.userDidModifyObjectionableContentLevelSetting)
