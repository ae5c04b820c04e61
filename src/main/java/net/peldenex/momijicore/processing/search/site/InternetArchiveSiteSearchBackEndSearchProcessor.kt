/*
 * Builds an Internet Archive search link for queries that mention the archive or a kind of
 * material it holds. The base class's isServiceable gates the call on an exact word match against
 * either keyword set. getResult then gets a query from SearchUtils with the trigger keywords and
 * encodes it after the archive.org search address. It builds the result through
 * getSiteSearchResult with this class's fixed metadata.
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

class InternetArchiveSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {

    override fun getOwner(): String {
        return "The Internet Archive"
    }

    override fun getBaseLicense(): License {
        return LicenseFactory.getLicenseById(LicenseFactory.LicenseIdPublicDomain)!!
    }

    override fun getTriggerKeywords(): Set<String> {
        return setOf("archive", "wayback")
    }

    /**
     * These words are broad, so a query such as "free music" passes isServiceable with no trigger
     * word. "free" is also a Jisho trigger, so both processors accept such a query.
     */
    override fun getApplicableKeywords(): Set<String> {
        return setOf(
            "book",
            "books",
            "domain",
            "film",
            "films",
            "free",
            "library",
            "movie",
            "movies",
            "music",
            "public",
            "software",
            "text",
            "texts",
            "website",
            "websites"
        )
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
        // Stops with no result when SearchUtils returns null or an empty string.
        if (siteSearchCompatibleQuery.isNullOrEmpty()) return null

        /*
         * Format
         * https://archive.org/search?query={Search Query Here}
         */
        url = StringBuilder("https://archive.org/search?query=")
        // Spaces become "+" during encoding, so "old films" is sent as "old+films".
        val finalQuery =
            URLEncoder.encode(
                siteSearchCompatibleQuery,
                StandardCharsets.UTF_8.toString()
            )
        // Non-ASCII text is percent-encoded as UTF-8 bytes, so "café" is appended as "caf%C3%A9".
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

    /**
     * Only an English title is given, and getSiteSearchResult copies this map into a TreeMap as it
     * stands.
     */
    override fun getTitles(): Map<String, String> {
        return sortedMapOf(
            Constants.languageEnglish to "Internet Archive"
        )
    }

    override fun getUuid(): UUID {
        return UUID.fromString("8c9b891f-c44e-4cd6-831e-ec734bfb85d2")
    }

    override fun getFirstAddedTimestamp(): Double {
        return 1768367412.0
    }

    /**
     * The terms link is given only in English, unlike the owner map built in getResult, which has
     * both English and Japanese keys.
     */
    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(
            Constants.languageEnglish to "https://archive.org/about/terms"
        )
    }

    override fun getDonationUrl(): String? {
        return "https://archive.org/donate"
    }

    override fun canUseFavicon(): Boolean {
        return true
    }
}
