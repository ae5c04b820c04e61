/*
 * Checks that AppProperties writes its settings to the file in the temporary home and reads them
 * back. Each test writes through the instance from lazyLoadProperties and checks through instances
 * made afterwards with AppProperties(). What is asserted is therefore what reached the file, not
 * what one instance holds in memory. All tests share one home, so each sets every value it checks.
 */
package app

import java.io.File
import java.util.Locale

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.MomijiMaxResultCountDataSource
import net.peldenex.momiji.app.models.MomijiObjectionableContentSearchFilterDataSource
import net.peldenex.momiji.app.models.SupportedUnitSystem
import net.peldenex.momiji.app.processing.UpdateProcessor
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.models.sort.SortAspect

class AppPropertiesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun useTemporaryHome() {
            // Reading the property runs AppTestHome's init, which points user.home at the
            // temporary folder before any settings object is made.
            AppTestHome.home
        }
    }

    @Test
    fun `settings are saved in the per-user data folder and read back by a new instance`() {
        val props = AppProperties.lazyLoadProperties()
        // Seven aspects in an order the test chooses, kept in a LinkedHashSet so that this order
        // is what gets stored.
        val order = listOf(SortAspect.Newest, SortAspect.NameOverlap, SortAspect.Bookmarks, SortAspect.IndexedSearch,
            SortAspect.Alphabetical, SortAspect.SiteApp, SortAspect.Language)
        props.setPreferredUnits(SupportedUnitSystem.Imperial.setting)
        props.setUseMyLocation(true)
        props.setNearMeMetersRange(2500.0)
        props.sortAspects = LinkedHashSet(order)
        props.skipAppUpdateVersion = "2.1.0"
        props.setUpdateCheckFrequency(7.25)

        assertTrue(File(AppTestHome.dataFolder, "momiji.properties").isFile)
        val reread = AppProperties()
        assertEquals(SupportedUnitSystem.Imperial.setting, reread.preferredUnits)
        assertTrue(reread.useMyLocation)
        assertEquals(2500.0, reread.nearMeMetersRange)
        assertEquals(order, reread.sortAspects.toList())
        assertEquals("2.1.0", reread.skipAppUpdateVersion)
        // The frequency is kept with one decimal digit.
        assertEquals(7.3, reread.getUpdateCheckFrequency())

        // Clearing with null must reach the file too: a new instance then reads null.
        props.skipAppUpdateVersion = null
        assertNull(AppProperties().skipAppUpdateVersion)
    }

    @Test
    fun `stored values outside the rules are corrected when read`() {
        val props = AppProperties.lazyLoadProperties()
        // setString and setDouble write raw values without the setters' checks. 5 is below the
        // lower result-count limit, "new,name" lists only some aspects, and "elsewhere" is not a
        // known index location. The agreement time is one hour ahead, in seconds since the epoch.
        props.setString("maximum-result-count", "5")
        props.setString("sort-aspects", "new,name")
        props.setString("index-location", "elsewhere")
        props.setDouble("user-did-attest-to-being-of-majority-age-and-did-agree-to-license-timestamp",
            System.currentTimeMillis() / 1000.0 + 3600)

        val reread = AppProperties()
        // The data source reads the same stored value and also gets the lower limit.
        assertEquals(Constants.maxResultCountLowerRange, MomijiMaxResultCountDataSource().getMaxResultCount())
        assertEquals(Constants.maxResultCountLowerRange, reread.maxResultCount)
        // A list that leaves aspects out is replaced by the default order.
        assertEquals(SortAspect.inDefaultOrder.toList(), reread.sortAspects.toList())
        assertNull(reread.getIndexLocation())
        // An unknown index location is wiped from the file, not only hidden.
        assertEquals("", AppProperties().getString("index-location", "unset"))
        // An agreement timestamp in the future does not count as agreed.
        assertNull(reread.userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp)

        // A single unrecognised entry is enough to drop the whole list in favour of the default
        // order.
        props.setString("sort-aspects", "new,name,book,indexed,alpha,site-app,unknown")
        assertEquals(SortAspect.inDefaultOrder.toList(), AppProperties().sortAspects.toList())
        props.setMaxResultCount(5000)
        // getInt reads the raw stored text, so 5000 was capped to the upper limit before it was
        // written.
        assertEquals(Constants.maxResultCountUpperRange, AppProperties().getInt("maximum-result-count", 0))
        props.setIndexLocation("shared")
        assertEquals("shared", AppProperties().getIndexLocation())
    }

    @Test
    fun `objectionable content levels are capped where the jurisdiction switches the adjustment off`() {
        val props = AppProperties.lazyLoadProperties()
        val filter = MomijiObjectionableContentSearchFilterDataSource()
        // The default locale applies to the whole JVM, so it is restored in finally for the tests
        // that follow.
        val savedLocale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.US)
            props.setObjectionableContentLevel(Constants.objectionableContentKeyViolence, 0.7)
            props.setTreatUnratedSearchResultsAsObjectionable(false)
            // The same filter instance answers differently once the locale changes, so the locale
            // is read on each call.
            assertEquals(0.7, filter.getViolenceThreshold())
            assertFalse(filter.getTreatUnratedSearchResultsAsObjectionable())

            Locale.setDefault(Locale.UK)
            // Under the UK locale the stored 0.7 reads as 0.2, and unrated results count as
            // objectionable even though false was set.
            assertEquals(0.2, filter.getViolenceThreshold())
            props.setObjectionableContentLevel(Constants.objectionableContentKeyViolence, 0.9)
            props.setTreatUnratedSearchResultsAsObjectionable(false)
            assertTrue(filter.getTreatUnratedSearchResultsAsObjectionable())

            // What was stored under the lock stays capped elsewhere too.
            Locale.setDefault(Locale.US)
            assertEquals(0.2, filter.getViolenceThreshold())
        } finally {
            Locale.setDefault(savedLocale)
        }
    }

    @Test
    fun `the update processor gives the check frequency in seconds and records each check`() {
        val props = AppProperties.lazyLoadProperties()
        props.setUpdateCheckFrequency(2.0)
        val processor = UpdateProcessor()
        // The frequency is set in days: 2.0 × 86,400 seconds = 172,800.
        assertEquals(172800.0, processor.getAutoUpdateCheckFrequency())

        val before = System.currentTimeMillis() / 1000.0
        processor.didProcessManifestFile()
        val recorded = AppProperties().getPreviousUpdateCheckTimestamp()
        // didProcessManifestFile stores the current time in seconds. The 0.001 margin allows for
        // rounding when milliseconds are divided by 1000.
        assertTrue(recorded >= before - 0.001 && recorded <= System.currentTimeMillis() / 1000.0 + 0.001)
    }
}
