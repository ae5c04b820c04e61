/*
 * Carries the URL selected in the welcome dialog as a plain string.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidSelectWelcomeDialogLinkMessage(val url: String) : PubSubBaseMessage(PubSubTopics.userDidSelectWelcomeDialogLink)
