/*
 * Reports the index of the search results tab the user closed, under userDidCloseSearchResultsTab.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidCloseSearchResultsTabMessage(val tabIndex: Int) :
    PubSubBaseMessage(PubSubTopics.userDidCloseSearchResultsTab)
