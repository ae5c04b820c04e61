/*
 * Carries the new on/off value for stripping tracking query parameters from URLs.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage(val newValue: Boolean) :
    PubSubBaseMessage(PubSubTopics.userDidModifyPropertyRemoveTrackingQueryParametersFromUrls)
