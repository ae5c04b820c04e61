/*
 * Opens Reddit's submit page in the desktop browser with the title and a link prefilled as two
 * separate query parameters, each escaped on its own. The class holds no state.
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

public class RedditSharer : Sharer {
    override val uuid: String
        get() = "b1bf4ce4-4c29-4303-a0eb-aeac87e5bc91"
    override val iconResourceName: String?
        get() = "reddit.svg"

    override fun getNameFor(result: Result, languageCode: String): String {
        return "Reddit..."
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        // The title is picked from the result's titles by language code, then escaped.
        var titleContent = TextUtils.getPreferredText(result.titles, languageCode)
        titleContent = TextUtils.percentEscape(titleContent)

        // Results of neither type keep this empty value.
        var submittingUrl = ""

        if (result is WebResult) {
            submittingUrl = result.url
        } else if (result is LocationResult) {
            val openStreetMapOpener = OpenStreetMapOpener()
            submittingUrl = openStreetMapOpener.getUrlToOpen(result)
        }

        // Escaped separately from the title so each part fills its own parameter.
        submittingUrl = TextUtils.percentEscape(submittingUrl)

        val url =
            "https://www.reddit.com/submit?title=" + titleContent + "&url=" + submittingUrl

        // If the desktop cannot browse, nothing is submitted.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(
                URI(
                    url
                )
            )
        }
    }
}
