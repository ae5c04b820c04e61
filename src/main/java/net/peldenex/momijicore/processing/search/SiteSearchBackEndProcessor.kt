/*
 * Runs a set of per-site search processors whenever the app announces that a search is about to
 * begin, and publishes what they find. On construction it fills the processor list and then
 * registers itself with PubSubHub. When an appWillBeginSearch message arrives and its search has a
 * condition, each processor is asked in list order for a result. The non-null results are stored
 * on the search as SiteSearch results. A PubSubAppDidFindSiteSearchResultsMessage is then sent for
 * that same search.
 */
package net.peldenex.momijicore.processing.search

import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.processing.search.site.BaseSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.FDroidSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.InternetArchiveSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.JishoSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.NeocitiesSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.OpenNewsWireSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.OpenStreetMapSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.PinboardSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.ProjectGutenbergSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.SnapStoreSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.TheConversationSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.ThreeSixtyInfoSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.WikipediaSiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.processing.search.site.WiktionarySiteSearchBackEndSearchProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindSiteSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillBeginSearchMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class SiteSearchBackEndProcessor: PubSubSubscriber {
    /**
     * Filled once by initSearchProcessors; its order is the order in which sites are queried and
     * in which their results appear in the stored list.
     */
    val searchProcessors: ArrayList<BaseSiteSearchBackEndSearchProcessor> = arrayListOf()

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(PubSubTopics.appWillBeginSearch)
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    /**
     * Returns true only for appWillBeginSearch, after it has been handled; any other topic is left
     * untouched and yields false.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.appWillBeginSearch -> handleAppWillBeginSearch(message)
            else -> return false
        }

        return true
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic>
        = Companion.topicsOfInterest

    /**
     * This block must stay below the searchProcessors declaration, since initializers run top to
     * bottom; processors are added before subscribing so an incoming search never sees a partly
     * filled list.
     */
    init {
        initSearchProcessors()
        setUpSubscriptions()
    }

    private fun initSearchProcessors() {
        val archiveOrg = InternetArchiveSiteSearchBackEndSearchProcessor()
        val wiktionary = WiktionarySiteSearchBackEndSearchProcessor()
        val openStreetMap = OpenStreetMapSiteSearchBackEndSearchProcessor()
        val gutenberg = ProjectGutenbergSiteSearchBackEndSearchProcessor()
        val wikipedia = WikipediaSiteSearchBackEndSearchProcessor()
        val jisho = JishoSiteSearchBackEndSearchProcessor()
        val openNewsWire = OpenNewsWireSiteSearchBackEndSearchProcessor()
        val theConversation = TheConversationSiteSearchBackEndSearchProcessor()
        val pinboard = PinboardSiteSearchBackEndSearchProcessor()
        val snapStore = SnapStoreSiteSearchBackEndSearchProcessor()
        val neocities = NeocitiesSiteSearchBackEndSearchProcessor()
        val fdroid = FDroidSiteSearchBackEndSearchProcessor()
        val threeSixtyInfo = ThreeSixtyInfoSiteSearchBackEndSearchProcessor()


        searchProcessors.add(archiveOrg)
        searchProcessors.add(wiktionary)
        searchProcessors.add(openStreetMap)
        searchProcessors.add(gutenberg)
        searchProcessors.add(wikipedia)
        searchProcessors.add(jisho)
        searchProcessors.add(openNewsWire)
        searchProcessors.add(theConversation)
        searchProcessors.add(pinboard)
        searchProcessors.add(snapStore)
        searchProcessors.add(neocities)
        searchProcessors.add(fdroid)
        searchProcessors.add(threeSixtyInfo)
    }

    private fun handleAppWillBeginSearch(message: PubSubMessage) {
        // Cast check: any message on appWillBeginSearch must be a PubSubAppWillBeginSearchMessage,
        // otherwise this throws ClassCastException.
        message as PubSubAppWillBeginSearchMessage
        val search = message.search

        // With a null condition nothing is stored and no result message is published.
        search.searchCondition?.let { condition ->
            val searchResults = arrayListOf<SiteSearchResult>()

            searchProcessors.forEach {

               // Processors are called one after another with the same condition and the search
               // UUID as a string; a null result means that site is skipped, so 13 processors with
               // 3 nulls give a list of 10.
               val result = it.getResult(condition, search.uuid.toString())
                result?.let {
                    searchResults.add(result)
                }
            }

            // Results are set, even when the list is empty, before the message below is sent, so
            // its receivers can read them from the search.
            search.setResults(ResultType.SiteSearch, searchResults)

            val msg = PubSubAppDidFindSiteSearchResultsMessage(search)
            msg.sendViaMainHub()
        }
    }

}
