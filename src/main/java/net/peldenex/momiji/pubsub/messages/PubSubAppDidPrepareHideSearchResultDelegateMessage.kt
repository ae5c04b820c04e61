/*
 * Hands a HideSearchResultDelegate to subscribers of appDidPrepareHideSearchResultDelegate, so the
 * payload is the delegate object itself rather than plain data.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.app.contracts.HideSearchResultDelegate
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareHideSearchResultDelegateMessage(val delegate: HideSearchResultDelegate) :
    PubSubBaseMessage(PubSubTopics.appDidPrepareHideSearchResultDelegate)
