/*
 * Carries the chosen SupportedUnitSystem value; the base constructor gets only the preferred-units
 * topic.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyPreferredUnitsSettingMessage(val supportedUnitSystem: SupportedUnitSystem) : PubSubBaseMessage(PubSubTopics.userDidModifyPreferredUnitsSetting)
