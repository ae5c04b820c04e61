/*
 * Carries the new latitude setting; the value is nullable, so subscribers may receive no latitude
 * at all.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyLocationLatitudeSettingMessage(val value: Double?) :
    PubSubBaseMessage(PubSubTopics.userDidModifyLocationLatitudeSetting)
