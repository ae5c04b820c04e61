package net.peldenex.pubsub

import java.util.TreeMap

/**
 * Read-only view of a published message. onBehalfOfId lets a receiver recognise and skip messages
 * it published itself.
 */
interface PubSubMessage {
    // The current epoch time in seconds e.g. 1570320196.93035
    val timestamp: Double

    // The relevant topic of the message.
    val topic: PubSubTopic

    // If this message was sent on behalf of another subscriber. Typically, a
    // subscriber will want to ignore their own messages. If this is 'null' it
    // means that the message was published by the mainHub.
    val onBehalfOfId: String?

    // Whatever extra information that might be relevant to a message.
    val extraInfo: TreeMap<String, Any>
}
