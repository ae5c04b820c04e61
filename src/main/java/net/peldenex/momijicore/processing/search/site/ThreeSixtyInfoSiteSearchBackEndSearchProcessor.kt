/*
 * Builds a 360info search link from a search condition and overrides the base processor's fixed
 * metadata. It declares no donation page and no favicon use. getResult first runs the inherited
 * isServiceable check, then derives query text through SearchUtils with the trigger keywords and
 * returns null for null or empty text. Otherwise the text is URL-encoded into the site's "s"
 * parameter and getSiteSearchResult receives the raw text, the URL and an owner map keyed by
 * English and Japanese.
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

class ThreeSixtyInfoSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String
        = "360info.org"

    /**
     * Fetches license id 104 directly; `!!` throws NullPointerException when no license exists for
     * that id.
     */
    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(104)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf<String>("360", "360info")

    override fun getApplicableKeywords(): Set<String>
        = setOf<String>("news")

    override fun getResult(searchCondition: Condition, onBehalfOfId: String): SiteSearchResult? {
        if (!isServiceable(searchCondition)) return null

        val triggerKeywords = this.getTriggerKeywords()
        val processedQueryText =
            SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        // Empty text counts the same as null, so no URL is built.
        if (processedQueryText.isNullOrEmpty()) {
            return null
        }

        // The encoder writes spaces as "+".
        val encodedQueryText: String = URLEncoder.encode(processedQueryText, StandardCharsets.UTF_8.toString())

        val threeSixtyInfoRoot = "https://360info.org/?s="
        val queryUrlBuilder = StringBuilder()
        queryUrlBuilder.append(threeSixtyInfoRoot)
        queryUrlBuilder.append(encodedQueryText)

        val ownerText = getOwner()
        // Both language keys share the same owner name.
        val locMap: Map<String, String> = mapOf(
            Constants.languageEnglish to ownerText,
            Constants.languageJapanese to ownerText
        )

        return getSiteSearchResult(processedQueryText, queryUrlBuilder.toString(), locMap)
    }

    override fun getTitles(): Map<String, String> {
        val titleMap: MutableMap<String, String> = TreeMap()
        titleMap[Constants.languageEnglish] = "360info"
        return titleMap
    }

    override fun getUuid(): UUID = UUID.fromString("8576ea97-687b-4e86-888f-4b6e474c4136")

    override fun getFirstAddedTimestamp(): Double = 1.773745315E9

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(Constants.languageEnglish to "https://360info.org/about-us/terms-of-use/")
    }

    override fun getDonationUrl(): String? {
        // No donation page is declared, so callers get null.
        return null
    }

    override fun canUseFavicon(): Boolean {
        // Returns false, unlike the Gutenberg, Snap Store and The Conversation processors, which
        // return true.
        return false
    }
}
