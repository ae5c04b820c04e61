/*
 * Opens a prefilled e-mail draft for a result: getMailtoUri builds a mailto URI whose subject is
 * the preferred-language title and whose body repeats that title, plus a URL for web results or
 * coordinates and a map link for locations. doShareActionFor passes that URI to the desktop's
 * browse action. The label text also depends only on the language code.
 */
package net.peldenex.momijicore.processing.sharing.implementations

import java.awt.Desktop
import java.net.URI
import java.util.TreeMap

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.processing.sharing.Sharer
import net.peldenex.momijicore.services.sites.OpenStreetMapOpener
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.profiler.format

class EmailSharer : Sharer {

    override val uuid: String
        get() = "559567de-70fd-4f1f-b379-e366a4cfaa23"
    override val iconResourceName: String?
        get() = null

    /**
     * Unlike the labels of some other sharers, this one is the same for every result type.
     */
    override fun getNameFor(result: Result, languageCode: String): String {
        val retVal: MutableMap<String, String> = TreeMap()
        retVal.put(Constants.languageEnglish, "E-mail...")
        retVal.put(Constants.languageJapanese, "メールで送信...")
        val best = TextUtils.getPreferredText(retVal, languageCode)
        return best
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        // If the platform cannot browse, the draft is never opened and no error is raised.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(getMailtoUri(result, languageCode))
        }
    }

    /**
     * The mailto URI of the draft, with the title as subject and name, link and coordinates in the
     * body.
     */
    fun getMailtoUri(result: Result, languageCode: String): URI {
        val content = StringBuilder()

        val nameLabel = TextUtils.getPreferredText(
            mapOf(
                Constants.languageEnglish to "Name",
                Constants.languageJapanese to "名称",
            ), languageCode
        )

        // Only the subject is escaped here; the body is escaped as a whole below.
        val bestTitle = TextUtils.getPreferredText(result.titles, languageCode)
        val subjectContent = TextUtils.percentEscape(bestTitle)

        val bodyContentBuilder = StringBuilder()
        // The body starts with two empty lines, followed by the name line.
        bodyContentBuilder.append("\n\n")

        bodyContentBuilder.append(nameLabel)
        bodyContentBuilder.append(": " + bestTitle + '\n')

        // A result of neither type gets only the name line in its body.
        if (result is WebResult) {
            bodyContentBuilder.append("URL: " + result.url + "\n\n\n")
        } else if (result is LocationResult) {
            val latLongLabel = TextUtils.getPreferredText(
                mapOf(
                    Constants.languageEnglish to "Lat:Long",
                    Constants.languageJapanese to "緯度軽度",
                ), languageCode
            )
            val lat = result.latitude.format(7)
            val lng = result.longitude.format(7)

            val openStreetMapOpener = OpenStreetMapOpener()
            val openerUrl = openStreetMapOpener.getUrlToOpen(result)

            // In English a location line reads "Lat:Long: <lat> : <lng>", followed by a line with
            // its map link.
            bodyContentBuilder.append(latLongLabel + ": " + lat + " : " + lng + '\n')
            bodyContentBuilder.append("URL: " + openerUrl + "\n\n\n")
        }

        content.append("mailto:?subject=")
        content.append(subjectContent)
        content.append("&body=")
        // The body is escaped only once it is complete, so the newlines and labels added above all
        // pass through the same escape.
        val bodyContent = TextUtils.percentEscape(bodyContentBuilder.toString())
        content.append(bodyContent)
        // URI throws URISyntaxException if the assembled text still holds characters it cannot
        // parse.
        return URI(content.toString())
    }
}
