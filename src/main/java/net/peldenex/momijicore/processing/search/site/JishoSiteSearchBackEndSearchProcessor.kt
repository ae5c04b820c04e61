/*
 * Builds a Jisho.org search link when the query contains a dictionary-related trigger word in
 * English or Japanese. getResult follows the same flow as the other site processors. isServiceable
 * checks for an exact word match, and SearchUtils produces the query with the trigger keywords.
 * The URL-encoded query is appended to the jisho.org search path before getSiteSearchResult fills
 * in the metadata.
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

class JishoSiteSearchBackEndSearchProcessor: BaseSiteSearchBackEndSearchProcessor() {
  override fun getOwner(): String {
    return "Jisho.org"
  }

  override fun getBaseLicense(): License {
    // Looks the license up by a numeric id instead of a named constant; the !! throws if the
    // factory has no license for that id.
    return LicenseFactory.getLicenseById(129)!!
  }

  override fun getTriggerKeywords(): Set<String> {
    return setOf("def", "definition", "dict", "dictionary", "free", "kana", "kanji", "japanese", "jisho",
        "フリー", "英語", "日英", "定義", "辞書")
  }

  /**
   * Empty, so only the trigger keywords above can make a query serviceable.
   */
  override fun getApplicableKeywords(): Set<String> {
    return setOf()
  }

  override fun getResult(
      searchCondition: Condition,
      onBehalfOfId: String
  ): SiteSearchResult? {
    // Bail immediately if search term doesn't apply
    if (!this.isServiceable(searchCondition)) return null

    // Local variables that should be declared early
    val url: StringBuilder

    val siteSearchCompatibleQuery = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, getTriggerKeywords())
    if (siteSearchCompatibleQuery.isNullOrEmpty()) return null

    /*
     * Format
     * https://jisho.org/search/{Search Query Here}
     */
    url = StringBuilder("https://jisho.org/search/")
    val finalQuery = URLEncoder.encode(siteSearchCompatibleQuery, StandardCharsets.UTF_8.toString())
    // The encoded query goes into the path rather than a query parameter, and a space still comes
    // out as "+".
    url.append(finalQuery)

    // Title and Owner
    val owner = getOwner()

    // Build and return result
    return this.getSiteSearchResult( siteSearchCompatibleQuery, url.toString(), mapOf(Constants.languageEnglish to owner, Constants.languageJapanese to owner))
  }

  override fun getTitles(): Map<String, String> {
    return sortedMapOf(
        Constants.languageEnglish to "Jisho.org",
        Constants.languageJapanese to "Jisho.org"
    )
  }

  override fun getUuid(): UUID {
    return UUID.fromString("c26697cf-607f-4a75-b004-842469d48acc")
  }

  override fun getFirstAddedTimestamp(): Double {
    return 1768475883.0
  }

  override fun getTermsUrls(): Map<String, String>? {
    return null
  }

  override fun getDonationUrl(): String? {
    return null
  }
  /**
   * This true is passed into the canUseFavicon field of every result built here.
   */
  override fun canUseFavicon(): Boolean {
    return true
  }
}
