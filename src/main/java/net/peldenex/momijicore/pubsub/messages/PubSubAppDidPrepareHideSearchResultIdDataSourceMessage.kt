/*
 * Wraps a HideSearchResultIdDataSource in a message bound to the
 * appDidPrepareHideSearchResultIdDataSource topic, giving the base class the topic and no other
 * argument.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.processing.search.contracts.HideSearchResultIdDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareHideSearchResultIdDataSourceMessage(val dataSource: HideSearchResultIdDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareHideSearchResultIdDataSource) {
}
