package net.peldenex.momijicore.processing.search

import net.peldenex.genericactions.ActionCallback
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetCallingCardMessage

class GetCallingCardTask(
    private val msg: PubSubAppDidRequestGetCallingCardMessage,
    private val processor: SearchFrontEndProcessor,
    private val callback: ActionCallback
) : Runnable {
    /**
     * The callback fires only when a search, a calling-card id and a matching card all exist.
     * Otherwise nothing is reported.
     */
    override fun run() {
        msg.search?.callingCardUuid?.let {
            // The card is looked up by the string form of the id.
            val callingCard = processor.curatedDataManager.getCallingCard(it.toString(), false)
            callingCard?.let { CallingCardActionOutputs(callingCard, msg.search) }
        }?.let {
            // Got outputs, therefore send to callback
            callback.didPerform(processor, it)
        }
    }
}
