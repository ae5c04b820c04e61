/*
 * Carries an export filename string under the appDidRequestBookmarkExporting topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestBookmarkExportingMessage(val exportFilename: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestBookmarkExporting) {
}
