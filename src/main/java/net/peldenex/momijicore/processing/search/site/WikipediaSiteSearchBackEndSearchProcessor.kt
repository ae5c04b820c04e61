/*
 * Turns a search condition into a link to a Wikipedia article in the closest supported language,
 * wrapped in a SiteSearchResult built by the base class. getResult first checks isServiceable. It
 * then asks SearchUtils for a site-compatible query from the condition and the trigger keywords,
 * and returns null at either step if nothing usable comes back. The remaining overrides supply
 * fixed metadata: owner, license, titles, identifier, terms and donation links.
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
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

class WikipediaSiteSearchBackEndSearchProcessor() : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String
        = "Wikimedia Foundation"
    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(129)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf("encyclopedia", "free", "wiki", "wikipedia", "ウィキ", "ウィキペディア", "フリー", "百科", "事典")

    override fun getApplicableKeywords(): Set<String>
        = setOf()

    override fun getResult(searchCondition: Condition, onBehalfOfId: String): SiteSearchResult? {

        if (!isServiceable(searchCondition)) {
            return null
        }

        val triggerKeywords = getTriggerKeywords()

        val siteSearchCompatibleQuery = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, triggerKeywords)

        return if (siteSearchCompatibleQuery.isNullOrEmpty()) {
            null
        } else {
            val languageCode: String = EnvironmentUtils.getClosestSupportedLanguage()
            val rawQuery = siteSearchCompatibleQuery

            val urlBase = "https://$languageCode.wikipedia.org/wiki/"
            val query = rawQuery.replace(" ", "_")

            val finalUrl = StringBuilder()
            val finalQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
            finalUrl.append(urlBase)
            finalUrl.append(finalQuery)

            val owner = getOwner()

            // Both supported languages map to the same owner string.
            val owners: Map<String, String> = mapOf(
                Constants.languageEnglish to owner,
                Constants.languageJapanese to owner,
            )

            val url = finalUrl.toString()
            // The raw query, still with spaces and unencoded, is passed on alongside the finished
            // URL.
            getSiteSearchResult(rawQuery, url, owners)
        }
    }

    override fun getTitles(): Map<String, String>
        {
            // A TreeMap keeps the titles ordered by language key.
            val titles = TreeMap<String, String>()
            titles[Constants.languageEnglish] = "Wikipedia"
            titles[Constants.languageJapanese] = "ウィキペディア"
            return titles
        }

    override fun getUuid(): UUID
        = UUID.fromString("a58ba6a7-3c6c-48c2-81a9-cb05c08314dd")
    override fun getFirstAddedTimestamp(): Double
        = 1768469804.0

    override fun getTermsUrls(): Map<String, String>?
        = mapOf(
            Constants.languageEnglish to "https://foundation.wikimedia.org/wiki/Policy:Terms_of_Use",
            Constants.languageJapanese to "https://foundation.wikimedia.org/wiki/Policy:Terms_of_Use/ja"
        )

    override fun getDonationUrl(): String?
        = "https://donate.wikimedia.org/"

    override fun canUseFavicon(): Boolean {
        return true
    }


}
