/*
 * Builds a weighted list of sort rules from the app's chosen sort aspects, applies them to a
 * search, and then orders and trims the search's results. It gets its inputs over pub-sub. A
 * sort-aspect message rebuilds the rules. Language and geolocation messages are cached in fields
 * and also pushed into any matching rule that already exists. Because the cached values are read
 * whenever rules are built, these messages may arrive before or after the rules exist. sort runs
 * every rule on the search, flattens the grouped results, sorts them by ranking and keeps at most
 * maxResultCount of them.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.sort.SortAspect
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSortAspectsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSetUserPreferredLanguageMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class SortFrontEndProcessor : PubSubSubscriber {
    /**
     * mutableSetOf is insertion-ordered (a LinkedHashSet), so rules run in the order the aspects
     * were iterated when the rules were built.
     */
    private val sortAspectRules = mutableSetOf<SortAspectRule>()
    /**
     * Kept apart from the set so that a later language change can reach the live rule without
     * searching the set; the indexed-result and preferred-language fields below serve the same
     * purpose.
     */
    private var alphabeticSortAspectRule: AlphabeticSortAspectRule? = null
    private var indexedResultSortAspectRule: IndexedResultSortAspectRule? = null

    /**
     * English until a language message arrives; the value is copied into each language-aware rule
     * when that rule is created.
     */
    private var languageCode: String = SupportedLanguages.English.languageCode
    /**
     * Null until the geolocation message arrives; it is passed as-is, possibly null, to a newly
     * created indexed-result rule.
     */
    private var geolocationInfoProvider: GeolocationInfoProvider? = null
    private var preferredLanguageSortAspectRule: PreferredLanguageSortAspectRule? = null

    /**
     * This runs after the property initializers above, so every field holds its starting value
     * before the hub can deliver a message.
     */
    init {
        setUpSubscriptions()
    }

    /**
     * Rebuilds the rules from scratch; each aspect's weight is one tenth of the weight before it,
     * following the set's iteration order.
     */
    fun resetSortAspectRules(sortAspects: Set<SortAspect>) {
        sortAspectRules.clear()
        // Example: for aspects [Alphabetical, Newest, Bookmarks] the weights are 1,000,000, then
        // 100,000, then 10,000.
        var weight = 1_000_000.0
        for (sa in sortAspects) {
            when (sa) {
                SortAspect.Alphabetical -> {
                    alphabeticSortAspectRule = AlphabeticSortAspectRule(weight)
                    alphabeticSortAspectRule!!.setLanguageCode(this.languageCode)
                    sortAspectRules.add(alphabeticSortAspectRule!!)
                }

                SortAspect.Bookmarks -> {
                    sortAspectRules.add(BookmarkSortAspectRule(weight))
                }

                SortAspect.Language -> {
                    preferredLanguageSortAspectRule = PreferredLanguageSortAspectRule(weight)
                    preferredLanguageSortAspectRule!!.setLanguageCode(this.languageCode)
                    sortAspectRules.add(preferredLanguageSortAspectRule!!)
                }

                SortAspect.Newest -> {
                    sortAspectRules.add(NewestSortAspectRule(weight))
                }

                SortAspect.NameOverlap -> {
                    sortAspectRules.add(NameOverlapSortAspectRule(weight))
                }

                SortAspect.IndexedSearch -> {
                    indexedResultSortAspectRule = IndexedResultSortAspectRule(weight)
                    indexedResultSortAspectRule!!.setGeolocationInfoProvider(geolocationInfoProvider)
                    sortAspectRules.add(indexedResultSortAspectRule!!)
                }

                SortAspect.SiteApp -> {
                    sortAspectRules.add(SiteAppSortAspectRule(weight))
                }

                SortAspect.Unassigned -> {}
            }
            // The weight shrinks for every aspect, Unassigned included, so Unassigned still uses
            // up a step; [Unassigned, Newest] gives Newest a weight of 100,000.
            weight *= 0.1
        }
    }

    fun sort(search: Search) {
        // Every rule executes before any results are collected, so whatever the rules change on
        // the search is in place before the sort below.
        for (sar in sortAspectRules) {
            sar.execute(search)
        }

        // getResults is a map whose values are collections of results; they are merged into one
        // flat list, and the grouping is dropped.
        val preSort = mutableListOf<Result>()
        for (r in search.getResults().values) {
            preSort.addAll(r)
        }

        // Sorts ascending, so the lowest ranking comes first; sortedBy is stable, so equal
        // rankings keep their merged order.
        val postSort = preSort.sortedBy { it.ranking }
        val maxResultCount = search.maxResultCount
        // Example: 12 results with a maxResultCount of 10 keep the first 10, while 7 results are
        // stored whole.
        if (postSort.size > maxResultCount) {
            search.setSortedResults(postSort.subList(0, maxResultCount))
        } else {
            search.setSortedResults(postSort)
        }
    }

    // region PubSub

    companion object {
        /**
         * These are the three topics handled by this subscriber, and didReceive routes exactly
         * these.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appDidDetermineSortAspects,
            PubSubTopics.appDidSetUserPreferredLanguage,
            PubSubTopics.appDidPrepareGeolocationInfoProvider
        )
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> = topicsOfInterest

    /**
     * Returns true for the three handled topics and false for any other topic.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.appDidDetermineSortAspects -> {
                handleAppDidDetermineSortAspects(message)
                return true
            }

            PubSubTopics.appDidSetUserPreferredLanguage -> {
                handleAppDidSetUserPreferredLanguage(message)
                return true
            }

            PubSubTopics.appDidPrepareGeolocationInfoProvider -> {
                handleAppDidPrepareGeolocationInfoProvider(message)
                return true
            }
        }

        return false
    }

    private fun handleAppDidDetermineSortAspects(message: PubSubMessage) {
        // The cast assumes the hub pairs this topic with this message class; a mismatch throws
        // ClassCastException.
        val msg = message as PubSubAppDidDetermineSortAspectsMessage
        resetSortAspectRules(msg.sortAspects)
    }

    /**
     * Caches the code first so that rules built later pick it up, then updates the rules that
     * already exist.
     */
    private fun handleAppDidSetUserPreferredLanguage(message: PubSubMessage) {
        val msg = message as PubSubAppDidSetUserPreferredLanguageMessage
        this.languageCode = msg.languageCode

        // Both the alphabetic and the preferred-language rules are updated here.
        alphabeticSortAspectRule?.setLanguageCode(this.languageCode)
        preferredLanguageSortAspectRule?.setLanguageCode(this.languageCode)
    }

    /**
     * Follows the same pattern as the language handler: the provider is cached for future
     * indexed-result rules and forwarded to the current rule if there is one.
     */
    private fun handleAppDidPrepareGeolocationInfoProvider(message: PubSubMessage) {
        val msg = message as PubSubAppDidPrepareGeolocationInfoProviderMessage
        this.geolocationInfoProvider = msg.geolocationInfoProvider
        indexedResultSortAspectRule?.setGeolocationInfoProvider(msg.geolocationInfoProvider)
    }
    // endregion PubSub
}
