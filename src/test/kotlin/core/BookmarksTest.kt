/*
 * Exercises bookmark requests on the main hub: set requests answered with a success or failure
 * message, deletions, and searches through runSearch that see the stored bookmarks. One test
 * follows a bookmark from creation, through a newer and an older change, to deletion. The other
 * clears the store and lists all bookmarks with an empty query. Outcomes are matched by the
 * requester id sent with each request, since the recorder sees every set outcome on the hub.
 */
package core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.pubsub.PubSubMessage
import org.junit.jupiter.api.Test

class BookmarksTest {
    /**
     * Both outcome topics are listed so that set returns whichever one the store answers with.
     */
    private val setOutcomes = arrayOf(PubSubTopics.appDidSucceedToSetBookmark, PubSubTopics.appDidFailToSetBookmark)

    /** Sends the set request as the app does and returns the outcome message for it. */
    private fun set(bookmark: Bookmark, requester: String): PubSubMessage {
        Recorder(*setOutcomes).use { recorder ->
            PubSubAppDidRequestSetBookmarkMessage(bookmark, requester).sendViaMainHub()
            // drain does not wait, so this expects the outcome to be recorded by the time
            // sendViaMainHub returns; single throws unless exactly one message carries this
            // requester.
            return recorder.drain().single { it.onBehalfOfId == requester }
        }
    }

    /**
     * The !! and the cast throw if a search has no web results list or holds another kind of
     * result. Curated results are dropped, which leaves the bookmarks.
     */
    private fun bookmarkResults(search: Search) =
        search.getResults(ResultType.Web)!!.map { it as WebResult }.filter { !it.isCurated }

    @Test
    fun `a bookmark is set, found, changed and deleted`() {
        val harness = CoreHarness.start()
        val url = "https://maples.example/leaves"
        val original = Bookmark(null, "Crimson maple leaves", url, arrayListOf("autumn", "foliage"), false, 29_000_000, 29_000_000)
        val stored = set(original, "bookmarks-set") as PubSubAppDidSucceedToSetBookmarkMessage
        // The original was sent with a null uuid, so the uuid is read from the stored copy in the
        // success message.
        val uuid = stored.bookmark.uuid!!

        // Found by title words, and among all bookmarks.
        val found = bookmarkResults(runSearch("crimson maple"))
        assertEquals(listOf(uuid), found.map { it.uuid })
        assertEquals("Crimson maple leaves", found.single().titles[""])
        assertEquals(setOf("autumn", "foliage"), found.single().tags)
        assertTrue(harness.searchFrontEndProcessor.bookmarksDbManager.getAllBookmarks(null).any { it.uuid == uuid })

        // A newer version of the same URL replaces the stored one; an older one is refused.
        val changed = Bookmark(uuid, "Golden ginkgo leaves", url, arrayListOf("ginkgo"), true, 29_000_000, 29_000_010)
        assertTrue(set(changed, "bookmarks-change") is PubSubAppDidSucceedToSetBookmarkMessage)
        val stale = Bookmark(uuid, "Stale title", url, arrayListOf("stale"), false, 29_000_000, 29_000_005)
        assertTrue(set(stale, "bookmarks-stale") is PubSubAppDidFailToSetBookmarkMessage)
        // After the replacement, the old title's words no longer find anything.
        assertTrue(bookmarkResults(runSearch("crimson")).isEmpty())
        val afterChange = bookmarkResults(runSearch("ginkgo")).single()
        assertEquals("Golden ginkgo leaves", afterChange.titles[""])
        assertTrue(afterChange.isPrivate)

        Recorder(PubSubTopics.appDidSucceedToDeleteBookmark).use { recorder ->
            PubSubAppDidRequestToDeleteBookmarkMessage(uuid.toString(), "bookmarks-delete").sendViaMainHub()
            // The predicate skips deletions of other bookmarks that may also be on the hub.
            recorder.await<PubSubAppDidSucceedToDeleteBookmarkMessage>(PubSubTopics.appDidSucceedToDeleteBookmark) {
                it.uuid == uuid.toString()
            }
        }
        assertTrue(bookmarkResults(runSearch("ginkgo")).isEmpty())
        assertFalse(harness.searchFrontEndProcessor.bookmarksDbManager.getAllBookmarks(null).any { it.uuid == uuid })
    }

    @Test
    fun `an empty query for all bookmarks lists every bookmark without a result cap`() {
        val harness = CoreHarness.start()
        // With no bookmarks saved, the listing still finishes.
        for (saved in harness.searchFrontEndProcessor.bookmarksDbManager.getAllBookmarks(null)) {
            // Deletions are sent without waiting for each outcome; eventually then polls the count
            // until it reaches zero.
            PubSubAppDidRequestToDeleteBookmarkMessage(saved.uuid.toString(), "bookmarks-clear").sendViaMainHub()
        }
        eventually { harness.searchFrontEndProcessor.bookmarksDbManager.getAllBookmarksCount() == 0 }
        // An empty query over all bookmarks must still finish, with no results, when none are
        // stored.
        assertTrue(runSearch("") { it.setIsForAllBookmarks(true) }.getSortedResults().isEmpty())

        val bookmark = Bookmark(null, "Listed bookmark", "https://listed.example/page", arrayListOf("listed"), false)
        assertTrue(set(bookmark, "bookmarks-list") is PubSubAppDidSucceedToSetBookmarkMessage)
        val second = Bookmark(null, "Second listed bookmark", "https://listed.example/second", arrayListOf("listed"), false)
        assertTrue(set(second, "bookmarks-list-second") is PubSubAppDidSucceedToSetBookmarkMessage)

        val search = runSearch("") { it.setIsForAllBookmarks(true) }

        // Int.MAX_VALUE shows that this listing sets no cap on the result count.
        assertEquals(Int.MAX_VALUE, search.maxResultCount)
        // The results are compared as sets, since the order of the listing is not part of this
        // check.
        assertEquals(setOf(bookmark.uuid, second.uuid), search.getSortedResults().map { it.uuid }.toSet())
    }
}
