/*
 * Carries the version string of the app update the user chose to skip.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToSkipAppUpdateMessage(val versionToSkip: String) :
    PubSubBaseMessage(PubSubTopics.userDidElectToSkipAppUpdate) {

}
