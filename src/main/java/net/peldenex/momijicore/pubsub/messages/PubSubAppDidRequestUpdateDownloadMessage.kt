/*
 * Carries one force flag under the update-download request topic, with no onBehalfOfId argument.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestUpdateDownloadMessage(val force: Boolean):
    PubSubBaseMessage(PubSubTopics.appDidRequestUpdateDownload)
