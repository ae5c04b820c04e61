/*
 * Checks LicenseFactory lookups by numeric id and by URL. Known ids give a license carrying its
 * short label, and an unknown id such as 4 gives null. URL lookup accepts an upper-case scheme but
 * finds nothing without the trailing slash.
 */
package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import net.peldenex.contentlicense.LicenseFactory

/** The license labels shown next to search results. */
class ContentLicenseTest {

    @Test
    fun licensesCarryTheirShortLabels() {
        assertEquals("CC-BY v2.5", LicenseFactory.getLicenseById(102)!!.shorthandText)
        assertEquals("CC-BY-SA v4.0", LicenseFactory.getLicenseById(129)!!.shorthandText)
        assertEquals("ODBL v1.0", LicenseFactory.getLicenseById(LicenseFactory.LicenseIdOpenDatabaseLicenseV1)!!.shorthandText)
        assertEquals("Copyrighted", LicenseFactory.getLicenseById(LicenseFactory.LicenseIdCopyrighted)!!.shorthandText)
        assertEquals("", LicenseFactory.getLicenseById(0)!!.shorthandText)
        assertNull(LicenseFactory.getLicenseById(4))
        // The upper-case HTTPS still finds license 107.
        assertEquals(107, LicenseFactory.getLicenseByUrl("HTTPS://creativecommons.org/licenses/by-nc/2.5/")!!.licenseId)
        assertNull(LicenseFactory.getLicenseByUrl("https://creativecommons.org/licenses/by-nc/2.5"))
    }
}
