/*
 * Shared template for app-search processors. Subclasses supply the keywords, owner, license,
 * titles, identifier and timestamp, while this class decides whether a query applies and assembles
 * the result. The processors here call isServiceable first and, only when it passes, call
 * getAppSearchResult with the link they built.
 */
package net.peldenex.momijicore.processing.search.app

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

abstract class BaseAppSearchBackEndSearchProcessor {
    /**
     * Splits the query on ASCII, zenkaku and non-breaking spaces and accepts it when any term
     * equals a trigger or applicable keyword. For example, "tokyo map" gives ["tokyo", "map"] and
     * matches "map". A null query returns false.
     */
    fun isServiceable(searchCondition: Condition): Boolean {
        val queryTerms = SearchUtils.getSiteSearchCompatibleQuery(
            searchCondition,
            emptySet()
        )?.split(" ", Constants.zenkakuSpace, Constants.nonBreakingSpace) ?: return false
        var isTrigger = false
        for (keyword in (getTriggerKeywords() + getApplicableKeywords())) {
            if (queryTerms.contains(keyword)) {
                isTrigger = true
                break
            }
        }
        if (!isTrigger) {
            return false
        }
        return true
    }

    abstract fun getOwner(): String

    abstract fun getBaseLicense(): License

    abstract fun getTriggerKeywords(): Set<String>

    abstract fun getApplicableKeywords(): Set<String>

    abstract fun getResult(searchCondition: Condition, onBehalfOfId: String): AppSearchResult?

    abstract fun getTitles(): TreeMap<String, String>

    abstract fun getUuid(): UUID

    abstract fun getFirstAddedTimestamp(): Double

    /**
     * Collects the subclass's identifier, titles, license and first-added time, rounding the time
     * to minute precision, and passes the same fixed 0.0 and true for every processor.
     */
    protected fun getAppSearchResult(actionableQuery: String, url: String, owner: Map<String, String>): AppSearchResult {
        val finalUuid = getUuid()
        val finalTitle = getTitles()
        val finalTimestamp =
            DateTimeUtils.getMinutePrecisionTimestamp(getFirstAddedTimestamp())
        val finalLicense: License = getBaseLicense()
        return AppSearchResult(
            finalUuid,
            0.0,
            finalTitle,
            actionableQuery,
            url,
            ContentType.AppSearch,
            true,
            finalTimestamp,
            finalLicense,
            owner
        )
    }
}
