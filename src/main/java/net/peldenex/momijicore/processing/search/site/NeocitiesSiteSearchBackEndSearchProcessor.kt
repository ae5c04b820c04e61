/*
 * Turns a search condition into a link to the Neocities site search, and supplies fixed metadata
 * the base processor reads, such as owner, license, keywords, titles and a terms link. getResult
 * is the only method with logic. It checks isServiceable, asks SearchUtils for a query using the
 * trigger keywords, URL-encodes that query, and hands the raw query, the link and the owner map to
 * getSiteSearchResult. Every other override returns a constant value.
 */
package net.peldenex.momijicore.processing.search.site

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

class NeocitiesSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String = "Neocities"

    /**
     * The non-null assertion throws NullPointerException on each call if the factory returns null
     * for id 0.
     */
    override fun getBaseLicense(): License = LicenseFactory.getLicenseById(0)!!

    override fun getTriggerKeywords(): Set<String> {
        return setOf(
            "neo",
            "neocities"
        )
    }

    override fun getApplicableKeywords(): Set<String> {
        return setOf(
            "blog",
            "web",
            "site",
            "ブログ",
            "ウェブ",
            "サイト",
        )
    }

    override fun getUuid(): UUID {
        return UUID.fromString("3615c63c-3947-4f0b-a25a-cfd76ed53468")
    }

    override fun getFirstAddedTimestamp(): Double = 1772178413.0

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(
            SupportedLanguages.English.languageCode to "https://neocities.org/terms"
        )
    }

    override fun getDonationUrl(): String? {
        return "https://neocities.org/donate"
    }

    override fun getResult(
        searchCondition: Condition,
        onBehalfOfId: String
    ): SiteSearchResult? {
        // Returning null here means an unserviceable condition never reaches SearchUtils or builds
        // a link.
        if (!isServiceable(searchCondition)) {
            return null
        }

        val triggerKeywords = getTriggerKeywords()
        val query = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        // A null or empty query yields no result, so no link ends in a bare "q=".
        if (query.isNullOrEmpty()) {
            return null
        }

        // URL encoding writes spaces as "+". For example "retro blog" becomes "retro+blog".
        val urlBase = "https://neocities.org/search?q="
        val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())

        // rawQuery keeps the unencoded text, and only url carries the encoded form. The owner name
        // is the same for English and Japanese.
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
        return mapOf(
            SupportedLanguages.English.languageCode to "Neocities",
            SupportedLanguages.Japanese.languageCode to "Neocities",
        )
    }

    /**
     * Unlike the Open NewsWire, OpenStreetMap and Pinboard processors, this one turns favicon use
     * off.
     */
    override fun canUseFavicon(): Boolean = false
}
