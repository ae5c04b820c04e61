package core

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import net.peldenex.momijicore.contracts.IndexLocationDataSource
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.search.LanguageSearchFilterDataSource
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.processing.bookmark.BookmarkExportFrontEnd
import net.peldenex.momijicore.processing.bookmark.BookmarkImportFrontEnd
import net.peldenex.momijicore.processing.curated.CuratedDataImportFrontEnd
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.processing.search.AppSearchBackEndProcessor
import net.peldenex.momijicore.processing.search.SearchFrontEndProcessor
import net.peldenex.momijicore.processing.search.SiteSearchBackEndProcessor
import net.peldenex.momijicore.processing.search.TokenStoreBackEndSearchProcessor
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishUpdateImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The core classes built the way MomijiCore builds them after its integrity check (which throws
 * TamperingException on a build whose class hashes differ), once per test JVM, over a per-user
 * data folder in a temporary home. The index location and language filter are then published
 * as the app publishes them after creating MomijiCore.
 */
object CoreHarness {
    /**
     * Created as soon as the object is first used, before the init block sets user.home to it.
     */
    val home: File = Files.createTempDirectory("momiji-core-home").toFile()

    val longProcessManager: LongProcessManager
    val bookmarkImportFrontEnd: BookmarkImportFrontEnd
    val bookmarkExportFrontEnd: BookmarkExportFrontEnd
    val curatedDataImportFrontEnd: CuratedDataImportFrontEnd
    val tokenStoreBackEndSearchProcessor: TokenStoreBackEndSearchProcessor
    val searchFrontEndProcessor: SearchFrontEndProcessor
    val siteSearchProcessor: SiteSearchBackEndProcessor
    val appSearchProcessor: AppSearchBackEndProcessor

    /** The user's place as the app's settings would give it; tests move it or set the geofence. */
    val geolocation = UserPlace()

    class UserPlace : GeolocationInfoProvider {
        // The places that tests treat as near, at 35.001, 135.001, lie close to this point.
        override var latitude: Double? = 35.0
        override var longitude: Double? = 135.0
        override val locationDeterminationTimestamp: Double? = null
        override var geofenceDistance: Double? = null
    }

    /**
     * The order matters: user.home must be set before any core class is constructed, or that class
     * would take its paths from the real home.
     */
    init {
        // Every per-user path (bookmarks, token store, curated index) derives from user.home.
        System.setProperty("user.home", home.absolutePath)
        // The temporary home is removed when the JVM exits, not after each test class.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })

        longProcessManager = LongProcessManager.sharedManager
        bookmarkImportFrontEnd = BookmarkImportFrontEnd()
        bookmarkExportFrontEnd = BookmarkExportFrontEnd()
        curatedDataImportFrontEnd = CuratedDataImportFrontEnd(null)
        tokenStoreBackEndSearchProcessor = TokenStoreBackEndSearchProcessor()
        // The front end searches the token store owned by the back-end processor, so the two share
        // one store.
        searchFrontEndProcessor = SearchFrontEndProcessor(tokenStoreBackEndSearchProcessor.getTokenStore())
        siteSearchProcessor = SiteSearchBackEndProcessor()
        appSearchProcessor = AppSearchBackEndProcessor()
        // The data source can only be wired once the front end exists.
        curatedDataImportFrontEnd.setIndexVerificationDataSource(searchFrontEndProcessor)

        // These are published after every subscriber has been built, so each of them receives
        // them.
        PubSubAppDidPrepareIndexLocationDataSourceMessage(object : IndexLocationDataSource {
            override fun getIndexLocation(): String? = "local"
        }).sendViaMainHub()
        PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage(object : LanguageSearchFilterDataSource {
            override fun getIncludedLanguages(): Set<String> = setOf("en", "ja")
        }).sendViaMainHub()
        // The object itself is published, so tests that change its fields take effect without
        // publishing again.
        PubSubAppDidPrepareGeolocationInfoProviderMessage(geolocation).sendViaMainHub()
    }

    /**
     * A getter, so the path always follows the home directory.
     */
    val dataFolder: File get() = File(home, ".momiji")

    /** Touching this makes sure the harness is built. */
    fun start(): CoreHarness = this
}

/**
 * Records the messages of the given topics from the main hub, so a test can wait for the reply to
 * what it sent.
 */
class Recorder(vararg topics: PubSubTopic) : PubSubSubscriber, AutoCloseable {
    private val topics = topics.toSet()
    /**
     * A blocking queue, because messages may be delivered on another thread than the one that
     * waits.
     */
    private val received = LinkedBlockingQueue<PubSubMessage>()
    /**
     * Holds every message taken from the queue, including those await passed over.
     */
    val all = ArrayList<PubSubMessage>()

    init {
        // Subscribes on construction, so the recorder has to be created before the message it
        // waits for is sent.
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() = PubSubHub.add(this)
    override fun getTopicsOfInterest(): Set<PubSubTopic> = topics
    override fun didReceive(message: PubSubMessage): Boolean {
        received.add(message)
        return true
    }

    /** Waits for the next recorded message on the topic that satisfies the predicate. */
    @Suppress("UNCHECKED_CAST")
    fun <T : PubSubMessage> await(topic: PubSubTopic, seconds: Long = 20, predicate: (T) -> Boolean = { true }): T {
        // For example, 20 s gives a deadline 20_000_000_000 ns from now.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = deadline - System.nanoTime()
            // Once the deadline has passed, left is negative and is raised to 0, so poll returns
            // at once and a missing message fails instead of blocking.
            val message = received.poll(left.coerceAtLeast(0), TimeUnit.NANOSECONDS)
                ?: throw AssertionError("No message on topic ${topic.id} within $seconds s")
            all.add(message)
            // The cast to T happens only after the topic check; messages on other topics or
            // failing the predicate stay in all and are skipped.
            if (message.topic == topic && predicate(message as T)) {
                return message
            }
        }
    }

    /** Everything received so far, including what await has already taken. */
    fun drain(): List<PubSubMessage> {
        // Returns the live list, so a later drain also includes everything returned before.
        received.drainTo(all)
        return all
    }

    /**
     * Unsubscribes; use {} makes sure this runs even when an assertion fails.
     */
    override fun close() = PubSubHub.remove(this)
}

/** Polls the condition until it holds. */
fun eventually(seconds: Long = 20, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!condition()) {
        if (System.nanoTime() > deadline) throw AssertionError("Condition not met within $seconds s")
        Thread.sleep(20)
    }
}

/** Requests the search as the app does and waits until the front end announces it finished. */
fun runSearch(criteria: String, configure: (Search) -> Unit = {}): Search {
    CoreHarness.start()
    val search = Search()
    search.searchCriteria = criteria
    configure(search)
    // The recorder is open before the request goes out, so a fast finish is not lost.
    Recorder(PubSubTopics.appDidFinishSearch).use { recorder ->
        PubSubAppDidRequestSearchMessage(search).sendViaMainHub()
        // Identity comparison picks out this search's finish from any other search finishing at
        // the same time.
        recorder.await<PubSubAppDidFinishSearchMessage>(PubSubTopics.appDidFinishSearch) { it.search === search }
    }
    return search
}

/**
 * Hands update events on the way UpdateFileProcessor does once an index file is verified: begin,
 * one message per decoded entry, finish.
 */
fun importUpdateEvents(events: List<UpdateEvent>, mifFilename: String = "momiji_search_index_delta_test.mif") {
    CoreHarness.start()
    // The begin messages go out in this order, then the entries, then the finish.
    PubSubHub.sendBasicMessage(PubSubTopics.appWillBeginUpdateImporting)
    PubSubHub.sendBasicMessage(PubSubTopics.appDidBeginUpdateImporting)
    for (event in events) {
        PubSubAppDidImportSingleUpdateEntryMessage(event, mifFilename).sendViaMainHub()
    }
    PubSubAppDidFinishUpdateImportingMessage(File(CoreHarness.home, mifFilename).absolutePath).sendViaMainHub()
}

/**
 * Imports the events followed by a marker location stamped at epoch minute 1, and waits until the
 * marker is stored, which the curated data manager does after everything handed on before it.
 */
fun importUpdateEventsAndWait(events: List<UpdateEvent>) {
    val verification = CoreHarness.start().searchFrontEndProcessor
    // Counts the entries stamped at minute 1, that is 60 s, where each marker is placed; a fresh
    // UUID per call means each marker adds one.
    val before = verification.getEntryCountInRange(60.0, 60.0)
    val marker = Location(UUID.randomUUID(), mapOf("en" to "zz import marker"), listOf(), 0.0, 0.0, 0, 1, 1, 0)
    importUpdateEvents(events + UpdateEvent(PendingUpdateAction.Set, marker))
    // Waits for exactly one more, so everything queued before the marker has been stored.
    eventually { verification.getEntryCountInRange(60.0, 60.0) == before + 1 }
}
