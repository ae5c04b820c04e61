/*
 * Builds a search link to the Open Newswire feed for news queries, and supplies the metadata the
 * base class reads. getResult guards with isServiceable, then derives the query through
 * SearchUtils with this class's trigger keywords. It encodes that query and passes it, with a
 * fixed owner map, to getSiteSearchResult. Any null return means no result is offered. The
 * processor declares the attribution license and returns null for both the terms and donation
 * links.
 */
package net.peldenex.momijicore.processing.search.site

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

class OpenNewsWireSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String = "Open Newswire"

    /**
     * Throws NullPointerException on each call if the factory returns null for the attribution
     * license id.
     */
    override fun getBaseLicense(): License =
        LicenseFactory.getLicenseById(LicenseFactory.LicenseIdAttribution)!!

    override fun getTriggerKeywords(): Set<String> {
        return setOf(
            "onw",
            "open",
            "opennews",
            "opennewswire",
            "wire"
        )
    }

    override fun getApplicableKeywords(): Set<String> {
        return setOf(
            "news",
            "ニュース"
        )
    }

    override fun getUuid(): UUID {
        return UUID.fromString("d534af28-ccec-49c2-ae0e-49ed2524e165")
    }

    override fun getFirstAddedTimestamp(): Double = 1768910749.0

    override fun getTermsUrls(): Map<String, String>? = null

    override fun getDonationUrl(): String? = null

    override fun getResult(
        searchCondition: Condition,
        onBehalfOfId: String
    ): SiteSearchResult? {
        if (!isServiceable(searchCondition)) {
            return null
        }

        val triggerKeywords = getTriggerKeywords()
        val query = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        // Stops before encoding, so an empty search never produces a link ending in "search=".
        if (query.isNullOrEmpty()) {
            return null
        }

        // The base URL already carries a fixed languages filter of en and ja. The query is
        // therefore appended as the last parameter, directly after "search=".
        val urlBase = "https://feed.opennewswire.org/?languages=en,ja&search="
        // URL encoding writes spaces as "+". For example "open source" becomes "open+source".
        val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())

        return getSiteSearchResult(
            rawQuery = query,
            url = urlBase + encodedQuery,
            owner = mapOf(
                Constants.languageEnglish to getOwner(),
                Constants.languageJapanese to getOwner()
            )
        )
    }

    override fun getTitles(): Map<String, String> {
        // TreeMap keeps the titles sorted by language code, so iteration order does not depend on
        // insertion order. Both languages share one title.
        val titles: MutableMap<String, String> = TreeMap()

        titles[Constants.languageEnglish] = "Open NewsWire"
        titles[Constants.languageJapanese] = "Open NewsWire"

        return titles
    }

    override fun canUseFavicon(): Boolean = true
}
