/*
 * Carries the mifFilename string in a message bound to the appDidRequestIndexImport topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestIndexImportMessage(val mifFilename: String): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestIndexImport) {
}
