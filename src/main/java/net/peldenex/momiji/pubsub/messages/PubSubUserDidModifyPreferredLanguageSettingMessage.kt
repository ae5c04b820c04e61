/*
 * Carries the newly chosen SupportedLanguages value; the base message receives only the topic,
 * with no sender id.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyPreferredLanguageSettingMessage(val newValue: SupportedLanguages) :
    PubSubBaseMessage(PubSubTopics.userDidModifyPreferredLanguageSetting)
