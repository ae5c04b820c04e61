/*
 * Resolves where the token-store database lives from an index location of "local" or "shared",
 * builds one TokenStore lazily and primes it, then serves search requests that arrive over the
 * pub/sub hub. An index-location data-source message stores the data source and points the store
 * at its file. A user location message repoints it. A search-begin message runs the search on a
 * pooled thread and publishes the results back, keyed by the requester's id. The store and the
 * data source are shared between the hub callbacks and the background search thread.
 */
package net.peldenex.momijicore.processing.search

import java.io.File

import net.peldenex.momijicore.contracts.IndexLocationDataSource
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.exceptions.TamperingException
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFindTokenStoreSearchResultsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillBeginSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidSpecifyIndexLocationMessage
import net.peldenex.momijicore.services.MomijiTokenStringCodecFactory
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.momijicore.extra.Constants as MomijiConstants
import net.peldenex.profiler.profile
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.rakuda.RakudaTokenizer
import net.peldenex.tagsanitizer.extras.Constants
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.engines.EngineType
import net.peldenex.tokenstore.models.TextEntry

class TokenStoreBackEndSearchProcessor : PubSubSubscriber {
    /**
     * Stays null until lazyInitTokenStore runs; after that it is only repointed through setDbPath
     * and never rebuilt.
     */
    private var tokenStore: TokenStore? = null
    /**
     * Set only by the data-source message; getDbFilePath reads it when the store is first built.
     */
    private var indexLocationDataSource: IndexLocationDataSource? = null

    private val momijiTokenContentFormatter = MomijiTokenContentFormatter()
    private val momijiTokenStringCodecFactory = MomijiTokenStringCodecFactory()
    /**
     * Passed to every search call, so the set must be filled before any search message can arrive.
     */
    private val stopWords = hashSetOf<String>()

    init {
        // Stop words are filled before the hub registration, so no search is handled with an empty
        // set.
        initStopWords()
        setUpSubscriptions()
    }

    private fun initStopWords() {
        stopWords.addAll(Constants.basicEnglishStopWords)
        stopWords.addAll(Constants.basicJapaneseStopWords)
            // URL scheme words and punctuation are added so link fragments are not treated as
            // search terms.
            stopWords.addAll(
                setOf(
                "http", "https",
                ":", "/", ":/", "://", "//", "?", "&", "#",
                    "_", "-", "."
            ))
    }

    /**
     * Returns null when there is no data source, no location, or a value other than the two known
     * ones; for example "local" gives the per-user folder + "/" + "token-store.db".
     */
    private fun getDbFilePath(): String? {
        val indexLocation = indexLocationDataSource?.getIndexLocation()
        if (indexLocation.isNullOrEmpty()) {
            return null
        }
        val indexLocationSet = setOf("local", "shared")
        if (!indexLocationSet.contains(indexLocation)) {
            return null
        }

        val stringBuilder = StringBuilder()
        // Only the per-user folder gets a '/' before the file name; the system-level folder path
        // already ends with one.
        when (indexLocation) {
            "local" -> {
                stringBuilder
                    .append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
                    .append('/')
            }
            "shared" -> {
                stringBuilder
                    .append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
            }
        }

        stringBuilder.append("token-store.db")
        return stringBuilder.toString()
    }

    /**
     * Creates the parent folders of the database file, not a folder at the path itself; any
     * exception is ignored.
     */
    private fun lazyInitFolderAtPath(path: String) {
        try {
            val folder = File(path).parentFile
            folder?.mkdirs()
        } catch (e: Exception) {
        }
    }

    /**
     * The store is built once; with a null path it gets no database path and is not primed.
     */
    private fun lazyInitTokenStore(): TokenStore {
        if (tokenStore == null) {
            val path = getDbFilePath()

            if (path.isNullOrEmpty() == false) {
                lazyInitFolderAtPath(path)
            }

            tokenStore = TokenStore(
                EngineType.SQLite,
                MomijiConstants.upDown8Encoding,
                momijiTokenStringCodecFactory,
                RakudaTokenizer()
            )

            if (path.isNullOrEmpty() == false) {
                // sq-lite store
                tokenStore?.setDbPath(path)
                lazyPrimeTokenStore()
            }
        }

        // Non-null here because the branch above assigns it whenever it was null.
        return tokenStore!!
    }

    /**
     * Public access forces creation, so callers always get a store even before any location
     * message.
     */
    fun getTokenStore(): TokenStore {
        return lazyInitTokenStore()
    }

    override fun setUpSubscriptions() {
        // Called from init, so every new instance registers itself with the hub as soon as it is
        // built.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for the three topics handled here and false for anything else.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when(message.topic) {
            PubSubTopics.appDidPrepareIndexLocationDataSource -> {
                handleAppDidPrepareIndexLocationDataSource(message)
                return true
            }
            PubSubTopics.userDidSpecifyIndexLocation -> {
                handleUserDidSpecifyIndexLocation(message)
                return true
            }
            PubSubTopics.appWillBeginSearch -> {
                handleAppWillBeginSearch(message)
                return true
            }
        }

        return false
    }

    private fun handleAppDidPrepareIndexLocationDataSource (abstractMessage: PubSubMessage) {
        val message = abstractMessage as PubSubAppDidPrepareIndexLocationDataSourceMessage
        indexLocationDataSource = message.indexLocationDataSource
        val indexLocation = message.indexLocationDataSource.getIndexLocation()
        // An empty location leaves the store unpointed and unprimed, but the data source is
        // already saved above.
        if (indexLocation.isNullOrEmpty()) {
            return
        }

        val stringBuilder = StringBuilder()
        when (indexLocation) {
            "local" -> {
                stringBuilder.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
            }
            "shared" -> {
                stringBuilder.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
            }
            else -> throw TamperingException()
        }

        stringBuilder.append("/token-store.db")
        // If no store exists yet this call is skipped, and lazyPrimeTokenStore then builds the
        // store with the path from getDbFilePath.
        tokenStore?.setDbPath(stringBuilder.toString())
        lazyPrimeTokenStore()
    }

    /**
     * Uses the location carried in the message rather than the data source; an unknown value
     * throws TamperingException.
     */
    private fun handleUserDidSpecifyIndexLocation (abstractMessage: PubSubMessage) {
        val message = abstractMessage as PubSubUserDidSpecifyIndexLocationMessage
        val stringBuilder = StringBuilder()
        when (message.location) {
            "local" -> {
                stringBuilder.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
            }
            "shared" -> {
                stringBuilder.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
            }
            else -> throw TamperingException()
        }

        stringBuilder.append("/token-store.db")
        // When the store is still null, the store built by lazyPrimeTokenStore takes its path from
        // indexLocationDataSource, not from this message.
        tokenStore?.setDbPath(stringBuilder.toString())
        lazyPrimeTokenStore()
    }

    private fun handleAppWillBeginSearch (abstractMessage: PubSubMessage) {
        val message = abstractMessage as PubSubAppWillBeginSearchMessage
        // Checked on the hub's thread so no pool task is submitted for a search that has no
        // condition.
        message.search.searchCondition ?: return

        val block = Runnable {
            // The priority stays set on the pooled thread after this task ends.
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            searchInBackground(message)
        }

        innerExecThreadPool.submit(block)
    }

    private fun searchInBackground(message: PubSubAppWillBeginSearchMessage) {
        // Checked again because the search runs later on another thread.
        val searchCondition = message.search.searchCondition ?: return
        val onBehalfOfId = message.onBehalfOfId
        // Results are addressed by this id; without one no reply is published.
        if (onBehalfOfId.isNullOrEmpty()) {
            return
        }

        // Only title, URL and tag entries are searched.
        val targetTypeSet = setOf(
            TokenEntryTypes.Title.type,
            TokenEntryTypes.Url.type,
            TokenEntryTypes.Tag.type
        )

        var results: List<TextEntry>? = null
        profile("token-store-search-results") {
            // Does not build the store; if none exists yet, the result is an empty list.
            results = tokenStore?.search(
                searchCondition,
                momijiTokenContentFormatter,
                stopWords,
                targetTypeSet
            ) ?: emptyList()
        }

        // results is assigned inside the profile block, so the assertion relies on that block
        // having run.
        val responseMessage = PubSubAppDidFindTokenStoreSearchResultsMessage(results!!, onBehalfOfId)
        responseMessage.sendViaMainHub()
    }

    /**
     * Feeds each listed string to lazyPrime with the same formatter that searches use. The list
     * holds separators, the full-width space, and common English and Japanese words. It goes
     * through lazyInitTokenStore, so priming can itself create the store.
     */
    private fun lazyPrimeTokenStore() {
        // priming the object
        val primmings = listOf(
            " ", MomijiConstants.zenkakuSpace, ",", ".", "、", "。",
            "the", "be", "to", "of", "and", "a", "in", "that", "have", "I", "it","for",
            "not", "on", "with", "he", "as", "you", "do", "at", "this", "but", "his", "by", "from", "they","we",
            "say", "her", "she", "or", "an", "will", "my", "one", "all", "would", "there", "their", "what", "so", "up","out",
            "if","は", "が", "か", "に", "へ", "で", "の", "も", "ので", "から", "まで", "です", "でした", "私",
            "あなた", "様", "さん", "ちゃん", "くん"
        )
        val tokenStore = lazyInitTokenStore()
        primmings.forEach { it ->
            tokenStore.lazyPrime(it, momijiTokenContentFormatter)
        }
    }
    companion object {
        /**
         * Shared by all instances; getTopicsOfInterest returns this set to the hub.
         */
        private val topicsOfInterest = setOf(
            PubSubTopics.appDidPrepareIndexLocationDataSource,
            PubSubTopics.userDidSpecifyIndexLocation,
            PubSubTopics.appWillBeginSearch
        )
    }
}
