/*
 * Tests result ordering in two ways. Through the app, sort aspects are broadcast and real searches
 * run over imported entries. Directly, hand-built results are fed to a private
 * SortFrontEndProcessor through sorted(). Aspects are kept in linked sets because their order is
 * their weight: the first decides, and later ones break ties. Aspects and language are sent over
 * the main hub and outlive a test, so the tests that change them restore them in a finally block,
 * and the private sorter is removed from the hub after each test.
 */
package core

import java.util.TreeMap
import java.util.UUID

import kotlin.test.assertEquals

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.sort.SortAspect
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.processing.sorting.SortFrontEndProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSortAspectsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSetUserPreferredLanguageMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.richsearch.parsing.ConditionParser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SortingTest {
    private val noLicense = LicenseFactory.getLicenseById(0)!!

    private fun web(title: Map<String, String>, curated: Boolean = true, addedMinute: Int = 29_000_000) =
        WebResult(UUID.randomUUID(), 0.0, TreeMap(title), "https://sort.example/" + title.values.first().replace(' ', '-'),
            LinkedHashSet(), TreeMap(), null, curated, false, addedMinute, addedMinute, 0, noLicense, false)

    /**
     * Location results differ only by title and coordinates; every stamp is fixed at 29,000,000.
     */
    private fun location(title: String, latitude: Double, longitude: Double) =
        LocationResult(UUID.randomUUID(), 0.0, TreeMap(mapOf("en" to title)), LinkedHashSet(), latitude, longitude,
            isCurated = true, firstAddedTimestamp = 29_000_000, lastModifiedTimestamp = 29_000_000, removedTimestamp = 0,
            license = noLicense, isAssociatedToCallingCard = false, owner = mapOf())

    /**
     * A site-search result whose title serves as its name and as the query in its URL.
     */
    private fun site(title: String) =
        SiteSearchResult(UUID.randomUUID(), 0.0, TreeMap(mapOf("en" to title)), title, "https://site.example/?q=$title",
            isCurated = true, firstAddedTimestamp = 29_000_000, license = noLicense, owner = mapOf(),
            termsOfServiceUrls = null, donationUrl = null, canUseFavicon = false, requiresAccount = false)

    /**
     * Takes the first title value. With titles in a TreeMap, as the helpers build them, that is
     * the title under the smallest language code, so a result titled in en and ja is named by its
     * en title, as the z and b case expects.
     */
    private fun titleOf(result: Result) = result.titles.values.first()

    /** Subscribed like the search front end's own sorter, so it hears the language and location. */
    private val sorter = SortFrontEndProcessor()

    @AfterEach
    fun unsubscribe() = PubSubHub.remove(sorter)

    /** Sorts fresh results with the given aspects, as the search front end does. */
    private fun sorted(vararg aspects: SortAspect, query: String = "x", maxResultCount: Int = 100, results: () -> List<Result>): List<String> {
        // The linked set keeps the aspects in the order given, which is their order of weight.
        sorter.resetSortAspectRules(linkedSetOf(*aspects))
        val search = Search()
        // NameOverlap compares titles with this parsed query; the other cases keep the default
        // "x".
        search.searchCondition = ConditionParser().parse(query)
        search.maxResultCount = maxResultCount
        // Results are grouped by type, and one list is set per type.
        for ((type, list) in results().groupBy { it.type }) {
            search.setResults(type, list)
        }
        // Sorts the search in place; getSortedResults then reads the merged order, capped at
        // maxResultCount.
        sorter.sort(search)
        return search.getSortedResults().map { titleOf(it) }
    }

    @Test
    fun `the sort aspects the app determines order a search's results`() {
        val minute = DateTimeUtils.getNowWithMinutePrecision()
        // One location, one page and, below, one bookmark, all titled with "andon", so the search
        // finds three results.
        importUpdateEvents(listOf(
            UpdateEvent(PendingUpdateAction.Set, Location(UUID.randomUUID(), mapOf("en" to "Andon Museum"), listOf("museum"),
                34.0, 135.0, 0, minute, minute, 0)),
            UpdateEvent(PendingUpdateAction.Set, WebPage(UUID.randomUUID(), "https://andon.example/history",
                mapOf("en" to "Paper andon history"), listOf("paper"),
                mapOf("dis" to 0.0, "nar" to 0.0, "pro" to 0.0, "sex" to 0.0, "sub" to 0.0, "vio" to 0.0), 0, minute, minute, 0))
        ))
        Recorder(PubSubTopics.appDidSucceedToSetBookmark).use { recorder ->
            PubSubAppDidRequestSetBookmarkMessage(Bookmark(null, "Andon shop", "https://shop.example/andon", arrayListOf(), false), "sorting")
                .sendViaMainHub()
            recorder.await<PubSubMessage>(PubSubTopics.appDidSucceedToSetBookmark)
        }
        // The search is repeated until all three results appear, since the import and the bookmark
        // complete on their own time.
        eventually { runSearch("andon").getSortedResults().size == 3 }

        try {
            // With Alphabetical alone, the bookmark falls between the two imported titles.
            PubSubAppDidDetermineSortAspectsMessage(linkedSetOf(SortAspect.Alphabetical)).sendViaMainHub()
            assertEquals(listOf("Andon Museum", "Andon shop", "Paper andon history"),
                runSearch("andon").getSortedResults().map { titleOf(it) })

            // The first aspect outweighs the next: bookmarks come first, then alphabetical order.
            PubSubAppDidDetermineSortAspectsMessage(linkedSetOf(SortAspect.Bookmarks, SortAspect.Alphabetical)).sendViaMainHub()
            assertEquals(listOf("Andon shop", "Andon Museum", "Paper andon history"),
                runSearch("andon").getSortedResults().map { titleOf(it) })
        } finally {
            // An empty set resets the aspects, so later tests start from the default order.
            PubSubAppDidDetermineSortAspectsMessage(linkedSetOf()).sendViaMainHub()
        }
    }

    @Test
    fun `with Newest first in the app's order the newest result comes first`() {
        val minute = DateTimeUtils.getNowWithMinutePrecision()
        // 30 * 24 * 60 = 43,200 minutes, so the older entry is stamped thirty days back.
        val monthAgo = minute - 30 * 24 * 60
        importUpdateEventsAndWait(listOf(
            UpdateEvent(PendingUpdateAction.Set, Location(UUID.randomUUID(), mapOf("en" to "Akari chochin"), listOf(),
                34.0, 135.0, 0, monthAgo, monthAgo, 0)),
            UpdateEvent(PendingUpdateAction.Set, Location(UUID.randomUUID(), mapOf("en" to "Boro chochin"), listOf(),
                34.0, 135.0, 0, minute, minute, 0))
        ))
        try {
            // Alphabetical order, the next aspect, would put the older one first.
            PubSubAppDidDetermineSortAspectsMessage(linkedSetOf(SortAspect.Newest, SortAspect.Alphabetical)).sendViaMainHub()
            assertEquals(listOf("Boro chochin", "Akari chochin"), runSearch("chochin").getSortedResults().map { titleOf(it) })
        } finally {
            PubSubAppDidDetermineSortAspectsMessage(linkedSetOf()).sendViaMainHub()
        }
    }

    @Test
    fun `each rule puts its preferred results first`() {
        // In every case below, the preferred result is listed later in the input, so only the rule
        // can bring it to the front.
        assertEquals(listOf("b-bookmark", "a-curated"),
            sorted(SortAspect.Bookmarks) { listOf(web(mapOf("en" to "a-curated")), web(mapOf("en" to "b-bookmark"), curated = false)) })
        assertEquals(listOf("newer", "older"),
            sorted(SortAspect.Newest) { listOf(web(mapOf("en" to "older"), addedMinute = 28_000_000), web(mapOf("en" to "newer"), addedMinute = 29_000_000)) })
        // With the query kyoto, the title that is just Kyoto ranks above the longer Kyoto Station
        // Building.
        assertEquals(listOf("Kyoto", "Kyoto Station Building"),
            sorted(SortAspect.NameOverlap, query = "kyoto") { listOf(web(mapOf("en" to "Kyoto Station Building")), web(mapOf("en" to "Kyoto"))) })
        assertEquals(listOf("site", "page"),
            sorted(SortAspect.SiteApp) { listOf(web(mapOf("en" to "page")), site("site")) })
        assertEquals(listOf("alpha", "beta", "gamma"),
            sorted(SortAspect.Alphabetical) { listOf(web(mapOf("en" to "gamma")), web(mapOf("en" to "alpha")), web(mapOf("en" to "beta"))) })
        // The result count is capped after sorting.
        assertEquals(listOf("alpha"),
            sorted(SortAspect.Alphabetical, maxResultCount = 1) { listOf(web(mapOf("en" to "beta")), web(mapOf("en" to "alpha"))) })
    }

    @Test
    fun `the preferred language and the user's location steer the rules that use them`() {
        // The language is set through the main hub, which the sorter hears as a subscriber. The
        // finally block sets it back to en.
        PubSubAppDidSetUserPreferredLanguageMessage("ja").sendViaMainHub()
        try {
            // With ja preferred, the result titled in Japanese comes before the English one.
            assertEquals(listOf("日本語のページ", "English page"),
                sorted(SortAspect.Language) { listOf(web(mapOf("en" to "English page")), web(mapOf("ja" to "日本語のページ"))) })
            // The Japanese title is the one compared: "あ" sorts before "い" though "z" follows "b".
            assertEquals(listOf("z", "b"),
                sorted(SortAspect.Alphabetical) { listOf(web(mapOf("en" to "b", "ja" to "い")), web(mapOf("en" to "z", "ja" to "あ"))) })
        } finally {
            PubSubAppDidSetUserPreferredLanguageMessage("en").sendViaMainHub()
        }

        // The harness places the user at 35.0, 135.0.
        PubSubAppDidPrepareGeolocationInfoProviderMessage(CoreHarness.start().geolocation).sendViaMainHub()
        // Nearer locations first; curated pages before bookmarks.
        assertEquals(listOf("near", "far"),
            sorted(SortAspect.IndexedSearch) { listOf(location("far", 36.0, 135.0), location("near", 35.01, 135.0)) })
        // The bookmark is listed first, so the curated page landing ahead of it shows the rule at
        // work.
        assertEquals(listOf("curated", "bookmark"),
            sorted(SortAspect.IndexedSearch) { listOf(web(mapOf("en" to "bookmark"), curated = false), web(mapOf("en" to "curated"))) })
    }
}
