/*
 * Wraps an ObjectionableContentSearchFilterDataSource in a message fixed to the
 * appDidPrepareObjectionableContentSearchFilterDataSource topic, and gives PubSubBaseMessage the
 * topic alone.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.ObjectionableContentSearchFilterDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareObjectionableContentSearchFilterDataSourceMessage(val objectionableContentSearchFilterDataSource: ObjectionableContentSearchFilterDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareObjectionableContentSearchFilterDataSource) {
}
