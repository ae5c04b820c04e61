package net.peldenex.momijicore.processing.search

import net.peldenex.genericactions.ActionCallback
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetCallingCardMessage

class GetCallingCardTask(
    private val msg: PubSubAppDidRequestGetCallingCardMessage,
    private val processor: SearchFrontEndProcessor,
    private val callback: ActionCallback
) : Runnable {
    /**
     * The callback fires when a search and a calling-card id exist, with a null card when none
     * matches, so the search still finishes.
     */
    override fun run() {
        msg.search?.callingCardUuid?.let {
            // The card is looked up by the string form of the id.
            val callingCard = processor.curatedDataManager.getCallingCard(it.toString(), false)
            CallingCardActionOutputs(callingCard, msg.search)
        }?.let {
            // Got outputs, therefore send to callback
            callback.didPerform(processor, it)
        }
    }
}
