/*
 * Builds a link to F-Droid's search page when a query mentions one of its keywords. The base
 * class's isServiceable first checks that some word of the query equals a trigger or applicable
 * keyword. getResult then asks SearchUtils for a query built with the trigger keywords and
 * URL-encodes it into the search address. It hands that to getSiteSearchResult, which combines it
 * with the fixed title, UUID, license, donation link and flags returned by the other overrides.
 */
package net.peldenex.momijicore.processing.search.site

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

class FDroidSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {

    override fun getOwner(): String {
        return "F-Droid Contributors"
    }

    override fun getBaseLicense(): License {
        // The !! makes this throw a NullPointerException if the factory returns no license for
        // this id, and getSiteSearchResult calls it for every result.
        return LicenseFactory.getLicenseById(LicenseFactory.LicenseIdAfferoGeneralPublicLicense)!!
    }

    /**
     * Matching against the query's words is exact string equality, so "f-droid" counts only as a
     * whole word and not inside "f-droid.org".
     */
    override fun getTriggerKeywords(): Set<String> {
        return setOf("fd", "fdroid", "f-droid", "store", "エフドロイド", "ストア")
    }

    /**
     * Applicable words alone also make the query serviceable, so a query containing "android" and
     * no trigger word still yields a result.
     */
    override fun getApplicableKeywords(): Set<String> {
        return setOf("app", "android", "アプリ", "アンドロイド")
    }

    override fun getResult(
        searchCondition: Condition,
        onBehalfOfId: String
    ): SiteSearchResult? {
        // Bail immediately if search term doesn't apply
        if (!this.isServiceable(searchCondition)) return null

        // Local variables that should be declared early
        val url: StringBuilder

        val siteSearchCompatibleQuery =
            SearchUtils.getSiteSearchCompatibleQuery(searchCondition, getTriggerKeywords())
        // Null and empty both stop here, so a query that SearchUtils reduces to nothing yields no
        // result even though isServiceable already passed.
        if (siteSearchCompatibleQuery.isNullOrEmpty()) return null

        /*
         * Format
         * https://search.f-droid.org/?q={Search Query Here}
         */
        url = StringBuilder("https://search.f-droid.org/?q=")
        // The encoder turns spaces into "+": "foo bar" becomes "foo+bar".
        val finalQuery =
            URLEncoder.encode(
                siteSearchCompatibleQuery,
                StandardCharsets.UTF_8.toString()
            )
        url.append(finalQuery)

        // Title and Owner
        val owner = getOwner()

        // Build and return result
        return this.getSiteSearchResult(
            siteSearchCompatibleQuery,
            url.toString(),
            mapOf(
                Constants.languageEnglish to owner,
                Constants.languageJapanese to owner
            )
        )
    }

    override fun getTitles(): Map<String, String> {
        return sortedMapOf(
            Constants.languageEnglish to "F-Droid",
            Constants.languageJapanese to "F-Droid"
        )
    }

    override fun getUuid(): UUID {
        return UUID.fromString("99c6bc3a-de18-4c5c-88ef-fb8b74ae8747")
    }

    override fun getFirstAddedTimestamp(): Double {
        return 1773743013.0
    }

    override fun getTermsUrls(): Map<String, String>? {
        return null
    }

    override fun getDonationUrl(): String? {
        return "https://f-droid.org/en/donate/"
    }

    /**
     * This false is copied into the canUseFavicon field of every result built here.
     */
    override fun canUseFavicon(): Boolean {
        return false
    }
}
