/*
 * Carries the Result the user chose to report, and is built with no onBehalfOfId argument.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.results.Result
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubUserDidElectToReportSearchResultMessage(val result: Result) :
    PubSubBaseMessage(PubSubTopics.userDidElectToReportSearchResult)
