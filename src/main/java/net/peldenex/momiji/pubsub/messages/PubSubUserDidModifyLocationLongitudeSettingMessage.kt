/*
 * Carries the new longitude setting; the value is nullable, so subscribers may receive no
 * longitude at all.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidModifyLocationLongitudeSettingMessage(val value: Double?) :
    PubSubBaseMessage(PubSubTopics.userDidModifyLocationLongitudeSetting)
