/*
 * Shares a result through LINE's share URL in the desktop browser, prefilling one text made of the
 * preferred-language title and, for web and location results, a link. Nothing is kept between
 * calls.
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

class LINESharer : Sharer {
    override val uuid: String
        get() = "dda5d8cd-0724-49d3-8214-811f9e1cadd1"
    override val iconResourceName: String?
        get() = "line.svg"

    override fun getNameFor(result: Result, languageCode: String): String {
        return "LINE..."
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        val content = StringBuilder()

        val bestTitle = TextUtils.getPreferredText(result.titles, languageCode)
        content.append(bestTitle)

        // Other result types share the title alone; a location links to the URL
        // OpenStreetMapOpener builds for it.
        if (result is WebResult) {
            content.append(" " + result.url + "\n")
        } else if (result is LocationResult) {
            val openStreetMapOpener = OpenStreetMapOpener()
            val openerUrl = openStreetMapOpener.getUrlToOpen(result)
            content.append(" " + openerUrl + "\n")
        }

        // Title and link are escaped together as the single text parameter.
        val finalContent = TextUtils.percentEscape(content.toString())
        val url = "https://line.me/R/share?text=" + finalContent

        // Without browse support the call does nothing.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(
                URI(
                    url
                )
            )
        }
    }
}
