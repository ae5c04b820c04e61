/*
 * Bundles an ActionCallback with a nullable Search in a message fixed to the
 * appDidRequestGetCallingCard topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.genericactions.ActionCallback
import net.peldenex.momijicore.models.search.Search
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidRequestGetCallingCardMessage(val callback: ActionCallback, val search: Search?): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestGetCallingCard) {
}
