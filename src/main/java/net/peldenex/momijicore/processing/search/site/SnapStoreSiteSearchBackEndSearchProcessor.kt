/*
 * Builds a Snap Store search link from a search condition and overrides the base processor's fixed
 * metadata, with no donation page. getResult checks the inherited isServiceable first, derives
 * query text via SearchUtils using the trigger keywords, and returns null if that text is null or
 * empty. Otherwise it URL-encodes the text after the store's "q" parameter and passes the raw
 * text, the URL and an owner map keyed by English and Japanese to getSiteSearchResult.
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

class SnapStoreSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {

    override fun getOwner(): String
        = "Canonical Group Limited"

    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(LicenseFactory.LicenseIdCopyrighted)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf("canonical", "snap", "store")

    override fun getApplicableKeywords(): Set<String>
        = setOf("app", "linux", "ubuntu")

    override fun getResult(searchCondition: Condition, onBehalfOfId: String): SiteSearchResult? {
        if (!isServiceable(searchCondition)) return null

        val processedQueryText =
            SearchUtils.getSiteSearchCompatibleQuery(searchCondition, getTriggerKeywords())

        // An empty string is rejected just like null, so a search URL is never built from blank
        // text.
        if (processedQueryText.isNullOrEmpty()) return null

        // Encoding turns spaces into "+" in the final parameter.
        val nextQueryText = processedQueryText
            .let { URLEncoder.encode(it, StandardCharsets.UTF_8.toString()) }

        val queryUrlBuilder = StringBuilder().apply {
            append("https://snapcraft.io/store?q=")
            append(nextQueryText)
        }

        val ownerText = getOwner()

        // Both languages reuse the same owner string untranslated.
        val locMap: Map<String, String> = mapOf(
            Constants.languageEnglish to ownerText,
            Constants.languageJapanese to ownerText
        )
        return getSiteSearchResult(processedQueryText, queryUrlBuilder.toString(), locMap)
    }

    override fun getTitles(): Map<String, String> {
        val titleMap: MutableMap<String, String> = TreeMap<String, String>().apply {
            this[Constants.languageEnglish] = "Snap Store"
        }
        return titleMap
    }

    override fun getUuid(): UUID {
        return UUID.fromString("1495634f-b52f-43bf-bf07-64ac6f59508b")
    }

    override fun getFirstAddedTimestamp(): Double {
        return 1.769170765E9
    }

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(Constants.languageEnglish to "https://canonical.com/legal/terms-and-policies/snap-store-terms")
    }

    override fun getDonationUrl(): String? {
        // This site has no donation page, so callers get null.
        return null
    }

    override fun canUseFavicon(): Boolean {
        return true
    }
}
