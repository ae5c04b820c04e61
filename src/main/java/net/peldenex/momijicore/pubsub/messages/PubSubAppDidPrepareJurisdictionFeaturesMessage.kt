/*
 * Carries a list of JurisdictionFeature objects under the appDidPrepareJurisdictionFeatures topic;
 * nothing here rejects an empty list.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareJurisdictionFeaturesMessage(val jurisdictionFeatures: List<JurisdictionFeature>): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareJurisdictionFeatures) {
}
