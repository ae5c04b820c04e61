/*
 * Carries an UpdatePreferencesDataSource, exposed as dataSource, in a message bound to the
 * appDidPrepareUpdatePreferencesDataSource topic.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.contracts.UpdatePreferencesDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareUpdatePreferencesDataSourceMessage(val dataSource: UpdatePreferencesDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareUpdatePreferencesDataSource) {
}
