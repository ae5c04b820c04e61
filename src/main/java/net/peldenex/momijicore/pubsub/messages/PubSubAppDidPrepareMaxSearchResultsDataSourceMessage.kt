/*
 * Carries a MaxResultCountDataSource under the appDidPrepareMaxSearchResultsDataSource topic, so
 * the topic name does not match the payload type's name.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.processing.search.contracts.MaxResultCountDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareMaxSearchResultsDataSourceMessage(val dataSource: MaxResultCountDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareMaxSearchResultsDataSource) {
}
