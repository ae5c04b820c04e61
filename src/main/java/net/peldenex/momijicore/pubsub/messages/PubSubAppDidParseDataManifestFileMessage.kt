/*
 * Carries a DataManifest in a message whose topic is always appDidParseDataManifestFile, and
 * passes no other argument to the base class.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.update.DataManifest
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidParseDataManifestFileMessage(val dataManifest: DataManifest): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidParseDataManifestFile) {
}
