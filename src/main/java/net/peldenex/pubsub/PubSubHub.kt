package net.peldenex.pubsub

import java.util.ArrayList
import java.util.HashMap

/**
 * Subscribers are kept per topic in insertion order; each subscriber appears at most once per
 * topic. Mutations and reads of the map are synchronized on the hub instance.
 */
class PubSubHub(val hubId: String, messageSendingMonitor: PubSubMessageSendingMonitor? = null) {

    private var messageSendingMonitor: PubSubMessageSendingMonitor? = messageSendingMonitor
    private val topicToSubscribersMap = HashMap<PubSubTopic, ArrayList<PubSubSubscriber>>()

    /**
     * Adds a new subscription
     *   @param subscriber An object implementing PubSubSubscriber interface to add a subscription for
     *
     * Adds an object to receive and handle subscription notifications for all topics of interest
     * defined in the object.
     */
    fun add(subscriber: PubSubSubscriber) {
        // Uses topicsOfInterest as read now; if it changes later, remove(subscriber) will only
        // drop the topics it then reports.
        add(subscriber, subscriber.getTopicsOfInterest())
    }

    /**
     * Adds a new subscription
     *   @param subscriber An object implementing PubSubSubscriber interface to add a subscription for
     *   @param toTopic PubSubTopic object instance the subscriber will be receiving notifications for
     *
     * Adds an object to receive and handle subscription notifications for a particular topic of interest
     */
    @Synchronized
    fun add(subscriber: PubSubSubscriber, toTopic: PubSubTopic) {
        // Duplicate check relies on the subscriber's equals, so equal subscribers register once.
        val list = topicToSubscribersMap.getOrDefault(toTopic, ArrayList())!!
        if (list.contains(subscriber)) {
            return
        }
        list.add(subscriber)
        // Stores the list back because a new empty list from getOrDefault is not yet in the map.
        topicToSubscribersMap[toTopic] = list
    }

    /**
     * Adds a new subscription
     *   @param subscriber An object implementing PubSubSubscriber interface to add a subscription for
     *   @param toTopics A set of PubSubTopic object instances the subscriber will be receiving notifications for
     *
     * Adds an object to receive and handle subscription notifications for a each of the topics defined in the set
     */
    fun add(subscriber: PubSubSubscriber, toTopics: Set<PubSubTopic>) {
        toTopics.forEach { toTopic ->
            add(subscriber, toTopic)
        }
    }

    @Synchronized
    fun setMessageSendingMonitor(messageSendingMonitor: PubSubMessageSendingMonitor) {
        this.messageSendingMonitor = messageSendingMonitor
    }

    @Synchronized
    fun getMessageSendingMonitor() : PubSubMessageSendingMonitor? {
        return this.messageSendingMonitor
    }

    /**
     * Removes subscriber from hub
     *   @param subscriber - subscriber instance to remove all subscriptions for
     *
     * Removes ALL subscriptions for the specified subscriber
     */
    fun remove(subscriber: PubSubSubscriber) {
        // Only topics currently listed in topicsOfInterest are removed; subscriptions added
        // through add(subscriber, topic) for other topics stay.
        subscriber.getTopicsOfInterest().forEach { topic ->
            this.remove(subscriber, topic)
        }
    }

    /**
     * Removes a specific subscription
     *   @param subscriber An object implementing PubSubSubscriber interface to remove the subscription for
     *   @param fromTopic PubSubTopic object instance the subscriber no longer wants notifications for
     *
     * Removes subscriber subscription for a given topic
     */
    @Synchronized
    fun remove(subscriber: PubSubSubscriber, fromTopic: PubSubTopic) {
        val list = topicToSubscribersMap[fromTopic]
        if (list == null || !list.contains(subscriber)) {
            return
        }
        list.remove(subscriber)
        // Empty lists are dropped so send sees null for a topic with no subscribers.
        if (list.isEmpty()) {
            topicToSubscribersMap.remove(fromTopic)
        }
    }

    /**
     * Removes a set of subscriptions for a given subscriber
     *   @param subscriber An object implementing PubSubSubscriber interface to remove subscriptions for
     *   @param fromTopics A list of PubSubTopic object instances the subscriber no longer wants notifications for
     *
     * Removes subscriber subscription for a each of the topics defined in the set
     */
    fun remove(subscriber: PubSubSubscriber, fromTopics: Set<PubSubTopic>) {
        fromTopics.forEach {
            remove(subscriber, it)
        }
    }

    /**
     * Removes all subscriptions of all subscribers
     */
    @Synchronized
    fun removeAllSubscriptions() {
        topicToSubscribersMap.clear()
    }

    @Synchronized
    fun removeMessageSendingMonitor() {
        this.messageSendingMonitor = null
    }

    /**
     * Sends a basic message
     *   @param forTopic PubSubTopic instance to send message for
     *   @return true if message successfully sent to all subscribers
     */
    fun sendBasicMessage(forTopic: PubSubTopic): Boolean {
        val message = PubSubBaseMessage(forTopic, null)
        return send(message)
    }

    /**
     * Sends a message
     *   @param message PubSubMessage object to send to subscribers
     *   @return true if no exceptions raised by subscribers
     */
    fun send(message: PubSubMessage): Boolean {
        // Returns false if any subscriber returned false or threw; all subscribers are still
        // tried.
        var success = true
        val topic = message.topic
        // Works on a copy taken under the lock, so subscribers may add or remove subscriptions
        // during delivery without affecting this send, and delivery runs without holding the lock.
        val subscribers = getSubscribersForTopic(topic)
        // No subscribers is not a failure: the monitor is told with a null subscriber, but true is
        // returned.
        if (subscribers == null) {
            try {
                messageSendingMonitor?.didFailToSend(message, null)
            } catch (ex: Exception) {
                // ignore
            }
            return true
        }
        subscribers.forEach { subscriber ->
            try {
                val monitorStartTime = System.currentTimeMillis() / 1000.0
                if (!subscriber.didReceive(message)) {
                    // If the monitor throws here, the catch below reports the same subscriber
                    // again, with the exception.
                    messageSendingMonitor?.didFailToSend(message, subscriber)
                    success = false
                } else {
                    val monitorEndTime = System.currentTimeMillis() / 1000.0
                    // Elapsed seconds for this subscriber's didReceive, only measured on success.
                    val elapsedDuration = monitorEndTime - monitorStartTime
                    messageSendingMonitor?.didSend(message, subscriber, elapsedDuration)
                }
            } catch (ex: Exception) {
                success = false
                // Monitor errors are ignored so one bad monitor cannot stop delivery to later
                // subscribers.
                try {
                    messageSendingMonitor?.didFailToSend(message, subscriber, ex)
                } catch (ex: Exception) {
                    // ignore
                }
            }
        }
        return success
    }

    /**
     * @return Map<PubSubTopic, List<PubSubSubscriber>> topic2SubscriberMap
     */
    @Synchronized
    fun getTopicToSubscribersMap(): Map<PubSubTopic, List<PubSubSubscriber>> = HashMap(topicToSubscribersMap)

    @Synchronized
    fun getSubscribersForTopic(topic: PubSubTopic): List<PubSubSubscriber>? {
        return topicToSubscribersMap[topic]?.let { ArrayList(it) }
    }

    /**
     * @return String - human readable String representation of current subscriber environment
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("<PubSubHub id: '$hubId'  topics: ")
        val topic2SubscriberMap = getTopicToSubscribersMap()
        // values.size counts topics (one list per topic), not distinct subscribers, so both
        // numbers are equal.
        sb.append("${topic2SubscriberMap.keys.size}  subscribers: ${topic2SubscriberMap.values.size}")
        sb.append(">")

        return sb.toString()
    }

    /**
     * Static shortcuts that forward to mainHub, a single process-wide hub.
     */
    companion object {

        val mainHub = PubSubHub("b1012612-0825-4eb2-aa3d-b8d6b227a96c")

        fun add(subscriber: PubSubSubscriber) {
            add(subscriber, subscriber.getTopicsOfInterest())
        }

        fun add(subscriber: PubSubSubscriber, toTopic: PubSubTopic) {
            mainHub.add(subscriber, toTopic)
        }

        fun add(subscriber: PubSubSubscriber, toTopics: Set<PubSubTopic>) {
            mainHub.add(subscriber, toTopics)
        }

        fun remove(subscriber: PubSubSubscriber) {
            mainHub.remove(subscriber)
        }

        fun addMessageSendingMonitor(messageSendingMonitor: PubSubMessageSendingMonitor) {
            mainHub.setMessageSendingMonitor(messageSendingMonitor)
        }

        fun remove(subscriber: PubSubSubscriber, fromTopic: PubSubTopic) {
            mainHub.remove(subscriber, fromTopic)
        }

        fun remove(subscriber: PubSubSubscriber, fromTopics: Set<PubSubTopic>) {
            mainHub.remove(subscriber, fromTopics)
        }

        fun removeAllSubscriptions() {
            mainHub.removeAllSubscriptions()
        }

        fun removeMessageSendingMonitor() {
            mainHub.removeMessageSendingMonitor()
        }

        fun sendBasicMessage(forTopic: PubSubTopic): Boolean {
            return mainHub.sendBasicMessage(forTopic)
        }

        fun send(message: PubSubMessage): Boolean {
            return mainHub.send(message)
        }

        fun getTopicToSubscribersMap(): Map<PubSubTopic, List<PubSubSubscriber>> {
            return mainHub.getTopicToSubscribersMap()
        }

        override fun toString(): String {
            return mainHub.toString()
        }


    }

}
