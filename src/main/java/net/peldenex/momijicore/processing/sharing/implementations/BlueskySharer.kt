/*
 * Shares a result by opening Bluesky's compose intent in the desktop browser with a prefilled
 * text: the title in the preferred language plus, for web and location results, a link. The class
 * holds no state, so each call builds its text afresh.
 */
package net.peldenex.momijicore.processing.sharing.implementations

import java.awt.Desktop
import java.net.URI

import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.processing.sharing.Sharer
import net.peldenex.momijicore.services.sites.OpenStreetMapOpener
import net.peldenex.momijicore.utils.TextUtils

class BlueskySharer : Sharer {
    override val uuid: String
        get() = "44a5a7ff-37da-49bf-a34f-80b00bf2d159"
    override val iconResourceName: String?
        get() = "bluesky.svg"

    override fun getNameFor(result: Result, languageCode: String): String {
        return "Bluesky..."
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        val content = StringBuilder()

        val bestTitle = TextUtils.getPreferredText(result.titles, languageCode)
        content.append(bestTitle)

        // Only WebResult and LocationResult add a link; any other result shares the title alone.
        if (result is WebResult) {
            content.append(" " + result.url + "\n")
        } else if (result is LocationResult) {
            val openStreetMapOpener = OpenStreetMapOpener()
            val openerUrl = openStreetMapOpener.getUrlToOpen(result)
            content.append(" " + openerUrl + "\n")
        }

        // The whole text, spaces and newline included, is escaped as one value and placed after
        // text= in the intent URL.
        val finalContent = TextUtils.percentEscape(content.toString())
        val url = "https://bsky.app/intent/compose?text=" + finalContent

        // Without browse support the share silently does nothing.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(
                URI(
                    url
                )
            )
        }
    }
}
