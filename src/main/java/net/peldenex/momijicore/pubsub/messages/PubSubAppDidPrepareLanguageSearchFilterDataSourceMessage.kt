/*
 * Wraps a LanguageSearchFilterDataSource in a message whose topic is fixed to
 * appDidPrepareLanguageSearchFilterDataSource, and passes only that topic to PubSubBaseMessage.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.search.LanguageSearchFilterDataSource
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage(val languageSearchFilterDataSource: LanguageSearchFilterDataSource): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareLanguageSearchFilterDataSource) {
}
