/*
 * Wraps a parsed AppManifest in a message fixed to the appDidParseAppManifestFile topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.update.AppManifest
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidParseAppManifestFileMessage(val manifest: AppManifest): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidParseAppManifestFile) {
}
