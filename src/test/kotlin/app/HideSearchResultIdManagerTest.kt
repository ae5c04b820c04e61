/*
 * Checks that a result hidden through the shared HideSearchResultIdManager is stored under the
 * temporary home and seen by a fresh instance. It also checks that unhiding the result removes it
 * from both the shared manager and the stored state.
 */
package app

import java.util.TreeMap
import java.util.UUID

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momiji.app.processing.data.HideSearchResultIdManager
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.models.results.Result

class HideSearchResultIdManagerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun useTemporaryHome() {
            AppTestHome.home
        }
    }

    /** A manager built the way the program builds its shared one, reading the file anew. */
    private fun freshManager(): HideSearchResultIdManager =
        HideSearchResultIdManager::class.java.getDeclaredConstructor().let {
            // isAccessible lets reflection call the constructor whatever its visibility.
            it.isAccessible = true
            it.newInstance()
        }

    @Test
    fun `a hidden result id is kept across a new instance until it is unhidden`() {
        val manager = HideSearchResultIdManager.getSharedManager()
        val titles = TreeMap(mapOf("en" to "Ramen shop", "ja" to "ラーメン屋"))
        val result = Result(UUID.randomUUID(), 0.5, titles, ContentType.GenericWebPage, true, 0, 0, 0,
            LicenseFactory.getLicenseById(LicenseFactory.LicenseIdPublicDomain)!!)
        // A random UUID keeps this id apart from anything other tests stored in the shared home.
        val id = result.uuid.toString()

        manager.add(result)
        val reloaded = freshManager()
        assertTrue(id in reloaded.getSearchResultIdsToHide())
        // The titles are stored with the id. Map equality compares entries, so the TreeMap matches
        // whatever map type is read back.
        assertEquals(titles, reloaded.getHiddenSearchResults()[id])

        manager.remove(id)
        assertFalse(id in manager.getSearchResultIdsToHide())
        assertFalse(id in freshManager().getSearchResultIdsToHide())
    }
}
