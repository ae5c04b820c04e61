/*
 * Checks how searches read their queries and apply index updates. Places and a web page are
 * imported as update events, and each query runs through runSearch and is judged by the English
 * titles of its results. The tests cover negation, alternatives and groups, kana matching, which
 * of several updates to one place wins, the proximity word with the published user location, and
 * site-search links. importUpdateEventsAndWait returns only after its trailing marker is stored,
 * so each search sees the events sent before it.
 */
package core

import java.util.UUID

import kotlin.test.assertEquals
import kotlin.test.assertTrue

import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubMessage
import org.junit.jupiter.api.Test

class SearchRulesTest {
    /**
     * This is the default added and modified stamp for every place, and the updates below are
     * offsets from it.
     */
    private val minute = DateTimeUtils.getNowWithMinutePrecision()

    /**
     * Each place gets a fresh uuid unless one is passed in, so updates meant for the same place
     * must share one.
     */
    private fun place(title: String, latitude: Double = 35.0, longitude: Double = 135.0, uuid: UUID = UUID.randomUUID(),
                      modified: Int = minute, removed: Int = 0, tags: List<String> = listOf()) =
        Location(uuid, mapOf("en" to title), tags, latitude, longitude, 0, minute, modified, removed)

    private fun set(location: Location) = UpdateEvent(PendingUpdateAction.Set, location)

    /**
     * getValue throws if a result has no "en" title, and toSet drops the order.
     */
    private fun places(search: Search) = search.getResults(ResultType.Location)!!.map { it.titles.getValue("en") }.toSet()

    @Test
    fun `negated words leave results out and a query of negations only is turned down`() {
        importUpdateEventsAndWait(listOf(set(place("Gion night walk")), set(place("Gion tea house"))))

        assertEquals(setOf("Gion night walk", "Gion tea house"), places(runSearch("gion")))
        assertEquals(setOf("Gion night walk"), places(runSearch("gion -tea")))

        // The recorder is opened before runSearch so the validation failure sent during the search
        // is recorded and can be awaited afterwards.
        Recorder(PubSubTopics.appDidFailSearchConditionValidation).use { recorder ->
            val refused = runSearch("-gion")
            recorder.await<PubSubMessage>(PubSubTopics.appDidFailSearchConditionValidation)
            // A query made only of negations gives no results.
            assertTrue(refused.getSortedResults().isEmpty())
        }
    }

    @Test
    fun `a result that matches any branch of an alternative is kept`() {
        // The index gets a web page too, to show that alternatives reach web results as well as
        // places.
        val page = WebPage(UUID.randomUUID(), "https://yasaka.example/pagoda", mapOf("en" to "Yasaka pagoda history"), listOf(),
            mapOf("dis" to 0.0, "nar" to 0.0, "pro" to 0.0, "sex" to 0.0, "sub" to 0.0, "vio" to 0.0), 0, minute, minute, 0)
        importUpdateEventsAndWait(listOf(set(place("Yasaka pagoda")), set(place("Yasaka shrine")), set(place("Menbaka noodles")),
            UpdateEvent(PendingUpdateAction.Set, page)))
        val titles = { query: String -> runSearch(query).getSortedResults().map { it.titles.getValue("en") }.toSet() }

        // "Yasaka shrine" fails both branches. Every title with pagoda also has yasaka, so both
        // queries give the same set.
        val expected = setOf("Yasaka pagoda", "Yasaka pagoda history", "Menbaka noodles")
        assertEquals(expected, titles("pagoda | menbaka"))
        assertEquals(expected, titles("(yasaka & pagoda) | menbaka"))
    }

    @Test
    fun `a group after an operator, a negated group and kana in either script are read as the syntax window says`() {
        importUpdateEventsAndWait(listOf(set(place("Hakata soba stalls")), set(place("Nagoya street food")),
            set(place("Hakata maple garden")), set(place("Hakata shrine walk")), set(place("ラーメン横丁", tags = listOf("ラーメン")))))

        // The group needs both of its words, so "Hakata maple garden", which has hakata but not
        // soba, is left out.
        assertEquals(setOf("Hakata soba stalls", "Nagoya street food"), places(runSearch("nagoya | (hakata soba)")))
        // Of the three Hakata places, the negated group drops those with soba or shrine, which
        // leaves only the maple garden.
        assertEquals(setOf("Hakata maple garden"), places(runSearch("hakata -(soba | shrine)")))
        // The query is written in hiragana, while the title and the tag are in katakana.
        assertEquals(setOf("ラーメン横丁"), places(runSearch("らーめん")))
    }

    @Test
    fun `a newer update replaces a place, an older one does not, and a removal hides it`() {
        val uuid = UUID.randomUUID()
        // Each import is awaited on its own, so the updates arrive in this order: minute - 10,
        // then minute, then minute - 5.
        importUpdateEventsAndWait(listOf(set(place("Pontocho alley", uuid = uuid, modified = minute - 10))))
        assertEquals(setOf("Pontocho alley"), places(runSearch("pontocho")))

        importUpdateEventsAndWait(listOf(set(place("Pontocho lanes", uuid = uuid, modified = minute))))
        // minute - 5 is older than the stored minute, so the title stays "Pontocho lanes".
        importUpdateEventsAndWait(listOf(set(place("Pontocho stale", uuid = uuid, modified = minute - 5))))
        assertEquals(setOf("Pontocho lanes"), places(runSearch("pontocho")))

        // The removal carries a later modified stamp, minute + 1, and hides the place from search.
        importUpdateEventsAndWait(listOf(UpdateEvent(PendingUpdateAction.Remove, place("Pontocho lanes", uuid = uuid, modified = minute + 1, removed = minute + 1))))
        assertTrue(places(runSearch("pontocho")).isEmpty())
    }

    @Test
    fun `a proximity word limits places to the geofence around the user`() {
        val harness = CoreHarness.start()
        // One place is 0.001 degrees from the harness location of 35.0, 135.0 on each axis, while
        // the other is a full degree of latitude away.
        importUpdateEventsAndWait(listOf(set(place("Ramen corner", 35.001, 135.001)), set(place("Ramen far away", 36.0, 135.0))))
        assertEquals(setOf("Ramen corner", "Ramen far away"), places(runSearch("ramen near")))

        // The published provider object itself is changed, so the test expects the core to read
        // geofenceDistance at search time.
        harness.geolocation.geofenceDistance = 5_000.0
        try {
            assertEquals(setOf("Ramen corner"), places(runSearch("ramen near")))
            // Without the proximity word the geofence is not used.
            assertEquals(setOf("Ramen corner", "Ramen far away"), places(runSearch("ramen")))
        } finally {
            // The geofence is reset because the harness is shared by every test in the JVM.
            harness.geolocation.geofenceDistance = null
        }
    }

    @Test
    fun `each location published replaces the one before, and none takes the geofence away`() {
        importUpdateEventsAndWait(listOf(set(place("Udon corner", 35.001, 135.001)), set(place("Udon far away", 36.0, 135.0))))
        // With the user moved to latitude 36.0, only the far place lies inside the geofence.
        val moved = CoreHarness.UserPlace().apply { latitude = 36.0; geofenceDistance = 5_000.0 }
        try {
            PubSubAppDidPrepareGeolocationInfoProviderMessage(moved).sendViaMainHub()
            assertEquals(setOf("Udon far away"), places(runSearch("udon near")))
            // Location turned off: no geofence.
            PubSubAppDidPrepareGeolocationInfoProviderMessage(null).sendViaMainHub()
            assertEquals(setOf("Udon corner", "Udon far away"), places(runSearch("udon near")))
        } finally {
            // The harness's place is published again so later tests see the starting location.
            PubSubAppDidPrepareGeolocationInfoProviderMessage(CoreHarness.start().geolocation).sendViaMainHub()
        }
    }

    @Test
    fun `site searches link plain word queries without their trigger words`() {
        val sites = runSearch("wiki gion").getResults(ResultType.SiteSearch)!!.map { it as SiteSearchResult }
        // The trigger word "wiki" is left out of both the link and the actionable query.
        val wikipedia = sites.single { it.url.contains(".wikipedia.org/") }
        assertTrue(wikipedia.url.endsWith(".wikipedia.org/wiki/gion"), wikipedia.url)
        assertEquals("gion", wikipedia.actionableQuery)
        assertTrue(sites.any { it.url.contains(".wiktionary.org/wiki/gion") })
        // The words of a query stay apart in a site's own search.
        val archive = runSearch("archive old films").getResults(ResultType.SiteSearch)!!.map { it as SiteSearchResult }
        // The words are joined with + in the site's query string.
        assertTrue(archive.any { it.url == "https://archive.org/search?query=old+films" }, archive.map { it.url }.toString())

        // Alternatives cannot be put to a site's own search box.
        assertTrue(runSearch("wiki | gion").getResults(ResultType.SiteSearch)!!.isEmpty())
    }
}
