/*
 * Carries the selected settings section as an Int index.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidSelectSettingsSectionMessage(val sectionIndex: Int) : PubSubBaseMessage(PubSubTopics.userDidSelectSettingsSection)
