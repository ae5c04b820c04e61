/*
 * Builds a search link for The Conversation, sorted by recency, from a search condition and
 * overrides the base processor's fixed metadata. getResult runs the inherited isServiceable check,
 * then derives query text via SearchUtils with the trigger keywords. Null or empty text ends with
 * null. Otherwise the text is URL-encoded into the "q" parameter, a fixed sort parameter follows,
 * and getSiteSearchResult receives the raw text, the URL and an owner map for English and
 * Japanese.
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

class TheConversationSiteSearchBackEndSearchProcessor : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String
        = "The Conversation"

    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(124)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf<String>("conver", "conversation", "tc", "theconver")

    override fun getApplicableKeywords(): Set<String>
        = setOf<String>("news", "research")

    override fun getResult(searchCondition: Condition, onBehalfOfId: String): SiteSearchResult? {
        if (!isServiceable(searchCondition)) return null

        val triggerKeywords = this.getTriggerKeywords()
        val processedQueryText =
            SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)
        // Blank text gives null rather than a search link with an empty "q".
        if (processedQueryText.isNullOrEmpty()) {
            return null
        }

        // URL encoding writes spaces as "+".
        val encodedQueryText: String = URLEncoder.encode(processedQueryText, StandardCharsets.UTF_8.toString())

        val wikipediaRoot = "https://theconversation.com/global/search?q="
        val queryUrlBuilder = StringBuilder()
        queryUrlBuilder.append(wikipediaRoot)
        queryUrlBuilder.append(encodedQueryText)
        queryUrlBuilder.append("&sort=recency")

        val ownerText = getOwner()
        // The same owner name serves both language keys.
        val locMap: Map<String, String> = mapOf(
            Constants.languageEnglish to ownerText,
            Constants.languageJapanese to ownerText
        )

        return getSiteSearchResult(processedQueryText, queryUrlBuilder.toString(), locMap)
    }

    override fun getTitles(): Map<String, String> {
        // Only an English title is stored, in a sorted TreeMap.
        val titleMap: MutableMap<String, String> = TreeMap()
        titleMap[Constants.languageEnglish] = "The Conversation"
        return titleMap
    }

    override fun getUuid(): UUID = UUID.fromString("2703c348-193d-4615-94db-193a9e78f9ff")

    override fun getFirstAddedTimestamp(): Double = 1.768913656E9

    override fun getTermsUrls(): Map<String, String>? {
        return mapOf(Constants.languageEnglish to "https://theconversation.com/global/terms-and-conditions")
    }

    override fun getDonationUrl(): String? {
        return "https://theconversation.com/us/support-the-conversation"
    }

    override fun canUseFavicon(): Boolean {
        return true
    }
}
