/*
 * Carries one languageCode string under the set-preferred-language topic, with no onBehalfOfId.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidSetUserPreferredLanguageMessage(val languageCode: String): PubSubBaseMessage(PubSubTopics.appDidSetUserPreferredLanguage)
