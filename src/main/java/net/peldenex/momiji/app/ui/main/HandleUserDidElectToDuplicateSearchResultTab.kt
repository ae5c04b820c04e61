/*
 * Opens a new search tab for the search carried by a duplicate-tab message. Any other message type
 * makes the cast throw.
 */
package net.peldenex.momiji.app.ui.main

import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDuplicateSearchResultTabMessage
import net.peldenex.pubsub.PubSubMessage

class HandleUserDidElectToDuplicateSearchResultTab(private val message: PubSubMessage, private val controller: MainWindowController) : Runnable {
    override fun run() {
        val message = message as PubSubUserDidElectToDuplicateSearchResultTabMessage
        controller.openNewSearchTab(message.search)
    }
}
