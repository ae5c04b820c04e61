/*
 * Opens X's tweet intent in the desktop browser, passing the preferred-language title as text and
 * a link as a separate url parameter. Nothing is kept between calls.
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

class XSharer : Sharer {
    override val uuid: String
        get() = "8cec64df-c5c1-48ac-8ef0-ee71eabcd14e"

    override val iconResourceName: String?
        get() = "x.svg"

    override fun getNameFor(result: Result, languageCode: String): String {
        return "X..."
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        var bestTitle = TextUtils.getPreferredText(result.titles, languageCode)
        // Remains empty unless the result is a WebResult or LocationResult; locations use the URL
        // OpenStreetMapOpener builds.
        var linkedUrl: String = ""
        if (result is WebResult) {
            linkedUrl = result.url
        } else if (result is LocationResult) {
            val openStreetMapOpener = OpenStreetMapOpener()
            val openerUrl = openStreetMapOpener.getUrlToOpen(result)
            linkedUrl = openerUrl
        }

        // Both values are escaped only after the link is chosen, each on its own, before they are
        // joined into the query.
        bestTitle = TextUtils.percentEscape(bestTitle)
        linkedUrl = TextUtils.percentEscape(linkedUrl)
        val url =
            "https://x.com/intent/tweet?text=" + bestTitle + "&url=" + linkedUrl
        // On a platform without browse support nothing is opened.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(
                URI(
                    url
                )
            )
        }
    }
}
