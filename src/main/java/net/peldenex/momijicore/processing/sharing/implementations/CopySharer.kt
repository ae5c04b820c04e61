/*
 * Puts a result's URL or coordinates on the system clipboard and supplies a menu label in the
 * user's language. getNameFor and doShareActionFor branch on the same two result types, so the
 * label and the copied value follow the same case.
 */
package net.peldenex.momijicore.processing.sharing.implementations

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.TreeMap

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.processing.sharing.Sharer
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.profiler.format

class CopySharer : Sharer {
    override val uuid: String
        get() = "65a0fee5-a83e-4798-b214-74481a03fa71"
    override val iconResourceName: String?
        get() = null

    override fun getNameFor(result: Result, languageCode: String): String {
        // Labels are keyed by language code; for a result that is neither WebResult nor
        // LocationResult the map stays empty and the returned text rests on getPreferredText.
        val retVal: MutableMap<String, String> = TreeMap()

        if (result is WebResult) {
            // Curated web results are labelled as web pages, all other web results as bookmarks.
            if (result.isCurated) {
                retVal.put(Constants.languageEnglish, "Copy web page URL")
                retVal.put(Constants.languageJapanese, "ウェブページのURLをコピー")
            } else {
                retVal.put(Constants.languageEnglish, "Copy bookmark URL ")
                retVal.put(Constants.languageJapanese, "ブックマークのURLをコピー")
            }
        } else if (result is LocationResult) {
            retVal.put(Constants.languageEnglish, "Copy location lat:long coordinates")
            retVal.put(Constants.languageJapanese, "場所の緯度軽度をコピー")
        }

        val best = TextUtils.getPreferredText(retVal, languageCode)

        return best
    }

    override fun doShareActionFor(result: Result, languageCode: String) {
        val cb: java.awt.datatransfer.Clipboard =
            Toolkit.getDefaultToolkit().systemClipboard // Get system clipboard
        // Results of neither type leave the clipboard unchanged.
        if (result is WebResult) {
            val data: java.awt.datatransfer.Transferable = StringSelection(result.url)
            // A null owner means no callback is made when another program replaces the clipboard
            // contents.
            cb.setContents(data, null)
        } else if (result is LocationResult) {
            // The copied text reads "<lat> : <lng>", each value passed through format(7).
            val latLong = result.latitude.format(7) + " : " + result.longitude.format(7)
            val data: java.awt.datatransfer.Transferable = StringSelection(latLong)
            cb.setContents(data, null)
        }
    }
}
