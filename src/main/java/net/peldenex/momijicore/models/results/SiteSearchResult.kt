/*
 * A search result for a site search entry, carrying the query and url to act on, along with terms,
 * donation, favicon and account details.
 */
package net.peldenex.momijicore.models.results

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.models.media.ContentType

/**
 * Passes 0 for both the last-modified and removed timestamps, so this result type never carries
 * values for them.
 */
class SiteSearchResult(
    uuid: UUID,
    ranking: Double,
    titles: TreeMap<String, String>,
    val actionableQuery: String,
    val url: String,
    contentType: ContentType = ContentType.SiteSearch,
    isCurated: Boolean,
    firstAddedTimestamp: Int,
    license: License,
    owner: Map<String, String>,
    val termsOfServiceUrls: Map<String, String>?,
    val donationUrl: String?,
    val canUseFavicon: Boolean,
    val requiresAccount: Boolean
): Result(
    uuid,
    ranking,
    titles,
    contentType,
    isCurated,
    firstAddedTimestamp,
    0,
    0,
    license,
    owner
) {

    /**
     * Stays SiteSearch even when a caller passes a different contentType.
     */
    override val type: ResultType get() {
        return ResultType.SiteSearch
    }

    override fun toString(): String {
        return "<SiteSearchResult $url>"
    }
}
