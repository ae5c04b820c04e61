/*
 * Builds an OpenStreetMap search link for place-style queries, and supplies the metadata the base
 * class reads. getResult checks isServiceable and gets a query from SearchUtils using the trigger
 * keywords. It then joins the query's words with hyphens, encodes the result and appends a fixed
 * zoom parameter before calling getSiteSearchResult. Its trigger set mixes English and Japanese
 * location words, and it declares no applicable keywords.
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

class OpenStreetMapSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String = Constants.organizationNameOpenStreetMapFoundation

    /**
     * Throws NullPointerException on each call if the factory returns null for the Open Database
     * License id.
     */
    override fun getBaseLicense(): License =
        LicenseFactory.getLicenseById(LicenseFactory.LicenseIdOpenDatabaseLicenseV1)!!

    override fun getTriggerKeywords(): Set<String> {
        return setOf(
            "location",
            "map",
            "maps",
            "osm",
            "where",
            "near",
            "nearby",
            "地図",
            "場所",
            "どこ",
            "近く"
        )
    }

    /**
     * An empty set, so this processor declares only trigger keywords.
     */
    override fun getApplicableKeywords(): Set<String> = emptySet()

    override fun getUuid(): UUID {
        return UUID.fromString("a9d82339-3b50-456d-ba46-47afce24ef48")
    }

    override fun getFirstAddedTimestamp(): Double = 1768391721.0

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(
            Constants.languageEnglish to "https://osmfoundation.org/wiki/Terms_of_Use"
        )
    }

    override fun getDonationUrl(): String? {
        return "https://supporting.openstreetmap.org/donate/"
    }

    override fun getResult(
        searchCondition: Condition,
        onBehalfOfId: String
    ): SiteSearchResult? {
        if (!isServiceable(searchCondition)) {
            return null
        }

        val triggerKeywords = getTriggerKeywords()
        val query = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        if (query.isNullOrEmpty()) {
            return null
        }

        val urlBase = "https://www.openstreetmap.org/search?query="
        // Unlike the other processors here, spaces become hyphens before encoding. "tokyo tower"
        // reaches the URL as "tokyo-tower" rather than "tokyo+tower", because URLEncoder leaves
        // "-" unchanged.
        val generatedQuery = query.replace(" ", "-")
        val encodedQuery = URLEncoder.encode(generatedQuery, StandardCharsets.UTF_8.toString())

        // rawQuery keeps the original spaced text. Only url carries the hyphenated, encoded form
        // and the fixed zoom level of 17.
        return getSiteSearchResult(
            rawQuery = query,
            url = urlBase + encodedQuery + "&zoom=17",
            owner = mapOf(
                Constants.languageEnglish to getOwner(),
                Constants.languageJapanese to getOwner()
            )
        )
    }

    /**
     * TreeMap orders the entries by language code, and both languages get the same title.
     */
    override fun getTitles(): Map<String, String> {
        val titles: MutableMap<String, String> = TreeMap()

        titles[Constants.languageEnglish] = "OpenStreetMap"
        titles[Constants.languageJapanese] = "OpenStreetMap"

        return titles
    }

    override fun canUseFavicon(): Boolean = true
}
