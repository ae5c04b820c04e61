/*
 * Checks two sharers returned by SharingProcessor against a web result and a location result built
 * in place. The copy sharer writes to the system clipboard, which is read back through AWT, so its
 * test is skipped on a headless machine. The e-mail sharer only builds a mailto URI, which is
 * compared as text. Both tests depend on what getAvailableSharers returns: the copy sharer first,
 * and exactly one e-mail sharer.
 */
package core

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.util.TreeMap
import java.util.UUID

import kotlin.test.assertEquals

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.processing.sharing.SharingProcessor
import net.peldenex.momijicore.processing.sharing.implementations.CopySharer
import net.peldenex.momijicore.processing.sharing.implementations.EmailSharer
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

class SharingTest {
    /**
     * License id 0 must exist; if it does not, the !! throws while the test instance is being
     * built.
     */
    private val noLicense = LicenseFactory.getLicenseById(0)!!
    /**
     * The URL carries a query joined with &, which the copy must keep unchanged.
     */
    private val page = WebResult(UUID.randomUUID(), 0.0, TreeMap(mapOf("en" to "Maple viewing")), "https://maple.example/view?a=1&b=2",
        LinkedHashSet(), TreeMap(), null, true, false, 0, 0, 0, noLicense, false)
    /**
     * Each coordinate has seven decimals, and the copy and e-mail texts below repeat them digit
     * for digit.
     */
    private val place = LocationResult(UUID.randomUUID(), 0.0, TreeMap(mapOf("en" to "Tokyo Station")), LinkedHashSet(),
        35.6812362, 139.7671248, isCurated = true, firstAddedTimestamp = 0, lastModifiedTimestamp = 0, removedTimestamp = 0,
        license = noLicense, isAssociatedToCallingCard = false, owner = mapOf())

    @Test
    fun `the copy sharer, offered first, puts a page's link or a place's coordinates on the clipboard`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the system clipboard needs a display")
        val sharers = SharingProcessor().getAvailableSharers()
        // Sharer UUIDs must be unique: the set of UUIDs has to be as large as the list.
        assertEquals(sharers.size, sharers.map { it.uuid }.toSet().size)
        // The cast throws ClassCastException if another sharer is listed first.
        val copy = sharers.first() as CopySharer
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard

        copy.doShareActionFor(page, "en")
        assertEquals("https://maple.example/view?a=1&b=2", clipboard.getData(DataFlavor.stringFlavor))
        assertEquals("Copy web page URL", copy.getNameFor(page, "en"))

        // Coordinates come out as the latitude, a colon with a space on each side, then the
        // longitude. The label follows the language passed in, here ja.
        copy.doShareActionFor(place, "ja")
        assertEquals("35.6812362 : 139.7671248", clipboard.getData(DataFlavor.stringFlavor))
        assertEquals("場所の緯度軽度をコピー", copy.getNameFor(place, "ja"))
    }

    @Test
    fun `the e-mail sharer's draft shows a place's name and coordinates as plain text`() {
        // single() requires exactly one e-mail sharer among those offered.
        val email = SharingProcessor().getAvailableSharers().filterIsInstance<EmailSharer>().single()
        // The mailto: URI decoded once, as the mail client reads it.
        val draft = email.getMailtoUri(place, "en").schemeSpecificPart
        // Only the text before "URL: " is compared, so whatever follows it goes unchecked. The
        // body opens with two newlines before the Name line.
        assertEquals("?subject=Tokyo Station&body=\n\nName: Tokyo Station\nLat:Long: 35.6812362 : 139.7671248\n",
            draft.substringBefore("URL: "))
    }
}
