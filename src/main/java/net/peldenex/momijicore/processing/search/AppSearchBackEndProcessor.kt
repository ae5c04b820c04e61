/*
 * Collects results from back ends tied to the platform when a search begins. Construction fills
 * searchProcessors and then subscribes to the main hub. Each appWillBeginSearch message runs every
 * processor against the search condition and stores the non-null results on the search under
 * ResultType.AppSearch. It then publishes the search in a PubSubAppDidFindAppSearchResultsMessage.
 */
package net.peldenex.momijicore.processing.search

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.processing.search.app.AppleMapsAppSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.app.BaseAppSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.app.MacOSDictionaryAppSearchBackEndSearchProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindAppSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillBeginSearchMessage
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class AppSearchBackEndProcessor() : PubSubSubscriber
{
    // Filled once in init. Off macOS the list stays empty, and each search still publishes an
    // empty result list.
    val searchProcessors = ArrayList<BaseAppSearchBackEndSearchProcessor>()

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    companion object {
        private val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.appWillBeginSearch,
            )
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // Handle
        when (message.topic) {
            PubSubTopics.appWillBeginSearch -> {
                handleAppWillBeginSearch(message)
                return true
            }

            else -> {/* NoOp */}
        }
        return false
    }

    // Processors are added before subscribing, so every search handled after subscription sees the
    // full list.
    init {
        initSearchProcessors()
        setUpSubscriptions()
    }

    // region Private Methods
    private fun initSearchProcessors() {
        if(EnvironmentUtils.isRunningInMacOs()) {
            val macOsDictionary = MacOSDictionaryAppSearchBackEndSearchProcessor()
            searchProcessors.add(macOsDictionary)
            // Apple Maps is checked only on macOS and added after the dictionary, so its results
            // follow the dictionary's.
            if(EnvironmentUtils.isAppInstalled(Constants.applicationNameAppleMaps)) {
                val appleMapsAppSearchBackEndSearchProcessor = AppleMapsAppSearchBackEndSearchProcessor()
                searchProcessors.add(appleMapsAppSearchBackEndSearchProcessor)
            }
        }
    }

    private fun handleAppWillBeginSearch(message: PubSubMessage) {
        // Across the search processors, get the results and add to search
        val msg = (message as PubSubAppWillBeginSearchMessage)
        val searchResults = ArrayList<AppSearchResult>()
        val search = msg.search
        // Search Condition for search
        val condition = search.searchCondition ?: return
        // region Perform search with backends
        for(searchProcessor in searchProcessors) {
            // Each processor receives the search UUID as a string; a null result is dropped, not
            // added.
            val result = searchProcessor.getResult(condition, search.uuid.toString())
            result?.let { searchResults.add(it) }
        }
        // endregion Perform search with backends
        // Add results to search object, and send it for front end consumers
        search.setResults(ResultType.AppSearch, searchResults)
        PubSubAppDidFindAppSearchResultsMessage(search).sendViaMainHub()
    }
    // endregion Private Methods
}
