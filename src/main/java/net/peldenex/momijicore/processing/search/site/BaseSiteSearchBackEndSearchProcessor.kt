package net.peldenex.momijicore.processing.search.site

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.richsearch.models.Condition

/**
 * A processor to process a search by generating a query URL from the given search condition and other information ( ex.: site name ).
 */
abstract class BaseSiteSearchBackEndSearchProcessor {
    abstract fun getOwner(): String
    abstract fun getBaseLicense(): License
    abstract fun getTriggerKeywords(): Set<String>
    abstract fun getApplicableKeywords(): Set<String>
    abstract fun getTitles(): Map<String, String>
    abstract fun getUuid(): UUID
    abstract fun getFirstAddedTimestamp(): Double
    abstract fun getTermsUrls(): Map<String, String>?
    abstract fun getDonationUrl(): String?
    open fun requiresAccount(): Boolean {
        return false
    }

    abstract fun canUseFavicon(): Boolean

    /**
     * Process the supplied search condition into one or more search results.
     *
     * @params searchCondition a search condition to process
     * @params onBehalfOfId an id used to identify a user who requests this search
     */
    abstract fun getResult(
        searchCondition: Condition,
        onBehalfOfId: String
    ): SiteSearchResult?

    fun isServiceable(searchCondition: Condition): Boolean {
        // A null compatible query means the condition cannot become a site search, so no processor
        // serves it.
        val actualQuery = SearchUtils.getSiteSearchCompatibleQuery(searchCondition, setOf())
            ?: return false

        val siteSearchCompatibleQuery = actualQuery

        // Local variables
        var applicable = false

        // Split search query into words
        val queryParams = siteSearchCompatibleQuery.split(
            " ",
            Constants.zenkakuSpace,
            Constants.nonBreakingSpace
        )

        // Check for triggers
        for (word in this.getTriggerKeywords() + this.getApplicableKeywords()) {
            // Matching is whole-word and case-sensitive: "FDroid" or "apps" do not match, and a
            // keyword inside a longer word never counts.
            if (queryParams.contains(word)) {
                applicable = true
                break
            }
        }
        if (!applicable) return false
        return true
    }

    protected fun getSiteSearchResult(
        rawQuery: String,
        url: String,
        owner: Map<String, String>
    ): SiteSearchResult {
        // The ranking is always zero and isCurated always true; the title is copied into a sorted
        // map so key order is stable whatever map a subclass returns.
        return SiteSearchResult(
            uuid = this.getUuid(),
            ranking = 0.0,
            titles = TreeMap(getTitles()),
            actionableQuery = rawQuery,
            url = url,
            contentType = ContentType.SiteSearch,
            isCurated = true,
            firstAddedTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(this.getFirstAddedTimestamp()),
            license = this.getBaseLicense(),
            owner = owner,
            termsOfServiceUrls = this.getTermsUrls(),
            donationUrl = this.getDonationUrl(),
            canUseFavicon = this.canUseFavicon(),
            requiresAccount = this.requiresAccount()
        )
    }
}
