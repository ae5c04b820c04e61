/*
 * A message carrying a topic, an optional sender id, its creation time in seconds and a sorted
 * copy of extra key/value info. It can dispatch itself through a PubSubHub, which by default is
 * the shared main hub.
 */
package net.peldenex.pubsub

import java.util.TreeMap

open class PubSubBaseMessage(override val topic: PubSubTopic,
                             override val onBehalfOfId: String? = null,
                             extraInfo: Map<String, Any>? = null) : PubSubMessage {


    override val timestamp: Double = System.currentTimeMillis() / 1000.0

    /**
     * This is always a fresh TreeMap owned by the message. The init block copies the constructor
     * argument of the same name into it, so later changes to the caller's map do not appear here.
     */
    override val extraInfo = TreeMap<String, Any>()

    /**
     * Send this message (synchronously) using the main hub
     *   return true if success
     */
    fun sendViaMainHub(): Boolean {
        val hub = PubSubHub.mainHub
        return sendVia(hub)
    }

    /**
     * Send this message (synchronously) using a specific hub
     *   return true if success
     */
    fun sendVia(hub: PubSubHub = PubSubHub.mainHub): Boolean {
        return hub.send(this)
    }

    init {
        if (extraInfo != null && extraInfo.isNotEmpty()) {
            this.extraInfo.putAll(extraInfo)
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("<PubSubBaseMessage topic: '" + topic.id + "'")
        if (!onBehalfOfId.isNullOrEmpty()) {
            sb.append("  onBehalfOfId: '$onBehalfOfId'")
        }
        if (this.extraInfo.isNotEmpty()) {
            sb.append("  extraInfo: ${extraInfo}")
        }
        sb.append(">")
        return sb.toString()
    }

}
