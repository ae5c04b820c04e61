/*
 * Carries a GeolocationInfoProvider under the appDidPrepareGeolocationInfoProvider topic; the
 * provider is nullable, so receivers must handle a null payload.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareGeolocationInfoProviderMessage(val geolocationInfoProvider: GeolocationInfoProvider?): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareGeolocationInfoProvider) {
}
