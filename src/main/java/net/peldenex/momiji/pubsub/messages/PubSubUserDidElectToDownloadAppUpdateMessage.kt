/*
 * Carries the path from which the user chose to download an app update.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToDownloadAppUpdateMessage(
    val updateDownloadPath: String
) : PubSubBaseMessage(PubSubTopics.userDidElectToDownloadAppUpdate)
