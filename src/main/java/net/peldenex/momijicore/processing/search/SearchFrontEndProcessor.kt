/*
 * Turns search requests from the pub-sub hub into finished, sorted searches. A parsed query is
 * registered in searchIdsToSearches and announced. Token-store, site and app result messages then
 * each report task completion and call lazyFinishSearch, which publishes the finish message and
 * unregisters the search once every result type is set. Token-store hits become bookmark,
 * location, web-page and calling-card results. The last three are filtered by the language,
 * objectionable-content and hidden-id sources, all four are filtered by the condition tree, and
 * their tags are counted. Empty bookmark and calling-card queries skip parsing: they go out as a
 * second hub message, run as tasks on innerExecThreadPool, and end in didPerform, which finishes
 * the search directly.
 */
package net.peldenex.momijicore.processing.search

import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.IndexVerificationDataSource
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.callingcards.BasicCallingCard
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.location.Geofence
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.LanguageSearchFilterDataSource
import net.peldenex.momijicore.models.search.ObjectionableContentSearchFilterDataSource
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.tags.CountedTag
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.processing.curated.CuratedDataManager
import net.peldenex.momijicore.processing.search.bookmarks.db.BookmarksDbManager
import net.peldenex.momijicore.processing.search.contracts.HideSearchResultIdDataSource
import net.peldenex.momijicore.processing.search.contracts.MaxResultCountDataSource
import net.peldenex.momijicore.processing.sorting.SortFrontEndProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteSearchTaskMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineRandomTagsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSearchTaskCountMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindAppSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindSiteSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindTokenStoreSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareHideSearchResultIdDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareMaxSearchResultsDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareObjectionableContentSearchFilterDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestCallingCardAssociatedWithUuidMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetAllBookmarksMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestGetCallingCardMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillBeginSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidOpenNewSearchMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.momijicore.utils.SearchUtils
import net.peldenex.profiler.profile
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.rakuda.RakudaTokenizer
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionCombination
import net.peldenex.richsearch.models.ConditionOperation
import net.peldenex.richsearch.models.ConditionType
import net.peldenex.richsearch.parsing.ConditionParser
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.models.TextEntry

/**
 * Plays four roles: hub subscriber, action performer for calling-card lookups by uuid (perform),
 * action callback for task output (didPerform), and source of modified-entry counts
 * (getEntryCountInRange).
 */
class SearchFrontEndProcessor(tokenStore: TokenStore): PubSubSubscriber, ActionPerformer, ActionCallback, IndexVerificationDataSource {
    companion object {

        /**
         * Every topic listed here needs a matching branch in didReceive. A listed topic without
         * one is answered with false and does nothing.
         */
        private val topicsOfInterestSet = setOf(
            PubSubTopics.appDidPrepareGeolocationInfoProvider,
            PubSubTopics.appDidPrepareLanguageSearchFilterDataSource,
            PubSubTopics.appDidPrepareObjectionableContentSearchFilterDataSource,
            PubSubTopics.appDidPrepareHideSearchResultIdDataSource,
            PubSubTopics.appDidPrepareMaxSearchResultsDataSource,
            PubSubTopics.appDidRequestSearch,
            PubSubTopics.appDidFindTokenStoreSearchResults,
            PubSubTopics.appDidFindSiteSearchResults,
            PubSubTopics.appDidFindAppSearchResults,
            PubSubTopics.userDidOpenNewSearch,
            PubSubTopics.appDidRequestGetAllBookmarks,
            PubSubTopics.appDidRequestGetCallingCard,
            PubSubTopics.appDidRequestCallingCardAssociatedWithUuid
        )
    }

    /**
     * A new provider message replaces this value, and it may become null again. assembleLocations
     * copies it into a local first, so one search uses a single provider throughout.
     */
    private var geolocationInfoProvider: GeolocationInfoProvider? = null
    /**
     * Holds the searches in flight, keyed by the search uuid string. Entries are added when a
     * request is accepted and removed only in finishSearch. Result handlers look a search up here
     * by the onBehalfOfId their message carries.
     */
    private val searchIdsToSearches = ConcurrentSkipListMap<String, Search>()
    /**
     * The same tokenizer instance is handed to both managers and is also used to split queries in
     * handleAppDidRequestSearch.
     */
    private val tokenizer = RakudaTokenizer()
    /**
     * Supplies the bookmarks stored for a token-store entry id, and random bookmark tags.
     */
    internal val bookmarksDbManager = BookmarksDbManager(tokenStore, tokenizer)
    /**
     * Supplies curated locations, web pages and calling cards, single lookups by uuid, random
     * tags, and the modified-entry counts summed in getEntryCountInRange.
     */
    internal val curatedDataManager = CuratedDataManager(tokenStore, tokenizer)
    private val sortFrontEndProcessor = SortFrontEndProcessor()
    /**
     * The four filter sources stay null until their prepare message arrives. Until then, assembly
     * uses fixed fallbacks: no language filter, 0.0 for every threshold, unrated content treated
     * as objectionable, no hidden ids, and a cap of 100 results.
     */
    private var languageSearchFilterDataSource: LanguageSearchFilterDataSource? = null
    private var objectionableContentSearchFilterDataSource: ObjectionableContentSearchFilterDataSource? = null
    private var hideSearchResultIdDataSource: HideSearchResultIdDataSource? = null
    private var maxResultCountDataSource: MaxResultCountDataSource? = null


    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field above
     * already exists when this processor joins the hub. Moving this block higher could let a
     * delivered message see uninitialized fields.
     */
    init {
        setUpSubscriptions()

    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterestSet
    }

    /**
     * Compares the topic against each known topic in turn and calls exactly one handler. It
     * returns true for the thirteen topics of interest and false for anything else.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic

        return if(topic == PubSubTopics.appDidPrepareGeolocationInfoProvider) {
            handleAppDidPrepareGeolocationInfoProvider(message)
            true
        } else if(topic == PubSubTopics.appDidPrepareLanguageSearchFilterDataSource) {
            handleAppDidPrepareLanguageSearchFilterDataSource(message)
            true
        } else if(topic == PubSubTopics.appDidPrepareObjectionableContentSearchFilterDataSource) {
            handleAppDidPrepareObjectionableContentSearchFilterDataSource(message)
            true
        } else if(topic == PubSubTopics.appDidPrepareHideSearchResultIdDataSource) {
            handleAppDidPrepareHideSearchResultIdDataSource(message)
            true
        } else if(topic == PubSubTopics.appDidPrepareMaxSearchResultsDataSource) {
            handleAppDidPrepareMaxSearchResultsDataSource(message)
            true
        } else if(topic == PubSubTopics.appDidRequestSearch) {
            handleAppDidRequestSearch(message)
            true
        } else if(topic == PubSubTopics.appDidFindTokenStoreSearchResults) {
            handleAppDidFindTokenStoreSearchResults(message)
            true
        } else if(topic == PubSubTopics.appDidFindSiteSearchResults) {
            handleAppDidFindSiteSearchResult(message)
            true
        } else if(topic == PubSubTopics.appDidFindAppSearchResults) {
            handleAppDidFindAppSearchResult(message)
            true
        } else if(topic == PubSubTopics.userDidOpenNewSearch) {
            handleUserDidOpenNewSearch(message)
            true
        } else if(topic == PubSubTopics.appDidRequestGetAllBookmarks) {
            handleAppDidRequestGetAllBookmarks(message)
            true
        } else if(topic == PubSubTopics.appDidRequestGetCallingCard) {
            handleAppDidRequestGetCallingCard(message)
            true
        } else if(topic == PubSubTopics.appDidRequestCallingCardAssociatedWithUuid) {
            handleAppDidRequestCallingCardAssociatedWithUuid(message)
            true
        } else {
            false
        }
    }

    /**
     * Reads no results from the message. It reports one finished task and then retries
     * lazyFinishSearch, which goes ahead only if the SiteSearch results are already set on the
     * search.
     */
    private fun handleAppDidFindSiteSearchResult(message: PubSubMessage) {
        message as PubSubAppDidFindSiteSearchResultsMessage
        // Throws NullPointerException when the message names no search. The app handler below does
        // the same.
        val onBehalfOfId = message.onBehalfOfId!!
        PubSubAppDidCompleteSearchTaskMessage(message.search).sendViaMainHub()
        lazyFinishSearch(onBehalfOfId)

    }

    /**
     * Does what the site handler does for app results: one completion message, then a finish
     * attempt that needs AppSearch results already set.
     */
    private fun handleAppDidFindAppSearchResult(message: PubSubMessage) {
        message as PubSubAppDidFindAppSearchResultsMessage
        val onBehalfOfId = message.onBehalfOfId!!
        PubSubAppDidCompleteSearchTaskMessage(message.search).sendViaMainHub()
        lazyFinishSearch(onBehalfOfId)
    }

    /**
     * Sends five task-completion messages per call: one after looking up the search, and one after
     * each of the four assembly steps. It throws if the search is no longer registered, for
     * example after it has already finished.
     */
    private fun handleAppDidFindTokenStoreSearchResults(message: PubSubMessage) {
        val callerName = "token-store-process-search-results"
        profile(callerName) {
            message as PubSubAppDidFindTokenStoreSearchResultsMessage
            val onBehalfOfId = message.onBehalfOfId!!
            val searchResults = message.searchResults
            println("handleAppDidFindTokenStoreSearchResults - ${searchResults.size} search results")

            // The search, from which this event was triggered, has a search condition
            // which should be used to filter these results further.
            val search = searchIdsToSearches[onBehalfOfId]!!

            // Search results have not been processed yet. They just represent entries found in the index
            // that match the search criteria and the search condition. Let's create the
            // individual report sets...

            PubSubAppDidCompleteSearchTaskMessage(search).sendViaMainHub()
            // Throws when the search has no condition. Only the parsed-query path in
            // handleAppDidRequestSearch sets one; the empty bookmark and calling-card paths do
            // not.
            val condition = search.searchCondition!!

            // Each assembly result is kept in a var so it can be written inside its profile block
            // and read after it.
            var bookmarkWebResults: List<WebResult> = emptyList()
            profile("assembleBookmarks") {
                bookmarkWebResults = assembleBookmarks(searchResults, condition)
                PubSubAppDidCompleteSearchTaskMessage(search).sendViaMainHub()
            }

            var locationResults: List<LocationResult> = emptyList()
            profile("assembleLocations") {
                locationResults = assembleLocations(searchResults, condition)
                PubSubAppDidCompleteSearchTaskMessage(search).sendViaMainHub()
            }

            var webPageResults: List<WebResult> = emptyList()
            profile("assembleWebPages") {
                webPageResults = assembleWebPages(searchResults, condition)
                PubSubAppDidCompleteSearchTaskMessage(search).sendViaMainHub()
            }

            // Must run after web pages and locations, because the curated store gets both finished
            // result lists when it selects calling cards.
            var callingCardResults: List<CallingCardResult> = emptyList()
            profile("assembleCallingCards") {
                callingCardResults = assembleCallingCards(searchResults, webPageResults, locationResults, condition)
                PubSubAppDidCompleteSearchTaskMessage(search).sendViaMainHub()
            }

            // collect tags in results
            val tagsToCounts = TreeMap<String, Int>()

            // The tag list is cleared and rebuilt from this batch alone, so tags from any earlier
            // delivery for the same search are dropped.
            val availableTags = search.availableTags
            availableTags.clear()
            // Tags equal to a value the condition searches for positively are skipped. When the
            // root operation is False, isInCondition returns null, which is not true, so no tag is
            // skipped.
            for(bookmarkWebResult in bookmarkWebResults) {
                for(tag in bookmarkWebResult.tags) {
                    if(isInCondition(tag, condition) == true) {
                        continue
                    }
                    // Each occurrence adds one, summed over all four lists. A tag on two bookmarks
                    // and one web page ends with a count of 3.
                    var currVal = tagsToCounts.getOrDefault(tag, 0)
                    currVal++
                    tagsToCounts[tag] = currVal
                }
            }

            for(locationResult in locationResults) {
                for(tag in locationResult.tags) {
                    if(isInCondition(tag, condition) == true) {
                        continue
                    }
                    var currVal = tagsToCounts.getOrDefault(tag, 0)
                    currVal++
                    tagsToCounts[tag] = currVal
                }
            }

            for(webPageResult in webPageResults) {
                for(tag in webPageResult.tags) {
                    if(isInCondition(tag, condition) == true) {
                        continue
                    }
                    var currVal = tagsToCounts.getOrDefault(tag, 0)
                    currVal++
                    tagsToCounts[tag] = currVal
                }
            }

            for(callingCardResult in callingCardResults) {
                for(tag in callingCardResult.tags) {
                    if(isInCondition(tag, condition) == true) {
                        continue
                    }
                    var currVal = tagsToCounts.getOrDefault(tag, 0)
                    currVal++
                    tagsToCounts[tag] =  currVal
                }
            }

            // TreeMap keys come back in ascending natural String order, so tags are added
            // alphabetically. Counts {b=2, a=1} add a first, with count 1, then b with count 2.
            if(tagsToCounts.isNotEmpty()) {
                for(tag in tagsToCounts.keys) {
                    val countedTag = CountedTag(1, tag, tag, tagsToCounts[tag]!!)
                    availableTags.add(countedTag)
                }
            }


            search.setResults(ResultType.Web, bookmarkWebResults)
            search.setResults(ResultType.Web, webPageResults)
            // Setting these types, even to empty lists, is what stops lazyFinishSearch from
            // waiting for them.
            search.setResults(ResultType.Location, locationResults)
            search.setResults(ResultType.CallingCard, callingCardResults)

            // Finishes here if the site and app results were set earlier. Otherwise a later
            // handler's call to lazyFinishSearch finishes the search.
            lazyFinishSearch(onBehalfOfId)
        }
    }

    /**
     * Builds one WebResult per bookmark with no condition filter, for the list-all path in
     * didPerform. Each result gets score 0.0 and its title under an empty key. All results share
     * one empty objectionable-content map and the license with id 0; the !! throws if the factory
     * has no license for that id.
     */
    private fun assembleAllBookmarks(allBookmarks: List<Bookmark>): List<WebResult> {
        val results = ArrayList<WebResult>()

        val objectionableContent = TreeMap<String, Double>()
        val noLicense = LicenseFactory.getLicenseById(0)!!

        for (bookmark in allBookmarks) {
            val titles = TreeMap<String, String>()
            titles[""] = bookmark.title

            val tags = LinkedHashSet<String>()
            tags.addAll(bookmark.tags)

            val result = WebResult(bookmark.uuid!!, 0.0, titles, bookmark.url, tags,
                objectionableContent, null, false, bookmark.isPrivate, bookmark.addedTimestamp, bookmark.lastModifiedTimestamp,
                Constants.unixMidnight.toInt(), noLicense, false)

            results.add(result)
        }

        return results
    }

    /**
     * Looks up the bookmarks for each hit's entry id and collects them in a TreeSet. Two hits that
     * resolve to the same bookmark, as judged by Bookmark's ordering, yield one result. Each
     * bookmark is then converted as in assembleAllBookmarks and kept only if the condition tree
     * accepts it.
     */
    private fun assembleBookmarks(searchResults: List<TextEntry>, condition: Condition): List<WebResult>
    {
        val results = ArrayList<WebResult>()

        val allBookmarks = TreeSet<Bookmark>()

        for (searchResult in searchResults) {
            val entryId = searchResult.entryId

            val bookmarks = bookmarksDbManager.getBookmarks(entryId)

            if (!bookmarks.isEmpty()) {
                allBookmarks.addAll(bookmarks)
            }
        }

        val objectionableContent = TreeMap<String, Double>()
        val noLicense = LicenseFactory.getLicenseById(0)!!

        for (bookmark in allBookmarks) {
            val titles = TreeMap<String, String>()
            titles[""] = bookmark.title

            val tags = LinkedHashSet<String>()
            tags.addAll(bookmark.tags)

            val result = WebResult(bookmark.uuid!!, 0.0, titles, bookmark.url, tags,
                objectionableContent, null, false, bookmark.isPrivate, bookmark.addedTimestamp, bookmark.lastModifiedTimestamp,
            Constants.unixMidnight.toInt(), noLicense, false)

            val complied = applyConditionToResult(condition, result)
            if (complied) {
                results.add(result)
            }
        }

        return results
    }

    /**
     * Returns an empty list at once when there are no hits, skipping every data-source query.
     * Otherwise it groups hits by entry type and asks the curated store, passing the optional
     * geofence, hidden ids and languages. It then re-checks title languages, converts each
     * location and applies the condition.
     */
    private fun assembleLocations(searchResults: List<TextEntry>, condition: Condition): List<LocationResult> {
        val results = ArrayList<LocationResult>()

        if (searchResults.isEmpty()) {
            return results
        }

        val geolocationInfoProvider = this.geolocationInfoProvider

        // A geofence is built only when three things hold: the provider has a distance, the
        // condition contains a proximity term outside any negated branch, and both coordinates are
        // known. Otherwise null is passed and the store gets no position limit.
        var geofence: Geofence? = null
        val geofenceDistance =  geolocationInfoProvider?.geofenceDistance
        if (geofenceDistance != null) {
            if (isWarrantingGeofence(condition)) {
                val latitude = geolocationInfoProvider?.latitude
                val longitude = geolocationInfoProvider?.longitude
                if (latitude != null && longitude != null) {
                    geofence = Geofence(latitude, longitude, geofenceDistance)
                }
            }
        }

        val languageSearchFilterDataSource = this.languageSearchFilterDataSource
        val includedLanguages = languageSearchFilterDataSource?.getIncludedLanguages()

        val hideSearchResultIdDataSource = this.hideSearchResultIdDataSource
        val filterOutIds = hideSearchResultIdDataSource?.getSearchResultIdsToHide() ?: emptySet()

        // Only title and tag hits reach the location lookup. A hit of any other type finds no list
        // under its key, and the ?. call below skips it.
        val entryTypesToIds =  TreeMap<Int, ArrayList<Int>>()
        entryTypesToIds[TokenEntryTypes.Title.type] = ArrayList()
        entryTypesToIds[TokenEntryTypes.Tag.type] = ArrayList()

        for (searchResult in searchResults) {
            val type = searchResult.type
            val entryId = searchResult.entryId

            val ary = entryTypesToIds[type]
            ary?.add(entryId)
        }

        val allLocations = TreeSet<Location>()
        val locations = curatedDataManager.getLocations(entryTypesToIds, geofence, filterOutIds, includedLanguages)

        // With no language filter, every returned location is kept. Otherwise a location stays
        // only if at least one title key is an included language. Titles {x, y} with {y} included
        // leave {x} after minus: 1 < 2, so it is kept. Titles {z} leave {z}: 1 == 1, dropped. No
        // titles gives 0 < 0, dropped.
        if(includedLanguages == null) {
            if (!locations.isEmpty()) {
                allLocations.addAll(locations)
            }
        } else {
            for(location in locations) {
                val locationTitlesLanguageKeys = location.titles.keys.minus(includedLanguages)
                if(locationTitlesLanguageKeys.size < location.titles.keys.size) {
                    allLocations.add(location)
                }
            }
        }

        // Used for any location whose licenseId LicenseFactory does not know. The !! throws if the
        // factory has no license for this id.
        val defaultLicense = LicenseFactory.getLicenseById(LicenseFactory.LicenseIdOpenDatabaseLicenseV1)!!
        // Every location result gets this same owner map, with both language keys naming the same
        // organization constant.
        val defaultOwner: Map<String,String> = mapOf(
            Constants.languageEnglish to Constants.organizationNameOpenStreetMapFoundation,
            Constants.languageJapanese to Constants.organizationNameOpenStreetMapFoundation
            )

        for (location in allLocations) {
            val titles = TreeMap(location.titles)

            val tags = LinkedHashSet<String>()
            tags.addAll(location.tags)

            var objectionableContent: TreeMap<String, Double>? = null
            val license = LicenseFactory.getLicenseById(location.licenseId) ?: defaultLicense
            val owner = defaultOwner

            // Score starts at 0.0, and titles are copied into a new TreeMap built from the
            // location's titles.
            val result = LocationResult(location.uuid, 0.0, titles, tags, location.latitude,
                location.longitude, ContentType.GenericLocation, true, location.firstAddedTimestamp,
                location.lastModifiedTimestamp, location.removedTimestamp, license, location.isAssociatedToCallingCard,
                owner)

            // This runs after all store-side filtering, so it can only narrow what the curated
            // store returned.
            val complied = applyConditionToResult(condition, result)
            if (complied) {
                results.add(result)
            }
        }

        return results
    }

    /**
     * Follows the same pipeline as assembleLocations, but uses title, url and tag hits and
     * objectionable-content thresholds, and has no geofence. There is no early return on empty
     * hits, so the data sources are always queried.
     */
    private fun assembleWebPages(searchResults: List<TextEntry>, condition: Condition): List<WebResult> {
        val results = ArrayList<WebResult>()

        val languageSearchFilterDataSource = this.languageSearchFilterDataSource
        val includedLanguages = languageSearchFilterDataSource?.getIncludedLanguages()

        val objectionableContentSearchFilterDataSource = this.objectionableContentSearchFilterDataSource
        // Each threshold falls back to 0.0 while no filter source is set. The map goes to the
        // curated store exactly as built here.
        val objectionableContentThresholdMap: Map<String,Double> = mapOf(
            "dis" to (objectionableContentSearchFilterDataSource?.getDiscriminationThreshold() ?: 0.0),
            "nar" to (objectionableContentSearchFilterDataSource?.getNarcoticsThreshold() ?: 0.0),
            "pro" to (objectionableContentSearchFilterDataSource?.getProfanityThreshold() ?: 0.0),
            "sex" to (objectionableContentSearchFilterDataSource?.getSexualThreshold() ?: 0.0),
            "sub" to (objectionableContentSearchFilterDataSource?.getSubstanceUseThreshold() ?: 0.0),
            "vio" to (objectionableContentSearchFilterDataSource?.getViolenceThreshold() ?: 0.0),
        )
        // With no filter source, unrated pages are treated as objectionable.
        val treatUnratedSearchResultsAsObjectionable = objectionableContentSearchFilterDataSource?.getTreatUnratedSearchResultsAsObjectionable() ?: true

        val allWebPages = TreeSet<WebPage>()

        val entryTypesToIds =  TreeMap<Int, ArrayList<Int>>()
        entryTypesToIds[TokenEntryTypes.Title.type] = ArrayList()
        entryTypesToIds[TokenEntryTypes.Url.type] = ArrayList()
        entryTypesToIds[TokenEntryTypes.Tag.type] = ArrayList()

        for (searchResult in searchResults) {
            val type = searchResult.type
            val entryId = searchResult.entryId

            val ary = entryTypesToIds[type]
            ary?.add(entryId)
        }

        val hideSearchResultIdDataSource = this.hideSearchResultIdDataSource
        val filterOutIds = hideSearchResultIdDataSource?.getSearchResultIdsToHide() ?: emptySet()

        val webPages = curatedDataManager.getWebPages(entryTypesToIds, objectionableContentThresholdMap, treatUnratedSearchResultsAsObjectionable, filterOutIds, includedLanguages)

        // Same title-language rule as for locations: a page stays only if at least one title key
        // is an included language.
        if(includedLanguages == null) {
            if (!webPages.isEmpty()) {
                allWebPages.addAll(webPages)
            }
        } else {
            for(webPage in webPages) {
                val webPageTitlesLanguageKeys = webPage.titles.keys.minus(includedLanguages)
                if(webPageTitlesLanguageKeys.size < webPage.titles.keys.size) {
                    allWebPages.add(webPage)
                }
            }
        }

        val noLicense = LicenseFactory.getLicenseById(0)!!

        for (webPage in allWebPages) {

            // An unknown licenseId falls back to the license with id 0 instead of failing.
            val license = LicenseFactory.getLicenseById(webPage.licenseId) ?: noLicense

            val result = WebResult(webPage.uuid, 0.0, webPage.titles, webPage.url, webPage.tags,
                webPage.objectionableContentRatings, null, true, false,
                webPage.firstAddedTimestamp, webPage.lastModifiedTimestamp, webPage.removedTimestamp,
                license, webPage.isAssociatedToCallingCard)

            // A page returned by the curated store is still dropped here if the condition tree
            // rejects its text.
            val complied = applyConditionToResult(condition, result)
            if (complied) {
                results.add(result)
            }
        }

        return results
    }

    /**
     * Needs the web-page and location results already built, because the curated store receives
     * both lists along with the filters. Cards then pass a language check on their home-page keys,
     * get their home pages and main locations filled in, and are kept only if the condition
     * accepts them.
     */
    private fun assembleCallingCards(searchResults: List<TextEntry>, webPageResults: List<WebResult>, locationResults: List<LocationResult>, condition: Condition): List<CallingCardResult> {
        val results = ArrayList<CallingCardResult>()

        val languageSearchFilterDataSource = this.languageSearchFilterDataSource
        val includedLanguages = languageSearchFilterDataSource?.getIncludedLanguages()

        val objectionableContentSearchFilterDataSource = this.objectionableContentSearchFilterDataSource
        val objectionableContentThresholdMap: Map<String,Double> = mapOf(
            "dis" to (objectionableContentSearchFilterDataSource?.getDiscriminationThreshold() ?: 0.0),
            "nar" to (objectionableContentSearchFilterDataSource?.getNarcoticsThreshold() ?: 0.0),
            "pro" to (objectionableContentSearchFilterDataSource?.getProfanityThreshold() ?: 0.0),
            "sex" to (objectionableContentSearchFilterDataSource?.getSexualThreshold() ?: 0.0),
            "sub" to (objectionableContentSearchFilterDataSource?.getSubstanceUseThreshold() ?: 0.0),
            "vio" to (objectionableContentSearchFilterDataSource?.getViolenceThreshold() ?: 0.0),
        )
        val treatUnratedSearchResultsAsObjectionable = objectionableContentSearchFilterDataSource?.getTreatUnratedSearchResultsAsObjectionable() ?: true

        val allCallingCards = TreeSet<CallingCard>()

        val entryTypesToIds =  TreeMap<Int, ArrayList<Int>>()
        entryTypesToIds[TokenEntryTypes.Title.type] = ArrayList()
        entryTypesToIds[TokenEntryTypes.Url.type] = ArrayList()
        entryTypesToIds[TokenEntryTypes.Tag.type] = ArrayList()

        for (searchResult in searchResults) {
            val type = searchResult.type
            val entryId = searchResult.entryId

            val ary = entryTypesToIds[type]
            ary?.add(entryId)
        }

        val hideSearchResultIdDataSource = this.hideSearchResultIdDataSource
        val filterOutIds = hideSearchResultIdDataSource?.getSearchResultIdsToHide() ?: emptySet()

        val callingCards = curatedDataManager.getCallingCards(entryTypesToIds, webPageResults, locationResults, objectionableContentThresholdMap, treatUnratedSearchResultsAsObjectionable, filterOutIds, includedLanguages)

        // Here the language rule looks at the home-page map keys, not titles. A card whose home
        // pages are keyed only by excluded languages is dropped. A returned card that is neither
        // Basic nor Full is also dropped under a language filter, but without one it reaches the
        // throw below.
        if(includedLanguages == null) {
            if (!callingCards.isEmpty()) {
                allCallingCards.addAll(callingCards)
            }
        } else {
            for(callingCard in callingCards) {
                if(callingCard is BasicCallingCard) {
                    val homePageLinkLanguageKeys = callingCard.getHomePageUuid().keys.minus(includedLanguages)
                    if(homePageLinkLanguageKeys.size < callingCard.getHomePageUuid().keys.size) {
                        allCallingCards.add(callingCard)
                    }
                } else if(callingCard is FullCallingCard) {
                    val homePageLinkLanguageKeys = callingCard.getHomePageUuid().keys.minus(includedLanguages)
                    if(homePageLinkLanguageKeys.size < callingCard.getHomePageUuid().keys.size) {
                        allCallingCards.add(callingCard)
                    }
                }
            }
        }

        for (callingCard in allCallingCards) {

            val favicon: Map<String, String>
            var homePageUuid: Map<String, UUID>
            var mainLocationUuid: Map<String, UUID>
            val homePage = TreeMap<String, WebPage>()
            val mainLocation = TreeMap<String, Location>()
            val aboutText: Map<String, String>
            val images: Map<String, ThreeList<FullCallingCardImage>>
            var objectionableContent: TreeMap<String, Map<String, Double>>

            // Basic cards carry only home-page uuids, and every other field is set empty. Any
            // other CallingCard subtype throws IllegalArgumentException, which propagates out of
            // this method and out of the token-store handler.
            if(callingCard is BasicCallingCard) {
                favicon = emptyMap()
                homePageUuid = callingCard.getHomePageUuid()
                mainLocationUuid = emptyMap()
                aboutText = emptyMap()
                images = emptyMap()
            } else if(callingCard is FullCallingCard) {
                favicon = callingCard.favicon
                homePageUuid = callingCard.getHomePageUuid()
                mainLocationUuid = callingCard.mainLocationUuid
                aboutText = callingCard.getAboutText()
                images = callingCard.images
            } else {
                throw IllegalArgumentException()
            }

            // Home-page and main-location uuids are resolved per language. A uuid the store cannot
            // find is left out, so homePage may hold fewer languages than homePageUuid.
            for(entry in homePageUuid.entries) {
                val languageCode = entry.key
                val uuid = entry.value
                val webPage = curatedDataManager.getWebPage(uuid.toString())
                if (webPage != null) {
                    homePage[languageCode] = webPage
                }
            }

            for(entry in mainLocationUuid.entries) {
                val languageCode = entry.key
                val uuid = entry.value
                val location = curatedDataManager.getLocation(uuid.toString())
                if (location != null) {
                    mainLocation[languageCode] = location
                }
            }

            // Only Full cards carry ratings; Basic cards get an empty map.
            objectionableContent = TreeMap()
            if(callingCard is FullCallingCard) {
                objectionableContent = callingCard.objectionableContentRatings
            }

            val result = CallingCardResult(this,
                callingCard.uuid,
                0.0,
                callingCard.edition,
                callingCard.customerName,
                callingCard.callingCardCustomerTier,
                favicon,
                homePage,
                mainLocation,
                aboutText,
                images,
                objectionableContent,
                callingCard.firstAddedTimestamp,
                callingCard.lastModifiedTimestamp,
                callingCard.removedTimestamp)

            val complied = applyConditionToResult(condition, result)
            if (complied) {
                results.add(result)
            }
        }

        return results
    }

    /**
     * Evaluates a condition tree against one web result. The children of a compound node are
     * evaluated left to right, each receiving the previous sibling's result, and the node's
     * outcome is the result of its last child, inverted when the node is negated. An And child short-circuits to false once the
     * previous sibling was false; an Or child short-circuits to true once the previous sibling
     * was true, so it fails only when both it and the previous sibling fail.
     */
    private fun applyConditionToResult(condition: Condition, toWebResult: WebResult, previousEvaluation: Boolean? = null): Boolean {
        if(condition.combination == ConditionCombination.And &&
            previousEvaluation == false) {
            return false
        }
        if(condition.combination == ConditionCombination.Or &&
            previousEvaluation == true) {
            return true
        }

        // A False operation inverts the expectation, so a leaf or group passes when the text test
        // does not hold for the result.
        var expectation = true
        // Stays null for a ConditionType not listed below. Null never equals the expectation, so
        // such a leaf fails.
        var evaluation: Boolean? = null

        if(condition.operation == ConditionOperation.False) {
            expectation = false
        }

        val value: String? = condition.value
        // A non-empty value marks a leaf. A null or empty value marks a group, whose children
        // decide the result.
        if(value != null && value.isNotEmpty()) {
            if (condition.type == ConditionType.Contains) {
                evaluation = toWebResult.containsText(value)
            } else if (condition.type == ConditionType.Matches) {
                evaluation = toWebResult.matchesText(value)
            } else if (condition.type == ConditionType.BeginsWith) {
                evaluation = toWebResult.beginsWithText(value)
            } else if (condition.type == ConditionType.EndsWith) {
                evaluation = toWebResult.endsWithText(value)
            }

            if(condition.combination == ConditionCombination.And) {
                if(evaluation != expectation) {
                    return false
                }
            } else if(condition.combination == ConditionCombination.Or) {
                if(evaluation != expectation) {
                    if(previousEvaluation == false) {
                        return false
                    }
                }
            }

            return evaluation == expectation

        } else {
            // dealing with a compound condition
            var previousChildEvaluation: Boolean? = null
            // Example: the group has children x and y, where y is an And. If x is true and y tests
            // false, x sees previous null and returns true, then y returns false, so the group is
            // false. If y is an Or instead, y sees previous true and returns true without testing.
            for (childCondition in condition.children) {
                val childEvaluation  = applyConditionToResult(childCondition, toWebResult, previousChildEvaluation)
                previousChildEvaluation = childEvaluation
            }

            // A compound node with no children yields null from the loop and therefore false; a
            // negated group passes when its children do not.
            return (previousChildEvaluation == true) == expectation
        }
    }

    /**
     * Evaluates like the web-result version, with one difference: a leaf whose value is a
     * proximity term passes outright. It passes even under a False operation and even when no
     * geofence was built.
     */
    private fun applyConditionToResult(condition: Condition, toLocationResult: LocationResult, previousEvaluation: Boolean? = null): Boolean {
        if(condition.combination == ConditionCombination.And &&
            previousEvaluation == false) {
            return false
        }
        if(condition.combination == ConditionCombination.Or &&
            previousEvaluation == true) {
            return true
        }

        var expectation = true
        var evaluation: Boolean? = null

        if(condition.operation == ConditionOperation.False) {
            expectation = false
        }

        val value: String? = condition.value
        if(value != null && value.isNotEmpty()) {

            val proximityRelatedSearchTerms = SearchUtils.proximityRelatedSearchTerms

            if (proximityRelatedSearchTerms.contains(value)) {
                // proximity terms are handled by the geofence
                return true
            } else {
                if (condition.type == ConditionType.Contains) {
                    evaluation = toLocationResult.containsText(value)
                } else if (condition.type == ConditionType.Matches) {
                    evaluation = toLocationResult.matchesText(value)
                } else if (condition.type == ConditionType.BeginsWith) {
                    evaluation = toLocationResult.beginsWithText(value)
                } else if (condition.type == ConditionType.EndsWith) {
                    evaluation = toLocationResult.endsWithText(value)
                }

                if (condition.combination == ConditionCombination.And) {
                    if (evaluation != expectation) {
                        return false
                    }
                } else if (condition.combination == ConditionCombination.Or) {
                    if (evaluation != expectation) {
                        if (previousEvaluation == false) {
                            return false
                        }
                    }
                }
            }

            return evaluation == expectation

        } else {
            // dealing with a compound condition
            var previousChildEvaluation: Boolean? = null
            for (childCondition in condition.children) {
                val childEvaluation  = applyConditionToResult(childCondition, toLocationResult, previousChildEvaluation)
                previousChildEvaluation = childEvaluation
            }

            return (previousChildEvaluation == true) == expectation
        }
    }

    /**
     * Same rules as the web-result version, applied to calling-card text.
     */
    private fun applyConditionToResult(condition: Condition, toCallingCardResult: CallingCardResult, previousEvaluation: Boolean? = null): Boolean {
        if(condition.combination == ConditionCombination.And &&
            previousEvaluation == false) {
            return false
        }
        if(condition.combination == ConditionCombination.Or &&
            previousEvaluation == true) {
            return true
        }

        var expectation = true
        var evaluation: Boolean? = null

        if(condition.operation == ConditionOperation.False) {
            expectation = false
        }

        val value: String? = condition.value
        if(value != null && value.isNotEmpty()) {
            if (condition.type == ConditionType.Contains) {
                evaluation = toCallingCardResult.containsText(value)
            } else if (condition.type == ConditionType.Matches) {
                evaluation = toCallingCardResult.matchesText(value)
            } else if (condition.type == ConditionType.BeginsWith) {
                evaluation = toCallingCardResult.beginsWithText(value)
            } else if (condition.type == ConditionType.EndsWith) {
                evaluation = toCallingCardResult.endsWithText(value)
            }

            if(condition.combination == ConditionCombination.And) {
                if(evaluation != expectation) {
                    return false
                }
            } else if(condition.combination == ConditionCombination.Or) {
                if(evaluation != expectation) {
                    if(previousEvaluation == false) {
                        return false
                    }
                }
            }

            return evaluation == expectation

        } else {
            // dealing with a compound condition
            var previousChildEvaluation: Boolean? = null
            for (childCondition in condition.children) {
                val childEvaluation  = applyConditionToResult(childCondition, toCallingCardResult, previousChildEvaluation)
                previousChildEvaluation = childEvaluation
            }

            return (previousChildEvaluation == true) == expectation
        }
    }


    /**
     * True when some path through non-negated nodes reaches a leaf whose value is a proximity
     * term.
     */
    private fun isWarrantingGeofence(condition: Condition): Boolean {
        val proximityRelatedSearchTerms = SearchUtils.proximityRelatedSearchTerms
        val result = isConditionContainingProximityRelatedSearchTerms(condition, proximityRelatedSearchTerms)
        return result
    }

    private fun isConditionContainingProximityRelatedSearchTerms(condition: Condition, proximityRelatedSearchTerms: Set<String>): Boolean {
        // A False node ends the check for its whole branch, so a proximity term under negation
        // never produces a geofence.
        if(condition.operation == ConditionOperation.False) {
            return false
        }

        val value: String? = condition.value
        if(value != null && value.isNotEmpty()) {
            if (proximityRelatedSearchTerms.contains(value)) {
                return true
            }
        } else {
            // dealing with a compound condition
            for (childCondition in condition.children) {
                val childEvaluation  = isConditionContainingProximityRelatedSearchTerms(childCondition, proximityRelatedSearchTerms)
                if(childEvaluation) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each geolocation provider published replaces the one before, and a null one (location
     * turned off) takes it away. The other data-source handlers keep the first instance they
     * receive and ignore later ones. This handler is synchronized, but the max-result handler
     * below is not.
     */
    @Synchronized
    private fun handleAppDidPrepareGeolocationInfoProvider(message: PubSubMessage) {
        message as PubSubAppDidPrepareGeolocationInfoProviderMessage

        geolocationInfoProvider = message.geolocationInfoProvider
    }

    @Synchronized
    private fun handleAppDidPrepareLanguageSearchFilterDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage

        if(languageSearchFilterDataSource == null) {
            languageSearchFilterDataSource = message.languageSearchFilterDataSource
        }
    }

    @Synchronized
    private fun handleAppDidPrepareObjectionableContentSearchFilterDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareObjectionableContentSearchFilterDataSourceMessage

        if(objectionableContentSearchFilterDataSource == null) {
            objectionableContentSearchFilterDataSource = message.objectionableContentSearchFilterDataSource
        }
    }

    @Synchronized
    private fun handleAppDidPrepareHideSearchResultIdDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareHideSearchResultIdDataSourceMessage

        if(hideSearchResultIdDataSource == null) {
            hideSearchResultIdDataSource = message.dataSource
        }
    }

    private fun handleAppDidPrepareMaxSearchResultsDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareMaxSearchResultsDataSourceMessage

        if(maxResultCountDataSource == null) {
            maxResultCountDataSource = message.dataSource
        }
    }

    /**
     * Resets the results, then takes one of three paths: an empty all-bookmarks query, an empty
     * calling-card query, or a parsed query. On the first two paths a search is registered and
     * sent on only if the message has an onBehalfOfId; without one, nothing more happens.
     */
    private fun handleAppDidRequestSearch(message: PubSubMessage) {
        message as PubSubAppDidRequestSearchMessage

        val search = message.search
        search.resetResults()

        val query = search.searchCriteria

        val isForAllBookmarks = search.isForAllBookmarks
        val isForCallingCard = search.isForCallingCard

        if(isForAllBookmarks && query.isEmpty()) {
            // Listing all bookmarks removes the result cap.
            search.maxResultCount = Int.MAX_VALUE
            val onBehalfOfId = message.onBehalfOfId
            if(onBehalfOfId != null) {
                // register so these can be used to build the bookmark result once all bookmark results are available
                searchIdsToSearches[search.uuid.toString()] = search
                // didPerform later finishes this search through finishSearch. finishSearch
                // publishes the finish message only if the search is registered under this same
                // uuid string.
                PubSubAppDidRequestGetAllBookmarksMessage(this, "", search).sendViaMainHub()
            }

        } else if(isForCallingCard && query.isEmpty()) {
            val onBehalfOfId = message.onBehalfOfId
            if(onBehalfOfId != null) {
                searchIdsToSearches[search.uuid.toString()] = search // register
                // Same registration rule as the bookmark path. The card task's output is handled
                // in didPerform.
                PubSubAppDidRequestGetCallingCardMessage(this, search).sendViaMainHub()

            }

        } else {
            // The tokens are joined with single spaces before parsing, so the parser sees the
            // tokenizer's split rather than the raw query text.
            val tokens = tokenizer.tokenize(query, false, false)
            val tokenizedQuery = tokens.joinToString(" ")

            val conditionParser = ConditionParser()
            val condition = conditionParser.parse(tokenizedQuery)

            // Search must contain a condition that also contains a true value
            // (recursively, if necessary), at least once
            if(!hasPositiveCondition(condition)) {
                // A rejected query is never registered. The failure topic goes out, and then the
                // search is finished at once.
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailSearchConditionValidation)
                PubSubAppDidFinishSearchMessage(search).sendViaMainHub()
                return
            }

            search.searchCondition = condition
            // Falls back to 100 results while no max-result source has been published.
            val maxResultCount = maxResultCountDataSource?.getMaxResultCount() ?: 100
            search.maxResultCount = maxResultCount

            val onBehalfOfId = message.onBehalfOfId
            if (onBehalfOfId != null) {
                // register the search so that tasks performed against search indexes can be properly handled
                // whenever results are delivered to the front-end processor
                searchIdsToSearches[search.uuid.toString()] = search

                PubSubAppWillBeginSearchMessage(search).sendViaMainHub()
                // The task count goes out before any result arrives. Completions then come from
                // the token-store handler, five per call, and from the site and app handlers, one
                // each.
                PubSubAppDidDetermineSearchTaskCountMessage(search, 7).sendViaMainHub()
            }
        }
    }

    /**
     * A randomTagMaxCount of zero or less sends nothing.
     */
    private fun handleUserDidOpenNewSearch(message: PubSubMessage) {
        message as PubSubUserDidOpenNewSearchMessage

        val maxCount = message.randomTagMaxCount
        if(maxCount > 0) {
            val tags = getRandomTags(maxCount)
            PubSubAppDidDetermineRandomTagsMessage(message.search, tags).sendViaMainHub()
        }
    }

    /**
     * The lookup runs as a task on innerExecThreadPool, so the thread delivering this message only
     * submits the task and returns.
     */
    private fun handleAppDidRequestGetAllBookmarks(message: PubSubMessage) {
        message as PubSubAppDidRequestGetAllBookmarksMessage
        val callback = message.callback
        val task = GetAllBookmarksTask(message, this, callback)
        innerExecThreadPool.submit(task)
    }

    private fun handleAppDidRequestGetCallingCard(message: PubSubMessage) {
        message as PubSubAppDidRequestGetCallingCardMessage
        val callback = message.callback
        val task = GetCallingCardTask(message, this, callback)
        innerExecThreadPool.submit(task)
    }

    private fun handleAppDidRequestCallingCardAssociatedWithUuid(message: PubSubMessage) {
        message as PubSubAppDidRequestCallingCardAssociatedWithUuidMessage

        // Publishes the found card, or null, together with the requested uuid, so the reply can be
        // matched to the request.
        val task = Runnable {
            val callingCard = getCallingCardAssociatedTo(message.uuid)
            PubSubAppDidRetrieveCallingCardAssociateWithUuidMessage(message.uuid, callingCard).sendViaMainHub()
        }

        innerExecThreadPool.submit(task)
    }

    /**
     * Finishes the search only once every one of the five result types has been set, meaning
     * non-null. An empty list counts as delivered. An unknown id gives a null search, which skips
     * the checks and goes straight to finishSearch, a no-op apart from the removal. The result
     * handlers run on different threads, so the check is synchronized: the last one sees them all.
     */
    @Synchronized
    private fun lazyFinishSearch(onBehalfOfId: String) {
        val search = searchIdsToSearches[onBehalfOfId]

        val resultTypes = setOf(ResultType.Web, ResultType.SiteSearch, ResultType.AppSearch, ResultType.Location, ResultType.CallingCard)
        for(resultType in resultTypes) {
            if(search != null) {
                val typedResults = search.getResults(resultType)
                if(typedResults == null) {
                    // results of this type have not been delivered yet
                    return
                }
            }
        }

        finishSearch(onBehalfOfId)
    }

    /**
     * Sorts before publishing, so listeners of the finish message get ordered results, and then
     * unregisters. A later result message for this id finds no search in the map.
     */
    private fun finishSearch(onBehalfOfId: String) {
        val search = searchIdsToSearches[onBehalfOfId]
        search?.let { sortSearchResults(search) }

        if (search != null) {
            PubSubAppDidFinishSearchMessage(search).sendViaMainHub()
        }

        searchIdsToSearches.remove(onBehalfOfId)
    }

    private fun sortSearchResults(search: Search) {
        sortFrontEndProcessor.sort(search)
    }

    /**
     * Returns true when the tag equals the value of a node reached only through True operations,
     * false when none matches, and null when the root is negated. A False child inside a group
     * gives null, which the loop treats as no match. Example: for a group of plain a and negated
     * b, tag a gives true and tag b gives false.
     */
    private fun isInCondition(tag: String, condition: Condition): Boolean? {
        if (condition.operation == ConditionOperation.True) {
            val value: String? = condition.value
            if (value == null || value.isEmpty()) {
                if (condition.children.isNotEmpty()) {
                    for (cond in condition.children) {
                        if (isInCondition(tag, cond) == true) {
                            return true
                        }
                    }
                } else {
                    if (tag == condition.value)
                    {
                        return true
                    }
                }
            } else {
                if (tag == condition.value)
                {
                    return true
                }
            }
        } else {
            // not looking for negative condition
            return null
        }

        return false
    }

    /**
     * Asks each manager for up to maxCount tags and merges them with bookmark tags first.
     * Duplicates collapse, and the union is not trimmed back to maxCount.
     */
    private fun getRandomTags(maxCount: Int): Set<String> {
        val bookmarkTags = bookmarksDbManager.getRandomTags(maxCount)
        val curatedTags = curatedDataManager.getRandomTags(maxCount)
        val allTags = LinkedHashSet<String> ()
        allTags.addAll(bookmarkTags)
        allTags.addAll(curatedTags)
        return allTags
    }

    /**
     * Public lookup of the card associated with a uuid. It applies the same language, threshold
     * and hidden-id filters as search assembly, with the same fallbacks when a source is missing,
     * and returns whatever the curated store returns, which may be null.
     */
    fun getCallingCardAssociatedTo(uuid: String): CallingCard? {

        val languageSearchFilterDataSource = this.languageSearchFilterDataSource
        val includedLanguages = languageSearchFilterDataSource?.getIncludedLanguages()

        val objectionableContentSearchFilterDataSource = this.objectionableContentSearchFilterDataSource
        val objectionableContentThresholdMap: Map<String,Double> = mapOf(
            "dis" to (objectionableContentSearchFilterDataSource?.getDiscriminationThreshold() ?: 0.0),
            "nar" to (objectionableContentSearchFilterDataSource?.getNarcoticsThreshold() ?: 0.0),
            "pro" to (objectionableContentSearchFilterDataSource?.getProfanityThreshold() ?: 0.0),
            "sex" to (objectionableContentSearchFilterDataSource?.getSexualThreshold() ?: 0.0),
            "sub" to (objectionableContentSearchFilterDataSource?.getSubstanceUseThreshold() ?: 0.0),
            "vio" to (objectionableContentSearchFilterDataSource?.getViolenceThreshold() ?: 0.0),
        )
        val treatUnratedSearchResultsAsObjectionable = objectionableContentSearchFilterDataSource?.getTreatUnratedSearchResultsAsObjectionable() ?: true

        val hideSearchResultIdDataSource = this.hideSearchResultIdDataSource
        val filterOutIds = hideSearchResultIdDataSource?.getSearchResultIdsToHide() ?: emptySet()

        val callingCard = curatedDataManager.getCallingCardAssociatedTo(uuid, objectionableContentThresholdMap, treatUnratedSearchResultsAsObjectionable, filterOutIds, includedLanguages)

        return callingCard
    }

    /**
     * Converts a card the same way assembleCallingCards does, but with no condition check. It
     * throws for types other than Basic and Full and otherwise always returns a result.
     */
    private fun getCallingCardResult(callingCard: CallingCard): CallingCardResult? {

        val favicon: Map<String, String>
        var homePageUuid: Map<String, UUID>
        var mainLocationUuid: Map<String, UUID>
        val homePage = TreeMap<String, WebPage>()
        val mainLocation = TreeMap<String, Location>()
        val aboutText: Map<String, String>
        val images: Map<String, ThreeList<FullCallingCardImage>>
        var objectionableContent: TreeMap<String, Map<String, Double>>

        if(callingCard is BasicCallingCard) {
            favicon = emptyMap()
            homePageUuid = callingCard.getHomePageUuid()
            mainLocationUuid = emptyMap()
            aboutText = emptyMap()
            images = emptyMap()
        } else if(callingCard is FullCallingCard) {
            favicon = callingCard.favicon
            homePageUuid = callingCard.getHomePageUuid()
            mainLocationUuid = callingCard.mainLocationUuid
            aboutText = callingCard.getAboutText()
            images = callingCard.images
        } else {
            throw IllegalArgumentException()
        }

        for(entry in homePageUuid.entries) {
            val languageCode = entry.key
            val uuid = entry.value
            val webPage = curatedDataManager.getWebPage(uuid.toString())
            if (webPage != null) {
                homePage[languageCode] = webPage
            }
        }

        for(entry in mainLocationUuid.entries) {
            val languageCode = entry.key
            val uuid = entry.value
            val location = curatedDataManager.getLocation(uuid.toString())
            if (location != null) {
                mainLocation[languageCode] = location
            }
        }

        objectionableContent = TreeMap()
        if(callingCard is FullCallingCard) {
            objectionableContent = callingCard.objectionableContentRatings
        }

        val result = CallingCardResult(this,
            callingCard.uuid,
            0.0,
            callingCard.edition,
            callingCard.customerName,
            callingCard.callingCardCustomerTier,
            favicon,
            homePage,
            mainLocation,
            aboutText,
            images,
            objectionableContent,
            callingCard.firstAddedTimestamp,
            callingCard.lastModifiedTimestamp,
            callingCard.removedTimestamp)

        return result
    }

    /**
     * Receives the output of the bookmark and calling-card tasks. Without a search in the output,
     * nothing happens. Bookmarks take priority over a calling card. An empty bookmark list with no
     * card finishes the search with no bookmark results.
     */
    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        // Process bookmarks requests
        val outputs = outputs?.get(this)
        // Outputs are keyed by performer, so only the value filed under this processor is read.
        // Anything that is not a map is ignored.
        if(outputs is Map<*,*>) {
            val values = outputs as Map<String, Any>
            val bookmarks = values.get("bookmarks") as List<Bookmark>?
            val callingCard = values.get("callingCard") as CallingCard?
            val search = values.get("search") as Search?

            if(search == null) {
                return
            }

            // Worked cases: two bookmarks plus a card take the bookmark path. An empty or missing
            // list with no callingCard key takes the bookmark path and yields no results. An empty
            // or missing list with the callingCard key present takes the card path.
            if((bookmarks != null && bookmarks.isNotEmpty()) || !values.containsKey("callingCard")) {
                val bookmarkWebResults = assembleAllBookmarks(bookmarks ?: emptyList())

                // Only Web and Location are set here. finishSearch is called directly rather than
                // lazyFinishSearch, so the unset types do not hold the search back.
                search.setResults(ResultType.Web, bookmarkWebResults)
                search.setResults(ResultType.Location, emptyList())

                val searchId = search.uuid.toString()
                finishSearch(searchId)

            } else if(values.containsKey("callingCard")) {
                // A card that is not found finishes the search with no result.
                val callingCardResult = callingCard?.let { getCallingCardResult(it) }

                if(callingCardResult != null) {
                    search.setResults(ResultType.CallingCard, listOf(callingCardResult))
                }

                val searchId = search.uuid.toString()
                finishSearch(searchId)

            }
        }
    }

    /**
     * Sums web-page and location modifications in the timestamp range; calling cards contribute a
     * fixed 0.
     */
    override fun getEntryCountInRange(firstTimestamp: Double, secondTimestamp: Double): Int {
        val webPageCount = curatedDataManager.getModifiedWebPageCount(firstTimestamp, secondTimestamp)
        val locationCount = curatedDataManager.getModifiedLocationCount(firstTimestamp, secondTimestamp)
        val callingCardCount = 0
        val result = webPageCount+locationCount+callingCardCount
        return result
    }

    /**
     * Any input under this processor that is not a String yields null. A String is taken as a
     * calling-card uuid and looked up in the curated store, with true as the second argument.
     */
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        if(inputs == null) {
            return null
        }
        val callingCardUuid = inputs.get(this)
        if(callingCardUuid != null && callingCardUuid is String) {
            val result = curatedDataManager.getCallingCard(callingCardUuid, true)
            return result
        } else {
            return null
        }
    }

    /**
     * A leaf passes only with a True operation. A False group fails without checking its children,
     * and a True group passes if any child does. Example: a group holding only a negated leaf
     * fails, and adding one plain leaf makes it pass.
     */
    private fun hasPositiveCondition(condition: Condition?): Boolean {
        if(condition == null) {
            return false
        }

        val value: String? = condition.value
        if(value != null && value.isNotEmpty()) {
            if(condition.operation == ConditionOperation.True) {
                return true
            }
        } else {
            if(condition.operation == ConditionOperation.False) {
                return false
            }

            for(child in condition.children) {
                if(hasPositiveCondition(child)) {
                    return true
                }
            }
        }
        return false
    }

}
