/*
 * Publishes a request to open the panel's current search result.
 */
package net.peldenex.momiji.app.ui.main

import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momijicore.models.results.Result

class OpenSearchResultRunnable(private val panel: FullCallingCardInfoPanel) :Runnable{
    override fun run() {
        // The cast throws if the panel holds no search result or a non-Result value.
        val result = panel.searchResult as Result
        PubSubUserDidElectToOpenSearchResultMessage(result).sendViaMainHub()
    }
}
