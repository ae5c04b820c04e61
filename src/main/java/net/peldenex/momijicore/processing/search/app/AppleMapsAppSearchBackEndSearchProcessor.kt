/*
 * Turns a search that contains a place-related trigger word into one app-search result that links
 * to a map search for the rest of the query. getResult first runs the shared isServiceable check.
 * It then asks SearchUtils for the query, passing the trigger keywords, escapes that query into a
 * URL and hands it to the base class's getAppSearchResult.
 */
package net.peldenex.momijicore.processing.search.app

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

class AppleMapsAppSearchBackEndSearchProcessor : BaseAppSearchBackEndSearchProcessor() {
    override fun getOwner(): String {
        return "Apple Inc."
    }

    override fun getBaseLicense(): License {
        return LicenseFactory.getLicenseById(LicenseFactory.LicenseIdCopyrighted)!!
    }

    /**
     * A keyword counts only when it exactly equals a whole term from isServiceable's split of the
     * query, with case kept as written.
     */
    override fun getTriggerKeywords(): Set<String> {
        return setOf("map",
            "maps",
            "location",
            "where",
            "near me",
            "地図",
            "場所",
            "どこ",
            "近くの"
        )    }

    /**
     * This set is empty, so only the trigger keywords can make this processor serviceable.
     */
    override fun getApplicableKeywords(): Set<String> {
        return emptySet()
    }


    override fun getResult(searchCondition: Condition, onBehalfOfId: String): AppSearchResult? {
        if (!isServiceable(searchCondition)) {
            return null
        }

        // A null or empty query leaves nothing to search for, so no result is produced.
        val actionableQuery = SearchUtils.getSiteSearchCompatibleQuery(searchCondition,
            getTriggerKeywords()) ?: return null
        if (actionableQuery.isEmpty()) {
            return null
        }
        val urlBase = "https://maps.apple.com/?q="
        // Spaces are swapped after encoding, from the encoder's own space form to a percent escape.
        val escapedQuery = URLEncoder.encode(actionableQuery, StandardCharsets.UTF_8.toString()).replace(
            "+", "%20"
        )
        // For "coffee shop" the encoder yields "coffee+shop" and the swap gives "coffee%20shop". A
        // literal plus in the query was already escaped as %2B, so the swap touches only spaces.
        val finalUrl = StringBuilder()
        finalUrl.append(urlBase)
        finalUrl.append(escapedQuery)
        val owner = getOwner()
        // The same owner string is stored under both the English and the Japanese language keys.
        val finalOwner: Map<String, String> = mapOf(
            Constants.languageEnglish to owner,
            Constants.languageJapanese to owner
        )
        return getAppSearchResult(actionableQuery, finalUrl.toString(), finalOwner)
    }

    override fun getTitles(): TreeMap<String, String> {
        val titles = TreeMap<String, String>()
        titles[Constants.languageEnglish] = "Maps"
        titles[Constants.languageJapanese] = "マップ"
            return titles
    }

    override fun getUuid(): UUID {
        return UUID.fromString("0e2c7fbc-398f-460f-9488-4b90ba15637b")
    }

    override fun getFirstAddedTimestamp(): Double {
        return 1768392706.0
    }
}
