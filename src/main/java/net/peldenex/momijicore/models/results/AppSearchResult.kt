/*
 * Holds a result with an actionable query and a url, and passes its shared fields on to Result.
 * The two arguments after firstAddedTimestamp are both fixed to Constants.unixMidnight converted
 * to Int.
 */
package net.peldenex.momijicore.models.results

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.media.ContentType

class AppSearchResult(
    uuid: UUID,
    ranking: Double,
    titles: TreeMap<String, String>,
    val actionableQuery: String,
    val url: String,
    contentType: ContentType = ContentType.AppSearch,
    isCurated: Boolean,
    firstAddedTimestamp: Int,
    license: License,
    owner: Map<String, String>,
) : net.peldenex.momijicore.models.results.Result(
    uuid,
    ranking,
    titles,
    contentType,
    isCurated,
    firstAddedTimestamp,
    Constants.unixMidnight.toInt(),
    Constants.unixMidnight.toInt(),
    license,
    owner
) {


    /**
     * Always reports AppSearch, even when a different contentType is passed to the constructor.
     */
    override val type: ResultType get() {
        return ResultType.AppSearch
    }

    /**
     * Shows only the url, so two results with the same url print alike.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("<AppSearchResult ")
        sb.append(this.url)
        sb.append('>')
        return sb.toString()
    }
}
