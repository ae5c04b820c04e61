/*
 * Carries the UUID of the map chosen as preferred, under the preferred-map topic.
 */
package net.peldenex.momiji.pubsub.messages

import java.util.UUID

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyPreferredMapSettingMessage(val mapUuid: UUID) : PubSubBaseMessage(PubSubTopics.userDidModifyPreferredMapSetting)
