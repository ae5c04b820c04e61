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

class PinboardSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String = "Nine Fives Software"

    override fun getBaseLicense(): License =
        LicenseFactory.getLicenseById(LicenseFactory.LicenseIdCopyrighted)!!

    override fun getTriggerKeywords(): Set<String> {
        return setOf(
            "pb",
            "pin",
            "pinboard"
        )
    }

    override fun getApplicableKeywords(): Set<String> {
        return setOf(
            "bookmark"
        )
    }

    override fun getUuid(): UUID {
        return UUID.fromString("110367e9-f3f3-403e-a328-dceacb0fd657")
    }

    override fun getFirstAddedTimestamp(): Double = 1768970732.0

    /**
     * One terms page serves both English and Japanese.
     */
    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(
            Constants.languageEnglish to "https://pinboard.in/tos/",
            Constants.languageJapanese to "https://pinboard.in/tos/",
        )
    }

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
        // A null or empty query returns null, so no link is built with an empty query parameter.
        if (query.isNullOrEmpty()) {
            return null
        }

        val urlBase = "https://pinboard.in/search/?query="
        // URL encoding writes spaces as "+". For example "kotlin tips" becomes "kotlin+tips".
        val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())

        // The "&all=Search%2BAll" suffix is appended as a literal after encoding, so its percent
        // escape is not passed through URLEncoder a second time.
        return getSiteSearchResult(
            rawQuery = query,
            url = urlBase + encodedQuery + "&all=Search%2BAll",
            owner = mapOf(
                Constants.languageEnglish to getOwner(),
                Constants.languageJapanese to getOwner()
            )
        )
    }

    override fun getTitles(): Map<String, String> {
        val titles: MutableMap<String, String> = TreeMap()

        titles[Constants.languageEnglish] = "Pinboard"
        titles[Constants.languageJapanese] = "Pinboard"

        return titles
    }

    override fun canUseFavicon(): Boolean = true

    /**
     * Always true, whatever the search condition or onBehalfOfId.
     */
    override fun requiresAccount(): Boolean {
        return  true
    }
}
