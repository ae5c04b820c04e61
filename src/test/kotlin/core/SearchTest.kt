/*
 * Runs one end-to-end search through the core harness: a location and a web page are imported as
 * update events, a bookmark is set over the main pub-sub hub, and the query "kyoto free" must then
 * return each of them under its own result type. Both waits finish before the search runs, so it
 * sees all three entries. The last check ties the per-type lists to the single sorted list the
 * search hands back.
 */
package core

import java.util.UUID

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import org.junit.jupiter.api.Test

class SearchTest {
    private val unrated = mapOf("dis" to 0.0, "nar" to 0.0, "pro" to 0.0, "sex" to 0.0, "sub" to 0.0, "vio" to 0.0)

    @Test
    fun `a search reaches the token-store, site and app back ends and finishes with the stored results`() {
        val harness = CoreHarness.start()
        // The location and the page are both stamped with this minute, so they fall in the range
        // counted below.
        val minute = DateTimeUtils.getNowWithMinutePrecision()
        val location = Location(UUID.randomUUID(), mapOf("en" to "Free Kyoto Walking Tour"), listOf("walking", "tour"),
            35.0116, 135.7681, 10, minute, minute, 0)
        val webPage = WebPage(UUID.randomUUID(), "https://guide.example/kyoto", mapOf("en" to "Kyoto free guide"),
            listOf("guide"), unrated, 0, minute, minute, 0)
        // Both bounds are minute * 60.0, so the count covers a single point. Taking it before the
        // import lets the wait below look for exactly two more, e.g. 5 before and 7 after.
        val before = harness.searchFrontEndProcessor.getEntryCountInRange(minute * 60.0, minute * 60.0)
        importUpdateEvents(listOf(UpdateEvent(PendingUpdateAction.Set, location), UpdateEvent(PendingUpdateAction.Set, webPage)))
        eventually { harness.searchFrontEndProcessor.getEntryCountInRange(minute * 60.0, minute * 60.0) == before + 2 }

        val bookmark = Bookmark(null, "Free temples of Kyoto", "https://temples.example/kyoto", arrayListOf("temples"), false)
        // The recorder listens on the success topic before the request is sent. Awaiting the reply
        // keeps the search from running before the bookmark is stored.
        Recorder(PubSubTopics.appDidSucceedToSetBookmark).use { recorder ->
            PubSubAppDidRequestSetBookmarkMessage(bookmark, "search-test").sendViaMainHub()
            recorder.await<net.peldenex.pubsub.PubSubMessage>(PubSubTopics.appDidSucceedToSetBookmark)
        }

        // Both words appear in all three titles: the location, the imported page and the bookmark.
        val search = runSearch("kyoto free")

        val web = search.getResults(ResultType.Web)!!.map { it as WebResult }
        // Curated web results come from imported pages. The bookmark must be the only uncurated
        // one.
        assertEquals(setOf(webPage.url), web.filter { it.isCurated }.map { it.url }.toSet())
        assertEquals(setOf(bookmark.url), web.filter { !it.isCurated }.map { it.url }.toSet())
        val locations = search.getResults(ResultType.Location)!!.map { it as LocationResult }
        assertEquals(listOf(location.uuid), locations.map { it.uuid })
        assertEquals(35.0116, locations.single().latitude, 1e-6)
        val sites = search.getResults(ResultType.SiteSearch)!!.map { it as SiteSearchResult }
        // Site results are built from the query, and one must point at a Wikipedia article for
        // kyoto. On failure the message lists every site URL.
        assertTrue(sites.any { it.url.endsWith(".wikipedia.org/wiki/kyoto") }, sites.map { it.url }.toString())
        assertNotNull(search.getResults(ResultType.AppSearch))
        // Calling-card results are only checked to exist. They are left out of the total that the
        // sorted list is compared with below.
        assertNotNull(search.getResults(ResultType.CallingCard))
        // Everything found is handed back sorted in one list.
        assertEquals(web.size + locations.size + sites.size + search.getResults(ResultType.AppSearch)!!.size,
            search.getSortedResults().size)
    }
}
