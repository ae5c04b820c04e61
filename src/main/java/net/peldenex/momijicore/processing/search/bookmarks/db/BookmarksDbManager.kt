/*
 * Keeps bookmark records in a local SQLite table whose rows hold only entry ids into the token
 * store, plus a privacy flag, timestamps and a UUID blob. Writing a bookmark first tokenizes its
 * title, URL and sanitized tags into the token store. It then inserts a new row, or updates the
 * row with the same URL entry id when the incoming modification timestamp is newer. Reads go the
 * other way, turning stored ids back into text through the token store. A stack of JDBC savepoints
 * tracks nested transactions, opened, released or rolled back by pub-sub handlers in step with the
 * token store's transaction messages, guided by a pending-mutation flag and a count of successful
 * writes. Public data methods and those handlers share one monitor on the instance, and one lazily
 * opened connection serves every query until close is called.
 */
package net.peldenex.momijicore.processing.search.bookmarks.db

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Savepoint
import java.util.Stack
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID

import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.pubsub.PubSubTopics as MomijiPubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteSearchTaskMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCurrentBookmarkCountMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.tokenization.UrlTokenizer
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.momijicore.utils.innerExecThreadPool
import net.peldenex.profiler.profile
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.pubsub.PubSubTopics

/**
 * Subscribes itself to the hub during construction, so a new instance starts receiving the listed
 * topics as soon as it is built; the token store and tokenizer it is given are used for every
 * write and read.
 */
class BookmarksDbManager(private val tokenStore: TokenStore, private val textTokenizer: TextTokenizer) :
    PubSubSubscriber {
    companion object {
        /**
         * The topics handed to the hub through getTopicsOfInterest; each one has a branch in
         * didReceive, and a topic added here without a branch there makes didReceive return false.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.tokenStoreDidBeginTransaction,
            PubSubTopics.tokenStoreDidFinishTransaction,
            PubSubTopics.tokenStoreDidRollbackTransaction,

            MomijiPubSubTopics.appDidBeginBookmarkImporting,
            MomijiPubSubTopics.appDidFinishBookmarkImporting,
            MomijiPubSubTopics.appDidRequestSetBookmark,
            MomijiPubSubTopics.appDidImportSingleBookmark,
            MomijiPubSubTopics.appDidRequestToDeleteBookmark,
            MomijiPubSubTopics.appDidRequestCurrentBookmarkCount,
            MomijiPubSubTopics.appWillQuitSoon,
        )
    }

    /**
     * Set once by the quit handler and never cleared; after that, set, import, delete and
     * begin-import requests return without doing anything, while finish-import and count requests
     * still run.
     */
    private var isAppQuittingSoon = false

    private val TableNameBookmarks = "Bookmarks"
    /**
     * Passed to the token store as the allowed delimiters for URL entries, together with '/' as
     * the separate delimiter argument.
     */
    private val UrlAvailableDelimiters = setOf('-', '_', '/', '.', ':', '&', '?', '#')

    /**
     * Stays empty until lazyInitDb builds it inside the per-user data folder; the JDBC URL is
     * formed from it when the first connection opens.
     */
    private var dbFilePath = ""
    private val momijiTokenContentFormatter = MomijiTokenContentFormatter()

    /**
     * Opened on first use by lazyInitConnection and reused by every statement; close nulls it so
     * the next use opens a fresh connection.
     */
    private var connection: Connection? = null

    /**
     * Savepoints opened by beginTransaction, newest on top; finish and rollback always act on the
     * top one, so nesting unwinds in reverse order of opening.
     */
    private val transactionStack = Stack<Savepoint>()

    /**
     * Filled with English and Japanese stop words in init and passed to the tag sanitizer on every
     * write.
     */
    private val tagSanitizationStopWordSet = TreeSet<String>()

    /**
     * Raised by setBookmark right before it writes to the token store; the token-store
     * begin-transaction handler opens a savepoint only while this is set, then lowers it, so a
     * token-store transaction with no bookmark write behind it opens no savepoint here.
     */
    private var isPendingMutation = false
    /**
     * Counts inserts and updates that succeeded since the last reset; the finish, rollback and
     * finish-import handlers set it back to zero.
     */
    private var mutationCount = 0

    /**
     * Stop words and the table are set up before subscribing, so any message handled right after
     * subscription finds both ready.
     */
    init {
        tagSanitizationStopWordSet.addAll(Constants.basicEnglishStopWords)
        tagSanitizationStopWordSet.addAll(Constants.basicJapaneseStopWords)
        lazyInitDb()
        setUpSubscriptions()
    }

    /**
     * Ensures the per-user data folder exists, then fixes the database file path inside it and
     * creates the table. If the folder is missing and cannot be created, it returns early, leaving
     * the path unset and the table not created.
     */
    private fun lazyInitDb() {
        val perUserMomijiDataFolderPath = EnvironmentUtils.getPerUserMomijiDataFolderPath()
        val path = Paths.get(perUserMomijiDataFolderPath)
        if (Files.notExists(path) && !File(perUserMomijiDataFolderPath).mkdirs()) {
            return
        }

        val dbFilePathBuilder = StringBuilder()
        dbFilePathBuilder.append(perUserMomijiDataFolderPath)
        dbFilePathBuilder.append("/momiji-bookmarks.db")
        dbFilePath = dbFilePathBuilder.toString()

        lazyInitBookmarksTable()
    }

    /**
     * Returns the shared connection, opening it with the SQLite JDBC driver on the first call.
     * Every method goes through this instead of reading the field, so a connection closed by close
     * is reopened on next use.
     */
    private fun lazyInitConnection(): Connection {
        if (connection == null) {
            val url = "jdbc:sqlite:$dbFilePath"
            connection = DriverManager.getConnection(url)
        }
        return connection!!
    }

    /**
     * A later query reopens a connection through lazyInitConnection, so calling this does not end
     * the manager's use of the database.
     */
    fun close() {
        if (connection != null) {
            connection!!.close()
            connection = null
        }
    }

    /**
     * Opens an unnamed savepoint on the shared connection and pushes it, so each call adds one
     * level of nesting. Returns false and pushes nothing if the connection or savepoint cannot be
     * created.
     */
    @Synchronized
    fun beginTransaction(): Boolean {
        try {
            val conn = lazyInitConnection()

            val savePoint = conn.setSavepoint()
            transactionStack.push(savePoint)

            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Releases the innermost savepoint, keeping its changes as part of any enclosing level.
     * Returns false when no savepoint is open. The savepoint is popped before release, so it
     * leaves the stack even if releasing throws.
     */
    @Synchronized
    fun finishTransaction(): Boolean {
        try {
            if (transactionStack.isEmpty()) {
                return false
            }
            val savePoint = transactionStack.pop()
            val conn = lazyInitConnection()
            conn.releaseSavepoint(savePoint)

            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Undoes the changes made since the innermost savepoint and drops it from the stack. Like
     * finishTransaction, it returns false on an empty stack and pops before acting, so a failed
     * rollback still removes that level.
     */
    @Synchronized
    fun rollbackTransaction(): Boolean {
        try {
            if (transactionStack.isEmpty()) {
                return false
            }
            val savePoint = transactionStack.pop()
            val conn = lazyInitConnection()
            conn.rollback(savePoint)

            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Number of savepoints currently open: 3 after three beginTransaction calls, then 2 after one
     * finishTransaction.
     */
    @Synchronized
    fun getTransactionDepth(): Int {
        return transactionStack.size
    }

    /**
     * Creates the table only if it is missing, so running it on every start changes nothing once
     * it exists. The table has no key or unique constraint; rows are found by url_id on update and
     * by uuid on delete. Returns false when the statement fails.
     */
    @Synchronized
    private fun lazyInitBookmarksTable(): Boolean {
        val conn = lazyInitConnection()
        val st = conn.createStatement()
        val sb = StringBuilder()
        sb.append("CREATE TABLE IF NOT EXISTS")
        sb.append(" ")
        sb.append(TableNameBookmarks)
        sb.append(" ")
        sb.append("(")
        sb.append("uuid BLOB NOT NULL, ")
        sb.append("title_id INTEGER, ")
        sb.append("url_id INTEGER, ")
        sb.append("tags_id INTEGER, ")
        sb.append("private INTEGER, ")
        sb.append("added_ts INTEGER NOT NULL, ")
        sb.append("modified_ts INTEGER NOT NULL")
        sb.append(");")

        return try {
            st.execute(sb.toString())
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * Writes a bookmark in two phases: token-store entries for title, URL and tags, then the table
     * row. Returns false if the URL entry could not be stored, if the stored row is not older than
     * the incoming one, or if any step throws. A bookmark with no UUID gets a random one, written
     * back into it.
     */
    @Synchronized
    fun setBookmark(bookmark: Bookmark): Boolean {
        try {
            var titleEntryId: Int? = null
            var urlEntryId = 0
            var tagsEntryId: Int? = null

            // The block yields false when the URL entry fails and Unit otherwise, which is why the
            // result is compared with false below rather than tested as a Boolean.
            val tokenStoreResult = profile("set-bookmark-token-store") {
                // 1. Set titleEntry
                val titleTokens = textTokenizer.tokenize(bookmark.title, true)

                // Raised before the first token-store write; the begin-transaction handler takes
                // the same monitor this method holds, so it can only run after this method returns
                // and then finds the flag still set.
                isPendingMutation = true

                // Title tokens are stored with no delimiters and 0 as the fifth argument; a null
                // id is saved as 0 in the row.
                titleEntryId = tokenStore.set(
                    titleTokens, TokenEntryTypes.Title.type, null, null,
                    0, momijiTokenContentFormatter
                )

                // 2. Set urlEntry
                val urlTokens = UrlTokenizer.tokenize(bookmark.url)
                // A null id from the token store becomes 0, which the next check treats as
                // failure; unlike title and tags, a bookmark cannot be saved without a URL entry.
                urlEntryId = tokenStore.set(
                    urlTokens, TokenEntryTypes.Url.type, '/', UrlAvailableDelimiters, 4
                ) ?: 0

                if (urlEntryId == 0) {
                    false
                } else {
                    // 3. Set tagsEntry
                    val tags = TagSanitizer.sanitize(bookmark.tags, false, tagSanitizationStopWordSet, true)
                    // Tags are sanitized with the shared stop-word set before storing; a null id
                    // is saved as 0 in the row.
                    tagsEntryId = tokenStore.set(
                        tags.toList(), TokenEntryTypes.Tag.type, null, null,
                        0, momijiTokenContentFormatter
                    )
                    Unit
                }
            }

            if (tokenStoreResult == false) {
                return false
            }

            // 4. Upsert the bookmarks record
            val succeeded = profile("set-bookmark-upsert") {
                // Uses the bookmark's own UUID or makes a random one and stores it back on the
                // bookmark, so the caller sees the id that was written.
                val uuid = bookmark.uuid ?: UUID.randomUUID().also { bookmark.setUuid(it) }
                // Keys here must match those read by insertBookmark and updateBookmark, and values
                // must be Int or Boolean as they cast them.
                val bookmarkMap = TreeMap<String, Any?>()
                bookmarkMap["uuid"] = uuid.toString()
                bookmarkMap["titleEntryId"] = titleEntryId ?: 0
                bookmarkMap["urlEntryId"] = urlEntryId
                bookmarkMap["tagsEntryId"] = tagsEntryId ?: 0
                bookmarkMap["private"] = bookmark.isPrivate
                bookmarkMap["addedTs"] = bookmark.addedTimestamp
                bookmarkMap["modifiedTs"] = bookmark.lastModifiedTimestamp

                // Positive when the incoming timestamp is newer than the stored row with the same
                // URL entry, null when no such row exists. For example, incoming 120 against
                // stored 100 gives 20 and an update; incoming 100 against stored 100 gives 0 and
                // nothing is written.
                val comparison = getBookmarkModification(urlEntryId, bookmark.lastModifiedTimestamp)

                if (comparison != null) {
                    if (comparison > 0) {
                        val result = updateBookmark(bookmarkMap)
                        if (result) {
                            // Only successful writes are counted, so the finish and rollback
                            // handlers can tell whether this manager changed anything since the
                            // last reset.
                            mutationCount++
                        }
                        result
                    } else {
                        // The stored record is not older, so it is left as is
                        false
                    }
                } else {
                    val result = insertBookmark(bookmarkMap)
                    if (result) {
                        mutationCount++
                    }
                    result
                }
            }

            return succeeded
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Deletes every row whose uuid blob equals the given UUID's bytes. Returns true even when no
     * row matched, and false without logging when executing fails. UUID conversion and statement
     * preparation sit outside the try, so failures there throw to the caller.
     */
    private fun deleteBookmark(uuid: String): Boolean {
        val sb = StringBuilder()
        sb.append("DELETE FROM ")
        sb.append(TableNameBookmarks)
        sb.append(" WHERE uuid=?; ")
        val uuidByteArray = UuidUtils.getAsByteArray(uuid)

        val conn = lazyInitConnection()

        val ps = conn.prepareStatement(sb.toString())
        ps.setBytes(1, uuidByteArray) // UUID

        return try {
            ps.executeUpdate()
            true
        } catch (ignore: Exception) {
            false
        } finally {
            ps.close()
        }
    }

    /**
     * Adds a new row from the map built in setBookmark, converting the UUID string to bytes and
     * the private flag to 1 or 0. The casts throw if a key is missing or holds another type, and
     * that exception reaches setBookmark's catch.
     */
    private fun insertBookmark(bookmark: Map<String, Any?>): Boolean {
        val sb = StringBuilder()
        sb.append("INSERT INTO ")
        sb.append(TableNameBookmarks)
        sb.append(" ")
        sb.append("(uuid, title_id, url_id, tags_id, private, added_ts, modified_ts) ")
        sb.append(" ")
        sb.append("VALUES (?,?,?,?,?,?,?);")

        val uuidByteArray = UuidUtils.getAsByteArray(bookmark["uuid"] as String)
        val titleEntryId = (bookmark["titleEntryId"]) as Int
        val urlEntryId = (bookmark["urlEntryId"]) as Int
        val tagsEntryId = (bookmark["tagsEntryId"]) as Int
        val privateInt = if ((bookmark["private"]) as Boolean) 1 else 0
        val addedTs = (bookmark["addedTs"]) as Int
        val modifiedTs = (bookmark["modifiedTs"]) as Int

        val conn = lazyInitConnection()

        val ps = conn.prepareStatement(sb.toString())
        ps.setBytes(1, uuidByteArray) // UUID
        ps.setInt(2, titleEntryId) // titleEntry id
        ps.setInt(3, urlEntryId) // urlEntry id
        ps.setInt(4, tagsEntryId) // tagsEntry id
        ps.setInt(5, privateInt) // private
        ps.setInt(6, addedTs) // added ts
        ps.setInt(7, modifiedTs) // modified ts

        return try {
            ps.executeUpdate()
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        } finally {
            ps.close()
        }
    }

    /**
     * Rewrites the row located by url_id, replacing its uuid, title and tags ids, private flag and
     * modified time while leaving added_ts unchanged. If several rows share that url_id, all of
     * them are updated.
     */
    private fun updateBookmark(bookmark: Map<String, Any?>): Boolean {
        val sb = StringBuilder()
        sb.append("UPDATE")
        sb.append(" ")
        sb.append(TableNameBookmarks)
        sb.append(" ")
        sb.append("SET uuid=?, title_id=?, tags_id=?, private=?, modified_ts=? ")
        sb.append("WHERE url_id=?; ")

        val uuidByteArray = UuidUtils.getAsByteArray(bookmark["uuid"] as String)
        val titleEntryId = (bookmark["titleEntryId"]) as Int
        val urlEntryId = (bookmark["urlEntryId"]) as Int
        val tagsEntryId = (bookmark["tagsEntryId"]) as Int
        val privateInt = if ((bookmark["private"]) as Boolean) 1 else 0
        val modifiedTs = (bookmark["modifiedTs"]) as Int

        val conn = lazyInitConnection()

        val ps = conn.prepareStatement(sb.toString())
        ps.setBytes(1, uuidByteArray) // UUID
        ps.setInt(2, titleEntryId) // title id
        ps.setInt(3, tagsEntryId) // tags id
        ps.setInt(4, privateInt) // private field
        ps.setInt(5, modifiedTs) // modified ts
        ps.setInt(6, urlEntryId) // for locating

        return try {
            ps.executeUpdate()
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        } finally {
            ps.close()
        }
    }

    /**
     * Looks up the first row with this url_id and returns the incoming timestamp minus its stored
     * modified_ts, or null when none exists. A query failure is not caught here and ends up in
     * setBookmark's catch.
     */
    private fun getBookmarkModification(urlId: Int, lastModifiedTimestamp: Int): Int? {
        val conn = lazyInitConnection()
        val sb = StringBuilder()
        sb.append("SELECT ")
        sb.append("modified_ts")
        sb.append(" ")
        sb.append("FROM ")
        sb.append(TableNameBookmarks)
        sb.append(" ")
        sb.append("WHERE url_id=?;")
        val ps = conn.prepareStatement(sb.toString())
        try {
            ps.setInt(1, urlId)

            val result = ps.executeQuery()
            if (result.next()) {
                val modified = result.getInt(1)
                // Positive means the incoming bookmark is newer; zero or negative means the stored
                // row is at least as recent.
                val retVal = lastModifiedTimestamp - modified
                return retVal
            }
            return null
        } finally {
            ps.close()
        }
    }

    /**
     * Counts rows with a non-null uuid, which given the NOT NULL column is every row. Returns 0 on
     * any error, so an error looks the same as an empty table.
     */
    @Synchronized
    fun getAllBookmarksCount(): Int {
        return try {
            val conn = lazyInitConnection()
            val sb = StringBuilder()
            sb.append("SELECT COUNT(uuid) FROM ")
            sb.append(TableNameBookmarks)
            sb.append(";")
            val ps = conn.prepareStatement(sb.toString())
            val result = ps.executeQuery()
            val count = if (result.next()) result.getInt(1) else 0
            ps.close()
            count
        } catch (ex: Exception) {
            ex.printStackTrace()
            0
        }
    }

    /**
     * Loads every row and rebuilds each bookmark by fetching title, URL and tag text from the
     * token store by id. If anything throws, the result is an empty list and the search gets no
     * completion message.
     */
    @Synchronized
    fun getAllBookmarks(forSearch: Search?): List<Bookmark> {
        return try {
            val results = ArrayList<Bookmark>()

            val conn = lazyInitConnection()
            val sb = StringBuilder()
            sb.append("SELECT uuid, title_id, url_id, tags_id, private, added_ts, modified_ts FROM ")
            sb.append(TableNameBookmarks)
            sb.append(";")

            val ps = conn.prepareStatement(sb.toString())

            val result = ps.executeQuery()
            while (result.next()) {
                // Columns are read by position, so they must stay in the order of the SELECT
                // above.
                val uuidBlob = result.getBytes(1)
                val titleEntryId = result.getInt(2)
                val urlEntryId = result.getInt(3)
                val tagsEntryId = result.getInt(4)
                val isPrivate = result.getInt(5) == 1
                val addedTimestamp = result.getInt(6)
                val modifiedTimestamp = result.getInt(7)

                // Fetch titleText
                val titleEntry = tokenStore.get(titleEntryId)
                val title = tokenStore.getTokenText(titleEntry)

                // Fetch urlText
                val urlEntry = tokenStore.get(urlEntryId)
                val url = tokenStore.getTokenText(urlEntry)

                // Fetch tags
                val tagsEntry = tokenStore.get(tagsEntryId)
                val tags = tokenStore.getTokenTextList(tagsEntry)

                // Create object
                val uuid = UuidUtils.getAsString(uuidBlob)
                val bookmark = Bookmark(
                    UUID.fromString(uuid), title, url, ArrayList(tags),
                    isPrivate, addedTimestamp, modifiedTimestamp
                )

                results.add(bookmark)
            }
            ps.close()

            // One completion message is sent per search, after all rows are read, including when
            // the table is empty.
            if (forSearch != null) {
                val message = PubSubAppDidCompleteSearchTaskMessage(forSearch)
                message.sendViaMainHub()
            }

            results
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    /**
     * Returns bookmarks whose title, URL or tags entry id equals the given id, so one id can match
     * a row through any of the three columns. Errors give an empty list.
     */
    @Synchronized
    fun getBookmarks(withReferencesToEntryId: Int): List<Bookmark> {
        return try {
            val results = ArrayList<Bookmark>()

            val conn = lazyInitConnection()
            val sb = StringBuilder()
            sb.append("SELECT uuid, title_id, url_id, tags_id, private, added_ts, modified_ts FROM ")
            sb.append(TableNameBookmarks)
            sb.append(" WHERE title_id=? OR url_id=? OR tags_id=?;")

            val ps = conn.prepareStatement(sb.toString())
            ps.setInt(1, withReferencesToEntryId)
            ps.setInt(2, withReferencesToEntryId)
            ps.setInt(3, withReferencesToEntryId)

            val result = ps.executeQuery()
            while (result.next()) {
                // Unlike getAllBookmarks, columns are read by name here, so the SELECT order does
                // not matter.
                val uuidBlob = result.getBytes("uuid")
                val titleEntryId = result.getInt("title_id")
                val urlEntryId = result.getInt("url_id")
                val tagsEntryId = result.getInt("tags_id")
                val isPrivate = result.getInt("private") == 1
                val addedTimestamp = result.getInt("added_ts")
                val modifiedTimestamp = result.getInt("modified_ts")

                // Fetch titleText
                val title = tokenStore.getTokenText(tokenStore.get(titleEntryId))

                // Fetch urlText
                val url = tokenStore.getTokenText(tokenStore.get(urlEntryId))

                // Fetch tags
                val tags = tokenStore.getTokenTextList(tokenStore.get(tagsEntryId))

                // Create object
                val uuid = UuidUtils.getAsString(uuidBlob)
                val bookmark = Bookmark(
                    UUID.fromString(uuid), title, url, ArrayList(tags),
                    isPrivate, addedTimestamp, modifiedTimestamp
                )

                results.add(bookmark)
            }
            ps.close()

            results
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    /**
     * Picks up to maxCount distinct tags entry ids in random order, expands each into its tag
     * texts and merges them, keeping first-seen order. One entry can hold several tags, so the
     * merged set can exceed maxCount and is then cut to its first maxCount items. Example:
     * maxCount 3 with entries [a, b] and [b, c, d] merges to a, b, c, d and returns a, b, c.
     */
    @Synchronized
    fun getRandomTags(maxCount: Int): Set<String> {
        return try {
            val results = LinkedHashSet<String>()

            val conn = lazyInitConnection()
            val sb = StringBuilder()
            sb.append("SELECT DISTINCT tags_id FROM ")
            sb.append(TableNameBookmarks)
            sb.append(" ORDER BY RANDOM() LIMIT ?;")

            val ps = conn.prepareStatement(sb.toString())
            ps.setInt(1, maxCount)

            val result = ps.executeQuery()
            while (result.next()) {
                val tagsEntryId = result.getInt("tags_id")

                // Fetch tags
                val tagsEntry = tokenStore.get(tagsEntryId)
                val tagList = tokenStore.getTokenTextList(tagsEntry)

                results.addAll(tagList)
            }
            ps.close()

            if (results.size > maxCount) {
                results.toList().subList(0, maxCount).toSet()
            } else {
                results
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptySet()
        }
    }

    // -------------------------------------------------------------------------
    // PubSubSubscriber
    // -------------------------------------------------------------------------

    override fun setUpSubscriptions() {
        // Registers with the hub; called from init, so construction alone is enough to start
        // receiving messages.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return Companion.topicsOfInterest
    }

    /**
     * Dispatches by topic and returns true for every topic in topicsOfInterest, false otherwise.
     * Set, import, delete and quit requests run on the caller's thread; the other handlers hand
     * their work to innerExecThreadPool and return at once.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.tokenStoreDidBeginTransaction -> {
                handleTokenStoreDidBeginTransaction(message)
            }

            PubSubTopics.tokenStoreDidFinishTransaction -> {
                handleTokenStoreDidFinishTransaction(message)
            }

            PubSubTopics.tokenStoreDidRollbackTransaction -> {
                handleTokenStoreDidRollbackTransaction(message)
            }

            MomijiPubSubTopics.appDidBeginBookmarkImporting -> {
                handleAppDidBeginBookmarkImporting(message)
            }

            MomijiPubSubTopics.appDidFinishBookmarkImporting -> {
                handleAppDidFinishBookmarkImporting(message)
            }

            MomijiPubSubTopics.appDidRequestSetBookmark -> {
                handleAppDidRequestSetBookmark(message)
            }

            MomijiPubSubTopics.appDidImportSingleBookmark -> {
                handleAppDidImportSingleBookmark(message)
            }

            MomijiPubSubTopics.appDidRequestToDeleteBookmark -> {
                handleAppDidRequestToDeleteBookmark(message)
            }

            MomijiPubSubTopics.appDidRequestCurrentBookmarkCount -> {
                handleAppDidRequestCurrentBookmarkCount(message)
            }

            MomijiPubSubTopics.appWillQuitSoon -> {
                handleAppWillQuitSoon()
            }

            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Runs on the pool under the instance monitor, so it cannot interleave with setBookmark or the
     * other transaction handlers. A savepoint is opened only while a bookmark write has raised the
     * flag, and clearing it means the next savepoint needs another write first.
     */
    private fun handleTokenStoreDidBeginTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit {
            synchronized(this) {
                if (isPendingMutation) {
                    beginTransaction()
                    isPendingMutation = false
                }
            }
        }
    }

    private fun handleTokenStoreDidFinishTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit {
            // The savepoint is released if one is open or any insert or update succeeded since
            // the last reset, and the counter is zeroed either way.
            synchronized(this) {
                if (mutationCount > 0 || transactionStack.isNotEmpty()) {
                    finishTransaction()
                    mutationCount = 0
                }
            }
        }
    }

    /**
     * Unlike the finish handler, this rolls back only when writes were counted; an open savepoint
     * with no counted writes stays on the stack.
     */
    private fun handleTokenStoreDidRollbackTransaction(message: PubSubMessage) {
        innerExecThreadPool.submit {
            synchronized(this) {
                if (mutationCount > 0) {
                    rollbackTransaction()
                    mutationCount = 0
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, so the flag is set before the token store is told to finish
     * bulk work and shut down; handlers that check the flag then refuse later requests.
     */
    private fun handleAppWillQuitSoon() {
        isAppQuittingSoon = true
        tokenStore.finishBulkModifications()
        tokenStore.shutDown()
    }

    /**
     * Bulk mode is started on the pool, so this returns before the token store has switched modes.
     */
    private fun handleAppDidBeginBookmarkImporting(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }
        innerExecThreadPool.submit {
            tokenStore.beginBulkModifications()
        }
    }

    /**
     * Within the task, bulk mode ends in the token store, a fresh count is requested, and only
     * then is the savepoint released if this manager wrote anything. Unlike the other import
     * handlers, this one is not gated by the quit flag.
     */
    private fun handleAppDidFinishBookmarkImporting(message: PubSubMessage) {
        innerExecThreadPool.submit {
            tokenStore.finishBulkModifications()
            PubSubHub.sendBasicMessage(MomijiPubSubTopics.appDidRequestCurrentBookmarkCount)

            synchronized(this) {
                if (mutationCount > 0) {
                    finishTransaction()
                    mutationCount = 0
                }
            }
        }
    }

    /**
     * Writes the bookmark synchronously and reports success or failure with the requester's id. A
     * new count is then requested whether or not the write succeeded.
     */
    private fun handleAppDidRequestSetBookmark(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }
        message as PubSubAppDidRequestSetBookmarkMessage
        val result = setBookmark(message.bookmark)

        if (result) {
            PubSubAppDidSucceedToSetBookmarkMessage(message.bookmark, message.onBehalfOfId).sendViaMainHub()
        } else {
            PubSubAppDidFailToSetBookmarkMessage(message.bookmark, message.onBehalfOfId).sendViaMainHub()
        }

        PubSubHub.sendBasicMessage(MomijiPubSubTopics.appDidRequestCurrentBookmarkCount)
    }

    /**
     * Same as a set request but without the count request afterward; the finish-import handler
     * requests the count once instead.
     */
    private fun handleAppDidImportSingleBookmark(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }
        message as PubSubAppDidImportSingleBookmarkMessage
        val result = setBookmark(message.bookmark)
        if (result) {
            PubSubAppDidSucceedToSetBookmarkMessage(message.bookmark, message.onBehalfOfId).sendViaMainHub()
        } else {
            PubSubAppDidFailToSetBookmarkMessage(message.bookmark, message.onBehalfOfId).sendViaMainHub()
        }
    }

    /**
     * Deletes by UUID on the caller's thread. A count is requested only after a successful delete,
     * and the failure message carries no requester id.
     */
    private fun handleAppDidRequestToDeleteBookmark(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }
        message as PubSubAppDidRequestToDeleteBookmarkMessage
        val result = deleteBookmark(message.uuid)

        if (result) {
            PubSubAppDidSucceedToDeleteBookmarkMessage(message.uuid, message.onBehalfOfId!!).sendViaMainHub()
            PubSubHub.sendBasicMessage(MomijiPubSubTopics.appDidRequestCurrentBookmarkCount)
        } else {
            PubSubAppDidFailToDeleteBookmarkMessage(message.uuid).sendViaMainHub()
        }
    }

    /**
     * Counts on the pool and publishes the number, so the reply arrives asynchronously; on a
     * database error the published count is 0.
     */
    private fun handleAppDidRequestCurrentBookmarkCount(message: PubSubMessage) {
        innerExecThreadPool.submit {
            val count = getAllBookmarksCount()
            val subMessage = PubSubAppDidDetermineCurrentBookmarkCountMessage(count)
            subMessage.sendViaMainHub()
        }
    }
}
