/*
 * Turns a search that contains a dictionary trigger word into one app-search result whose link is
 * a dict: URL for the rest of the query. It follows the base class's order: isServiceable, then
 * SearchUtils to get the query with the trigger keywords passed in, then getAppSearchResult with
 * this processor's owner, titles, identifier and timestamp.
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

class MacOSDictionaryAppSearchBackEndSearchProcessor : BaseAppSearchBackEndSearchProcessor() {
    override fun getOwner(): String {
        return "Apple Inc."
    }

    override fun getBaseLicense(): License {
        return LicenseFactory.getLicenseById(LicenseFactory.LicenseIdCopyrighted)!!
    }

    override fun getTriggerKeywords(): Set<String> {
        return setOf("def",
            "definition",
            "dict",
            "dictionary",
            "定義",
            "辞書"
        )
    }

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

        val actionableQuery = SearchUtils.getSiteSearchCompatibleQuery(searchCondition,
            getTriggerKeywords()) ?: return null
        if (actionableQuery.isEmpty()) {
            return null
        }
        val urlBase = "dict://"
        val escapedQuery = actionableQuery.replace(
            " ", "-"
        )

        val finalQuery =
            URLEncoder.encode(escapedQuery, StandardCharsets.UTF_8.toString())
        val finalUrl = StringBuilder()
        finalUrl.append(urlBase)
        finalUrl.append(finalQuery)
        val owner = getOwner()
        val finalOwner: Map<String, String> = mapOf(
            Constants.languageEnglish to owner,
            Constants.languageJapanese to owner
        )
        // The result keeps the unhyphenated query text, and only the link carries the escaped
        // form.
        return getAppSearchResult(actionableQuery, finalUrl.toString(), finalOwner)
    }

    override fun getTitles(): TreeMap<String, String> {
        val titles = TreeMap<String, String>()
        titles[Constants.languageEnglish] = "Dictionary"
        titles[Constants.languageJapanese] = "辞書"
        return titles
    }

    override fun getUuid(): UUID {
        return UUID.fromString("d54d4b9b-25bc-4e14-b53e-486f9f2743a7")
    }

    override fun getFirstAddedTimestamp(): Double {
        return 1768383616.0
    }
}
