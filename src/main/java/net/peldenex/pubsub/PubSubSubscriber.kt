package net.peldenex.pubsub

/**
 * Contract for anything registered with a hub. It declares its topics, registers its interest in
 * them from setUpSubscriptions, and returns from didReceive whether the message should go on to
 * the remaining subscribers.
 */
interface PubSubSubscriber {
    // Responsible for passing on the registered Subscribers to the main hub.
    // Since a Subscriber needs to self-identify it's suggested that you provide
    // a unique identifier for every Subscriber instance. You can use a UUID or
    // UUID-like string.
    //
    // If the object already has been registered the main hub will ignore the
    // request.
    //
    // Note that the subscriber is responsible for setting up its interest in
    // topics, which is done by calling:
    //
    //    mainHub.subscribe(SomeNotification(), []), for each topic of interest.
    fun setUpSubscriptions()

    // Needed for housekeeping clean-up when this object is deallocated and
    // elsewhere.
    // Topics that the receiver is interested in receiving notifications related
    // to.
    fun getTopicsOfInterest(): Set<PubSubTopic>

    // The return value should be set to 'true' unless the subscriber
    // deliberately intends to stop propagation of the message. This is typically
    // only happening in trivial scenarios when a single subscriber deprives the
    // rest of processing, which could leave the application in an inconsistent
    // state. Examples of how the return value might become 'false':
    //
    //    * The provided message contains information that makes it very clear that
    //      it's from another event bus domain in the same application. For
    //      example, happens if the main application creates multiple message
    //      domains by creating mutliple PubSubHubs in order to safeguard the use
    //      of topics of the same name.
    fun didReceive(message: PubSubMessage): Boolean
}
