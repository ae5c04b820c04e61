/*
 * Carries a non-null IndexLocationDataSource in a message fixed to the
 * appDidPrepareIndexLocationDataSource topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.contracts.IndexLocationDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareIndexLocationDataSourceMessage(val indexLocationDataSource: IndexLocationDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareIndexLocationDataSource) {
}
