/*
 * Checks that a hub from PubSubHubStore delivers a message only to subscribers whose topics of
 * interest include its topic, and stops delivering once the subscriber is removed. The subscriber
 * records the topic id and the count from extraInfo, so the final list shows exactly which
 * deliveries happened.
 */
package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.peldenex.pubsub.PubSubBaseMessage
import net.peldenex.pubsub.PubSubHubStore
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class PubSubHubTest {

    @Test
    fun deliversMessagesOnlyOnTopicsOfInterestUntilRemoved() {
        val wanted = PubSubTopic("search-did-finish")
        val other = PubSubTopic("search-did-fail")
        val received = ArrayList<String>()
        val subscriber = object : PubSubSubscriber {
            override fun setUpSubscriptions() {}
            override fun getTopicsOfInterest() = setOf(wanted)
            override fun didReceive(message: PubSubMessage): Boolean {
                received.add("${message.topic.id} ${message.extraInfo["count"]}")
                return true
            }
        }
        val hub = PubSubHubStore.getPubSubHub("pubsub-test-hub")
        hub.add(subscriber)

        assertTrue(PubSubBaseMessage(wanted, null, mapOf("count" to 3)).sendVia(hub))
        // Sending returns true even when no subscriber wants the topic, here and after removal, so
        // the return value does not show that a delivery happened.
        assertTrue(PubSubBaseMessage(other).sendVia(hub))
        hub.remove(subscriber)
        assertTrue(hub.sendBasicMessage(wanted))

        assertEquals(listOf("search-did-finish 3"), received)
    }
}
