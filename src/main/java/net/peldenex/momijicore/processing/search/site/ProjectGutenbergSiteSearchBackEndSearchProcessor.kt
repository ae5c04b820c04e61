/*
 * Builds a Project Gutenberg e-book search link from a search condition and overrides the base
 * processor's fixed metadata: owner, license, keyword sets, titles, identifier, terms and donation
 * pages. getResult first runs the inherited isServiceable check, then derives query text through
 * SearchUtils with this class's trigger keywords. It URL-encodes that text onto the site's search
 * path and passes the raw text, URL and a per-language owner map to the inherited
 * getSiteSearchResult. Unserviceable conditions and null or empty query text both yield null.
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

class ProjectGutenbergSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String
        = "Project Gutenberg Literary Archive Foundation"

    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(LicenseFactory.LicenseIdAttribution)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf<String>("gutenberg", "project")

    override fun getApplicableKeywords(): Set<String>
        = setOf<String>(
            "audio",
            "audiobook",
            "book",
            "books",
            "domain",
            "ebook",
            "ebooks",
            "free",
            "public"
        )

    override fun getResult(searchCondition: Condition, onBehalfOfId: String): SiteSearchResult? {
        if (!isServiceable(searchCondition)) return null

        val triggerKeywords = this.getTriggerKeywords()
        val processedQueryText =
            SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        // Null and empty text are treated alike, so no result is returned instead of a link with a
        // blank query.
        if (processedQueryText.isNullOrEmpty()) {
            return null
        }

        // The encoder writes spaces as "+".
        val encodedQueryText: String = URLEncoder.encode(processedQueryText, StandardCharsets.UTF_8.toString())

        val gutenbergRoot = "https://www.gutenberg.org/ebooks/search/?query="
        val queryUrlBuilder = StringBuilder()
        queryUrlBuilder.append(gutenbergRoot)
        queryUrlBuilder.append(encodedQueryText)

        val ownerText = getOwner()
        // Both language keys map to the same untranslated owner name.
        val locMap: Map<String, String> = mapOf(
            Constants.languageEnglish to ownerText,
            Constants.languageJapanese to ownerText
        )

        return getSiteSearchResult(processedQueryText, queryUrlBuilder.toString(), locMap)
    }

    override fun getTitles(): Map<String, String> {
        // Only the English title is set; the TreeMap keeps keys in sorted order.
        val titleMap: MutableMap<String, String> = TreeMap()
        titleMap[Constants.languageEnglish] = "Project Gutenberg"
        return titleMap
    }

    /**
     * A fixed string, so every call returns an equal UUID for this processor.
     */
    override fun getUuid(): UUID = UUID.fromString("ff8f8660-3b9b-4d70-af83-3b06993e8c3a")

    override fun getFirstAddedTimestamp(): Double = 1.768455405E9

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(Constants.languageEnglish to "https://www.gutenberg.org/policy/permission.html")
    }

    override fun getDonationUrl(): String? {
        return "https://www.gutenberg.org/donate/"
    }

    override fun canUseFavicon(): Boolean {
        return true
    }
}
