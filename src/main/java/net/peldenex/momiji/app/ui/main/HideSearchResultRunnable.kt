/*
 * Publishes a request to hide the panel's current search result, tagged with the panel's search id
 * as a string.
 */
package net.peldenex.momiji.app.ui.main

import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToHideSearchResultMessage
import net.peldenex.momijicore.models.results.Result

class HideSearchResultRunnable(private val panel: FullCallingCardInfoPanel) :Runnable{
    override fun run() {
        // Nothing is sent without a result uuid, and the search must be non-null then.
        panel.searchResult?.uuid?.let {
            val result = panel.searchResult as Result
            val searchId = panel.search!!.uuid.toString()
            PubSubUserDidElectToHideSearchResultMessage(result, searchId).sendViaMainHub()
        }
    }
}
