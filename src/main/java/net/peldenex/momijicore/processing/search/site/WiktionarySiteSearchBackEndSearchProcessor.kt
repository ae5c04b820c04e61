/*
 * Builds a Wiktionary entry link from a search condition, using the same flow as the Wikipedia
 * processor but with a different host, keyword set and metadata. getResult returns null when
 * isServiceable rejects the condition, or when SearchUtils yields no usable query from it and the
 * trigger keywords. Otherwise it builds the URL and hands it to getSiteSearchResult. The other
 * overrides return constant values: owner, license, titles, UUID, first-added timestamp, terms and
 * donation links.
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

class WiktionarySiteSearchBackEndSearchProcessor() : BaseSiteSearchBackEndSearchProcessor() {
    override fun getOwner(): String
        = "Wikimedia Foundation"

    override fun getBaseLicense(): License
        = LicenseFactory.getLicenseById(129)!!

    override fun getTriggerKeywords(): Set<String>
        = setOf("def", "definition", "dict", "dictionary", "free", "wiki", "wiktionary", "フリー", "定義", "辞書")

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
            // The code picks the subdomain, so a code of "en" gives the host en.wiktionary.org.
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage()
            val rawQuery = siteSearchCompatibleQuery

            val urlBase = "https://$languageCode.wiktionary.org/wiki/"
            val query = rawQuery.replace(" ", "_")

            val finalUrl = StringBuilder()
            val finalQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
            finalUrl.append(urlBase)
            finalUrl.append(finalQuery)

            val owner = getOwner()

            // English and Japanese entries share one owner name.
            val owners: Map<String, String> = mapOf(
                Constants.languageEnglish to owner,
                Constants.languageJapanese to owner,
            )

            val url = finalUrl.toString()
            // getSiteSearchResult gets the unencoded query, not the encoded path segment.
            getSiteSearchResult(rawQuery, url, owners)
        }
    }

    override fun getTitles(): Map<String, String>
        {
            // TreeMap orders the titles by language key.
            val titles = TreeMap<String, String>()
            titles[Constants.languageEnglish] = "Wiktionary"
            titles[Constants.languageJapanese] = "ウィクショナリー"
            return titles
        }

    override fun getUuid(): UUID
        = UUID.fromString( "c5c05ae2-7425-48ea-984c-55b19e8a9e14")

    override fun getFirstAddedTimestamp(): Double
        = 1768381450.0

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
