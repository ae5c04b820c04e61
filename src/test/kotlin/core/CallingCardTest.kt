package core

import java.util.UUID

import kotlin.test.assertEquals
import kotlin.test.assertTrue

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import org.junit.jupiter.api.Test

/** Each test class runs in its own JVM over a fresh home, so this is a fresh install with no index imported. */
class CallingCardTest {
    /** The search MainWindowController opens when a calling card is to be viewed. */
    private fun viewCallingCard(uuid: String) = runSearch("") { it.setIsForCallingCard(true, UUID.fromString(uuid)) }

    @Test
    fun `viewing a calling card that is not found finishes its search with no result`() {
        // Accepts both a missing result list and an empty one.
        assertTrue(viewCallingCard(UUID.randomUUID().toString()).getResults(ResultType.CallingCard).isNullOrEmpty())
    }

    @Test
    fun `on a fresh install the program's own calling card is found`() {
        // The harness must exist before the message is sent, or no core class is subscribed to act
        // on it.
        CoreHarness.start()
        // What the calling-card About dialog's button sends before MainWindowController opens the card.
        PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToViewPath10CallingCard)
        val search = viewCallingCard(Constants.path10CallingCardId)
        // UUIDs are compared as strings against the constant's form.
        assertEquals(listOf(Constants.path10CallingCardId), search.getResults(ResultType.CallingCard)?.map { it.uuid.toString() })
    }
}
