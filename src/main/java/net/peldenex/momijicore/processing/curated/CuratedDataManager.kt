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
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore
import org.slf4j.LoggerFactory
import org.sqlite.SQLiteConnection
import org.sqlite.SQLiteLimits

class CuratedDataManager : PubSubSubscriber {

    private val logger = LoggerFactory.getLogger(Constants.loggerName)
    /**
     * MessageDigest instances keep internal state and are not thread-safe. This one is shared by
     * the whole instance.
     */
    private val md = MessageDigest.getInstance("MD5")

    private var geolocationInfoProvider: GeolocationInfoProvider? = null

    private val TableNameCallingCards = "CallingCards"
    private val TableNameLocations = "Locations"
    private val TableNameWebPages = "WebPages"

    /**
     * Buffers of entries waiting to be written, kept apart by entity type.
     */
    private val pendingWebPageUpdates = ArrayList<WebPage>()
    private val pendingLocationUpdates = ArrayList<Location>()

    /**
     * Prepared statements cached per key. They belong to the current connection and are cleared
     * whenever it closes.
     */
    private val isExistingPreparedStatements = TreeMap<String, PreparedStatement>()
    private val getModifiedTimestampsPreparedStatements = TreeMap<String, PreparedStatement>()

    private var insertLocationPreparedStatement: PreparedStatement? = null
    private var updateLocationPreparedStatement: PreparedStatement? = null

    private var dbFilePath: String = ""

    private val tokenStore: TokenStore
    private val textTokenizer: TextTokenizer
    private val momijiTokenContentFormatter = MomijiTokenContentFormatter()

    private var connection: Connection? = null

    /**
     * Savepoints in the order opened. The top is always the innermost open transaction.
     */
    private var transactionStack = Stack<Savepoint>()
    private var currentTransaction: Savepoint? = null

    private var isPendingMutation: Boolean = false
    private var mutationCount: Int = 0

    private var isAppQuittingSoon: Boolean = false

    val stopWords = TreeSet<String>()

    constructor(tokenStore: TokenStore, textTokenizer: TextTokenizer) {
        this.tokenStore = tokenStore
        this.textTokenizer = textTokenizer
        // Stop words load before any database work, so they are ready even when no path is set
        // yet.
        stopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicEnglishStopWords)
        stopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicJapaneseStopWords)
        lazyInitDb()
        setUpSubscriptions()
    }

    private fun lazyInitDb() {
        // With no database path, nothing is created or opened. That includes the constructor's
        // call, since dbFilePath starts empty.
        val isDbFilePathUnavailable = dbFilePath.isEmpty()
        if (isDbFilePathUnavailable) {
            return
        }
        // The cache size is applied before any table is created, so every table's first statements
        // run with it.
        setCache()
        lazyInitCallingCardsTable()
        lazyInitLocationsTable()
        lazyInitWebPagesTable()
        lazyInitPath10CallingCard()
    }

    @Synchronized
    private fun lazyInitConnection(): Connection {
        // One connection is shared and reused until close() nulls it. The next caller then reopens
        // it from dbFilePath.
        if (connection == null) {
            val isDbFilePathUnavailable = dbFilePath.isEmpty()
            if (isDbFilePathUnavailable) {
                // Throws IllegalStateException with an empty message. The transaction methods
                // catch it and return false, but the table and index initialisers let it
                // propagate.
                error("")
            }
            val url: String = "jdbc:sqlite:" + dbFilePath
            val freshConnection = DriverManager.getConnection(url) as SQLiteConnection
            // Lifts SQLite's per-statement length cap to the largest Int, so long generated SQL is
            // not rejected for size.
            freshConnection.setLimit(SQLiteLimits.SQLITE_LIMIT_SQL_LENGTH, Int.MAX_VALUE);
            connection = freshConnection!!
        }
        return connection!!
    }

    @Synchronized
    fun close() {
        isExistingPreparedStatements.clear()
        getModifiedTimestampsPreparedStatements.clear()
        insertLocationPreparedStatement = null
        updateLocationPreparedStatement = null
        connection?.close()
        connection = null
    }

    /**
     * Savepoints nest: each call pushes one, and finish or rollback always pops the most recent.
     * Returns false instead of throwing on any failure, including a missing database path.
     */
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
        // With nothing pushed there is nothing to release, so this reports false without touching
        // the connection.
        if (transactionStack.isEmpty()) {
            return false
        }
        try {
            val savePoint = transactionStack.pop()
            val conn = lazyInitConnection()
            // Releasing a savepoint keeps its changes and merges them into the enclosing one. If
            // it is the outermost, they are committed.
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
            // Undoes changes made since this savepoint. The savepoint has already been popped, so
            // depth drops by one.
            conn.rollback(savePoint)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    fun getTransactionDepth(): Int {
        return transactionStack.size
    }

    /**
     * Tracks the savepoint opened by this path so the optionally* methods act on one outer
     * savepoint, however many times they are called.
     */
    private fun optionallyBeginTransaction() {
        if (currentTransaction == null) {
            beginTransaction()
            currentTransaction = transactionStack.peek()
        }
    }

    /**
     * Resets the mutation count along with the savepoint, so a later finish has nothing to
     * release.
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
     * Runs only when something was mutated inside a savepoint this class opened. Afterwards it
     * also closes the connection and drops every cached prepared statement, so the next access
     * reopens them.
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
        // The three timestamps are NOT NULL, so every row must carry added, modified and removed
        // values, even when a row has not been removed.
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

    private fun setCache(): Boolean {
        val conn = lazyInitConnection()
        val cacheSet = conn!!.createStatement()
        val sql = StringBuilder()
        // A negative cache_size is read by SQLite as kibibytes rather than pages. Here that is
        // about 10,000 KiB.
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
        // Creates the table first so the index always has a table to attach to, even if this runs
        // before lazyInitDb.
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
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for topics it handles. Each handler runs its own work, and unknown topics
     * return false.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        return when (topic) {
            // Token-store topics are matched here even though they are absent from
            // topicsOfInterest. Whether they arrive depends on how PubSubHub routes messages.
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
     * The work runs on innerExecThreadPool, not the publisher's thread. A savepoint is opened only
     * when a mutation was flagged as pending, and the flag is cleared after beginTransaction.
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
     * Releases the savepoint only if something was mutated. Otherwise the token store's finish has
     * no effect here.
     */
    private fun handleTokenStoreDidFinishTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit(Runnable {
            if (mutationCount > 0) {
                finishTransaction()
                mutationCount = 0
            }
        })
    }

    companion object {
        /**
         * The set this subscriber reports to PubSubHub.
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
    }
}
