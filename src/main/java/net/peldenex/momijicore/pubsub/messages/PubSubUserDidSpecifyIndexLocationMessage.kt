/*
 * Carries one location string under the specify-index-location topic, with no onBehalfOfId.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidSpecifyIndexLocationMessage(val location: String) :
    PubSubBaseMessage(PubSubTopics.userDidSpecifyIndexLocation)
