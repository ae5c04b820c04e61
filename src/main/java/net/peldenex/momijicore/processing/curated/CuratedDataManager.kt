/*
 * Keeps curated locations, web pages and calling cards in one SQLite file, and stores their
 * titles, tags, URLs and texts as TokenStore entries that rows reference by integer id. The
 * manager listens on PubSubHub. Index-location messages set the file path and create the tables.
 * Import messages queue incoming updates and write them in batches of 100 after comparing stored
 * modified timestamps. Writes are committed under a savepoint once 500 mutations pile up or the
 * import finishes. Readers build SQL with inlined id lists, turn rows into models through the
 * transformTo* methods, and filter them by excluded ids and objectionable content thresholds. Many
 * public methods and all writers lock the instance, so the queues, cached statements and single
 * connection are shared under one lock.
 */
package net.peldenex.momijicore.processing.curated

import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.Savepoint
import java.util.ArrayList
import java.util.Stack
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID
import kotlin.math.min
import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.BasicCallingCard
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.CallingCardEdition
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.FiftyList
import net.peldenex.momijicore.models.callingcards.lists.TenList
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.exceptions.TamperingException
import net.peldenex.momijicore.models.location.Geofence
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidSpecifyIndexLocationMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.tokenization.UrlTokenizer
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.momijicore.utils.executeInBackground
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.extras.Constants as EntryConstants
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.sqlite.SQLiteConnection
import org.sqlite.SQLiteLimits

class CuratedDataManager : PubSubSubscriber {

    /**
     * Receives the failures of whole location, web page and calling card writes; most other errors
     * are printed with printStackTrace instead.
     */
    private val logger = LoggerFactory.getLogger(Constants.loggerName)
    /**
     * One MD5 digester serves every opt_id computation. digest() resets it after each call, so no
     * digest state carries over from one uuid to the next.
     */
    private val md = MessageDigest.getInstance("MD5")

    /**
     * Stays null until the geolocation provider message arrives, then holds the provider from that
     * message.
     */
    private var geolocationInfoProvider: GeolocationInfoProvider? = null

    /**
     * These names are used both in the CREATE statements and in every query, so a rename here
     * renames the table for all of them at once.
     */
    private val TableNameCallingCards = "CallingCards"
    private val TableNameLocations = "Locations"
    private val TableNameWebPages = "WebPages"

    /**
     * Web pages and locations from Set updates wait here until 100 are queued or a forced flush
     * runs, so existence is checked with one query per batch instead of one per entry. Removals do
     * not pass through these queues.
     */
    private val pendingWebPageUpdates = ArrayList<WebPage>()
    private val pendingLocationUpdates = ArrayList<Location>()

    /**
     * Per-table statements keyed by table name. close() empties both maps, because a prepared
     * statement belongs to the connection that made it.
     */
    private val isExistingPreparedStatements = TreeMap<String, PreparedStatement>()
    private val getModifiedTimestampsPreparedStatements = TreeMap<String, PreparedStatement>()

    /**
     * Location write statements are prepared on first use against the current connection. close()
     * sets them to null, so the next write prepares them again.
     */
    private var insertLocationPreparedStatement: PreparedStatement? = null
    private var updateLocationPreparedStatement: PreparedStatement? = null

    /**
     * Empty until an index-location message supplies the file path. While it is empty, lazyInitDb
     * returns at once and lazyInitConnection throws IllegalStateException.
     */
    private var dbFilePath: String = ""

    private val tokenStore: TokenStore
    private val textTokenizer: TextTokenizer
    private val momijiTokenContentFormatter = MomijiTokenContentFormatter()

    /**
     * The only connection this manager uses. It is opened lazily and set back to null by close().
     */
    private var connection: Connection? = null

    /**
     * Savepoints of open transactions, innermost on top. finishTransaction releases only the top
     * one, and rollbackTransaction rolls back only the top one.
     */
    private var transactionStack = Stack<Savepoint>()
    /**
     * The savepoint that the write methods opened through optionallyBeginTransaction. While it is
     * non-null, later writes join it instead of opening another one.
     */
    private var currentTransaction: Savepoint? = null

    /**
     * Read by the token-store begin handler, which opens a transaction only while this flag is
     * true and then clears it.
     */
    private var isPendingMutation: Boolean = false
    /**
     * Writes made since the current savepoint was opened. The set loops commit once it reaches
     * 500. The finish and rollback paths act only when it is above zero, and they reset it to 0.
     */
    private var mutationCount: Int = 0

    /**
     * Set by the quit handler. The import handlers check it first and return at once, so no new
     * work starts after shutdown has begun.
     */
    private var isAppQuittingSoon: Boolean = false

    /**
     * English and Japanese stop words merged into one sorted set. It is passed to TagSanitizer and
     * to tokenStore.set whenever tag entries are written.
     */
    val stopWords = TreeSet<String>()

    constructor(tokenStore: TokenStore, textTokenizer: TextTokenizer) {
        this.tokenStore = tokenStore
        this.textTokenizer = textTokenizer
        stopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicEnglishStopWords)
        stopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicJapaneseStopWords)
        // dbFilePath is still empty at this point, so this call returns without touching the
        // database. Tables and the built-in card appear only after an index-location message sets
        // the path.
        lazyInitDb()
        setUpSubscriptions()
    }

    /**
     * Runs at construction and after each index-location message. It sets the page cache, creates
     * the three tables if missing, and then makes sure the built-in calling card and its pages
     * exist. That last step reads and writes the tables, so it has to stay after the table
     * creation calls.
     */
    private fun lazyInitDb() {
        val isDbFilePathUnavailable = dbFilePath.isEmpty()
        if (isDbFilePathUnavailable) {
            return
        }
        setCache()
        lazyInitCallingCardsTable()
        lazyInitLocationsTable()
        lazyInitWebPagesTable()
        lazyInitPath10CallingCard()
    }

    @Synchronized
    private fun lazyInitConnection(): Connection {
        // Opens one connection on first need and reuses it until close() clears it. Any database
        // access before a path is known throws IllegalStateException from error(""). getRandomTags
        // catches that case separately and returns an empty set.
        if (connection == null) {
            val isDbFilePathUnavailable = dbFilePath.isEmpty()
            if (isDbFilePathUnavailable) {
                error("")
            }
            val url: String = "jdbc:sqlite:" + dbFilePath
            val freshConnection = DriverManager.getConnection(url) as SQLiteConnection
            // Many queries inline id lists and blob literals instead of binding them, so the SQL
            // length limit is raised to let a long list still fit in one statement.
            freshConnection.setLimit(SQLiteLimits.SQLITE_LIMIT_SQL_LENGTH, Int.MAX_VALUE);
            connection = freshConnection!!
        }
        return connection!!
    }

    @Synchronized
    fun close() {
        // Every cached statement is dropped along with the connection. The next access reopens the
        // connection lazily and prepares fresh statements. transactionStack and currentTransaction
        // are left unchanged here.
        isExistingPreparedStatements.clear()
        getModifiedTimestampsPreparedStatements.clear()
        insertLocationPreparedStatement = null
        updateLocationPreparedStatement = null
        connection?.close()
        connection = null
    }

    @Synchronized
    fun beginTransaction(): Boolean {
        try {
            val conn = lazyInitConnection()
            val savePoint = conn.setSavepoint()
            transactionStack.push(savePoint)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    fun finishTransaction(): Boolean {
        if (transactionStack.isEmpty()) {
            return false
        }
        try {
            val savePoint = transactionStack.pop()
            val conn = lazyInitConnection()
            conn.releaseSavepoint(savePoint)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    fun rollbackTransaction(): Boolean {
        if (transactionStack.isEmpty()) {
            return false
        }
        try {
            val savePoint = transactionStack.pop()
            val conn = lazyInitConnection()
            conn.rollback(savePoint)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    fun getTransactionDepth(): Int {
        // Counts every open savepoint, whether it was opened by the write paths here or by outside
        // calls to beginTransaction.
        return transactionStack.size
    }

    /**
     * Every writer calls this just before executeUpdate, so a whole batch shares one savepoint. It
     * records whatever is on top of the stack after beginTransaction. If that call failed on an
     * empty stack, peek throws EmptyStackException, and the writer's catch turns that into a false
     * result.
     */
    private fun optionallyBeginTransaction() {
        if (currentTransaction == null) {
            beginTransaction()
            currentTransaction = transactionStack.peek()
        }
    }

    /**
     * Acts only when this manager has written under its own savepoint. It then forgets the
     * savepoint and resets the count, so the next write opens a new one.
     */
    private fun optionallyRollbackTransaction() {
        val isMutation: Boolean = mutationCount > 0
        if (isMutation && currentTransaction != null) {
            rollbackTransaction()
            currentTransaction = null
            mutationCount = 0
        }
    }

    /**
     * Commits the batch when there was at least one write, then closes the connection. Closing
     * also clears the cached location statements, so the next insertLocation or updateLocation
     * prepares them again on a fresh connection. With zero writes nothing is released or closed.
     */
    private fun optionallyFinishTransaction() {
        val isMutation: Boolean = mutationCount > 0
        if (isMutation && currentTransaction != null) {
            finishTransaction()
            currentTransaction = null
            mutationCount = 0
            close()
        }
    }

    @Synchronized
    private fun lazyInitLocationsTable(): Boolean {
        val conn = lazyInitConnection()
        val tableExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE TABLE IF NOT EXISTS ")
        sql.append(TableNameLocations);
        sql.append("(opt_id BLOB NOT NULL, ")
        sql.append("uuid BLOB NOT NULL, ")
        sql.append("title_1_id INTEGER NOT NULL, ")
        sql.append("title_2_id INTEGER NOT NULL, ")
        sql.append("title_3_id INTEGER NOT NULL, ")
        sql.append("title_4_id INTEGER NOT NULL, ")
        sql.append("title_5_id INTEGER NOT NULL, ")
        sql.append("title_6_id INTEGER NOT NULL, ")
        sql.append("tags_id INTEGER, ")
        sql.append("latitude INTEGER NOT NULL, ")
        sql.append("longitude INTEGER NOT NULL, ")
        sql.append("license_id INTEGER, ")
        sql.append("cc INTEGER NOT NULL, ")
        sql.append("extra JSONB, ")
        sql.append("added_ts INTEGER NOT NULL, ")
        sql.append("modified_ts INTEGER NOT NULL, ")
        sql.append("removed_ts INTEGER NOT NULL")
        sql.append(");")

        try {
            tableExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @Synchronized
    private fun lazyInitWebPagesTable(): Boolean {
        val conn = lazyInitConnection()
        val tableExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE TABLE IF NOT EXISTS ")
        sql.append(TableNameWebPages)
        sql.append(" (")
        sql.append("opt_id BLOB NOT NULL, ")
        sql.append("uuid BLOB NOT NULL, ")
        sql.append("title_1_id INTEGER NOT NULL, ")
        sql.append("title_2_id INTEGER NOT NULL, ")
        sql.append("title_3_id INTEGER NOT NULL, ")
        sql.append("title_4_id INTEGER NOT NULL, ")
        sql.append("title_5_id INTEGER NOT NULL, ")
        sql.append("title_6_id INTEGER NOT NULL, ")
        sql.append("url_id INTEGER NOT NULL, ")
        sql.append("tags_id INTEGER, ")
        sql.append("objectionable_content TEXT, ")
        sql.append("license_id INTEGER, ")
        sql.append("cc INTEGER NOT NULL, ")
        sql.append("extra JSONB, ")
        sql.append("added_ts INTEGER NOT NULL, ")
        sql.append("modified_ts INTEGER NOT NULL, ")
        sql.append("removed_ts INTEGER NOT NULL")
        sql.append(");")

        try {
            tableExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @Synchronized
    private fun lazyInitCallingCardsTable(): Boolean {
        val conn = lazyInitConnection()
        val tableExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE TABLE IF NOT EXISTS ")
        sql.append(TableNameCallingCards);
        sql.append(" (")
        sql.append("opt_id BLOB NOT NULL, ")
        sql.append("uuid BLOB NOT NULL, ")
        sql.append("lang_code TEXT, ")
        sql.append("customer_uuid BLOB NOT NULL, ")
        sql.append("customer_name_id INTEGER NOT NULL, ")
        sql.append("edition TEXT, ")
        sql.append("tier INTEGER NOT NULL, ")

        sql.append("favicon_id INTEGER NOT NULL, ")
        sql.append("themes JSONB, ")

        sql.append("home_page BLOB, ")
        sql.append("main_location BLOB, ")

        sql.append("promotion_link BLOB, ")
        sql.append("about_id INTEGER, ")
        sql.append("images JSONB, ")
        sql.append("locations JSONB, ")
        sql.append("web_properties JSONB, ")
        sql.append("extra JSONB, ")
        sql.append("objectionable_content TEXT, ")
        sql.append("added_ts INTEGER NOT NULL, ")
        sql.append("modified_ts INTEGER NOT NULL, ")
        sql.append("removed_ts INTEGER NOT NULL")
        sql.append(");")

        try {
            tableExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * SQLite reads a negative cache_size as a size in KiB, so -10000 asks for about 10,000 KiB of
     * page cache for this connection.
     */
    private fun setCache(): Boolean {
        val conn = lazyInitConnection()
        val cacheSet = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("PRAGMA cache_size=-10000;")
        try {
            cacheSet.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @Synchronized
    private fun lazyInitWebPagesTableIndex(): Boolean {
        val conn = lazyInitConnection()
        val indexExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE INDEX IF NOT EXISTS ")
        sql.append(TableNameWebPages)
        sql.append("_OptId_Idx ON ")
        sql.append(TableNameWebPages)
        sql.append("(opt_id);")

        try {
            indexExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @Synchronized
    private fun lazyInitLocationsTableIndex(): Boolean {
        lazyInitLocationsTable()
        val conn = lazyInitConnection()
        val indexExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE INDEX IF NOT EXISTS ")
        sql.append(TableNameLocations)
        sql.append("_OptId_Idx ON ")
        sql.append(TableNameLocations)
        sql.append("(opt_id);")

        try {
            indexExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @Synchronized
    private fun lazyInitCallingCardsTableIndex(): Boolean {
        val conn = lazyInitConnection()
        val indexExistsCheck = conn!!.createStatement()
        val sql = StringBuilder()
        sql.append("CREATE INDEX IF NOT EXISTS ")
        sql.append(TableNameCallingCards)
        sql.append("_OptId_Idx ON ")
        sql.append(TableNameCallingCards)
        sql.append("(opt_id);")

        try {
            indexExistsCheck.execute(sql.toString())
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /** PubSubSubscriber */

    override fun setUpSubscriptions() {
        // Registers this instance with PubSubHub. getTopicsOfInterest lists the topics the
        // instance declares.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Dispatches by topic and returns true for each topic it handles, false for any other. Some
     * handlers pass their work to background threads and return before it runs. The index-location
     * handlers run on the caller's thread, so a TamperingException from them propagates out of
     * this method.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        return when (topic) {
            net.peldenex.tokenstore.pubsub.PubSubTopics.tokenStoreDidBeginTransaction -> {
                handleTokenStoreDidBeginTransaction(message)
                true
            }
            net.peldenex.tokenstore.pubsub.PubSubTopics.tokenStoreDidFinishTransaction -> {
                handleTokenStoreDidFinishTransaction(message)
                true
            }
            net.peldenex.tokenstore.pubsub.PubSubTopics.tokenStoreDidRollbackTransaction -> {
                handleTokenStoreDidRollbackTransaction(message)
                true
            }
            PubSubTopics.appDidPrepareGeolocationInfoProvider -> {
                handleAppDidPrepareGeolocationInfoProvider(message)
                true
            }
            PubSubTopics.appDidBeginUpdateImporting -> {
                handleAppDidBeginUpdateImporting(message)
                true
            }
            PubSubTopics.appDidImportSingleUpdateEntry -> {
                handleAppDidImportSingleUpdateEntry(message)
                true
            }
            PubSubTopics.appDidFinishUpdateImporting -> {
                handleAppDidFinishUpdateImporting(message)
                true
            }
            PubSubTopics.userDidSpecifyIndexLocation -> {
                handleUserDidSpecifyIndexLocation(message)
                true
            }
            PubSubTopics.appDidPrepareIndexLocationDataSource -> {
                handleAppDidPrepareIndexLocationDataSource(message)
                true
            }

            PubSubTopics.userDidElectToViewPath10CallingCard -> {
                handleUserDidElectToViewPath10CallingCard(message)
                true
            }
            PubSubTopics.appWillQuitSoon -> {
                handleAppWillQuitSoon()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * The work is submitted to innerExecThreadPool, so the savepoint is created later on another
     * thread. beginTransaction takes the instance lock itself.
     */
    private fun handleTokenStoreDidBeginTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit(Runnable {
            if (isPendingMutation) {
                beginTransaction()
                isPendingMutation = false
            }
        })
    }

    /**
     * Commits only when this manager wrote something, then resets the count. currentTransaction is
     * left as it is; the write paths consult it to decide whether to open a savepoint.
     */
    private fun handleTokenStoreDidFinishTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit(Runnable {
            if (mutationCount > 0) {
                finishTransaction()
                mutationCount = 0
            }
        })
    }

    /**
     * Runs through executeInBackground. rollbackTransaction undoes only the innermost savepoint,
     * and currentTransaction is left unchanged.
     */
    private fun handleTokenStoreDidRollbackTransaction(message: PubSubMessage) {
        executeInBackground {
            // Only roll back when this manager has uncommitted changes of its own
            if (mutationCount > 0) {
                rollbackTransaction()
                mutationCount = 0
            }
        }
    }

    /**
     * Only stores the provider; the cast fails with ClassCastException if the message is of
     * another type.
     */
    private fun handleAppDidPrepareGeolocationInfoProvider(message: PubSubMessage) {
        message as PubSubAppDidPrepareGeolocationInfoProviderMessage

        geolocationInfoProvider = message.geolocationInfoProvider
    }

    /**
     * Index creation and the token store's bulk mode start in the background, so the message
     * returns at once. Each index method locks the instance in turn.
     */
    private fun handleAppDidBeginUpdateImporting(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }

        executeInBackground {
            lazyInitCallingCardsTableIndex()
            lazyInitWebPagesTableIndex()
            lazyInitLocationsTableIndex()
            tokenStore.beginBulkModifications()
        }
    }

    /**
     * Skipped once quitting has begun, because the quit handler already ends bulk mode and
     * finishes the transaction itself.
     */
    private fun handleAppDidFinishUpdateImporting(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }

        executeInBackground {
            // Pending web page and location updates are applied before bulk modifications end and
            // the transaction finishes, so they are committed with the rest of the import. All of
            // it holds this manager's lock, so the closing of the connection at the end cannot cut
            // into the next import or a read, and the counts show an import only once it is done.
            synchronized(this) {
                // force = true writes queues that are smaller than the batch size. A null result
                // means that queue was empty and there is nothing to write.
                val pendingWebPages = optionallyProcessPendingWebPageUpdates(force = true)
                if (pendingWebPages != null) {
                    setPendingWebPages(pendingWebPages)
                }

                val pendingLocations = optionallyProcessPendingLocationUpdates(force = true)
                if (pendingLocations != null) {
                    setPendingLocations(pendingLocations)
                }

                tokenStore.finishBulkModifications()
                optionallyFinishTransaction()
            }
        }
    }

    /**
     * Builds the database file path from the folder that the message names, then opens the file
     * and creates tables through lazyInitDb. For example, location local gives the per-user
     * folder, a slash, and then the curated index file name.
     */
    private fun handleUserDidSpecifyIndexLocation(message: PubSubMessage) {
        message as PubSubUserDidSpecifyIndexLocationMessage

        val sb = StringBuilder()
        // Only the "local" branch adds a '/' here. The system folder path of the "shared" branch
        // already ends with one.
        if (message.location == "local") {
            sb.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
            sb.append('/')
        }
        else {
            // Any value other than "local" or "shared" is treated as tampering
            if (message.location != "shared") {
                throw TamperingException()
            }
            sb.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
        }
        sb.append(Constants.curatedIndexDbFilename)

        // A new path does not close a connection that is already open. lazyInitConnection keeps
        // using the old one until close() runs.
        dbFilePath = sb.toString()
        lazyInitDb()
    }

    /**
     * Follows the same path rule as the user message, but reads the location from the data source
     * instead. A null or empty location is ignored rather than treated as tampering. Here the
     * slash is appended in both branches.
     */
    private fun handleAppDidPrepareIndexLocationDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareIndexLocationDataSourceMessage

        val indexLocation = message.indexLocationDataSource.getIndexLocation()
        if (indexLocation.isNullOrEmpty()) {
            return
        }

        val sb = StringBuilder()
        if (indexLocation == "local") {
            sb.append(EnvironmentUtils.getPerUserMomijiDataFolderPath())
        }
        else {
            // Any value other than "local" or "shared" is treated as tampering
            if (indexLocation != "shared") {
                throw TamperingException()
            }
            sb.append(EnvironmentUtils.getSystemLevelMomijiDataFolderPath())
        }
        sb.append('/')
        sb.append(Constants.curatedIndexDbFilename)

        dbFilePath = sb.toString()
        lazyInitDb()
    }

    /**
     * Delegates to lazyInitPath10CallingCard, which decides from the stored card's timestamp
     * whether anything is written.
     */
    private fun handleUserDidElectToViewPath10CallingCard(message: PubSubMessage) {
        lazyInitPath10CallingCard()
    }

    /**
     * Runs on the caller's thread. The flag is set first so that import messages still arriving
     * return early. Bulk mode ends and the token store shuts down before this manager commits its
     * own pending savepoint.
     */
    private fun handleAppWillQuitSoon() {
        isAppQuittingSoon = true
        tokenStore.finishBulkModifications()
        tokenStore.shutDown()
        optionallyFinishTransaction()
    }

    /**
     * Set updates are queued, while Remove updates are written to the table at once. Models other
     * than Location and WebPage are ignored. Any exception is printed, so one bad entry does not
     * stop the rest of the import.
     */
    private fun handleAppDidImportSingleUpdateEntry(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }

        message as PubSubAppDidImportSingleUpdateEntryMessage

        // ..:: Important ::...
        // We need to keep modifying state (Pending Updates)
        // even if the CuratedDataManager is not yet initialized.

        val model = message.updateEvent.model

        try {
            if (message.updateEvent.pendingAction == PendingUpdateAction.Set) {
                if (model is Location) {
                    optionallySetLocation(model)
                }
                else if (model is WebPage) {
                    optionallySetWebPage(model)
                }
            }
            else if (message.updateEvent.pendingAction == PendingUpdateAction.Remove) {
                if (model is Location) {
                    removeLocation(model)
                }
                else if (model is WebPage) {
                    removeWebPage(model)
                }
            }

        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun getLocation(uuid: String): Location? {

        try {
            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT uuid, title_1_id, title_2_id, tags_id, ")
            query.append("latitude, longitude, license_id, cc, added_ts, modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("uuid=?;")

            val statement = db.prepareStatement(query.toString())

            statement.setBytes(1, UuidUtils.getAsByteArray(uuid))

            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            if (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                record["tagsId"] = result.getInt(4)


                val lat = result.getInt(5)
                val long = result.getInt(6)

                // Dividing by the factor undoes the integer scaling applied by insertLocation.
                // transformToLocation casts the result to Double, so the division must produce a
                // floating value. For example, with a factor of 1e6, a stored 35689500 reads back
                // as 35.6895.
                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                // An empty filter set excludes no uuid.
                val location = transformToLocation(
                    record,
                    setOf()
                )

                if (location != null) {
                    statement.close()
                    return location
                }
            }
            statement.close()
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    @Synchronized
    fun getLocations(
        withReferencesToEntries: Map<Int, List<Int>>,
        geofence: Geofence?,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): List<Location> {

        try {

            // Finds live locations whose English or Japanese title entry, or whose tag entry, is
            // among the given ids, optionally limited to geofence boxes. Title slots are searched
            // only for languages in includedLanguages; null means neither, which leaves only the
            // tag match. Rows whose uuid is in filterOutIds are dropped. Any error gives an empty
            // list.
            val actionableIncludedLanguages = includedLanguages ?: setOf()

            val results = mutableListOf<Location>()

            // Ids are inlined as a literal such as (12,40). An empty list becomes (), which SQLite
            // accepts as an IN list that matches nothing.
            val titleEntryIdsParameter = this.getIntListForSql(
                withReferencesToEntries
                    .getOrDefault(TokenEntryTypes.Title.type, listOf())
            )

            val tagEntryIdsParameter = this.getIntListForSql(
                withReferencesToEntries
                    .getOrDefault(TokenEntryTypes.Tag.type, listOf())
            )

            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT l.uuid, l.title_1_id, l.title_2_id, l.tags_id, ")
            query.append("l.latitude, l.longitude, l.license_id, l.cc, l.added_ts, l.modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" l WHERE ")

            // With English only, title ids [12, 40] and no tag ids, the condition reads
            // removed_ts=0 AND ((title_1_id > 0 AND title_1_id IN (12,40)) OR (tags_id > 0 AND
            // tags_id IN ())). Each optional title branch ends with OR, which is why the tag
            // branch is always appended last.
            query.append("l.removed_ts=0 AND (")

            if (actionableIncludedLanguages.contains(Constants.languageEnglish)) {
                query.append("(l.title_1_id > 0 AND l.title_1_id IN $titleEntryIdsParameter) OR ")
            }

            if (actionableIncludedLanguages.contains(Constants.languageJapanese)) {
                query.append("(l.title_2_id > 0 AND l.title_2_id IN $titleEntryIdsParameter) OR ")
            }

            query.append("(l.tags_id > 0 AND l.tags_id IN $tagEntryIdsParameter)")

            query.append(") ")
            // Each boundary adds one box of four placeholders, and the boxes are joined with OR.
            // Two boundaries therefore produce eight placeholders, and a location inside either
            // box matches.
            if (geofence != null) {
                query.append(" AND (")
                for (i in 0..geofence.coordinateBoundaries.lastIndex) {
                    query.append("(")
                    query.append("(l.latitude >= ? AND l.latitude <= ?)")
                    query.append(" AND ")
                    query.append("(l.longitude >= ? AND l.longitude <= ?)")
                    query.append(")")
                    if (i < geofence.coordinateBoundaries.lastIndex) {
                        query.append(" OR ")
                    }
                }
                query.append(")")
            }
            query.append(";")


            // Placeholders are numbered from 1, and only the geofence binds any. They are bound in
            // the order south, north, west, east for each box, matching the order in the query
            // text.
            var index = 1

            val statement = db.prepareStatement(query.toString())

            if (geofence != null) {
                for (coordinate in geofence.coordinateBoundaries) {
                    // toInt truncates toward zero after scaling, the same conversion
                    // insertLocation uses, so stored and queried coordinates are compared on one
                    // integer scale.
                    val south = (coordinate.southMostLatitude * Constants.coordinateAsIntFactor).toInt()
                    val north = (coordinate.northMostLatitude * Constants.coordinateAsIntFactor).toInt()
                    val west = (coordinate.westMostLongitude * Constants.coordinateAsIntFactor).toInt()
                    val east = (coordinate.eastMostLongitude * Constants.coordinateAsIntFactor).toInt()

                    statement.setInt(index++, south)
                    statement.setInt(index++, north)
                    statement.setInt(index++, west)
                    statement.setInt(index++, east)
                }
            }

            // One map is reused for every row. Each value is overwritten before
            // transformToLocation reads it, and that method builds new title maps and tag lists
            // for each Location.
            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                val tagsId = result.getInt(4)
                record["tagsId"] = tagsId

                val lat = result.getInt(5)
                val long = result.getInt(6)

                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                val location = transformToLocation(
                    record,
                    filterOutIds
                )

                if (location != null) {
                    results.add(location)
                }
            }

            statement.close()
            return results
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }


        return listOf()
    }

    @Synchronized
    fun getLocations(withLocationUuids: List<String>): List<Location> {

        val results = mutableListOf<Location>()

        // Loads live locations by uuid. A null from getAsByteArray fails the !! check, and the
        // catch turns that into an empty list. With no uuids, getBlobListForSql returns null, the
        // query reads IN (null), and no row matches.
        try {
            val blobs = mutableListOf<ByteArray>()
            for (uuid in withLocationUuids) {
                blobs.add(UuidUtils.getAsByteArray(uuid)!!)
            }

            val blobParam = getBlobListForSql(blobs)

            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT uuid, title_1_id, title_2_id, tags_id, ")
            query.append("latitude, longitude, license_id, cc, added_ts, modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("removed_ts=0 AND ")
            query.append("uuid IN (")
            query.append(blobParam)
            query.append(");")

            val statement = db.prepareStatement(query.toString())

            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                val tagsId = result.getInt(4)
                record["tagsId"] = tagsId

                val lat = result.getInt(5)
                val long = result.getInt(6)

                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                val location = transformToLocation(
                    record,
                    setOf()
                )

                if (location != null) {
                    results.add(location)
                }
            }

            statement.close()
            return results
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }


        return listOf()
    }

    /**
     * Turns a row map into a Location and resolves title and tag entry ids through the token
     * store. A title whose entry is missing is left out of the map. Any cast or lookup failure is
     * printed and gives null, so callers skip the row. The removed timestamp is set to
     * Constants.unixMidnight rather than the stored one, and cc 1 marks the location as tied to a
     * calling card.
     */
    private fun transformToLocation(map: Map<String, Any>, filterOutIds: Set<String>): Location? {

        return try {
            val uuid = map["uuid"] as String
            if (filterOutIds.contains(uuid)) {
                return null
            }
            val titleIds = map["titleIds"] as Map<String, Int>
            val titles = TreeMap<String, String>()
            for (ln in titleIds.keys) {
                val titleIdInt = titleIds[ln]!!
                val titleEntry = tokenStore.get(titleIdInt)
                if (titleEntry != null) {
                    val title = tokenStore.getTokenText(titleEntry)
                    titles[ln] = title
                }
            }
            val tagsId = map["tagsId"] as Int
            val tagsEntry = tokenStore.get(tagsId)
            val tags = tokenStore.getTokenTextList(tagsEntry)
            val latitude = map["lat"] as Double
            val longitude = map["long"] as Double
            val licenseId = map.getOrDefault("licenseId", 0) as Int
            val cc = map["cc"] as Int
            val addedTs = map["addedTs"] as Int
            val modifiedTs = map["modifiedTs"] as Int

            Location(
                UUID.fromString(uuid),
                titles,
                ArrayList(tags),
                latitude,
                longitude,
                licenseId,
                addedTs,
                modifiedTs,
                Constants.unixMidnight.toInt(),
                cc == 1
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    private fun optionallyProcessPendingLocationUpdates(force: Boolean = false): Map<String, Int>? {

        // Nothing is written until 100 locations are pending, unless force is set, which writes
        // a smaller tail such as the last entries of an import.
        if (pendingLocationUpdates.isEmpty() || (pendingLocationUpdates.size < 100 && !force)) {
            return null
        }

        // gather uuids for update
        val uuids = ArrayList<ByteArray>()
        for (location in pendingLocationUpdates) {
            val uuid = location.uuid.toString()
            val uuidBlob = UuidUtils.getAsByteArray(uuid)
            uuids.add(uuidBlob!!)
        }

        return getModifiedTimestamps(TableNameLocations, uuids)
    }

    @Synchronized
    private fun optionallySetLocation(location: Location): Boolean? {

        pendingLocationUpdates.add(location)

        val modifiedTimestampMap = optionallyProcessPendingLocationUpdates()
        if (modifiedTimestampMap == null) {
            // processing was not done because it did not go over pool yet
            return true
        }
        return setPendingLocations(modifiedTimestampMap)
    }

    @Synchronized
    private fun setPendingLocations(
        modifiedTimestampMap: Map<String, Int>
    ): Boolean? {

        val locationUpdates = pendingLocationUpdates.clone() as List<Location>
        pendingLocationUpdates.clear()
        var success = true

        for (pendingLocation in locationUpdates) {

            val uuidString = pendingLocation.uuid.toString()
            val lastModifiedTimestamp = modifiedTimestampMap[uuidString]
            if (lastModifiedTimestamp != null && lastModifiedTimestamp >= pendingLocation.lastModifiedTimestamp) {
                // no need to update, already newer
                continue
            }
            try {

                // build entries for titles and link them to the uuid
                val titleIdMap = TreeMap<String, Int>()

                for (ln in pendingLocation.titles.keys) {
                    var title = pendingLocation.titles[ln]!!
                    // Titles are HTML-entity-decoded and trimmed before tokenizing, so a title
                    // containing entities is stored as plain text.
                    title = HtmlEntityDecoder.decode(title).trim()
                    val titleTokenized = textTokenizer.tokenize(title, true, true)
                    var titleEntryId = tokenStore.set(
                        titleTokenized,
                        TokenEntryTypes.Title.type,
                        null,
                        null,
                        1,
                        momijiTokenContentFormatter,
                        null
                    )
                    // Only positive ids are kept. A language missing from titleIdMap is written as
                    // entryMissingId by the insert and update methods.
                    titleEntryId?.let { id ->
                        if (id > 0) {
                            titleIdMap[ln] = id
                        }
                    }
                }

                success = if (lastModifiedTimestamp != null) {
                    if (lastModifiedTimestamp < pendingLocation.lastModifiedTimestamp) updateLocation(
                        pendingLocation,
                        titleIdMap
                    ) else true
                } else {
                    insertLocation(pendingLocation, titleIdMap)
                }
                // A failed write stops the rest of this batch. Those locations were already
                // removed from the queue, so they are not written.
                if (!success) {
                    break
                }
            } catch (ex: Exception) {
                // An exception ends the whole call with false. The finally block still runs and
                // may commit the writes made so far.
                logger.error("Failed to set location $pendingLocation", ex)
                return false
            } finally {
                if (mutationCount >= 500) {
                    // complete the transaction once enough mutations have piled up
                    optionallyFinishTransaction()
                }
            }
        }
        return success
    }

    /**
     * Adds a new row by binding the 16 columns in the order that
     * lazyGetInsertLocationPreparedStatement lists them. All values are bound before
     * optionallyBeginTransaction runs, so a failure while preparing values never opens a
     * savepoint.
     */
    private fun insertLocation(location: Location, titleIdMap: Map<String, Int>): Boolean {

        val uuidBytes = UuidUtils.getAsByteArray(location.uuid.toString())
        val optIdBytes = getOptIdFor(uuidBytes!!)
        var tagsId = 0
        if (location.tags.isNotEmpty()) {
            // join and tokenize the tags and link them to the location

            val noteAndTagText = location.tags.joinToString(" ")
            // Tags are joined with spaces and tokenized, then sanitizeAllTags tokenizes each piece
            // again and filters it. Only the first 10 of the resulting set are stored, so 14
            // sanitized tags keep the first 10 in the set's iteration order. An empty tag list
            // leaves tagsId at 0.
            val tokens = textTokenizer.tokenize(noteAndTagText)
            val uniqueTokens = sanitizeAllTags(tokens)

            val tokensSubset = uniqueTokens.toList().subList(0, minOf(uniqueTokens.size, 10))

            // update tags
            tagsId = tokenStore.set(
                tokensSubset,
                TokenEntryTypes.Tag.type,
                null,
                null,
                1,
                momijiTokenContentFormatter,
                stopWords
            ) ?: 0
        }

        val latitude = (location.latitude * Constants.coordinateAsIntFactor).toInt()
        val longitude = (location.longitude * Constants.coordinateAsIntFactor).toInt()
        val cc = if (location.isAssociatedToCallingCard) 1 else 0
        val entryMissingId = EntryConstants.entryMissingId

        val preparedStatement = lazyGetInsertLocationPreparedStatement()
        // insertLocation and updateLocation write entryMissingId to title slots 3 to 6, so only
        // the English and Japanese slots carry data.
        val titleId1 = titleIdMap.getOrDefault(Constants.languageEnglish, entryMissingId)
        val titleId2 = titleIdMap.getOrDefault(Constants.languageJapanese, entryMissingId)
        val titleId3 = entryMissingId
        val titleId4 = entryMissingId
        val titleId5 = entryMissingId
        val titleId6 = entryMissingId
        preparedStatement.setBytes(1, optIdBytes)
        preparedStatement.setBytes(2, uuidBytes)
        preparedStatement.setInt(3, titleId1)
        preparedStatement.setInt(4, titleId2)
        preparedStatement.setInt(5, titleId3)
        preparedStatement.setInt(6, titleId4)
        preparedStatement.setInt(7, titleId5)
        preparedStatement.setInt(8, titleId6)
        preparedStatement.setInt(9, tagsId)
        preparedStatement.setInt(10, latitude)
        preparedStatement.setInt(11, longitude)
        preparedStatement.setInt(12, location.licenseId)
        preparedStatement.setInt(13, cc)
        preparedStatement.setInt(14, location.firstAddedTimestamp)
        preparedStatement.setInt(15, location.lastModifiedTimestamp)
        preparedStatement.setInt(16, location.removedTimestamp)
        return try {
            optionallyBeginTransaction()
            preparedStatement.executeUpdate()
            // Each row written counts once toward the 500-mutation commit in setPendingLocations.
            mutationCount++
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * Rewrites every non-key column of an existing row. The extra modified_ts < ? condition makes
     * the database skip a row that is already as new, so an older update never overwrites a newer
     * row even if the earlier timestamp check is out of date. A row skipped this way still returns
     * true and counts as a mutation.
     */
    private fun updateLocation(location: Location, titleIdMap: Map<String, Int>): Boolean {

        val entryMissingId = EntryConstants.entryMissingId
        val uuidBytes: ByteArray? = UuidUtils.getAsByteArray(location.uuid.toString())
        val optIdBytes = getOptIdFor(uuidBytes!!)

        val titleId1 = titleIdMap.getOrDefault(Constants.languageEnglish, entryMissingId)
        val titleId2 = titleIdMap.getOrDefault(Constants.languageJapanese, entryMissingId)
        val titleId3 = entryMissingId
        val titleId4 = entryMissingId
        val titleId5 = entryMissingId
        val titleId6 = entryMissingId
        var tagsId = 0

        if (location.tags.isNotEmpty()) {
            // join and tokenize the tags and link them to the location

            val noteAndTagText = location.tags.joinToString(" ")
            val tokens = textTokenizer.tokenize(noteAndTagText)
            val uniqueTokens = sanitizeAllTags(tokens)
            val tokensSubset = uniqueTokens.toList().subList(0, minOf(uniqueTokens.size, 10))

            tagsId = tokenStore.set(
                tokensSubset,
                TokenEntryTypes.Tag.type,
                null,
                null,
                1,
                momijiTokenContentFormatter,
                stopWords
            ) ?: 0
        }

        val latitude = (location.latitude * Constants.coordinateAsIntFactor).toInt()
        val longitude = (location.longitude * Constants.coordinateAsIntFactor).toInt()
        val cc = if (location.isAssociatedToCallingCard) 1 else 0

        val preparedStatement = lazyGetUpdateLocationPreparedStatement()
        preparedStatement.setInt(1, titleId1)
        preparedStatement.setInt(2, titleId2)
        preparedStatement.setInt(3, titleId3)
        preparedStatement.setInt(4, titleId4)
        preparedStatement.setInt(5, titleId5)
        preparedStatement.setInt(6, titleId6)
        preparedStatement.setInt(7, tagsId)
        preparedStatement.setInt(8, latitude)
        preparedStatement.setInt(9, longitude)
        preparedStatement.setInt(10, location.licenseId)
        preparedStatement.setInt(11, cc)
        preparedStatement.setInt(12, location.firstAddedTimestamp)
        preparedStatement.setInt(13, location.lastModifiedTimestamp)
        preparedStatement.setInt(14, location.removedTimestamp)
        // The two key parameters come next, followed by the incoming modified_ts for the guard,
        // matching WHERE opt_id=? AND uuid=? AND modified_ts < ?.
        preparedStatement.setBytes(15, optIdBytes)
        preparedStatement.setBytes(16, uuidBytes)
        preparedStatement.setInt(17, location.lastModifiedTimestamp)
        return try {
            optionallyBeginTransaction()
            preparedStatement.executeUpdate()
            mutationCount++
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Keeps the row as a removal marker: title and tag ids, coordinates and license are set to 0,
     * while modified_ts and removed_ts come from the update. The write happens at once rather than
     * through the queue. A uuid with no row changes nothing but still returns true.
     */
    @Synchronized
    private fun removeLocation(location: Location): Boolean? {

        val tableName = TableNameLocations
        val sqlBuilder = StringBuilder()
        sqlBuilder.append("UPDATE ")
        sqlBuilder.append(tableName)
        sqlBuilder.append(" SET title_1_id=0, title_2_id=0, title_3_id=0, title_4_id=0, title_5_id=0, title_6_id=0, tags_id=0, latitude=0, longitude=0, license_id=0, ")
        sqlBuilder.append("modified_ts=?, removed_ts=? ")
        sqlBuilder.append("WHERE opt_id=? AND uuid=?;")

        val uuid = UuidUtils.getAsByteArray(location.uuid.toString())
        val optId = getOptIdFor(uuid!!)
        val connection = lazyInitConnection()
        val statement = connection.prepareStatement(sqlBuilder.toString())

        statement.setInt(1, location.lastModifiedTimestamp)
        statement.setInt(2, location.removedTimestamp)
        statement.setBytes(3, optId)
        statement.setBytes(4, uuid)
        return try {
            optionallyBeginTransaction()
            statement.executeUpdate()
            mutationCount++
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }


    /**
     * Writes a card when it is new or newer than the stored one. An older stored card has all its
     * language rows deleted and then reinserted, because insertCallingCard adds one row per
     * language. Exceptions from insertCallingCard, such as a missing name or home page, are logged
     * and give false. The only caller is lazyInitPath10CallingCard.
     */
    @Synchronized
    private fun setCallingCard(callingCard: CallingCard): Boolean {

        try {
            val tableName = TableNameCallingCards

            val uuid = UuidUtils.getAsByteArray(callingCard.uuid.toString())
            // isExisting reads the first row for the uuid, so with several language rows one
            // modified_ts stands for all of them.
            val lastModifiedTimestamp = isExisting(tableName, uuid!!)
            if (lastModifiedTimestamp != null && lastModifiedTimestamp >= callingCard.lastModifiedTimestamp) {
                return true
            }
            return if (lastModifiedTimestamp != null) {
                val removed = removeCallingCard(callingCard)
                if (removed) insertCallingCard(callingCard) else removed
            } else {
                return insertCallingCard(callingCard)
            }
        } catch (ex: Exception) {
            logger.error("Failed to set calling card $callingCard", ex)
            return false
        } finally {
            if (mutationCount >= 500) {
                // complete the transaction once enough mutations have piled up
                optionallyFinishTransaction()
            }
        }
    }

    private fun insertCallingCard(callingCard: CallingCard): Boolean {
        //Used for SQL
        val isFullEdition = callingCard is FullCallingCard
        // Stored as a single letter: f for a FullCallingCard and b for any other card.
        val edition = if(isFullEdition) "f" else "b"
        val callingCardCustomerTier = callingCard.callingCardCustomerTier
        val uuid: ByteArray = UuidUtils.getAsByteArray(callingCard.uuid.toString())!!
        val optId: ByteArray? = getOptIdFor(uuid)

        // One record per language, iterated in sorted language order
        val recordsMap: MutableMap<String, MutableMap<String,Any?>> = TreeMap()
        // Builds one record per language, English and Japanese, from the card's per-language maps,
        // then inserts each record as its own row. A language key other than these two makes the
        // recordsMap[...]!! lookups throw NullPointerException.
        recordsMap[Constants.languageEnglish] = TreeMap()
        recordsMap[Constants.languageJapanese] = TreeMap()

        // Fields common to every language go into both records first. faviconId starts at 0 and
        // themes starts as an empty JSON object, so the later reads always find a value.
        for (record in recordsMap.values) {
            record["faviconId"] = 0
            record["customerUuid"] = callingCard.customerUuid
            record["optId"] = optId
            record["uuid"] = callingCard.uuid
            record["edition"] = edition
            record["callingCardCustomerTier"] = callingCardCustomerTier.id
            record["themes"] = "{}"
            record["addedTs"] = callingCard.firstAddedTimestamp
            record["modifiedTs"] = callingCard.lastModifiedTimestamp
            record["removedTs"] = callingCard.removedTimestamp
        }

        // Customer names are decoded, trimmed and stored as Title entries, the same way page
        // titles are, so a customer name can match a title search in getCallingCards.
        callingCard.customerName.forEach { (languageCode, customerName_unformatted) ->
            val customerName = HtmlEntityDecoder.decode(customerName_unformatted).trim()
            val customerNameTokens = textTokenizer.tokenize(customerName, true, true)
            val customerNameEntryId: Int = tokenStore.set(customerNameTokens, TokenEntryTypes.Title.type, null, null,
                1, momijiTokenContentFormatter, null) ?: 0
            // A zero id is not stored. That later makes the required name check throw for this
            // language.
            if (customerNameEntryId > 0) {
                recordsMap[languageCode]!!["customerNameEntryId"] = customerNameEntryId
            }
        }

        callingCard.getHomePageUuid().forEach { (languageCode, homePageUuid) ->
            recordsMap[languageCode]!!["homePageUuid"] = homePageUuid
        }

        // Only a FullCallingCard supplies favicon, main location, promotion link, about text,
        // ratings, images and link lists. A basic card's rows keep favicon 0 and get empty or NULL
        // lists.
        if (callingCard is FullCallingCard) {
            callingCard.favicon.forEach { (languageCode, faviconUrl) ->
                val faviconId = persistUrlToTokenStore(faviconUrl)
                recordsMap[languageCode]!!["faviconId"] = faviconId
            }

            callingCard.mainLocationUuid.forEach { (languageCode, mainLocation) ->
                recordsMap[languageCode]!!["mainLocationUuid"] = mainLocation
            }

            callingCard.promotionLinkUuid.forEach { (languageCode, promotionsLinkUuid) ->
                recordsMap[languageCode]!!["promotionsLinkUuid"] = promotionsLinkUuid
            }

            callingCard.getAboutText().forEach { (languageCode, aboutText) ->
                val about = aboutText.trim()
                if (about.isNotEmpty()) {
                    val aboutTokens = textTokenizer.tokenize(about, true, true)
                    // About texts are stored as Paragraph entries, and empty ones are skipped, so
                    // about_id stays 0 for that language.
                    val aboutEntryId: Int = tokenStore.set(aboutTokens, TokenEntryTypes.Paragraph.type,
                        null, null, 1, momijiTokenContentFormatter, null) ?: 0
                    if (aboutEntryId > 0) {
                        recordsMap[languageCode]!!["aboutId"] = aboutEntryId
                    }
                }
            }

            callingCard.objectionableContentRatings.forEach { (languageCode, objectionableContentRatings) ->
                recordsMap[languageCode]!!["objectionableContent"] = objectionableContentRatings
            }

            // Each image becomes a map of its URL and description entry ids. The list is later
            // written as JSON text, for example [{"urlId": 5,"descId": 9},{"urlId": 7,"descId":
            // 2}] for two images.
            callingCard.images.forEach { (languageCode, imageList) ->
                val images: List<FullCallingCardImage> = (imageList as ThreeList).all
                val imageInfoMapList = mutableListOf<Map<String,Int>>()
                images.forEach {
                    val urlId = persistUrlToTokenStore(it.url)
                    val descId = persistSentenceToTokenStore(it.description)
                    val imageRecordMap = mapOf(Pair("urlId",urlId), Pair("descId",descId))
                    imageInfoMapList.add(imageRecordMap)
                }
                recordsMap[languageCode]!!["images"] = imageInfoMapList
            }

            callingCard.webPropertiesUuids.forEach { (languageCode, webPropertiesUuidHolder) ->
                val webProperties = (webPropertiesUuidHolder as FiftyList).all
                recordsMap[languageCode]!!["webProperties"] = webProperties
            }

            callingCard.extraLocationUuids.forEach { (languageCode, extraLocationUuidHolder) ->
                val locations = (extraLocationUuidHolder as TenList).all
                recordsMap[languageCode]!!["locations"] = locations
            }
        }

        // The connection is fetched once, and every language insert below uses it.
        val connection = lazyInitConnection()

        recordsMap.forEach { (languageCode, record) ->
            val addedTs: Int = (record["addedTs"] as Int?) ?: throw IllegalStateException("Calling card added timestamp was null!")
            val modifiedTs: Int = (record["modifiedTs"] as Int?) ?: throw IllegalStateException("Calling card modified timestamp was null!")
            val removedTs: Int = (record["removedTs"] as Int?) ?: throw IllegalStateException("Calling card removed timestamp was null!")
            val uuid1: UUID = (record["uuid"] as UUID?) ?: throw IllegalStateException("Calling card UUID was null!")
            val uuidBlob: ByteArray? = UuidUtils.getAsByteArray(uuid1.toString())
            val customerUuid: UUID = (record["customerUuid"] as UUID?) ?: throw IllegalStateException("Calling card customer UUID was null!")
            val customerUuidBlob: ByteArray? = UuidUtils.getAsByteArray(customerUuid.toString())
            val customerNameEntryId: Int = (record["customerNameEntryId"] as Int?) ?: throw IllegalStateException("Calling card customer name entry ID was null!")
            val edition: String? = (record["edition"] as String?)
            if (edition.isNullOrEmpty()) { throw IllegalStateException("Calling card edition was null or empty!") }
            val callingCardCustomerTier1: Int = (record["callingCardCustomerTier"] as Int?) ?: throw IllegalStateException("Calling card customer tier was null!")
            val faviconId: Int = record.getOrDefault("faviconId", 0) as Int
            val themes: String = record.getOrDefault("themes", "{}") as String
            val homePageUuid: UUID = (record["homePageUuid"] as UUID?) ?: throw IllegalStateException("Calling card HomePage UUID was null!")
            val homePageUuidBlob: ByteArray = UuidUtils.getAsByteArray(homePageUuid.toString())!!
            val mainLocationUuid: UUID? = (record["mainLocationUuid"] as UUID?)
            val promotionsLinkUuid: UUID? = (record["promotionsLinkUuid"] as UUID?)
            val mainLocationUuidBlob: ByteArray? = UuidUtils.getAsByteArray(mainLocationUuid?.toString())
            val promotionsLinkUuidBlob: ByteArray? = UuidUtils.getAsByteArray(promotionsLinkUuid?.toString())
            val aboutId: Int = record.getOrDefault("aboutId", 0) as Int
            val images: List<Map<String, Int>> = record.getOrDefault("images",null) as List<Map<String, Int>>? ?: listOf()
            val imagesJson: String? = getStringListMapForSql(images)
            val locations: List<UUID> = record.getOrDefault("locations", listOf<UUID>()) as List<UUID>
            val locationsJson: String? = getStringListForSql(locations)
            val webProperties: List<UUID> = record.getOrDefault("webProperties", listOf<UUID>()) as List<UUID>
            val webPropertiesJson: String? = getStringListForSql(webProperties)
            val objectionableContentMap: Map<String, Double> = record.getOrDefault("objectionableContent", mapOf<String, Double>()) as Map<String, Double>
            val objectionableContent: String? = getStringMapForSql(objectionableContentMap)

            //Insert
            //language=SQL
            val query = StringBuilder()
            query.append("INSERT INTO "); query.append(TableNameCallingCards)
            query.append(" (opt_id, uuid, lang_code, customer_uuid, customer_name_id, edition, tier, ")
            query.append("favicon_id, themes, home_page, main_location, promotion_link, about_id, images, ")
            query.append("locations, web_properties, objectionable_content, added_ts, modified_ts, removed_ts) ")
            // The statement has fourteen placeholders, then the locations and web_properties
            // values inlined as jsonb_array(...) or NULL, then four more placeholders. That makes
            // eighteen bound parameters, so index 15 binds objectionable_content, not locations.
            query.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
            if (locationsJson.isNullOrEmpty()) { query.append("NULL,") }else{ query.append("jsonb_array($locationsJson),") }
            if (webPropertiesJson.isNullOrEmpty()) { query.append("NULL,") }else{ query.append("jsonb_array($webPropertiesJson),") }
            query.append("?,?,?,?);")
            val insertStatement = connection.prepareStatement(query.toString())
            insertStatement.setBytes(1, optId)
            insertStatement.setBytes(2, uuidBlob)
            insertStatement.setString(3, languageCode)
            insertStatement.setBytes(4, customerUuidBlob)
            insertStatement.setInt(5, customerNameEntryId)
            insertStatement.setString(6, edition)
            insertStatement.setInt(7, callingCardCustomerTier1)
            insertStatement.setInt(8, faviconId)
            insertStatement.setString(9, themes)
            insertStatement.setBytes(10, homePageUuidBlob)
            insertStatement.setBytes(11, mainLocationUuidBlob)
            insertStatement.setBytes(12, promotionsLinkUuidBlob)
            insertStatement.setInt(13, aboutId)
            insertStatement.setString(14, imagesJson)
            insertStatement.setString(15, objectionableContent)
            insertStatement.setInt(16, addedTs)
            insertStatement.setInt(17, modifiedTs)
            insertStatement.setInt(18, removedTs)

            try {
                optionallyBeginTransaction()
                insertStatement.executeUpdate()
                // Each language row counts as one mutation, so a two-language card adds two. A
                // later row failing returns false, but rows inserted before it stay in the open
                // savepoint.
                mutationCount += 1
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }
        return true
    }

    @Synchronized
    fun getModifiedWebPageCount(startTimestamp: Double, endTimestamp: Double): Int {
        // Counts rows whose modified_ts lies between the two bounds, both inclusive, after each
        // bound goes through DateTimeUtils.getMinutePrecisionTimestamp. title_1_id is NOT NULL, so
        // COUNT counts every matching row, removal markers included. Any failure returns 0.
        val startMinute = DateTimeUtils.getMinutePrecisionTimestamp(startTimestamp)
        val endMinute = DateTimeUtils.getMinutePrecisionTimestamp(endTimestamp)
        try {
            val connection = lazyInitConnection()
            val query = StringBuilder()
            query.append("SELECT COUNT(title_1_id) FROM "); query.append(TableNameWebPages)
            query.append(" WHERE ")
            query.append("modified_ts>=? AND modified_ts<=?;")
            val selectStatement = connection.prepareStatement(query.toString())
            selectStatement.setInt(1, startMinute)
            selectStatement.setInt(2, endMinute)
            val result = selectStatement.executeQuery()
            if (result.next()) {
                return result.getInt(1)
            } else {
                return 0
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return 0
        }
    }

    @Synchronized
    fun getModifiedLocationCount(startTimestamp: Double, endTimestamp: Double): Int {
        // Uses the same counting rule on the locations table: inclusive bounds, removal markers
        // included, 0 on failure.
        val startMinute = DateTimeUtils.getMinutePrecisionTimestamp(startTimestamp)
        val endMinute = DateTimeUtils.getMinutePrecisionTimestamp(endTimestamp)
        try {
            val connection = lazyInitConnection()
            val query = StringBuilder()
            query.append("SELECT COUNT(title_1_id) FROM "); query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("modified_ts>=? AND modified_ts<=?;")
            val selectStatement = connection.prepareStatement(query.toString())
            selectStatement.setInt(1, startMinute)
            selectStatement.setInt(2, endMinute)
            val result = selectStatement.executeQuery()
            if (result.next()) {
                return result.getInt(1)
            } else {
                return 0
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return 0
        }
    }

    //---END SELECTS---

	@Synchronized
	fun getWebPages(
		withReferencesToEntries: Map<Int, List<Int>>, objectionableContentThresholdMap: Map<String, Double>,
		treatUnratedSearchResultsAsObjectionable: Boolean, filterOutIds: Set<String>, includedLanguages: Set<String>?
	): List<WebPage> {
		// Finds live pages whose English or Japanese title, URL or tag entry is among the given
		// ids, then drops pages over a content threshold or listed in filterOutIds. With English
		// only, title ids [3], URL ids [8] and no tags, the condition reads removed_ts=0 AND
		// ((title_1_id > 0 AND title_1_id IN (3)) OR url_id IN (8) OR (tags_id > 0 AND tags_id IN
		// ())).
		try {
			val actionableIncludedLanguages = includedLanguages ?: emptySet()
			val results = ArrayList<WebPage>()
			val titleEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Title.type, emptyList()))
			val urlEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Url.type, emptyList()))
			val tagEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Tag.type, emptyList()))
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			query.append("removed_ts=0 AND (")
			if (actionableIncludedLanguages.contains(Constants.languageEnglish))
				query.append("(title_1_id > 0 AND title_1_id IN $titleEntryIdsParameter) OR ")
			if (actionableIncludedLanguages.contains(Constants.languageJapanese))
				query.append("(title_2_id > 0 AND title_2_id IN $titleEntryIdsParameter) OR ")
			query.append("url_id IN $urlEntryIdsParameter OR ")
			query.append("(tags_id > 0 AND tags_id IN $tagEntryIdsParameter))")
			query.append(";")
			val statement = connection.prepareStatement(query.toString())
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				// Values go into a map keyed the way transformToWebPage reads them.
				// objectionableContentRatings is null when the column is NULL, and the converter
				// then treats the page as unrated.
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId,
					"objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId,  "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val webPage = transformToWebPage(recordMap, objectionableContentThresholdMap, treatUnratedSearchResultsAsObjectionable, filterOutIds)
				if (webPage != null)
					results.add(webPage)
			}
			statement.close()
			return results
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return emptyList()
		}
	}

	fun getWebPages(withWebPageUuids: List<String>): List<WebPage> {
		// Loads live pages by uuid with no content threshold and no exclusions. With an empty list
		// the query reads IN (null) and returns nothing.
		try {
			val results = ArrayList<WebPage>()
			val blobs = ArrayList<ByteArray>()
			withWebPageUuids.forEach { uuid -> blobs.add(UuidUtils.getAsByteArray(uuid)!!) }
			val blobParam = getBlobListForSql(blobs)
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			query.append("removed_ts=0 AND ")
			query.append("uuid IN (").append(blobParam).append(")")
			query.append(";")
			val statement = connection.prepareStatement(query.toString())
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId,
					"objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId,  "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val webPage = transformToWebPage(recordMap, emptyMap(), false, emptySet())
				if (webPage != null)
					results.add(webPage)
			}
			statement.close()
			return results
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return emptyList()
		}
	}

	fun getCallingCard(uuid: String, deep: Boolean): CallingCard? {
		// Reads every row of the card regardless of removed_ts and converts each one with no
		// content threshold. The first converted row becomes the result. A later row with the same
		// uuid is merged into it through absorb, and that ends the loop. With deep set, linked
		// locations and pages are loaded as objects rather than kept only as uuids.
		try {
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, lang_code, customer_uuid, customer_name_id, edition, tier, favicon_id, ")
			// json_extract with the path '$' turns the stored JSONB arrays back into JSON text
			// that getStringListFromJson can parse.
			query.append("home_page, main_location, json_extract(locations, '$') as locations, promotion_link, json_extract(web_properties, '$') as web_properties, about_id, ")
			query.append("images, objectionable_content, added_ts, modified_ts ")
			query.append("FROM ")
			query.append(TableNameCallingCards)
			query.append(" WHERE ")
			query.append("uuid=?;")
			val mainStatement = connection.prepareStatement(query.toString())

			val uuidBlob = UuidUtils.getAsByteArray(uuid)
			mainStatement.setBytes(1, uuidBlob)
			var result: CallingCard? = null
			val mainResult = mainStatement.executeQuery()
			while (mainResult.next()) {
				val uuidBlob = mainResult.getBytes(1)
				val langCode = mainResult.getString(2)
				val customerUuidBlob = mainResult.getBytes(3)
				val customerNameId = mainResult.getInt(4)
				val edition = mainResult.getString(5)
				val callingCardCustomerTier = mainResult.getInt(6)
				val faviconId = mainResult.getInt(7)
				val homePageUuidBlob = mainResult.getBytes(8)
				val mainLocationUuidBlob = mainResult.getBytes(9)
				val extraLocationsJson = mainResult.getString(10)
				val promotionLinkUuidBlob = mainResult.getBytes(11)
				val webPropertiesJson = mainResult.getString(12)
				val aboutId = mainResult.getInt(13)
				val imagesJson = mainResult.getString(14)
				val objectionableContentRatings = mainResult.getString(15)
				val addedTs = mainResult.getInt(16)
				val modifiedTs = mainResult.getInt(17)
				val uuid = UuidUtils.getAsString(uuidBlob)!!
				val customerUuid = UuidUtils.getAsString(customerUuidBlob)!!
				val homePageUuid = UuidUtils.getAsString(homePageUuidBlob)!!
				val mainLocationUuid = UuidUtils.getAsString(mainLocationUuidBlob)
				val promotionLinkUuid = UuidUtils.getAsString(promotionLinkUuidBlob)

				val recordMap = mapOf(
					"uuid" to uuid, "languageCode" to langCode, "customerUuid" to customerUuid, "customerNameId" to customerNameId,
					"edition" to edition, "callingCardCustomerTier" to callingCardCustomerTier, "faviconId" to faviconId, "homePageUuid" to homePageUuid,
					"mainLocationUuid" to mainLocationUuid, "extraLocationsJson" to extraLocationsJson, "aboutId" to aboutId, "imagesJson" to imagesJson,
					"promotionLinkUuid" to promotionLinkUuid, "webPropertiesJson" to webPropertiesJson, "objectionableContentRatings" to objectionableContentRatings,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val callingCard = transformToCallingCard(recordMap, emptyMap(), false, emptySet(), deep)
				if (callingCard != null) {
					var absorbed = false
					if (result != null) {
						if (result.uuid == callingCard.uuid) {
							// A row for the same card is merged into the first one and ends the scan
							result.absorb(callingCard)
							absorbed = true
							break
						}
					}
					if (!absorbed)
						result = callingCard
				}
			}
			mainStatement.close()
			return result
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return null
		}
	}

	fun getWebPage(uuid: String): WebPage? {
		// Returns the first row for the uuid that converts, with no content threshold. Removed
		// rows are not filtered in the query. removeWebPage stores an empty string as
		// objectionable_content, which JSONObject rejects, so a removed page comes back as null.
		try {
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			query.append("uuid=?;")
			val statement = connection.prepareStatement(query.toString())
			val uuidBlob = UuidUtils.getAsByteArray(uuid)
			statement.setBytes(1, uuidBlob)
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId, "objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId, "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val webPage = transformToWebPage(recordMap, emptyMap(), false, emptySet())
				if (webPage != null) {
					statement.close()
					return webPage
				}
			}
			statement.close()
		}
		catch (ex: Exception) {
			ex.printStackTrace()
		}
		return null
	}

	private fun transformToWebPage(
		map: Map<String, Any?>, objectionableContentThresholdMap: Map<String, Double>,
		treatUnratedSearchResultsAsObjectionable: Boolean, filterOutIds: Set<String>): WebPage? {
		// The content check runs first. For each threshold key, the page's rating is compared; an
		// unrated key counts as 1.0 when treatUnratedSearchResultsAsObjectionable is set, else
		// 0.0. A value above the threshold drops the page. For example, with threshold 0.5 on key
		// k, a rating of 0.7 drops the page, and an unrated page with the flag set also drops
		// (1.0). After that come filterOutIds and the token lookups; any failure gives null.
		try {
			if (map.isEmpty())
				return null
			val objectionableContent = map.getOrDefault("objectionableContentRatings", null) as String?
			val objectionableContentMap = getStringMapFromJson(objectionableContent) as Map<String, Double>
			var passedObjectionableContentRequirements = true
			for(key in objectionableContentThresholdMap.keys) {
				val threshold = objectionableContentThresholdMap[key]!!
				// A rating equal to the threshold passes, because only a strictly greater value
				// rejects the page.
				val value = (objectionableContentMap.getOrDefault(key, (if (treatUnratedSearchResultsAsObjectionable) 1.0 else 0.0)) as Number).toDouble()
				if (value > threshold) {
					passedObjectionableContentRequirements = false
					break
				}
			}
			if (!passedObjectionableContentRequirements)
				return null
			val uuid = map["uuid"] as String
			if (uuid in filterOutIds)
				return null
			val urlId = map["urlId"] as Int
			val titleIds = map["titleIds"] as Map<String, Int>
			val titles = TreeMap<String, String>()
			for(languageCode in titleIds.keys) {
				val titleId = titleIds[languageCode]!!
				val titleEntry = tokenStore.get(titleId)
				if (titleEntry != null) {
					val title = tokenStore.getTokenText(titleEntry)
					titles[languageCode] = title
				}
			}
			val tagsId = map["tagsId"] as Int
			val tagsEntry = tokenStore.get(tagsId)
			val tags = tokenStore.getTokenTextList(tagsEntry)
			val licenseId = map["licenseId"] as Int
			val cc = map["cc"] as Int
			val addedTs = map["addedTs"] as Int
			val modifiedTs = map["modifiedTs"] as Int
			val urlEntry = tokenStore.get(urlId)
			val url = tokenStore.getTokenText(urlEntry)
			// The removed timestamp is always 0 in the returned page, whatever the row holds.
			return WebPage(UUID.fromString(uuid), url, titles, ArrayList(tags), objectionableContentMap, licenseId, addedTs, modifiedTs, 0, cc == 1)
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return null
		}
	}

    /**
     * Queue size at which web page updates are written. The location queue uses the literal 100
     * for the same purpose.
     */
    private val BatchWriteLimit = 100
    /**
     * Mutation count at which the web page loop commits. The location and calling card writes use
     * the literal 500.
     */
    private val TransactionCommitLimit = 500

    private fun optionallyProcessPendingWebPageUpdates(force: Boolean = false): Map<String, Int>? {
        // Below BatchWriteLimit (100) pending pages this returns null and nothing is written, so
        // the caller treats the page as accepted while it is still only queued. With force set,
        // any pending pages are written.
        if (pendingWebPageUpdates.isEmpty() || (pendingWebPageUpdates.size < BatchWriteLimit && !force)) {
            return null
        }

        // Collects one blob per queued page, in queue order. A page queued twice is listed twice,
        // and the returned map still keeps one timestamp per uuid.
        val uuids = ArrayList<ByteArray>()

        for (pendingWebPageUpdate in pendingWebPageUpdates) {
            val uuidAsString = pendingWebPageUpdate.uuid.toString()
            val uuidAsBlob = UuidUtils.getAsByteArray(uuidAsString)!!
            uuids.add(uuidAsBlob)
        }

        return getModifiedTimestamps(TableNameWebPages, uuids)
    }

    @Synchronized
    private fun optionallySetWebPage(webPage: WebPage): Boolean {
        pendingWebPageUpdates.add(webPage)

        val withLastModifiedTimestampIssues = optionallyProcessPendingWebPageUpdates()

        return if (withLastModifiedTimestampIssues == null) {
            true
        } else setPendingWebPages(withLastModifiedTimestampIssues)
    }

    private fun setPendingWebPages(lastModifiedTimestampIssues: Map<String, Int>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val workingPendingWebPageUpdates = pendingWebPageUpdates.clone() as List<WebPage>
        pendingWebPageUpdates.clear()

        // Overwritten by each page that is written, so the result reflects the last write
        // attempted. A batch in which every page is skipped returns true. Unlike the location
        // loop, a failed write does not stop the batch.
        var wasSuccessful = true

        for (pendingWebPage in workingPendingWebPageUpdates) {
            try {
                val uuid = pendingWebPage.uuid
                val uuidAsString = uuid.toString()
                val lastModifiedTimestamp = lastModifiedTimestampIssues[uuidAsString]

                // If this is not a newer entry than the one already in the database, skip it
                if (lastModifiedTimestamp != null && lastModifiedTimestamp >= pendingWebPage.lastModifiedTimestamp) {
                    continue
                }

                val titleIds = TreeMap<String, Int>()
                for (languageCode in pendingWebPage.titles.keys) {
                    val title = pendingWebPage.titles[languageCode]
                    val escapedTitle = HtmlEntityDecoder.decode(title!!).trim()
                    val textTokens = textTokenizer.tokenize(escapedTitle, true, true)
                    // Titles are stored without stop words. insertWebPage and updateWebPage pass
                    // stopWords only for tag entries.
                    val titleEntryId: Int = tokenStore.set(
                        textTokens, TokenEntryTypes.Title.type,
                        null, maxRecursionLevel = 1, tokenContentFormatter = momijiTokenContentFormatter
                    ) ?: 0
                    if (titleEntryId > 0) {
                        titleIds[languageCode] = titleEntryId
                    }
                }

                if (lastModifiedTimestamp != null) {
                    // If we have a mismatch then the incoming update is newer so update
                    if (lastModifiedTimestamp < pendingWebPage.lastModifiedTimestamp) {
                        wasSuccessful = updateWebPage(pendingWebPage, titleIds)
                    }
                } else {
                    // If no timestamp then we need to insert
                    wasSuccessful = insertWebPage(pendingWebPage, titleIds)
                }
            } catch (ex: Exception) {
                val messageBuilder = StringBuilder()
                messageBuilder.append("Failed to set webpage ")
                messageBuilder.append(pendingWebPage)
                logger.error(messageBuilder.toString(), ex)

                return false
            } finally {
                // Commits every 500 mutations, even when this iteration's write failed or was
                // skipped, because finally runs after continue as well.
                if (mutationCount >= TransactionCommitLimit) {
                    optionallyFinishTransaction()
                }
            }
        }

        return wasSuccessful
    }

    fun getCallingCardAssociatedTo(
        uuid: String,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): CallingCard? {
        // Finds the live card, in the given languages, that links to the uuid as its home page,
        // promotion link or main location, or lists it among its extra locations or web
        // properties. Rows of one card merge through absorb, and only the first card found is
        // returned. Null means no match, a failed conversion or an error.
        val returnResults = ArrayList<CallingCard>()

        val actualLanguages = includedLanguages ?: setOf()

        // Languages are inlined as double-quoted literals. A null or empty set gives IN (), so no
        // row matches.
        val formattedLanguages = getTextListForSql(actualLanguages)

        val blobifiedRootUUID = UuidUtils.getAsByteArray(uuid)!!

        val getCallingCardsQueryBuilder = StringBuilder()
        getCallingCardsQueryBuilder.append("SELECT cc.uuid, cc.lang_code, cc.customer_uuid, cc.customer_name_id, cc.edition, cc.tier, ")
        getCallingCardsQueryBuilder.append("cc.favicon_id, cc.home_page, cc.main_location, cc.promotion_link, cc.about_id, cc.images, cc.objectionable_content, cc.added_ts, cc.modified_ts, ")
        getCallingCardsQueryBuilder.append("json_extract(cc.locations, '\$') as locations, json_extract(cc.web_properties, '\$') as web_properties ")
        getCallingCardsQueryBuilder.append("FROM ")
        getCallingCardsQueryBuilder.append(TableNameCallingCards)
        getCallingCardsQueryBuilder.append(" cc WHERE ")
        getCallingCardsQueryBuilder.append("cc.removed_ts=0 AND ")
        getCallingCardsQueryBuilder.append("cc.lang_code IN $formattedLanguages AND ")
        getCallingCardsQueryBuilder.append("(")

        getCallingCardsQueryBuilder.append("cc.home_page=? ")

        getCallingCardsQueryBuilder.append("OR cc.promotion_link=? ")

        getCallingCardsQueryBuilder.append("OR cc.main_location=? ")

        getCallingCardsQueryBuilder.append("OR locations GLOB ? ")

        getCallingCardsQueryBuilder.append("OR web_properties GLOB ?")

        getCallingCardsQueryBuilder.append(");")

        val connection = lazyInitConnection()

        try {
            val preparedCallingCardStatement =
                connection.prepareStatement(getCallingCardsQueryBuilder.toString())

            preparedCallingCardStatement.setBytes(1, blobifiedRootUUID)
            preparedCallingCardStatement.setBytes(2, blobifiedRootUUID)
            preparedCallingCardStatement.setBytes(3, blobifiedRootUUID)

            // Matches any JSON text containing the uuid
            val uuidGlobPattern = "*$uuid*"
            // For example, a uuid u gives the pattern *u*, so JSON text such as ["a","u"] matches.
            // GLOB is case sensitive, so the letter case of the argument must match the stored
            // text.
            preparedCallingCardStatement.setString(4, uuidGlobPattern)
            preparedCallingCardStatement.setString(5, uuidGlobPattern)

            val callingCardResultSet = preparedCallingCardStatement.executeQuery()

            while (callingCardResultSet.next()) {
                val blobifiedCallingCardUuid = callingCardResultSet.getBytes(1)
                val callingCardLanguageCode = callingCardResultSet.getString(2)
                val blobifiedCallingCardCustomerUuid = callingCardResultSet.getBytes(3)
                val callingCardCustomerNameId = callingCardResultSet.getInt(4)
                val callingCardEdition = callingCardResultSet.getString(5)
                val callingCardCustomerTier = callingCardResultSet.getInt(6)
                val callingCardFaviconId = callingCardResultSet.getInt(7)
                val blobifiedCallingCardHomePageUuid = callingCardResultSet.getBytes(8)
                val blobifiedCallingCardMainLocationUuid = callingCardResultSet.getBytes(9)
                val blobifiedCallingCardPromotionLinkUuid = callingCardResultSet.getBytes(10)
                val callingCardAboutId = callingCardResultSet.getInt(11)
                val callingCardImagesJson = callingCardResultSet.getString(12)
                val callingCardObjectionableContentRatings = callingCardResultSet.getString(13)
                val callingCardAddedTimestamp = callingCardResultSet.getInt(14)
                val callingCardModifiedTimestamp = callingCardResultSet.getInt(15)

                val callingCardUuid = UuidUtils.getAsString(blobifiedCallingCardUuid)!!
                val callingCardCustomerUuid =
                    UuidUtils.getAsString(blobifiedCallingCardCustomerUuid)!!
                val callingCardHomePageUuid = UuidUtils.getAsString(blobifiedCallingCardHomePageUuid)!!
                val callingCardMainLocationUuid =
                    UuidUtils.getAsString(blobifiedCallingCardMainLocationUuid)
                val callingCardPromotionLinkUuid =
                    UuidUtils.getAsString(blobifiedCallingCardPromotionLinkUuid)

                val recordMap = mapOf(
                    "uuid" to callingCardUuid,
                    "languageCode" to callingCardLanguageCode,
                    "customerUuid" to callingCardCustomerUuid,
                    "customerNameId" to callingCardCustomerNameId,
                    "edition" to callingCardEdition,
                    "callingCardCustomerTier" to callingCardCustomerTier,
                    "faviconId" to callingCardFaviconId,
                    "homePageUuid" to callingCardHomePageUuid,
                    "mainLocationUuid" to callingCardMainLocationUuid,
                    "promotionLinkUuid" to callingCardPromotionLinkUuid,
                    "aboutId" to callingCardAboutId,
                    "imagesJson" to callingCardImagesJson,
                    "objectionableContentRatings" to callingCardObjectionableContentRatings,
                    "addedTs" to callingCardAddedTimestamp,
                    "modifiedTs" to callingCardModifiedTimestamp
                )

                // deep stays at its default false here, so linked objects are not loaded for the
                // card.
                val callingCard = transformToCallingCard(
                    recordMap,
                    objectionableContentThresholdMap,
                    treatUnratedSearchResultsAsObjectionable,
                    filterOutIds
                )

                if (callingCard != null) {
                    var alreadyHasCallingCard = false
                    for (callingCardI in returnResults) {
                        if (callingCardI.uuid == callingCard.uuid) {
                            callingCardI.absorb(callingCard)
                            alreadyHasCallingCard = true
                            break
                        }
                    }

                    if (!alreadyHasCallingCard) {
                        returnResults.add(callingCard)
                    }
                }
            }

            preparedCallingCardStatement.close()
            if (returnResults.isEmpty()) {
                return null
            } else {
                return returnResults.first()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    @Synchronized
    fun getCallingCards(
        withReferencesToEntries: Map<Int, List<Int>>,
        withHomePageReferenceTo: List<WebResult>,
        withMainLocationReferenceTo: List<LocationResult>,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): List<CallingCard> {
        // Finds live cards in the given languages whose customer name entry is among the title
        // ids, or whose home page or main location is one of the given results. Each card's
        // language rows merge through absorb, so each uuid appears once. Content thresholds and
        // filterOutIds apply per row in transformToCallingCard.
        try {
            val actualLanguages = includedLanguages ?: setOf()

            // ByteArray uses identity equality, so these sets do not merge equal uuids. A
            // duplicate only repeats a literal in the IN list.
            val homePageUuids = HashSet<ByteArray>()
            val mainLocationUuids = HashSet<ByteArray>()

            for (webResult in withHomePageReferenceTo) {
                val callingCardHomePageUuid = webResult.uuid.toString()
                val blobifiedUuid = UuidUtils.getAsByteArray(callingCardHomePageUuid)!!

                homePageUuids.add(blobifiedUuid)
            }

            for (locationResult in withMainLocationReferenceTo) {
                val mainLocationUuid = locationResult.uuid.toString()
                val blobifiedUuid = UuidUtils.getAsByteArray(mainLocationUuid)!!

                mainLocationUuids.add(blobifiedUuid)
            }

            val returnResults = ArrayList<CallingCard>()

            val titleEntryIds = withReferencesToEntries.getOrDefault(
                TokenEntryTypes.Title.type,
                emptyList()
            )
            val formattedTitleEntryIds = getIntListForSql(titleEntryIds)
            val formattedLanguages = getTextListForSql(actualLanguages)

            val connection = lazyInitConnection()

            // An empty set yields null, which is written into the SQL as IN (null) and matches
            // nothing. The other branches can still match.
            val blobifiedHomePageUuids = getBlobListForSql(homePageUuids)
            val blobifiedMainLocationUuids = getBlobListForSql(mainLocationUuids)

            val getBasicCallingCardsQueryBuilder = StringBuilder()
            getBasicCallingCardsQueryBuilder.append("SELECT uuid, lang_code, customer_uuid, customer_name_id, edition, tier, ")
            getBasicCallingCardsQueryBuilder.append("favicon_id, home_page, main_location, promotion_link, about_id, images, objectionable_content, added_ts, modified_ts ")
            getBasicCallingCardsQueryBuilder.append("FROM ")
            getBasicCallingCardsQueryBuilder.append(TableNameCallingCards)
            getBasicCallingCardsQueryBuilder.append(" WHERE ")
            getBasicCallingCardsQueryBuilder.append("removed_ts=0 AND ")
            getBasicCallingCardsQueryBuilder.append("lang_code IN $formattedLanguages AND ")
            getBasicCallingCardsQueryBuilder.append("(")
            getBasicCallingCardsQueryBuilder.append("customer_name_id IN ${formattedTitleEntryIds} ")
            getBasicCallingCardsQueryBuilder.append("OR home_page IN ($blobifiedHomePageUuids) ")
            getBasicCallingCardsQueryBuilder.append("OR main_location IN (${blobifiedMainLocationUuids})")
            getBasicCallingCardsQueryBuilder.append(");")

            val preparedBasicCallingCardStatement =
                connection.prepareStatement(getBasicCallingCardsQueryBuilder.toString())
            val basicCallingCardResultSet = preparedBasicCallingCardStatement.executeQuery()

            while (basicCallingCardResultSet.next()) {
                val blobifiedCallingCardUuid = basicCallingCardResultSet.getBytes(1)
                val callingCardLanguageCode = basicCallingCardResultSet.getString(2)
                val blobifiedCallingCardCustomerUuid = basicCallingCardResultSet.getBytes(3)
                val callingCardCustomerNameId = basicCallingCardResultSet.getInt(4)
                val callingCardEdition = basicCallingCardResultSet.getString(5)
                val callingCardCustomerTier = basicCallingCardResultSet.getInt(6)
                val callingCardFaviconId = basicCallingCardResultSet.getInt(7)
                val blobifiedCallingCardHomePageUuid = basicCallingCardResultSet.getBytes(8)
                val blobifiedCallingCardMainLocationUuid = basicCallingCardResultSet.getBytes(9)
                val blobifiedCallingCardPromotionLinkUuid = basicCallingCardResultSet.getBytes(10)
                val callingCardAboutId = basicCallingCardResultSet.getInt(11)
                val callingCardImagesJson = basicCallingCardResultSet.getString(12)
                val callingCardObjectionableContentRatings = basicCallingCardResultSet.getString(13)
                val callingCardAddedTimestamp = basicCallingCardResultSet.getInt(14)
                val callingCardModifiedTimestamp = basicCallingCardResultSet.getInt(15)

                val callingCardUuid = UuidUtils.getAsString(blobifiedCallingCardUuid)!!
                val callingCardCustomerUuid =
                    UuidUtils.getAsString(blobifiedCallingCardCustomerUuid)!!
                val callingCardHomePageUuid = UuidUtils.getAsString(blobifiedCallingCardHomePageUuid)!!
                val callingCardMainLocationUuid =
                    UuidUtils.getAsString(blobifiedCallingCardMainLocationUuid)
                val callingCardPromotionLinkUuid =
                    UuidUtils.getAsString(blobifiedCallingCardPromotionLinkUuid)

                val recordMap = mapOf(
                    "uuid" to callingCardUuid,
                    "languageCode" to callingCardLanguageCode,
                    "customerUuid" to callingCardCustomerUuid,
                    "customerNameId" to callingCardCustomerNameId,
                    "edition" to callingCardEdition,
                    "callingCardCustomerTier" to callingCardCustomerTier,
                    "faviconId" to callingCardFaviconId,
                    "homePageUuid" to callingCardHomePageUuid,
                    "mainLocationUuid" to callingCardMainLocationUuid,
                    "promotionLinkUuid" to callingCardPromotionLinkUuid,
                    "aboutId" to callingCardAboutId,
                    "imagesJson" to callingCardImagesJson,
                    "objectionableContentRatings" to callingCardObjectionableContentRatings,
                    "addedTs" to callingCardAddedTimestamp,
                    "modifiedTs" to callingCardModifiedTimestamp
                )

                val callingCard = transformToCallingCard(
                    recordMap,
                    objectionableContentThresholdMap,
                    treatUnratedSearchResultsAsObjectionable,
                    filterOutIds
                )

                if (callingCard != null) {
                    var alreadyHasCallingCard = false
                    for (callingCardI in returnResults) {
                        if (callingCardI.uuid == callingCard.uuid) {
                            callingCardI.absorb(callingCard)
                            alreadyHasCallingCard = true
                            break
                        }
                    }

                    if (!alreadyHasCallingCard) {
                        returnResults.add(callingCard)
                    }
                }
            }

            preparedBasicCallingCardStatement.close()
            return returnResults
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return listOf()
    }

    private fun transformToCallingCard(
        map: Map<String, Any?>,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        deep: Boolean = false
    ): CallingCard? {
        // Builds a card from one row, which covers one language. The customer name entry is
        // required; without it the exception is caught and null is returned. A Basic edition card
        // carries only name, tier and home page and skips the content threshold. Any other edition
        // also gets favicon, about text, images and links, and must pass the thresholds.
        try {
            if (map.isEmpty()) {
                return null
            }

            val uuid = map["uuid"] as String
            if (filterOutIds.contains(uuid)) {
                // Skip
                return null
            }

            val languageCode = map.get("languageCode") as String
            val customerUuid = map.get("customerUuid") as String

            val customerNameId = map.get("customerNameId") as Int
            val customerNameEntry = tokenStore.get(customerNameId)
            var customerName: String? = null
            if (customerNameEntry != null) {
                customerName = tokenStore.getTokenText(customerNameEntry)
            } else {
                throw IllegalArgumentException("Customer must have a name.")
            }

            val editionId = map.get("edition") as String
            val edition = CallingCardEdition.getCallingCardEditionById(editionId)

            val tierId = map.get("callingCardCustomerTier") as Int
            val callingCardCustomerTier = CallingCardCustomerTier.getById(tierId)

            val homePageUuid = map.get("homePageUuid") as String
            // getWebPage returns null for a removed or unconvertible page, so a card whose home
            // page is gone drops out of the results.
            val homePage = getWebPage(homePageUuid)
            if(homePage == null) {
                // Soft error: home page is invalid or broken
                return null
            }

            val addedTs = map.get("addedTs") as Int
            val modifiedTs = map.get("modifiedTs") as Int

            val callingCard = if (edition == CallingCardEdition.Basic) {
                val callingCard = BasicCallingCard(
                    UUID.fromString(uuid),
                    UUID.fromString(customerUuid),
                    mapOf(languageCode to customerName),
                    callingCardCustomerTier,
                    addedTs,
                    modifiedTs,
                    0
                )
                callingCard.setHomePageUuid(languageCode, UUID.fromString(homePageUuid))
                callingCard
            } else {

                // Other, more detailed editions will require additional data
                var favicon: String? = null
                val faviconId = map.get("faviconId") as Int
                if (faviconId > 0) {
                    val faviconEntry = tokenStore.get(faviconId)
                    if (faviconEntry != null) {
                        favicon = tokenStore.getTokenText(faviconEntry)
                    }
                }
                // aboutId comes from an integer column and is 0 rather than null when no text was
                // stored. That 0 still goes to tokenStore.get, and aboutText stays empty when that
                // call returns null.
                val aboutId = map.get("aboutId") as Int?
                var aboutText: String = ""
                if (aboutId != null) {
                    val aboutTextEntry = tokenStore.get(aboutId)
                    if (aboutTextEntry != null) {
                        aboutText = tokenStore.getTokenText(aboutTextEntry)
                    }
                }

                val imagesJson = map.getOrDefault("imagesJson", "[]") as String

                val imagesList = getStringListMapFromJson(imagesJson)
                val images = ArrayList<FullCallingCardImage>()
                // An image is skipped when either of its ids is 0 or either entry is missing from
                // the token store.
                for (imageMap: Map<String, Any?> in imagesList) {
                    val urlId = imageMap.getOrDefault("urlId", 0) as Int
                    if (urlId == 0) {
                        continue
                    }
                    val descId = imageMap.getOrDefault("descId", 0) as Int
                    if (descId == 0) {
                        continue
                    }
                    val urlEntry = tokenStore.get(urlId)
                    if (urlEntry == null) {
                        continue
                    }
                    val url = tokenStore.getTokenText(urlEntry)
                    val descEntry = tokenStore.get(descId)
                    if (descEntry == null) {
                        continue
                    }
                    val description = tokenStore.getTokenText(descEntry)

                    val image = FullCallingCardImage(url, description)
                    images.add(image)
                }

                var mainLocationUuid = map.get("mainLocationUuid") as String?
                var mainLocation: Location? = null

                var promotionLinkUuid = map.get("promotionLinkUuid") as String?
                var promotionLink: WebPage? = null

                var extraLocationsJson = map.get("extraLocationsJson") as String?
                var extraLocations: List<Location>? = null

                var webPropertiesJson = map.get("webPropertiesJson") as String?
                var webProperties: List<WebPage>? = null

                // Without deep, only the uuids are set on the card. With deep, each link costs
                // another query on the same connection.
                if (deep) {
                    if (mainLocationUuid != null) {
                        mainLocation = getLocation(mainLocationUuid)
                    }

                    if (!extraLocationsJson.isNullOrEmpty()) {
                        val locationUuids = getStringListFromJson(extraLocationsJson)
                        extraLocations = getLocations(locationUuids)
                    }

                    if (promotionLinkUuid != null) {
                        promotionLink = getWebPage(promotionLinkUuid)
                    }

                    if (!webPropertiesJson.isNullOrEmpty()) {
                        val webProertiesUuids = getStringListFromJson(webPropertiesJson)
                        webProperties = getWebPages(webProertiesUuids)
                    }

                }

                val objectionableContent = map.get("objectionableContentRatings") as String?
                val objectionableContentMap = getStringMapFromJson(objectionableContent) as Map<String, Double>

                var passedObjectionableContentRequirements: Boolean = true
                for (key: String in objectionableContentThresholdMap.keys) {
                    val threshold = objectionableContentThresholdMap.get(key)!!
                    val value = (objectionableContentMap.getOrDefault(
                        key,
                        if (treatUnratedSearchResultsAsObjectionable) {
                            // User has set that unrated entries are objectionable, so the default value is set to 1 instead of 0.
                            1.0
                        } else {
                            0.0
                        }
                    ) as Number).toDouble()

                    if (value > threshold) {
                        passedObjectionableContentRequirements = false
                        break
                    }

                }

                if (!passedObjectionableContentRequirements) {
                    return null
                }

                val callingCard = FullCallingCard(
                    UUID.fromString(uuid),
                    UUID.fromString(customerUuid),
                    mapOf(languageCode to customerName),
                    callingCardCustomerTier,
                    addedTs,
                    modifiedTs,
                    0
                )
                callingCard.setHomePageUuid(languageCode, UUID.fromString(homePageUuid))
                if (favicon != null) {
                    callingCard.setFavicon(languageCode, favicon)
                }
                callingCard.setAboutText(languageCode, aboutText)
                for (image: FullCallingCardImage in images) {
                    callingCard.addImage(languageCode, image)
                }

                // The ratings are kept under this row's language.
                callingCard.objectionableContentRatings.put(languageCode, objectionableContentMap)

                if (!mainLocationUuid.isNullOrEmpty()) {
                    callingCard.setMainLocationUuid(languageCode, UUID.fromString(mainLocationUuid))
                }
                if (mainLocation != null) {
                    callingCard.setMainLocation(languageCode, mainLocation)
                }

                if (!extraLocations.isNullOrEmpty()) {
                    // Positions follow the order of the stored JSON array, starting at 0.
                    var index = 0
                    for (location: Location in extraLocations) {
                        callingCard.addExtraLocation(languageCode, location, index++)
                    }
                }

                if (!promotionLinkUuid.isNullOrEmpty()) {
                    callingCard.setPromotionLinkUuid(languageCode, UUID.fromString(promotionLinkUuid))
                }
                if (promotionLink != null) {
                    callingCard.setPromotionLink(languageCode, promotionLink)
                }

                if (!webProperties.isNullOrEmpty()) {
                    var index = 0
                    for (webProperty: WebPage in webProperties) {
                        callingCard.addWebProperty(languageCode, webProperty, index++)
                    }
                }
                callingCard
            }

            return callingCard
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null

    }

    /**
     * Prepared once per connection and reused by every insertLocation call. close() sets it to
     * null, so a new connection gets a new statement. The column order here fixes the bind order
     * in insertLocation.
     */
    private fun lazyGetInsertLocationPreparedStatement(): PreparedStatement {

        if (this.insertLocationPreparedStatement == null) {
            val query = StringBuilder()
            query.append("INSERT INTO ")
            query.append(TableNameLocations)
            query.append(" (opt_id, uuid, title_1_id, title_2_id, title_3_id, title_4_id, title_5_id, title_6_id, tags_id, latitude, longitude, license_id, cc, added_ts, modified_ts, removed_ts) ")
            query.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            query.append(";")

            val connection = this.lazyInitConnection()
            this.insertLocationPreparedStatement = connection.prepareStatement(query.toString())
        }
        return this.insertLocationPreparedStatement!!
    }

    /**
     * Prepared once per connection and reused by updateLocation. The last three parameters are the
     * key and the incoming modified_ts, so the database itself skips rows that are already as new.
     */
    private fun lazyGetUpdateLocationPreparedStatement(): PreparedStatement {

        if (this.updateLocationPreparedStatement == null) {
            val query = StringBuilder()
            query.append("UPDATE ")
            query.append(TableNameLocations)
            query.append(" SET ")
            query.append("title_1_id=?, title_2_id=?, title_3_id=?, title_4_id=?, title_5_id=?, title_6_id=?, tags_id=?, latitude=?, longitude=?, license_id=?, cc=?, added_ts=?, modified_ts=?, removed_ts=? ")
            query.append("WHERE opt_id=? AND uuid=? AND modified_ts < ?")
            query.append(";")

            val connection = this.lazyInitConnection()
            this.updateLocationPreparedStatement = connection.prepareStatement(query.toString())
        }
        return this.updateLocationPreparedStatement!!
    }

    /**
     * One SELECT of modified_ts per table name, cached until close() empties the map.
     */
    private fun getIsExistingPreparedStatement(tableName: String): PreparedStatement {

        var result = this.isExistingPreparedStatements.get(tableName)
        if (result == null) {
            val query = StringBuilder()
            query.append("SELECT modified_ts FROM ")
            query.append(tableName)
            query.append(" WHERE uuid=?")
            query.append(";")

            val connection = this.lazyInitConnection()
            result = connection.prepareStatement(query.toString())

            this.isExistingPreparedStatements.put(tableName, result)
        }
        return result!!
    }

    /**
     * Looks up all given uuids in one query, inlining each as a hex blob literal. Returns a map
     * from uuid string to modified_ts for the rows found; uuids without a row are absent. Two
     * uuids, for example, give IN (x'<hex1>',x'<hex2>'). Callers pass a non-empty list, because
     * both queue processors return early on an empty queue. A failed query returns whatever was
     * read so far.
     */
    private fun getModifiedTimestamps(tableName: String, uuids: List<ByteArray>): Map<String, Int> {
        val results = TreeMap<String, Int>()

        val query = StringBuilder()
        query.append("SELECT uuid, modified_ts FROM ")
        query.append(tableName)
        query.append(" WHERE uuid IN (")
        for (uuid: ByteArray in uuids) {
            query.append("x'")
            // Kotlin's ByteArray.toHexString gives two lower-case hex digits per byte, which is
            // the form an SQLite x'..' literal takes.
            query.append(uuid.toHexString())
            query.append("',")
        }
        // Removes the comma after the last literal.
        query.deleteCharAt(query.lastIndex)
        query.append(");")

        val connection = this.lazyInitConnection()
        val statement = connection.prepareStatement(query.toString())

        try {
            val result = statement.executeQuery()
            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val lastModifiedTimestamp = result.getInt(2)
                val uuid: String = UuidUtils.getAsString(uuidBlob)!!

                results.put(uuid, lastModifiedTimestamp)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return results
    }

    /**
     * Returns the stored modified timestamp, or null if no row with the UUID exists.
     */
    @Deprecated("Phasing out in favor of getModifiedTimestamps")
    private fun isExisting(tableName: String, uuid: ByteArray): Int? {
        // Reuses the cached statement for the table. Only the first matching row is read.
        val statement = this.getIsExistingPreparedStatement(tableName)
        statement.setBytes(1, uuid)

        try {
            val result = statement.executeQuery()
            if (result.next()) {
                val lastModifiedTimestamp = result.getInt(1)

                return lastModifiedTimestamp
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Keeps the first two bytes of the 16-byte MD5 digest of the uuid bytes. The same uuid always
     * gives the same two bytes, so writes can filter on the indexed opt_id. Many uuids share one
     * opt_id, which is why every match also compares uuid.
     */
    private fun getOptIdFor(uuid: ByteArray): ByteArray {
        this.md.update(uuid)
        val bytes = this.md.digest()
        val result = ByteArray(2)
        for (i in 0..1) {
            result[i] = bytes[i]
        }
        return result
    }

    /**
     * The URL is stored first as a Url entry, split on slashes with the listed delimiters and up
     * to four levels. If that yields no id, the page is not written and false is returned. Tags
     * follow the location rule of at most 10 sanitized tags. Titles 3 to 6 are written as 0.
     */
    private fun insertWebPage (webPage: WebPage, titleIdMap: Map<String, Int>): Boolean {
        val urlAvailableDelimiters : Set<Char> = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(webPage.url)

        val urlEntryId : Int
        var tagsEntryId = 0
        var ccEntry = 0

        if(webPage.isAssociatedToCallingCard) {
            ccEntry = 1
        }

        val missingEntryId = net.peldenex.tokenstore.extras.Constants.entryMissingId

        val enTitleId = titleIdMap.getOrDefault(Constants.languageEnglish, missingEntryId)
        val jpTitleId = titleIdMap.getOrDefault(Constants.languageJapanese, missingEntryId)

        urlEntryId = tokenStore.set(urlTokens,TokenEntryTypes.Url.type, '/', urlAvailableDelimiters, 4) ?: 0

        if(urlEntryId == 0) {
            return false
        }

        if(webPage.tags.isNotEmpty()) {
            val tokenizedTags = textTokenizer.tokenize(webPage.tags.joinToString(separator = " "))
            val sanitizedTags = sanitizeAllTags(tokenizedTags)
            val sanitizedTagList = sanitizedTags.toList()
            val finalizedTags = sanitizedTagList.subList(0, min(sanitizedTagList.size,10))
            tagsEntryId = tokenStore.set(finalizedTags,TokenEntryTypes.Tag.type,null,null,1, momijiTokenContentFormatter,stopWords) ?: 0
        }
        // The ratings become JSON object text such as {"k": 0.2}; an empty map gives {}.
        val objectionableContentParameter = getStringMapForSql(webPage.objectionableContentRatings)

        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!

        val sql = StringBuilder()
        sql.append("INSERT INTO ")
        sql.append(TableNameWebPages)
        sql.append(" (opt_id, uuid, title_1_id, title_2_id, title_3_id, title_4_id, title_5_id, title_6_id, url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts, removed_ts) ")
        sql.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        val optId = getOptIdFor(uuid)
        pstmt.setBytes(1, optId)
        pstmt.setBytes(2, uuid)
        pstmt.setInt(3, enTitleId)
        pstmt.setInt(4, jpTitleId)
        pstmt.setInt(5, 0)
        pstmt.setInt(6, 0)
        pstmt.setInt(7, 0)
        pstmt.setInt(8, 0)
        pstmt.setInt(9, urlEntryId)
        pstmt.setInt(10, tagsEntryId)
        pstmt.setString(11, objectionableContentParameter)
        pstmt.setInt(12, webPage.licenseId)
        pstmt.setInt(13, ccEntry)
        pstmt.setInt(14, webPage.firstAddedTimestamp)
        pstmt.setInt(15, webPage.lastModifiedTimestamp)
        pstmt.setInt(16, webPage.removedTimestamp)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Prepares the same fields as insertWebPage, then runs an UPDATE guarded by modified_ts being
     * below the incoming timestamp, so an older update never overwrites a newer row. A row the
     * guard skips still counts as success and as a mutation. A URL without an entry id returns
     * false before any write.
     */
    private fun updateWebPage (webPage: WebPage, titleIdMap: Map<String, Int>): Boolean {
        val urlAvailableDelimiters : Set<Char> = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(webPage.url)

        val urlEntryId = tokenStore.set(urlTokens,TokenEntryTypes.Url.type, '/', urlAvailableDelimiters, 4) ?: 0

        if(urlEntryId == 0) {
            return false
        }

        var tagsEntryId : Int = 0
        if(webPage.tags.isNotEmpty()) {
            val tokenizedTags = textTokenizer.tokenize(webPage.tags.joinToString(separator = " "))
            val sanitizedTags = sanitizeAllTags(tokenizedTags)
            val sanitizedTagList = sanitizedTags.toList()
            val finalizedTags = sanitizedTagList.subList(0, min(sanitizedTagList.size,10))
            tagsEntryId = tokenStore.set(finalizedTags,TokenEntryTypes.Tag.type,null,null,1, momijiTokenContentFormatter,stopWords) ?: 0
        }

        var cc = 0
        if(webPage.isAssociatedToCallingCard) {
            cc = 1
        }
        val objectionableContentParameter = getStringMapForSql(webPage.objectionableContentRatings.toMap())

        val missingEntryId = net.peldenex.tokenstore.extras.Constants.entryMissingId

        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!

        val optId = getOptIdFor(uuid)

        val enTitleId = titleIdMap.getOrDefault(Constants.languageEnglish, missingEntryId)
        val jpTitleId = titleIdMap.getOrDefault(Constants.languageJapanese, missingEntryId)

        // Only overwrites rows older than the incoming page
        val sql = StringBuilder()
        sql.append("UPDATE ")
        sql.append(TableNameWebPages)
        sql.append(" SET title_1_id=?, title_2_id=?, title_3_id=?, title_4_id=?, title_5_id=?, title_6_id=?, url_id=?, tags_id=?, objectionable_content=?, license_id=?, cc=?, added_ts=?, modified_ts=?, removed_ts=? ")
        sql.append("WHERE opt_id=? AND uuid=? AND modified_ts < ?;")

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setInt(1, enTitleId)
        pstmt.setInt(2, jpTitleId)
        pstmt.setInt(3, 0)
        pstmt.setInt(4, 0)
        pstmt.setInt(5, 0)
        pstmt.setInt(6, 0)
        pstmt.setInt(7, urlEntryId)
        pstmt.setInt(8, tagsEntryId)
        pstmt.setString(9, objectionableContentParameter)
        pstmt.setInt(10, webPage.licenseId)
        pstmt.setInt(11, cc)
        pstmt.setInt(12, webPage.firstAddedTimestamp)
        pstmt.setInt(13, webPage.lastModifiedTimestamp)
        pstmt.setInt(14, webPage.removedTimestamp)
        pstmt.setBytes(15, optId)
        pstmt.setBytes(16, uuid)
        pstmt.setInt(17, webPage.lastModifiedTimestamp)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    private fun removeWebPage(webPage: WebPage) : Boolean {
        // Clears the row's contents but keeps it, with its timestamps, as a removal marker
        val sql = StringBuilder()
        sql.append("UPDATE ")
        sql.append(TableNameWebPages)
        sql.append(" SET title_1_id=0, title_2_id=0, title_3_id=0, title_4_id=0, title_5_id=0, title_6_id=0, url_id=0, tags_id=0, objectionable_content='', license_id=0, ")
        sql.append("added_ts=?, modified_ts=?, removed_ts=? ")
        sql.append("WHERE opt_id=? AND uuid=?;")

        // Unlike removeLocation, added_ts is overwritten too, and objectionable_content becomes an
        // empty string, which getWebPage cannot parse.
        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!
        val optId = getOptIdFor(uuid)

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setInt(1, webPage.firstAddedTimestamp)
        pstmt.setInt(2, webPage.lastModifiedTimestamp)
        pstmt.setInt(3, webPage.removedTimestamp)
        pstmt.setBytes(4, optId)
        pstmt.setBytes(5, uuid)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Deletes every language row of the card outright, instead of keeping a marker row as pages
     * and locations do. setCallingCard relies on this before reinserting all languages.
     */
    @Synchronized
    private fun removeCallingCard(callingCard: CallingCard) : Boolean {
        val sql = StringBuilder()
        sql.append("DELETE FROM ")
        sql.append(TableNameCallingCards)
        sql.append(" WHERE opt_id=? AND uuid=?;")

        val uuid = UuidUtils.getAsByteArray(callingCard.uuid.toString())!!
        val optId = getOptIdFor(uuid)

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setBytes(1, optId)
        pstmt.setBytes(2, uuid)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Gets a random assortment of unique tags from existing entry data. The tags a query must return might
     * have unintended duplicates, and before the query returns the tags, those duplicates must be eliminated
     * on the runtime
     */
    @Synchronized
    fun getRandomTags(maxCount : Int) : Set<String> {
        try {
            val results = LinkedHashSet<String>()

            val conn = lazyInitConnection()

            val sql = StringBuilder()
            // The inner LIMIT applies to the whole UNION, which already removes duplicate ids
            // across the two tables. So the first maxCount ids it produces are picked and then
            // shuffled. Each entry expands to a list of tags: with maxCount 5 and five entries of
            // up to 10 tags each, up to 50 tags arrive, and the first 5 inserted are kept.
            sql.append("SELECT tags_id FROM (SELECT DISTINCT tags_id FROM ")
            sql.append(TableNameLocations)
            sql.append(" WHERE tags_id > 0 UNION SELECT DISTINCT tags_id FROM ")
            sql.append(TableNameWebPages)
            sql.append(" WHERE tags_id > 0 LIMIT ?) ORDER BY RANDOM() LIMIT ?;")

            val pstmt = conn.prepareStatement(sql.toString())
            pstmt.setInt(1, maxCount)
            pstmt.setInt(2, maxCount)

            val result = pstmt.executeQuery()

            while ( result.next()) {

                val tagsEntryId = result.getInt("tags_id")
                val tagsEntry = tokenStore.get(tagsEntryId)
                val tagList = tokenStore.getTokenTextList(tagsEntry)
                results.addAll(tagList)
            }

            if(results.size > maxCount) {
                val subList = results.toList().subList(0, maxCount)
                return subList.toSet()
            }

            return results
        }
        catch (ex : IllegalStateException) {
            // lazyInitConnection throws IllegalStateException before a database path is set, and
            // this branch turns that into an empty set without printing.
            return emptySet()
        }
        catch (ex : Exception) {
            ex.printStackTrace()
            return emptySet()
        }
    }

    /**
     * Writes a built-in full calling card in English and Japanese, plus seven linked web pages
     * with fixed uuids, all stamped with one fixed timestamp. It runs each time lazyInitDb runs
     * and again when the user asks to view the card. Each page goes through the same queue as
     * imported pages, and any false from optionallySetWebPage ends the method with false.
     */
    private fun lazyInitPath10CallingCard(): Boolean {
        // The fixed input goes through the same minute-precision conversion on every run, so the
        // stored card is compared against an identical value each time.
        val safeTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(1.782979522E9)
        // The license is looked up by its URL. The !! makes an unknown URL throw out of this
        // method.
        val blogLicenseId = LicenseFactory.getLicenseByUrl("https://creativecommons.org/licenses/by/4.0/")!!.licenseId
        // deep = false limits the check to the card's own rows, without loading linked pages.
        val existingCallingCard = getCallingCard(
            Constants.path10CallingCardId, deep = false
        )
        if (existingCallingCard != null) {
            // A stored card whose lastModifiedTimestamp is at or after safeTimestamp counts as
            // current, so the method returns true without rewriting anything. A missing card, or
            // one modified before safeTimestamp, falls through and has every page and the card
            // rebuilt and written again.
            if (existingCallingCard.lastModifiedTimestamp >= safeTimestamp) {
                return true
            }
        }
        val path10CallingCardUuid = UUID.fromString(Constants.path10CallingCardId)
        val path10CustomerUuid = UUID.fromString(Constants.path10CallingCardCustomerId)
        val path10CustomerName: Map<String, String> = mapOf(
            Constants.languageEnglish to "Lumen7",
            Constants.languageJapanese to "Lumen7"
        )
        val path10FaviconUrl = "https://www.lumen7.example/favicon-32.png"
        val path10Image1Url = "https://www.lumen7.example/momiji/calling-card/image-1.png"
        val path10Image2Url = "https://www.lumen7.example/momiji/calling-card/image-2.png"
        val enPath10Images: List<FullCallingCardImage> = listOf(
            FullCallingCardImage(path10Image1Url),
            FullCallingCardImage(path10Image2Url, "Momiji App Main Window")
        )
        val jaPath10Images: List<FullCallingCardImage> = listOf(
            FullCallingCardImage(path10Image1Url),
            FullCallingCardImage(path10Image2Url, "Momijiアプリのメインウィンドウ")
        )
        // All six rating keys are 0.0, so the pages and the card pass any threshold of zero or
        // more, since only a value above the threshold rejects.
        val path10ObjectionableContentRatings: Map<String, Double> = mapOf(
            "dis" to 0.0,
            "nar" to 0.0,
            "pro" to 0.0,
            "sex" to 0.0,
            "sub" to 0.0,
            "vio" to 0.0,
        )

        // Home pages and blog (localized names/titles first, then tags).
        val path10EnHomePageUuid = UUID.fromString("1e873ebd-8ad0-423e-a5fb-0d756013a75b")
        val path10EnHomePageName: Map<String, String> = mapOf(
            Constants.languageEnglish to "Lumen7 Homepage"
        )
        val path10EnHomePageTags = listOf("home", "page", "company", "indie", "software")
        val path10EnHomePage = WebPage(
            path10EnHomePageUuid,
            "https://www.lumen7.example/",
            path10EnHomePageName,
            path10EnHomePageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.LicenseIdCopyrighted,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        // These calls usually only queue the page, because the queue stays below 100. The forced
        // flush near the end writes them.
        if (!optionallySetWebPage(path10EnHomePage)) return false
        val path10JaHomePageUuid = UUID.fromString("1534ccd9-2427-488f-9d29-df725a1b46c1")
        val path10JaHomePageName: Map<String, String> = mapOf(
            Constants.languageJapanese to "Lumen7ホームページ"
        )
        val path10JaHomePageTags = listOf("hp", "会社", "開発", "ソフト", "ソフトウェア")
        val path10JaHomePage = WebPage(
            path10JaHomePageUuid,
            "https://www.lumen7.example/",
            path10JaHomePageName,
            path10JaHomePageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.LicenseIdCopyrighted,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaHomePage)) return false
        val enPath10AboutText =
            "Lumen7 is an indie software company based in Hoshimura Japan, and the developer" +
                    " of Momiji, the app you're currently using!"
        val jaPath10AboutText =
            "Lumen7は星村市にある小さなソフトウェア会社です。今ご使用しているMomijiを開発しました。"
        val path10EnBlogUuid = UUID.fromString("fb071367-14c9-471c-ad45-2fc81bec0783")
        val path10EnBlogName: Map<String, String> = mapOf(
            Constants.languageEnglish to "Lumen7 Blog"
        )
        val path10BlogTags = listOf(
            "lumen7",
            "writing", "blogging", "design", "development",
            "software", "news", "opinions", "tech"
        )
        val path10EnBlog = WebPage(
            path10EnBlogUuid,
            "https://www.lumen7.example/blog/",
            path10EnBlogName,
            path10BlogTags,
            path10ObjectionableContentRatings,
            blogLicenseId,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnBlog)) return false

        // Momiji product pages.
        val path10EnMomojiProductPageUuid = UUID.fromString("3a6c69ac-f3ce-4a4f-aac5-6963d2845706")
        val path10EnMomijiProductPageName: Map<String, String> = mapOf(
            Constants.languageEnglish to "Momiji Product Page"
        )
        val path10EnMomijiProductPageTags = listOf(
            "momiji", "private", "anonymous", "web", "search", "app", "java", "open", "source", "free"
        )
        val path10EnMomijiProductPage = WebPage(
            path10EnMomojiProductPageUuid,
            "https://www.lumen7.example/momiji/",
            path10EnMomijiProductPageName,
            path10EnMomijiProductPageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.LicenseIdCopyrighted,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnMomijiProductPage)) return false
        val path10JaMomojiProductPageUuid = UUID.fromString("8bcdb0cf-0c34-4303-8cc8-c8b30fcf1c6b")
        val path10JaMomijiProductPageName: Map<String, String> = mapOf(
            Constants.languageJapanese to "Momiji商品ページ"
        )
        val path10JaMomijiProductPageTags = listOf(
            "momiji", "もみじ", "プライベート", "ウェブ", "検索", "アプリ", "java", "オープンソース", "無料", "安全"
        )
        val path10JaMomojiProductPage = WebPage(
            path10JaMomojiProductPageUuid,
            "https://www.lumen7.example/momiji/",
            path10JaMomijiProductPageName,
            path10JaMomijiProductPageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.LicenseIdCopyrighted,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaMomojiProductPage)) return false

        // Donation links.
        val path10EnDonationUuid = UUID.fromString("529b1439-a7f9-475d-b67b-cdf7be5d0a64")
        val path10EnDonationName: Map<String, String> = mapOf(
            Constants.languageEnglish to "Donate to Lumen7..."
        )
        val path10EnDonationTags = listOf("kofi", "donate", "donation", "coffee", "support")
        val path10EnDonation = WebPage(
            path10EnDonationUuid,
            "https://ko-fi.com/lumen7",
            path10EnDonationName,
            path10EnDonationTags,
            path10ObjectionableContentRatings,
            0,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnDonation)) return false
        val path10JaDonationUuid = UUID.fromString("23b3226e-eaf7-436e-aee4-0c7670a24b19")
        val path10JaDonationName: Map<String, String> = mapOf(
            Constants.languageJapanese to "Lumen7に寄付..."
        )
        val path10JaDonationTags = listOf("kofi", "寄付", "コーヒー", "支援")
        val path10JaDonation = WebPage(
            path10JaDonationUuid,
            "https://ko-fi.com/lumen7",
            path10JaDonationName,
            path10JaDonationTags,
            path10ObjectionableContentRatings,
            0,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaDonation)) return false

        // Create the calling card.
        val path10CallingCard = FullCallingCard(
            path10CallingCardUuid,
            path10CustomerUuid,
            path10CustomerName,
            net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier.Full,
            safeTimestamp,
            safeTimestamp,
            0
        )
        path10CallingCard.setFavicon(Constants.languageEnglish, path10FaviconUrl)
        path10CallingCard.setFavicon(Constants.languageJapanese, path10FaviconUrl)
        path10CallingCard.setHomePageUuid(Constants.languageEnglish, path10EnHomePage.uuid)
        path10CallingCard.setHomePageUuid(Constants.languageJapanese, path10JaHomePage.uuid)
        path10CallingCard.setAboutText(Constants.languageEnglish, enPath10AboutText)
        path10CallingCard.setAboutText(Constants.languageJapanese, jaPath10AboutText)
        for (enPath10Image in enPath10Images) {
            path10CallingCard.addImage(Constants.languageEnglish, enPath10Image)
        }
        for (jaPath10Image in jaPath10Images) {
            path10CallingCard.addImage(Constants.languageJapanese, jaPath10Image)
        }
        path10CallingCard.objectionableContentRatings[Constants.languageEnglish] = path10ObjectionableContentRatings
        path10CallingCard.objectionableContentRatings[Constants.languageJapanese] = path10ObjectionableContentRatings

        // Indices 0 to 2 for English and 0 to 1 for Japanese fix the order of the web properties
        // in each language.
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnBlog.uuid, 0)
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnMomijiProductPage.uuid, 1)
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnDonation.uuid, 2)
        path10CallingCard.addWebPropertyUuid(Constants.languageJapanese, path10JaMomojiProductPage.uuid, 0)
        path10CallingCard.addWebPropertyUuid(Constants.languageJapanese, path10JaDonation.uuid, 1)

        // The queued pages are written now, as at the end of an import, so the card's home page is
        // found. The result of this method is whatever setCallingCard reports, once all pages have
        // been stored.
        synchronized(this) {
            optionallyProcessPendingWebPageUpdates(force = true)?.let { if (!setPendingWebPages(it)) return false }
        }
        return setCallingCard(path10CallingCard)
    }

    val usePredefinedMomojiAvatarsPropertyName: String
        get() {
            return "martyrology- it sure sits attractively upon the writing table shelves"
        }

    val prefersMomojiAvatarPropertyName: String
        get() {
            return "has a colossus prolificacy of teredines, from which harm is " +
                    "anticipated from all quarters"
        }

    /**
     * The body is empty, so any name and object passed in are ignored.
     */
    fun eventReceived(name: String?, o: Any?) {
    }

    /**
     * Tokenizes each tag on its own with both tokenizer flags off and merges the tokens into a
     * TreeSet, so the result is sorted and free of duplicates. For example, if the tokenizer
     * splits on spaces, ["b a", "a c"] gives [a, b, c].
     */
    fun tokenize(tags: List<String>): List<String> {
        val allTokens = TreeSet<String>()
        for (tag in tags) {
            val tokens = textTokenizer.tokenize(tag, false, false)
            allTokens.addAll(tokens)
        }
        return allTokens.toList()
    }

    /**
     * An empty list returns an empty set without calling the sanitizer. Otherwise the tokens are
     * deduplicated and sorted by tokenize, then filtered by TagSanitizer with this manager's stop
     * words.
     */
    private fun sanitizeAllTags(tags: List<String>): Set<String> {
        if (tags.isEmpty()) {
            return emptySet<String>()
        }
        val tokens = tokenize(tags)
        // The second parameter keeps its default value.
        return TagSanitizer.sanitize(tokens, stopWords = stopWords)
    }

    /**
     * Joins items as double-quoted strings separated by commas, without brackets, for use inside
     * jsonb_array(...). Two uuids a and b give "a","b". An empty list returns null, which
     * insertCallingCard writes as SQL NULL.
     */
    private fun getStringListForSql(items: List<Any>) : String? {
        if(items.isEmpty()) {
            return null
        }
        val stringBuilder = StringBuilder()
        for (item in items) {
            stringBuilder.append("\"").append(item.toString()).append("\",")
        }
        // Remove last comma.
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        return stringBuilder.toString()
    }

    /**
     * Writes a map as JSON object text. Keys are quoted with inner double quotes escaped, string
     * values are quoted, and other values use toString. Empty keys are skipped. For example,
     * {k=0.2, n=x} gives {"k": 0.2,"n": "x"}.
     */
    private fun getStringMapForSql(map: Map<String, Any>) : String {
         if (map.isEmpty()) {
             return "{}"
         }
        val sb = StringBuilder()
        sb.append('{')
        map.keys.forEach { key ->
            if(key.isEmpty()) {
                return@forEach
            }
            sb.append("\"")
            val escapedKeyName = key.replace("\"", "\\\"")
            sb.append(escapedKeyName)
            sb.append("\": ")
            val value = map[key]!!
            if(value is String) {
                sb.append("\"")
                val escapedValue = value.replace("\"", "\\\"")
                sb.append(escapedValue)
                sb.append("\"")
            } else {
                sb.append(value)
            }
            sb.append(",")
        }
        // Remove last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append('}')
        return sb.toString()
    }

    /**
     * Wraps each map's JSON object text in one JSON array. An empty list gives [], which
     * transformToCallingCard reads back as no images.
     */
    private fun getStringListMapForSql(list: List<Map<String, Any>>) : String {
        if (list.isEmpty()) {
            return "[]"
        }
        val sb = StringBuilder()
        sb.append('[')
        list.forEach { obj ->
            sb.append(getStringMapForSql(obj))
            sb.append(",")
        }
        // Remove last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(']')
        return sb.toString()
    }

    /**
     * Parses JSON object text into a sorted map. Null gives an empty map. Text that is not a JSON
     * object, including an empty string, makes JSONObject throw, and the callers' catch turns that
     * into null.
     */
    private fun getStringMapFromJson(json: String?): Map<String, Any?> {
        val result: MutableMap<String, Any?> = TreeMap<String, Any?>()
        if(json != null) {
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                val value = jsonObject.get(key)
                result[key] = value
            }
        }
        return result
    }

    /**
     * Parses a JSON array of objects. JSONObject.toMap keeps small integers as Integer, which is
     * what the image id casts in transformToCallingCard expect. A null string gives an empty list,
     * and an element that is not an object throws ClassCastException.
     */
    private fun getStringListMapFromJson(json: String?): List<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()

        if (json != null) {
            val arr = JSONArray(json)
            for (o in arr) {
                val jsonObject = o as JSONObject
                result.add(jsonObject.toMap())
            }
        }

        return result
    }

    /**
     * Parses a JSON array and keeps each element's string form, dropping empty strings. Null or
     * empty input returns an empty list without parsing.
     */
    private fun getStringListFromJson(json: String?): List<String> {
        if(json.isNullOrEmpty()) {
            return emptyList()
        }
        val result = ArrayList<String>()
        val arr = JSONArray(json)
        for(item in arr) {
            val value = item.toString()
            if (value.isNotEmpty()) {
                result.add(value)
            }
        }
        return result
    }

    /**
     * For example, [3, 7] gives (3,7). An empty list gives (), which SQLite accepts as an IN list
     * that matches nothing.
     */
    private fun getIntListForSql(ints: List<Int>) : String {
        if (ints.isEmpty()) {
            return "()"
        }
        val sb = StringBuilder()
        sb.append('(')
        ints.forEach { int ->
            sb.append(int)
            sb.append(",")
        }
        // Remove the last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(')')
        return sb.toString()
    }

    /**
     * For example, [x] gives ("x"), and a value a"b becomes ("a""b"). An empty collection gives
     * (), so the language filter matches no row.
     */
    private fun getTextListForSql(texts: Collection<String>) : String {
        if (texts.isEmpty()) {
            return "()"
        }
        val sb = StringBuilder()
        sb.append('(')
        texts.forEach { text ->
            sb.append('"')
            // Double embedded quotes so the text stays one SQL literal.
            sb.append(text.replace("\"", "\"\""))
            sb.append("\",")
        }
        // Remove the last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(')')
        return sb.toString()
    }

    /**
     * Returns comma-separated x'..' blob literals without parentheses, which callers add
     * themselves. A null or empty collection returns null. For example, a blob of bytes 0x0A and
     * 0xFF gives x'0aff', because a negative byte formats as its unsigned value.
     */
    private fun getBlobListForSql(blobs: Collection<ByteArray>?): String? {
        // Lower-case hex digits, two per byte, for SQL blob literals
        fun ByteArray.toHex(): String = joinToString("") { eachByte -> "%02x".format(eachByte) }

        if (blobs.isNullOrEmpty()) return null
        val sb = StringBuilder()
        for (blob in blobs) {
            sb.append("x'")
            sb.append(blob.toHex())
            sb.append("',")
        }
        sb.deleteCharAt(sb.length - 1)
        return sb.toString()
    }

    /**
     * Stores a URL as a Url entry the same way page URLs are stored. An empty URL, or a null id
     * from the store, gives 0.
     */
    private fun persistUrlToTokenStore(url: String): Int {
        if (url.isEmpty()) {
            return 0
        }

        val urlAvailableDelimiters = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(url)

        return tokenStore.set(
            entryTokens = urlTokens,
            type = TokenEntryTypes.Url.type,
            delimiter = '/',
            availableDelimiters = urlAvailableDelimiters,
            maxRecursionLevel = 4,
        ) ?: 0
    }

    /**
     * Decodes HTML entities and trims before tokenizing. A sentence that is empty after trimming
     * gives 0 without touching the store, and transformToCallingCard skips any image whose
     * description id is 0.
     */
    private fun persistSentenceToTokenStore(sentence: String): Int {
        val actionableSentence = HtmlEntityDecoder.decode(sentence).trim()
        if (actionableSentence.isEmpty()) return 0

        val tokens = textTokenizer.tokenize(actionableSentence, true, true)

        return tokenStore.set(
            entryTokens = tokens,
            type = TokenEntryTypes.Title.type,
            delimiter = null,
            maxRecursionLevel = 1,
            tokenContentFormatter = momijiTokenContentFormatter,
        ) ?: 0
    }

    companion object {
        /**
         * The PubSubHub topics this subscriber declares through getTopicsOfInterest.
         */
        private val topicsOfInterest = setOf(
            PubSubTopics.appDidPrepareGeolocationInfoProvider,
            PubSubTopics.appDidBeginUpdateImporting,
            PubSubTopics.appDidImportSingleUpdateEntry,
            PubSubTopics.appDidFinishUpdateImporting,
            PubSubTopics.userDidSpecifyIndexLocation,
            PubSubTopics.appDidPrepareIndexLocationDataSource,
            PubSubTopics.userDidElectToViewPath10CallingCard,
            PubSubTopics.appWillQuitSoon,
        )

        /**
         * A fixed set of search provider names kept on the companion object, shared by every
         * instance.
         */
        val availableSearchProviderNames = setOf("Google", "PATH10", "Bing", "DuckDuckGo", "Stract", "Yahoo", "Yandex")
        /**
         * Fixed tag strings for the default avatar name and the default avatar code.
         */
        const val DefaultUserAvatarNameTag="Default avatar name"
        const val DefaultUserAvatarMomojiCodeTag="Default avatar momoji code"
    }
}
