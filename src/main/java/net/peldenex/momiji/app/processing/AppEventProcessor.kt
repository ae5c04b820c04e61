/*
 * Connects pub-sub events to a chain of action performers. Construction loads storage and
 * registers with PubSubHub. When the app-start topic arrives, the processor builds start inputs,
 * adds a fixed entry, and passes them to every registered downstream performer with itself as the
 * callback. When an AppIntegrityManager reports back through didPerform, the first value of its
 * outputs is written to storage unless that key already exists. Performers must be added before
 * the start message arrives, or the inputs reach no one.
 */
package net.peldenex.momiji.app.processing

import java.util.TreeMap
import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momiji.app.models.actioninputs.MomijiAppStartActionInputs
import net.peldenex.momiji.app.processing.storage.StorageFactory
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class AppEventProcessor : ActionCallback, ActionPerformer, PubSubSubscriber {
    /**
     * addDownstreamActionPerformer keeps this list free of duplicates, and perform visits it in
     * insertion order.
     */
    private val downstreamActionPerformers = ArrayList<ActionPerformer>()
    private var storage: Storage? = null

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appDidStart,
            PubSubTopic("77242920-0bba-407f-aab5-429f80ac03d8")
        )
    }

    fun addDownstreamActionPerformer(downstreamActionPerformer: ActionPerformer) {
        // A performer added twice is ignored, so it is not called twice per perform.
        if (downstreamActionPerformers.contains(downstreamActionPerformer)) return

        this.downstreamActionPerformers.add(downstreamActionPerformer)
    }

    init {
        // Storage may be null; every storage call below uses ?. and is then skipped.
        this.storage = StorageFactory.getStorage()
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(subscriber = this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // Only the app-start topic is handled; any other topic, including the second subscribed
        // one, returns false.
        return when (message.topic) {
            PubSubTopics.appDidStart -> {
                handleAppDidStart(message)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun handleAppDidStart(message: PubSubMessage) {
        val inputs = MomijiAppStartActionInputs()
        // A null from get ends handling silently; a non-null value that isn't a TreeMap throws
        // ClassCastException.
        val values = inputs.get(this) as TreeMap<String, String>? ?: return
        values["d43d10f6-3a7f-4d6b-be30-18ad73563149"] = "372c1ed5-de75-46b2-b99e-0e43271b13bb"
        // This processor is both caller and callback, so downstream results return through
        // didPerform.
        perform(this, inputs, this)
    }

    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        when(caller) {
            is AppIntegrityManager -> {
                // Only outputs from an AppIntegrityManager are processed, and null outputs or a
                // null map end handling.
                val values = outputs?.get(this) as Map<String, Any>? ?: return
                lazyHandleEvent(values)
            }
            else -> {
            }
        }
    }

    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        for (performer in downstreamActionPerformers) {
            // The callback argument is ignored and this processor is always passed instead; each
            // performer's return value is discarded and null is returned.
            performer.perform(caller, inputs, this)
        }
        return null
    }

    private fun lazyHandleEvent(values: Map<String, Any>) {
        if (values.isEmpty()) return

        // Takes the first value in the map's iteration order, which for a TreeMap is the value
        // under the smallest key; a non-String value throws.
        val token = values.values.first() as String
        val timestamp = storage?.get(token)
        // The token is stored once with "1", and later events for the same token leave it
        // unchanged.
        if (timestamp == null) {
            storage?.set(token,"1")
        }
    }

}
