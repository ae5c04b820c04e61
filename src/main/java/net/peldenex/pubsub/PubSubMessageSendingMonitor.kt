package net.peldenex.pubsub

/**
 * Receives the delivery outcome of a message for each subscriber. didFailToSend accepts a null
 * subscriber and defaults the exception to null, so a failure can be reported without either.
 */
interface PubSubMessageSendingMonitor {
    // The designated subscriber successfully received message. If the
    // subscriber happens to be synchronous this value tells the publisher how
    // long it took to hand over the message. This value should not be necessary
    // for asynchronous scenarios because the sending happens immediately but
    // the processing of the message might take place happen at a completely
    // different time. Note that clients need to implement the monitor if you
    // wish to receive this information.
    fun didSend(message: PubSubMessage, toSubscriber: PubSubSubscriber, inSeconds: Double)

    // The designated subscriber did not receive message. Note that clients need
    // to implement the monitor if you wish to receive this information.
    //
    // Providing an error is mainly of use to subscribers that declare a
    // definite 'throws'.
    fun didFailToSend(
            message: PubSubMessage,
            toSubscriber: PubSubSubscriber?,
            dueToException: Exception? = null)
}
