/*
 * Keeps tokens and entries in an SQLite database through JDBC, and searches them. Writes enter
 * through set: each token of an Entry gets a tokenization approach from OptimizationUtils. Leaf
 * and branch tokens are then inserted bottom-up, reusing rows already found in the LFU caches or
 * in the database. Last, the entry row is inserted unless an identical one exists. Searches match
 * leaf content with GLOB, climb through branch tokens whose token_ids hold found IDs, and return
 * the entries that reference any of them. One lazily opened connection, a savepoint stack and a
 * mutation counter are shared. Pending writes are committed at 500 mutations, on
 * finishBulkModifications or on shutDown, and the connection is then closed unless a search or
 * savepoint is open.
 */
package net.peldenex.tokenstore.engines.sqlite

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Savepoint
import java.util.Stack
import java.util.StringTokenizer
import java.util.TreeMap
import java.util.TreeSet

import net.peldenex.pubsub.PubSubHub
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionOperation
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.contracts.TokenContentFormatter
import net.peldenex.tokenstore.contracts.TokenStringCodecFactory
import net.peldenex.tokenstore.engines.DbManager
import net.peldenex.tokenstore.extras.Constants
import net.peldenex.tokenstore.models.Entry
import net.peldenex.tokenstore.models.Token
import net.peldenex.tokenstore.models.TokenizationApproach
import net.peldenex.tokenstore.pubsub.PubSubTopics
import net.peldenex.tokenstore.utils.LFUCache
import net.peldenex.tokenstore.utils.OptimizationUtils

import org.sqlite.SQLiteConnection
import org.sqlite.SQLiteException
import org.sqlite.SQLiteLimits

/**
 * The encoding is applied to every token row this manager writes and every search term it builds.
 * A null or empty dbFilePath defers all database work until setDbPath and a later call that opens
 * the connection. Construction fails when an encoding above tokenEncodingNone is asked for without
 * a codec factory.
 */
open class SQLiteDbManager @Throws(IllegalArgumentException::class) constructor(
                      private val encoding: Int,
                      var dbFilePath: String? = null,
                      val tokenStringCodecFactory: TokenStringCodecFactory? = null,
                      val textTokenizer: TextTokenizer? = null)
    : DbManager {

    /**
     * Once set, this flag is never cleared. Almost every method then throws IllegalStateException,
     * isReady returns false, assemblePositiveConditionTexts returns quietly and getLastInsertedId
     * returns 0.
     */
    private var isShuttingDown = false
    /**
     * Number of searches in progress. It is changed only inside synchronized blocks in search, and
     * optionallyFinishTransaction reads it to decide whether it may close the connection.
     */
    private var ongoingSearchCount = 0
    private var connection: Connection? = null
    /**
     * Savepoints opened by beginTransaction, innermost on top. finishTransaction and
     * rollbackTransaction always pop the top one.
     */
    private var transactionStack: Stack<Savepoint> = Stack()
    /**
     * The savepoint this manager opened for its own inserts. While it is null, the next insert
     * opens a new one through optionallyBeginTransaction.
     */
    private var currentTransaction: Savepoint? = null
    /**
     * Successful token and entry inserts since currentTransaction was opened. It goes back to zero
     * on commit or rollback, and set() commits once it reaches 500.
     */
    private var mutationCount = 0
    /**
     * A single shared digest. Both getOptIdFor overloads are synchronized because update and
     * digest must not interleave between threads, and digest() resets it for the next call.
     */
    private val md: MessageDigest = MessageDigest.getInstance("MD5")
    /**
     * Entries by row ID, filled by getEntry(byId), getEntry(withTokens) and insert.
     */
    private val entryIdToEntryLfuCache: LFUCache<Int, Entry> = LFUCache(10000, "entryIdToEntryLfuCache")
    /**
     * Entries keyed by getTokenListStringForCache of their token IDs and delimiter. The key holds
     * no type, so readers must compare the type themselves.
     */
    private val tokensToEntryLfuCache: LFUCache<String, Entry> = LFUCache(50000, "tokensToEntryLfuCache")
    /**
     * Tokens by row ID, filled on every read or insert of a token so that getTokens can skip the
     * database.
     */
    private val tokenIdToTokenLfuCache: LFUCache<Int, Token> = LFUCache(50000, "tokenIdToTokenLfuCache")
    /**
     * Keyed by the Token itself, so that innerLazyInsert can map an incoming token without an ID
     * to the stored copy that carries its ID.
     */
    private val tokenLFUCache: LFUCache<Token, Token> = LFUCache(100000, "tokenLFUCache")
    /**
     * These three statements are prepared on the current connection when first needed. close()
     * nulls them so they are prepared again on the reopened connection.
     */
    private var lastInsertIdPreparedStatement: PreparedStatement? = null
    private var getEntryByIdPreparedStatement: PreparedStatement? = null
    private var getPopulatedTokenPreparedStatement: PreparedStatement? = null

    /**
     * Opening happens here only when a path is already set; otherwise tables are created when
     * lazyInitConnection first opens the database.
     */
    init {
        /* Ensure methods that depend on the tokenStringCodecFactory will succeed */
        if(encoding > Constants.tokenEncodingNone && tokenStringCodecFactory == null){
            throw IllegalArgumentException(
                "A TokenStringCodecFactory is required when encoding is warranted.")
        }

        // isReady is true only while not shutting down and with a non-empty path, so lazyInitDb
        // cannot fail on a missing path here.
        if(this.isReady()){
            lazyInitDb()
        }
    }

    /**
     * Commits pending mutations while the connection can still be used, then sets the flag so
     * that new work is refused. The connection may stay open if a search is running.
     */
    override fun shutDown() {
        // optionallyFinishTransaction commits only when mutationCount is above zero. It must run
        // before the flag is set, because the commit goes through lazyInitConnection, which throws
        // once the flag is true.
        optionallyFinishTransaction()
        isShuttingDown = true
    }

    /**
     * Readiness needs no open connection, only a usable path and no shutdown in progress.
     */
    override fun isReady(): Boolean {
        if(isShuttingDown){
            return false
        }

        if(dbFilePath.isNullOrEmpty()){
            return false
        }
        return true
    }

    /**
     * Opens the database at most once per close() cycle and returns the stored connection on every
     * later call. It is synchronized so two threads cannot both open one.
     */
    @Synchronized
    private fun lazyInitConnection(): Connection {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(connection == null){
            if(!isReady()){
                throw IllegalStateException("DB file path must be populated before initializing the connection!")
            }
            try{
                val jdbcUrl = "jdbc:sqlite:$dbFilePath"
                // The URL names a file path for the sqlite-jdbc driver. The cast on the next line
                // requires that driver's connection class.
                val connection = DriverManager.getConnection(jdbcUrl)!!
                val sqliteConnection = connection as SQLiteConnection
                // The SQL length limit is raised to Integer.MAX_VALUE because several queries
                // inline every ID as text: searchEntries, getTokens, insert and innerLazyInsert.
                sqliteConnection.setLimit(SQLiteLimits.SQLITE_LIMIT_SQL_LENGTH, Integer.MAX_VALUE)
                // The field is stored before lazyInitDb runs because each table helper calls
                // lazyInitConnection again. With the field set, those nested calls return this
                // connection instead of opening another.
                this.connection = connection
                lazyInitDb()
            }catch (ex: SQLException){
                ex.printStackTrace()
            }
        }
        return connection!!
    }

    @Synchronized
    override fun close() {
        this.lastInsertIdPreparedStatement?.close()
        this.getEntryByIdPreparedStatement?.close()
        this.getPopulatedTokenPreparedStatement?.close()
        this.lastInsertIdPreparedStatement = null
        this.getEntryByIdPreparedStatement = null
        this.getPopulatedTokenPreparedStatement = null
        this.connection?.close()
        this.connection = null
    }

    /**
     * Returns false when the driver refuses the savepoint. IllegalStateException from a shut-down
     * manager or a missing path still propagates.
     */
    fun beginTransaction(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        return try {
            val connection = lazyInitConnection()
            // The savepoint is pushed only after the driver has created it, so the stack never
            // holds a savepoint that does not exist.
            val savePoint = connection.setSavepoint()
            transactionStack.push(savePoint)
            PubSubHub.sendBasicMessage(PubSubTopics.tokenStoreDidBeginTransaction)
            true
        } catch (e: SQLException) {
            false
        }
    }

    /**
     * Releases whichever savepoint is on top. Releasing the outermost one commits its writes,
     * while releasing an inner one folds them into the enclosing savepoint.
     */
    fun finishTransaction(): Boolean {
        if (transactionStack.isEmpty()) {
            return false // no active transaction to commit
        }
        return try {
            val connection = lazyInitConnection()
            // The pop happens before the release, so if releaseSavepoint throws, the savepoint is
            // already gone from the stack and false is returned.
            val savePoint = transactionStack.pop()
            connection.releaseSavepoint(savePoint)
            PubSubHub.sendBasicMessage(PubSubTopics.tokenStoreDidFinishTransaction)
            true
        } catch (e: SQLException) {
            false
        }
    }

    /**
     * Undoes every write since the top savepoint, including writes made by nested savepoints above
     * it that were already released.
     */
    fun rollbackTransaction(): Boolean {
        if (transactionStack.isEmpty()) {
            return false // no active transaction to roll back
        }
        return try {
            val connection = lazyInitConnection()
            val savePoint = transactionStack.pop()
            connection.rollback(savePoint)
            PubSubHub.sendBasicMessage(PubSubTopics.tokenStoreDidRollbackTransaction)
            true
        } catch (e: SQLException) {
            false
        }
    }

    /**
     * The depth counts savepoints opened by this manager's own writes as well as callers' explicit
     * ones.
     */
    fun getTransactionDepth(): Int {
        return transactionStack.size
    }

    /**
     * Opens one savepoint for a run of inserts; later inserts reuse it until it is committed or
     * rolled back.
     */
    private fun optionallyBeginTransaction(){
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(this.currentTransaction == null){
            this.beginTransaction()
            // The savepoint just pushed by beginTransaction is remembered so later inserts see an
            // open transaction.
            this.currentTransaction = transactionStack.peek()
        }
    }

    /**
     * Runs only when a write failed after earlier writes had been counted. Rolling back the
     * savepoint discards all of those pending writes too, not only the failed one.
     */
    private fun optionallyRollbackTransaction(){
        if(this.mutationCount > 0
            && this.currentTransaction != null){
            rollbackTransaction()
            this.currentTransaction = null
            this.mutationCount = 0
        }
    }

    /**
     * Releases this manager's savepoint, which commits it when no other savepoint is open, and
     * closes the connection when no search is running and no savepoint remains open. The next
     * call reopens it. Synchronized like the writes, so a write from another
     * thread cannot open a savepoint between the commit and the close, which would roll it back.
     */
    @Synchronized
    private fun optionallyFinishTransaction(){
        // Example: set() leaves mutationCount at 503, so the savepoint is released, the counter
        // resets and, with no search running, the connection closes.
        if(this.mutationCount > 0
            && this.currentTransaction != null){
            finishTransaction()
            this.currentTransaction = null
            this.mutationCount = 0
            synchronized(this){
                // A caller's own open savepoint keeps the connection open, because closing it
                // would roll back that caller's work.
                if(this.ongoingSearchCount == 0 && this.transactionStack.isEmpty()){
                    close()
                }
            }
        }
    }

    /**
     * See interface documentation.
     */
    override fun setDbPath(dbPath: String) {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        this.dbFilePath = dbPath
    }

    @Synchronized
    override fun lazyInitDb() {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        lazyInitTables()
    }

    /**
     * Looks the name up in sqlite_master through doesTableExist. This also opens the connection,
     * and with it creates the tables, if it was closed.
     */
    override fun doesTokensTableExist(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        return doesTableExist(Constants.tableNameTokens)
    }

    override fun doesEntriesTableExist(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        return doesTableExist(Constants.tableNameEntries)
    }

    /**
     * Example: a leaf value "red car" with a splitting tokenizer becomes GLOB terms for "car" and
     * "red". Suppose those match leaf IDs 3 and 7, branch 12 holds [3, 5], and branch 20 holds
     * [12, 9]. The loop then collects {3, 7, 12, 20}, and every entry whose token_ids contain any
     * of these is returned.
     */
    override fun search(
        condition: Condition,
        tokenContentFormatter: TokenContentFormatter?,
        stopWords: Set<String>?,
        includedEntryTypes: Set<Int>?,
        ): List<Entry> {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }

        try{
            // Counted so that optionallyFinishTransaction does not close the connection while a
            // search is still running. The count is changed under the same lock that reads it.
            synchronized(this){ ++ongoingSearchCount }
            val conditionSql = getConditionSql(
                forCondition = condition,
                tokenContentFormatter = tokenContentFormatter,
                stopWords = stopWords)
            // A condition that yields no terms produces the text "()". Any SQLException from the
            // resulting query is caught in searchLeafTokens and gives an empty map.
            val leafTokenIdsToTokensMap = searchLeafTokens(
                conditionSql = conditionSql)

            /* Nothing else to do if we didn't find any matching tokens */
            if(leafTokenIdsToTokensMap.isEmpty()){
                return emptyList()
            }

            /* Walk up through the branch tokens that contain any of the most
            recently found token IDs. */
            var recentTokenIds: Set<Int> = leafTokenIdsToTokensMap.keys
            // Each pass queries only the IDs found by the previous pass. The walk stops on the
            // first pass that finds no further branch.
            var recursing = true
            // The copy keeps the leaf map unchanged while branches accumulate, and the TreeMap
            // keeps tokens ordered by ID.
            val satisfyingTokens = TreeMap(leafTokenIdsToTokensMap)
            do{
                // Branch tokens built here carry empty content. Entries that reference them
                // receive those content-less tokens from searchEntries.
                val tokenIdsToTokenMap = searchBranchTokens(recentTokenIds)
                if(tokenIdsToTokenMap.isNotEmpty()){
                    recentTokenIds = tokenIdsToTokenMap.keys
                    satisfyingTokens.putAll(tokenIdsToTokenMap)
                    recursing = true
                }else{
                    recursing = false
                }
            }while(recursing)

            /* Find Entries whose token trees contain any of the tokens in
            satisfyingTokens. */
            return searchEntries(
                tokenIdsToTokenMap = satisfyingTokens,
                includedEntryTypes = includedEntryTypes)
        }finally {
            // The count is decremented in finally, so a search that throws cannot keep the
            // connection open forever.
            synchronized(this){ --ongoingSearchCount }
        }
    }

    /**
     * json_tree visits every nested value of token_ids, including the sub-arrays written by
     * getMultidimensionalArrayStringOf. An entry matches when any ID at any depth is in the map.
     * Each matching node yields a row, so one entry can appear several times; results, keyed by
     * ID, keeps one copy per entry in ID order.
     */
    private fun searchEntries(tokenIdsToTokenMap: Map<Int,Token>,
                              includedEntryTypes: Set<Int>?): List<Entry> {

        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }

        val results = TreeMap<Int, Entry>()
        // The key set is never empty here, because search returns before calling this method when
        // no leaf matched.
        val tokenIds = tokenIdsToTokenMap.keys.toList()
        val tokenIdParameter = getIntListForSql(tokenIds)
        val sqlQuery = StringBuilder()
        sqlQuery.append("SELECT e.id, e.type, json_extract(e.token_ids, '\$') as token_ids, e.delimiter ")
        sqlQuery.append("FROM ")
        sqlQuery.append(Constants.tableNameEntries)
        sqlQuery.append(" e, json_tree(token_ids) ")
        sqlQuery.append("WHERE ")
        // A null or empty type set leaves the type unfiltered.
        if(includedEntryTypes != null
            && includedEntryTypes.isNotEmpty()){
            val types = getIntListForSql(includedEntryTypes.toList())
            sqlQuery.append(" e.type IN (")
            sqlQuery.append(types)
            sqlQuery.append(") AND ")
        }
        sqlQuery.append("json_tree.value IN (")
        sqlQuery.append(tokenIdParameter)
        sqlQuery.append(");")

        val connection = lazyInitConnection() ?: return emptyList()
        val statement = connection.prepareStatement(sqlQuery.toString())
        val result = statement.executeQuery()
        while(result.next()){
            val id = result.getInt(1)
            val type = result.getInt(2)
            val tokenIdsText = result.getString(3)
            // getIntListFromJson flattens nesting. Example: "[[4,9],[2]]" gives [4, 9, 2], the
            // entry's tokens in stored order.
            val tokenIdList = getIntListFromJson(tokenIdsText)
            val tokens = ArrayList<Token>()

            for(tokenId in tokenIdList){
                // Tokens of the entry that the search did not find are read through getTokens,
                // cache first. If one is absent from the database, the whole search fails with
                // IllegalStateException.
                val token = tokenIdsToTokenMap[tokenId]
                if(token == null){
                    val otherTokens = getTokens(setOf(tokenId))
                    val otherToken = otherTokens[tokenId]
                    if(otherToken == null){
                        throw IllegalStateException(
                            "Could not find token with ID $tokenId for entry with ID $id")
                    }else{
                        tokens.add(otherToken)
                    }
                }else{
                    tokens.add(token)
                }
            }
            val delimiterText = result.getString(4)
            // Only the first character of the stored delimiter is used, and a null column gives a
            // null delimiter.
            val delimiter = delimiterText?.get(0)
            val entry = Entry(
                id = id,
                type = type,
                tokens = tokens,
                delimiter = delimiter)
            results[id] = entry
        }
        // The statement is closed only after all rows are read, since closing it also closes the
        // ResultSet.
        statement.close()
        return results.values.toList()
    }

    /**
     * The condition text is placed inside WHERE as given. Rows whose content cannot be decoded are
     * skipped, and any SQLException gives an empty map.
     */
    private fun searchLeafTokens(conditionSql: String): Map<Int, Token> {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val sqlQuery = StringBuilder()
        sqlQuery.append("SELECT id, content, view_content, encoding ")
        sqlQuery.append("FROM ")
        sqlQuery.append(Constants.tableNameTokens)
        sqlQuery.append(" WHERE (")
        sqlQuery.append(conditionSql)
        sqlQuery.append(");")

        val connection = lazyInitConnection() ?: return emptyMap()

        val statement = connection.createStatement()
        // The delimiter column is not selected, so every leaf built here has a null delimiter.
        val delimiter: Char? = null
        return try{
            val results = TreeMap<Int, Token>()
            val result = statement.executeQuery(sqlQuery.toString())
            while(result.next()){
                val id = result.getInt(1)
                val originalContent = result.getString(2)
                val originalViewContent = result.getString(3)
                // The per-row encoding column, not this manager's encoding, decides how the row is
                // decoded.
                val encoding = result.getInt(4)
                /* By definition, leaf tokens have no token IDs. */
                val tokenIdList = emptyList<Int>()
                val content = optionallyDecode(
                    text = originalContent,
                    encoding = encoding)
                if(content != null){
                    val viewContent = optionallyDecode(
                        text = originalViewContent,
                        encoding = encoding)
                    val token = Token(
                        id = id,
                        tokenIds = tokenIdList,
                        delimiter = delimiter,
                        content = content,
                        viewContent = viewContent,
                        encoding = encoding)
                    results[id] = token
                }
            }
            results
        }catch (ex: SQLException){
            emptyMap()
        }finally {
            statement.close()
        }
    }

    /**
     * json_each expands only the top level of token_ids, so a branch matches when one of its
     * direct children is in tokenIds. One row arrives per matching child, and the TreeMap
     * collapses these to one token per branch.
     */
    private fun searchBranchTokens(tokenIds: Set<Int>): Map<Int, Token> {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(tokenIds.isEmpty()){
            return emptyMap()
        }
        val connection = lazyInitConnection() ?: return emptyMap()

        val tokenIdsParameter = getIntListForSql(tokenIds.toList())
        val sqlQuery = StringBuilder()
        // The third column exists only so the WHERE clause can name token_id; its value is never
        // read.
        sqlQuery.append("SELECT t.id, json_extract(token_ids, '\$') as token_ids, json_each.value AS token_id, ")
        sqlQuery.append("delimiter, encoding ")
        sqlQuery.append("FROM ")
        sqlQuery.append(Constants.tableNameTokens)
        sqlQuery.append(" t, json_each(t.token_ids)")
        sqlQuery.append(" WHERE token_id IN (")
        sqlQuery.append(tokenIdsParameter)
        sqlQuery.append(");")
        val statement = connection.createStatement()
        return try{
            val results = TreeMap<Int, Token>()
            val result = statement.executeQuery(sqlQuery.toString())
            while(result.next()){
                val id = result.getInt(1)
                val tokenIdsText = result.getString(2)
                val delimiterText =  result.getString(4)
                val encoding = result.getInt(5)
                val tokenIdList = getIntListFromJson(tokenIdsText)
                // A null delimiter column stays null; otherwise only its first character is kept.
                val delimiter = if(delimiterText == null){
                    null
                }else{
                    delimiterText[0]
                }
                val token = Token(
                    id = id,
                    tokenIds = tokenIdList,
                    delimiter = delimiter,
                    content = "",
                    viewContent = null,
                    encoding = encoding)
                results[id] = token
            }
            results
        }catch (ex: SQLException){
            emptyMap()
        }finally {
            statement.close()
        }
    }

    /**
     * Walks the condition tree depth first. Only leaves contribute terms, and every leaf whose
     * operation is not ConditionOperation.False adds its terms, whatever operations its parents
     * carry. The collected strings are later combined with OR.
     */
    private fun assemblePositiveConditionTexts(inCondition: Condition,
                                               uniqueTokenStrings: TreeSet<String>,
                                               tokenContentFormatter: TokenContentFormatter?,
                                               stopWords: Set<String>?) {
        if(isShuttingDown){
            return
        }
        if(inCondition.children.isNotEmpty()){
            for(child in inCondition.children){
                assemblePositiveConditionTexts(
                    inCondition = child,
                    uniqueTokenStrings = uniqueTokenStrings,
                    tokenContentFormatter = tokenContentFormatter,
                    stopWords = stopWords
                )
            }
        }else{
            if(inCondition.operation != ConditionOperation.False){
                val text = inCondition.value
                // Leaves with a null or empty value add nothing.
                if(text.isNullOrEmpty()){
                    return
                }
                val tokens = textTokenizer?.tokenize(text)
                // Without a tokenizer, the whole value becomes a single term.
                val targetTokens = tokens ?: listOf(text)
                if(targetTokens.isEmpty()){
                    return
                }
                val actionableStopWords = stopWords ?: emptySet()
                for(token in targetTokens){
                    // Stop words are compared with the raw token, before the formatter runs.
                    if(actionableStopWords.contains(token)){
                        continue
                    }
                    // Formatting and encoding use the same steps innerLazyInsert uses on stored
                    // content, with this manager's encoding, so terms can match the encoded
                    // content column. When encoding fails, the formatted text is used as is.
                    val inText = tokenContentFormatter?.format(token) ?: token
                    val encodedText = optionallyEncode(
                        text = inText,
                        encoding = encoding) ?: inText
                    // The TreeSet drops duplicate terms and orders them, so equal conditions
                    // always yield the same SQL text.
                    uniqueTokenStrings.add(encodedText)
                }
            }
        }
    }

    /**
     * Example: terms {"car", "red"} give content GLOB "*car*" OR content GLOB "*red*". Each term
     * matches as a case-sensitive substring anywhere in the stored content. With no terms at all,
     * the literal "()" is returned.
     */
    private fun getConditionSql(forCondition: Condition,
                                tokenContentFormatter: TokenContentFormatter?,
                                stopWords: Set<String>?): String {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val uniqueTokenStrings = TreeSet<String>()
        assemblePositiveConditionTexts(
            inCondition = forCondition,
            uniqueTokenStrings = uniqueTokenStrings,
            tokenContentFormatter = tokenContentFormatter,
            stopWords = stopWords)
        // The count is needed to leave out the trailing OR after the last term.
        val count = uniqueTokenStrings.size
        if(count == 0){
            return "()"
        }
        var index = 0
        val sqlQuery = StringBuilder()
        for(text in uniqueTokenStrings){
            sqlQuery.append("content GLOB \"*")
            /* Double any quotes so the text cannot terminate the literal. */
            sqlQuery.append(text.replace("\"", "\"\""))
            sqlQuery.append("*\"")
            // " OR " goes only between terms: with three terms, index 0 and 1 append it and index
            // 2 does not.
            if(index < count - 1){
                sqlQuery.append(" OR ")
            }
            ++index
        }
        return sqlQuery.toString()
    }

    /**
     * The table name is bound as a parameter. The method returns true when sqlite_master has any
     * matching row and false on SQLException.
     */
    private fun doesTableExist(tableName: String): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val connection = lazyInitConnection()
        if(connection == null){
            return false
        }
        val query = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?;"
        val statement = connection.prepareStatement(query)
        statement.setString(1, tableName)
        return try{
            val result = statement.executeQuery()
            if(result.next()){
                true
            }else{
                false
            }
        }catch (ex: SQLException){
            false
        }
    }

    /**
     * Each table is created before its index, since CREATE INDEX needs the table to exist.
     */
    private fun lazyInitTables(){
        lazyInitTokensTable()
        lazyInitTokensOptIdIndex()
        lazyInitEntriesTable()
        lazyInitEntriesOptIdIndex()
    }

    /**
     * Token rows: opt_id is the two-byte value from getOptIdFor, and token_ids is a JSONB array of
     * child IDs, empty for leaves. content and view_content are stored encoded with the row's
     * encoding. The Boolean result is ignored by lazyInitTables.
     */
    private fun lazyInitTokensTable(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val connection = lazyInitConnection()
        if(connection == null){
            return false
        }
        val statement = connection.createStatement()
        val query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(Constants.tableNameTokens)
        query.append(" (")
        query.append("id INTEGER PRIMARY KEY NOT NULL, ")
        query.append("opt_id BLOB NOT NULL, ")
        query.append("token_ids JSONB, ")
        query.append("delimiter TEXT, ")
        query.append("content TEXT, ")
        query.append("view_content TEXT, ")
        query.append("encoding INTEGER")
        query.append(");")
        return try{
            statement.execute(query.toString())
            true
        }catch (ex: SQLException){
            false
        }
    }

    /**
     * Serves the opt_id lookups made by the prepared statement from
     * lazyInitGetPopulatedTokenPreparedStatement.
     */
    private fun lazyInitTokensOptIdIndex(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val connection = lazyInitConnection()
        if(connection == null){
            return false
        }
        val statement = connection.createStatement()
        val query = StringBuilder()
        query.append("CREATE INDEX IF NOT EXISTS ")
        query.append(Constants.tableNameTokens)
        query.append("_OptId ON ")
        query.append(Constants.tableNameTokens)
        query.append("(opt_id);")
        return try{
            statement.execute(query.toString())
            true
        }catch (ex: SQLException){
            false
        }
    }

    /**
     * Entry rows: token_ids holds the nested array from getMultidimensionalArrayStringOf, and
     * opt_id hashes the flat ID list.
     */
    private fun lazyInitEntriesTable(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val connection = lazyInitConnection()
        if(connection == null){
            return false
        }
        val statement = connection.createStatement()
        val query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(Constants.tableNameEntries)
        query.append(" (")
        query.append("id INTEGER PRIMARY KEY NOT NULL, ")
        query.append("opt_id BLOB NOT NULL, ")
        query.append("type INTEGER NOT NULL, ")
        query.append("token_ids JSONB, ")
        query.append("delimiter TEXT")
        query.append(");")
        return try{
            statement.execute(query.toString())
            true
        }catch (ex: SQLException){
            false
        }
    }

    /**
     * Serves the opt_id lookup in getEntry(withTokens).
     */
    private fun lazyInitEntriesOptIdIndex(): Boolean {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val connection = lazyInitConnection()
        if(connection == null){
            return false
        }
        val statement = connection.createStatement()
        val query = StringBuilder()
        query.append("CREATE INDEX IF NOT EXISTS ")
        query.append(Constants.tableNameEntries)
        query.append("_OptId ON ")
        query.append(Constants.tableNameEntries)
        query.append("(opt_id);")
        return try{
            statement.execute(query.toString())
            true
        }catch (ex: SQLException){
            false
        }
    }

    /**
     * Returns the stored entry, the existing one if identical, or null when the entry has no
     * tokens or an unexpected exception occurs. IllegalArgumentException and IllegalStateException
     * are printed and rethrown. An SQLException escaping from innerLazyInsert lands in the generic
     * branch and yields null.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    override fun set(entry:Entry,
                     availableDelimiters: Set<Char>?,
                     maxRecursionLevel: Int): Entry? {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        return try{
            // Without caller delimiters, the companion's default set is offered to the optimizer.
            val available = availableDelimiters ?: commonTokenDelimiters
            val outTokens = processTokens(
                forPreSetTokens = entry.tokens,
                parentDelimiter = entry.delimiter,
                availableDelimiters = available,
                maxRecursionLevel = maxRecursionLevel)
            // The list is empty only when entry.tokens is empty, since processTokens returns one
            // token per input.
            if(outTokens.isEmpty()){
                return null
            }
            // Every token in outTokens already has an ID, which both the lookup and insert
            // require.
            val existingEntry = getEntry(
                withTokens = outTokens,
                type = entry.type,
                delimiter = entry.delimiter)
            if(existingEntry != null){
                return existingEntry
            }
            // entryMissingId marks the entry as new; insert replaces it with the row ID.
            val entryToInsert = Entry(
                id = Constants.entryMissingId,
                type = entry.type,
                tokens = outTokens,
                delimiter = entry.delimiter)
            insert(entryToInsert)
        }catch (ex: IllegalArgumentException){
            ex.printStackTrace()
            throw ex
        }catch (ex: IllegalStateException){
            ex.printStackTrace()
            throw ex
        }catch (ex: Exception){
            ex.printStackTrace()
            null
        }finally {
            // finally runs on every exit, including the early returns. Example: 499 pending
            // mutations plus three new tokens and one entry make 503, which commits the savepoint.
            if(mutationCount >= 500){
                optionallyFinishTransaction()
            }
        }
    }

    /**
     * Inserts or finds a single token, leaf or branch as given, without creating any entry.
     */
    override fun lazyPrime(token: Token) {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        lazyInsert(token)
    }

    /**
     * Nothing needs preparing: the first insert opens a savepoint through
     * optionallyBeginTransaction anyway.
     */
    override fun beginBulkModifications() {

    }

    /**
     * Commits only when at least one mutation is pending, and may close the connection afterwards.
     */
    override fun finishBulkModifications() {
        optionallyFinishTransaction()
    }

    /**
     * Each input token is replaced, in order, by the root token of its chosen approach. The
     * recursion level starts at 1 for the top of each tree.
     */
    private fun processTokens(forPreSetTokens: List<Token>,
                              parentDelimiter: Char?,
                              availableDelimiters: Set<Char>,
                              maxRecursionLevel: Int): List<Token> {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        val results = ArrayList<Token>()
        /* Determine the best way to de-tokenize each token and lazy-init the
        resulting tokens in the DB. */
        for(leafToken in forPreSetTokens){
            val bestApproach = OptimizationUtils.getBestTokenizationApproach(
                token = leafToken,
                parentDelimiter = parentDelimiter,
                recursionLevel = 1,
                maxRecursionLevel = maxRecursionLevel,
                availableDelimiters = availableDelimiters)
            // The returned root carries a database ID, whether it was found or newly inserted.
            val outToken = lazyInitTokens(bestApproach)
            results.add(outToken)
        }
        return results
    }

    /**
     * Works post-order: children are inserted first so their IDs exist before the branch row that
     * lists them. Example: a branch approach with leaf children "new" and "york" and
     * childrenDelimiter '-' gets leaf IDs 4 and 5, then stores a branch with tokenIds [4, 5] and
     * delimiter '-'.
     */
    fun lazyInitTokens(forApproach: TokenizationApproach): Token {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(forApproach.children.size < 1 ){
            /* Init as a leaf token. */
            val outToken = lazyInsert(forApproach.token)
            return outToken
        }else{
            /* Init as a branch, using the branch's own delimiter at this level. */

            /* Lazy-initialize each child within the branch's token and add
            any returned child token's ID to the new branch token. */
            val childTokenIds = ArrayList<Int>()
            for(childApproach in forApproach.children){
                val childToken = lazyInitTokens(childApproach)
                childTokenIds.add(childToken.id)
            }

            /* Now lazy-initialize the branch token with the branch's delimiter. */
            val branchToken = Token(
                tokenIds = childTokenIds,
                delimiter = forApproach.childrenDelimiter,
                content = "")

            val outToken = lazyInsert(branchToken)
            return outToken
        }
    }

    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    protected open fun getPopulatedTokenToTokenIdMapFor(forLeafToken: Token,
                                                   withEncoding: Int): Map<Token, Int>{
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(forLeafToken.isBranch()){
            throw IllegalArgumentException(
                "Branch tokens are not supported")
        }
        if(forLeafToken.content.isEmpty()){
            throw IllegalArgumentException(
                "Token content must be populated for $forLeafToken")
        }
        if(forLeafToken.id != Constants.tokenMissingId){
            /* This is intended solely to confirm existing content for leaf
            * tokens that have not been assigned an ID yet. */
            throw IllegalArgumentException(
                "Token content must not already have an ID")
        }
        val results = TreeMap<Token, Int>()
        // If the content cannot be encoded, an empty map is returned and the token is treated as
        // new.
        val encodedContent = this.optionallyEncode(
            text = forLeafToken.content,
            encoding = withEncoding) ?: return results

        // The opt_id hashes the raw content, just as innerLazyInsert does on insert, so both sides
        // compute the same value.
        val optId = getOptIdFor(forLeafToken)
        return try {
            // The statement is prepared once per connection and rebound for each lookup.
            val statement = lazyInitGetPopulatedTokenPreparedStatement()
            statement.setBytes(1, optId)
            statement.setString(2, encodedContent)
            statement.setInt(3, withEncoding)
            val result = statement.executeQuery()

            while (result.next()) {
                val id = result.getInt(1)
                val originalContent = result.getString(2)
                val originalViewContent = result.getString(3)
                val encoding = result.getInt(4)
                val content = optionallyDecode(
                    text = originalContent,
                    encoding = encoding
                )
                val viewContent = optionallyDecode(
                    text = originalViewContent,
                    encoding = encoding)
                if (content != null) {
                    // Found tokens get no delimiter and no child IDs, since only leaves are looked
                    // up here.
                    val foundToken = Token(
                        id = id,
                        content = content,
                        viewContent = viewContent,
                        encoding = encoding)
                    results[foundToken] = id
                }
            }
            results
        }catch (ex: SQLException){
            ex.printStackTrace()
            results
        }
    }

    @Throws(IllegalArgumentException::class)
    override fun getTokens(byIds: Set<Int>): Map<Int, Token> {
        if (isShuttingDown) {
            throw IllegalStateException("DBManager is shutting down!")
        }
        if (byIds.contains(Constants.tokenMissingId)) {
            throw IllegalArgumentException(
                "All token IDs must be above 0.")
        }
        val connection = lazyInitConnection() ?: return emptyMap()
        val results = TreeMap<Int, Token>()
        val remainingTokenIdsToQuery = ArrayList<Int>()
        for (tokenId in byIds) {
            val preExistingToken = tokenIdToTokenLfuCache.get(tokenId)
            if (preExistingToken == null) {
                remainingTokenIdsToQuery.add(tokenId)
            } else {
                results[tokenId] = preExistingToken
            }
        }

        if (remainingTokenIdsToQuery.isNotEmpty()) {
            // Example: IDs [3, 8] not cached give WHERE id IN (3,8).
            val idsParameter = getIntListForSql(remainingTokenIdsToQuery)
            val query = StringBuilder()
            query.append(
                "SELECT id, json_extract(token_ids, '\$') as token_ids, delimiter, content, view_content, ")
            query.append("encoding FROM ")
            query.append(Constants.tableNameTokens)
            query.append(" WHERE id IN ($idsParameter);")
            val statement = connection.prepareStatement(query.toString())
            val result = statement.executeQuery()
            while (result.next()) {
                val id = result.getInt(1)
                val tokenIdsText = result.getString(2)
                val tokenIdList = getIntListFromJson(tokenIdsText)
                val delimiterText = result.getString(3)
                val delimiter = delimiterText?.get(0)
                val originalContent = result.getString(4)
                val originalViewContent = result.getString(5)
                val encoding = result.getInt(6)
                val content = optionallyDecode(
                    text = originalContent,
                    encoding = encoding
                )
                val viewContent = optionallyDecode(
                    text = originalViewContent,
                    encoding = encoding)
                if (content != null) {
                    val token = Token(
                        id = id,
                        tokenIds = tokenIdList,
                        delimiter = delimiter,
                        content = content,
                        viewContent = viewContent,
                        encoding = encoding
                    )
                    results[id] = token
                    // Each fetched token goes into both token caches, so later reads and
                    // innerLazyInsert lookups can skip the database.
                    tokenIdToTokenLfuCache.put(id, token)
                    tokenLFUCache.put(token, token)
                }
            }
        }
        return results
    }

    @Throws(IllegalStateException::class)
    override fun getEntry(byId: Int): Entry? {
        if (isShuttingDown) {
            throw IllegalStateException("DBManager is shutting down!")
        }
        // entryMissingId never names a stored row, so null is returned without a query.
        if (byId == Constants.entryMissingId) {
            return null
        }
        val preExistingEntry = entryIdToEntryLfuCache.get(byId)
        if (preExistingEntry != null) {
            return preExistingEntry
        }
        val statement = lazyGetEntryByIdPreparedStatement() ?: return null

        statement.setInt(1, byId)
        val result = statement.executeQuery()
        if (result.next()) {
            val id = result.getInt(1)
            val type = result.getInt(2)
            val tokenIdsText = result.getString(3)
            // Example: "[[3,8,3]]" gives [3, 8, 3]. The set {3, 8} is used for the fetch, while
            // the list keeps the order and the repeat.
            val tokenIdList = getIntListFromMultidimensionalJsonArray(
                tokenIdsText)
            val tokenIdSet = tokenIdList.toSet()
            val tokenIdToTokenMap = getTokens(tokenIdSet)
            val tokens = ArrayList<Token>()
            for (tokenId in tokenIdList) {
                val token = tokenIdToTokenMap[tokenId]
                if (token == null) {
                    throw IllegalStateException(
                        "Could not find token with matching ID $tokenId")
                } else {
                    tokens.add(token)
                }
            }
            val delimiterText = result.getString(4)
            val delimiter = delimiterText?.get(0)
            val existingEntry = Entry(
                id = id,
                type = type,
                tokens = tokens,
                delimiter = delimiter
            )
            entryIdToEntryLfuCache.put(id, existingEntry)
            val cacheKey = getTokenListStringForCache(
                forTokens = tokenIdList,
                delimiter = delimiter
            )
            tokensToEntryLfuCache.put(cacheKey, existingEntry)
            return existingEntry
        }
        return null
    }

    @Throws(IllegalStateException::class)
    protected fun getEntry(withTokens: List<Token>,
                           type: Int,
                           delimiter: Char?): Entry? {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        // An empty list cannot match any entry, since insert rejects entries without tokens.
        if(withTokens.isEmpty()){
            return null
        }
        val tokenIds = ArrayList<Int>()
        for(token in withTokens){
            val id = token.id
            tokenIds.add(id)
        }
        val cacheKey = getTokenListStringForCache(
            forTokens = tokenIds,
            delimiter = delimiter)
        val entry = tokensToEntryLfuCache.get(cacheKey)
        // A cached entry with the same tokens but another type falls through to the database
        // query.
        if(entry != null && entry.type == type){
            return entry
        }

        // This nested array text is built the same way insert builds it, so equality on token_ids
        // can hold.
        val tokenIdsParameter = getMultidimensionalArrayStringOf(ints = tokenIds)
        // The opt_id is computed from the same flat list insert hashes, so the index lookup finds
        // the row.
        val optId = getOptIdFor(tokenIds)

        val query = StringBuilder()
        try {
            query.append(
                "SELECT id, type, delimiter FROM ")
            query.append(Constants.tableNameEntries)
            // The array text holds only digits, commas and brackets, and is placed inside
            // jsonb('...') for exact comparison.
            query.append(" WHERE opt_id=? AND type=? AND token_ids=jsonb('")
            query.append(tokenIdsParameter)
            query.append("');")

            val connection = lazyInitConnection() ?: return null
            val statement = connection.prepareStatement(query.toString())
            statement.setBytes(1, optId)
            statement.setInt(2, type)
            val result = statement.executeQuery()
            if (result.next()) {
                val id = result.getInt(1)
                val outType = result.getInt(2)
                val tokenIdSet = tokenIds.toSet()
                val tokenIdToTokenMap = getTokens(tokenIdSet)
                val tokens = ArrayList<Token>()
                for (tokenId in tokenIds) {
                    val token = tokenIdToTokenMap[tokenId]
                    if (token == null) {
                        throw IllegalStateException(
                            "Could not find token with matching ID $tokenId")
                    } else {
                        tokens.add(token)
                    }
                }
                val delimiterText = result.getString(3)
                val outDelimiter = delimiterText?.get(0)
                val existingEntry = Entry(
                    id = id,
                    type = outType,
                    tokens = tokens,
                    delimiter = outDelimiter)
                // The entry is cached under both keys, just as getEntry(byId) and insert do.
                tokensToEntryLfuCache.put(cacheKey, existingEntry)
                entryIdToEntryLfuCache.put(id, existingEntry)
                return existingEntry
            }
        }catch (ex: SQLiteException){
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Finds a branch whose token_ids equal jsonb_array of the given IDs, the same form
     * innerLazyInsert writes. Order therefore matters: [4,5] does not match [5,4]. Only the first
     * row is used. The method returns null for a null or empty list, or when the content cannot be
     * decoded.
     */
    protected fun getBranchToken(withTokenIds: List<Int>?): Token?{
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(withTokenIds == null
            || withTokenIds.isEmpty()){
            return null
        }

        val tokenIdsParameter = getIntListForSql(withTokenIds)
        val connection = lazyInitConnection() ?: return null
        val query = StringBuilder()
        query.append("SELECT id, delimiter, ")
        query.append("content, view_content, encoding ")
        query.append("FROM ")
        query.append(Constants.tableNameTokens)
        // No opt_id filter is used here, so this lookup compares token_ids on the rows directly.
        query.append(" WHERE token_ids=jsonb_array($tokenIdsParameter);")
        val statement = connection.prepareStatement(query.toString())
        val result = statement.executeQuery()
        if(result.next()){
            val id = result.getInt(1)
            val delimiterText = result.getString(2)
            val delimiter = delimiterText?.get(0)
            val originalContent = result.getString(3)
            val originalViewContent = result.getString(4)
            val encoding = result.getInt(5)
            val content = optionallyDecode(
                text = originalContent,
                encoding = encoding)
            val viewContent = optionallyDecode(
                text = originalViewContent,
                encoding = encoding)
            if(content != null){
                val token = Token(
                    id = id,
                    tokenIds = withTokenIds,
                    delimiter = delimiter,
                    content = content,
                    viewContent = viewContent,
                    encoding = encoding)
                return token
            }
        }
        return null
    }

    /**
     * Inserts the given entry, whose tokens must already have IDs, and
     * caches the resulting entry.
     */
    @Synchronized
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    protected open fun insert(entry: Entry): Entry {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }

        // The connection is opened before the argument checks below.
        val connection = lazyInitConnection()
        if(entry.tokens.isEmpty()){
            throw IllegalArgumentException(
                "Entries must have at least one token")
        }
        val tokenIds = ArrayList<Int>()
        for(token in entry.tokens){
            if(token.id == Constants.tokenMissingId) {
                throw IllegalArgumentException(
                    "Tokens must have IDs assigned prior to Entry insertion.")
            }
            val id = token.id
            tokenIds.add(id)
        }

        val tokenIdsParameter = getMultidimensionalArrayStringOf(
            ints = tokenIds)

        // A null delimiter leaves the parameter null, which StringBuilder appends as the text
        // null, storing SQL NULL. Example: ',' becomes ','.
        var delimiterParameter: String? = null
        if(entry.delimiter != null){
            /* Double any apostrophe so the delimiter stays a valid literal. */
            delimiterParameter = "'${entry.delimiter.toString().replace("'", "''")}'"
        }
        val optId = getOptIdFor(tokenIds)
        val query = StringBuilder()
        query.append("INSERT INTO ")
        query.append(Constants.tableNameEntries)
        query.append(" (opt_id, type, token_ids, delimiter) ")
        query.append(" VALUES (?, ?, ")
        query.append("jsonb('")
        query.append(tokenIdsParameter)
        query.append("'), ")
        query.append(delimiterParameter)
        query.append(");")
        try{
            val statement = connection.prepareStatement(query.toString())
            statement.setBytes(1, optId)
            statement.setInt(2, entry.type)

            // The savepoint is opened just before the write. mutationCount grows only after
            // executeUpdate reports a row.
            optionallyBeginTransaction()
            try {
                val result = statement.executeUpdate()
                if(result < 1){
                    throw IllegalStateException("Failed to insert Entry with query: \"$query\"")
                }
                ++mutationCount
            } catch (ex: SQLException) {
                // The rollback happens only if earlier writes were counted, and it discards all of
                // them along with this failure.
                optionallyRollbackTransaction()
                throw ex
            }
        }catch (ex: SQLException){
            ex.printStackTrace()
            // Every SQLException leaves this method as IllegalStateException, which set() prints
            // and rethrows.
            throw IllegalStateException("Failed to insert Entry with query: \"$query\"", ex)
        }

        // last_insert_rowid is per connection and must be read before any other insert runs on it.
        val id = getLastInsertedId()
        val newEntry = Entry(
            id = id,
            type = entry.type,
            tokens = entry.tokens,
            delimiter = entry.delimiter)
        val cacheKey = getTokenListStringForCache(
            forTokens = tokenIds,
            delimiter = entry.delimiter)
        tokensToEntryLfuCache.put(cacheKey, newEntry)
        entryIdToEntryLfuCache.put(id, newEntry)
        return newEntry
    }

    /**
     * Synchronized entry point for lazily inserting a token.
     */
    @Synchronized
    @Throws(IllegalStateException::class)
    protected open fun lazyInsert(token: Token): Token {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }

        val result = innerLazyInsert(token)

        return result
    }

    /**
     * Tries, in order, the token cache, a database lookup and a new insert. Leaves are looked up
     * by opt_id, encoded content and encoding; branches by exact child ID list. The returned token
     * always carries a database ID.
     */
    private fun innerLazyInsert(token: Token): Token {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }

        /* Do the lazy-init check */
        val outToken = tokenLFUCache.get(token)
        if (outToken != null) {
            return outToken
        }

        /* Check our DB to see if the token is present. */
        if (token.isLeaf()) {
            val populatedTokenMap = getPopulatedTokenToTokenIdMapFor(
                token, encoding)
            if (populatedTokenMap.isNotEmpty()) {
                // The incoming ID-less token is the key into the map returned by
                // getPopulatedTokenToTokenIdMapFor.
                val tokenId = populatedTokenMap[token]
                // Only an ID above tokenMissingId counts as found; otherwise the token is
                // inserted.
                if (tokenId != null
                    && tokenId > Constants.tokenMissingId
                ) {
                    val newToken = Token(
                        id = tokenId,
                        tokenIds = token.tokenIds,
                        delimiter = token.delimiter,
                        content = token.content,
                        viewContent = token.viewContent,
                        encoding = token.encoding)
                    tokenLFUCache.put(
                        k = newToken,
                        v = newToken
                    )
                    tokenIdToTokenLfuCache.put(
                        k = tokenId, v = newToken)
                    return newToken
                }
            }
        } else if (token.isBranch()) {
            /* Branch tokens are stored based solely on their contents
            (the combination of their child IDs). */

            /* Search for an existing branch token with the same child IDs. */
            val existingBranchToken = getBranchToken(token.tokenIds)
            // A reused branch is cached under its ID and under itself for later lookups.
            if (existingBranchToken != null) {
                tokenIdToTokenLfuCache.put(
                    k = existingBranchToken.id,
                    v = existingBranchToken)
                tokenLFUCache.put(
                    k = existingBranchToken,
                    v = existingBranchToken)
                return existingBranchToken
            }
        }

        /* This token is new. Create it in the DB. */
        val tokenIdsParameter = StringBuilder()
        val tokenIds = token.tokenIds
        if(tokenIds == null
            || tokenIds.isEmpty()){
            tokenIdsParameter.append("jsonb_array()")
        }else{
            tokenIdsParameter.append("jsonb_array(")
            val list = getIntListForSql(tokenIds)
            tokenIdsParameter.append(list)
            tokenIdsParameter.append(")")
        }

        val delimiterParameter = token.delimiter?.toString()
        val connection = lazyInitConnection()
        val query = StringBuilder()
        query.append("INSERT INTO ")
        query.append(Constants.tableNameTokens)
        query.append(" (opt_id, token_ids, delimiter, content, view_content, encoding) ")
        query.append(" VALUES (?, ")
        query.append(tokenIdsParameter)
        query.append(", ?, ?, ?, ?);")

        // The row is written with this manager's encoding. The returned Token still carries the
        // incoming token's encoding field.
        val contentParameter = optionallyEncode(
            text = token.content,
            encoding = encoding)
        // optionallyEncode returns null when no encoder is available for a non-zero encoding, so
        // the insert is refused.
        if(contentParameter == null){
            throw IllegalStateException(
                "Could not encode \"${token.content}\" with encoding $encoding!")
        }
        // Leaves hash their raw content and branches hash their child ID list.
        val optId = getOptIdFor(token)
        val viewContentParameter = optionallyEncode(
            text = token.viewContent,
            encoding = encoding)

        // The delimiter and both content texts are bound as parameters; only the child ID list is
        // inlined.
        val statement = connection.prepareStatement(query.toString())
        statement.setBytes(1, optId)
        statement.setString(2, delimiterParameter)
        statement.setString(3, contentParameter)
        statement.setString(4, viewContentParameter)
        statement.setInt(5, encoding)

        try{
            optionallyBeginTransaction()
            val result = statement.executeUpdate()
            if(result < 1){
                throw IllegalStateException(
                    "\"Failed to insert Token with query: \"$query\"")
            }
            ++mutationCount
        }catch (ex: SQLException){
            // The SQLException propagates unwrapped, so set() catches it in its generic branch and
            // returns null.
            optionallyRollbackTransaction()
            throw ex
        }

        // The ID is read right after the insert, on the same connection, under the lazyInsert
        // lock.
        val id = getLastInsertedId()
        val newToken = Token(
            id = id,
            tokenIds = token.tokenIds,
            delimiter = token.delimiter,
            content = token.content,
            viewContent = token.viewContent,
            encoding = token.encoding)

        tokenIdToTokenLfuCache.put(
            k = id,
            v = newToken)
        tokenLFUCache.put(
            k = newToken, v = newToken)

        return newToken
    }

    /**
     * Returns 0 when shutting down or when the query yields no row.
     */
    protected open fun getLastInsertedId(): Int{
        if(isShuttingDown){
            return 0
        }

        val statement = lazyInitGetLastInsertIdPreparedStatement()
            ?: return 0
        val result = statement.executeQuery()
        var id = 0
        if(result.next()){
            id = result.getInt(1)
        }
        return id
    }

    /**
     * Example: [3, 7, 12] gives "3,7,12", and an empty list gives "". The text is used inside IN
     * (...) and jsonb_array(...).
     */
    private fun getIntListForSql(ints: List<Int>): String {
        if(ints.isEmpty()){
            return ""
        }
        val sb = StringBuilder()
        for(i in ints){
            sb.append(i)
            sb.append(',')
        }
        // The trailing comma left by the loop is removed.
        sb.deleteCharAt(sb.length-1)
        return sb.toString()
    }

    /**
     * Splitting on brackets, commas and spaces flattens any nesting. Null input gives an empty
     * list, and a non-numeric piece throws NumberFormatException.
     */
    private fun getIntListFromJson(json: String?): List<Int> {
        val result = ArrayList<Int>()
        if (json != null) {
            val tokenizer = StringTokenizer(json, "[], ")
            while (tokenizer.hasMoreTokens()) {
                val number = tokenizer.nextToken()
                val asInt = number.toInt()
                result.add(asInt)
            }
        }
        return result
    }

    /**
     * Null text stays null. With tokenEncodingNone the text is unchanged. Otherwise the codec's
     * encoder is used, and null is returned when there is no factory or encoder. Callers react
     * differently to null: search terms fall back to raw text, lookups return empty and inserts
     * throw.
     */
    private fun optionallyEncode(text: String?, encoding: Int): String? {
        if (text == null) {
            return null
        }
        if (encoding == Constants.tokenEncodingNone) {
            return text
        }
        if (encoding > Constants.tokenEncodingNone
            && tokenStringCodecFactory != null) {
            val encoder = tokenStringCodecFactory.getEncoder(encoding)
            if (encoder != null) {
                val result = encoder.encode(text)
                return result
            }
        }
        return null
    }

    /**
     * Mirrors optionallyEncode. Readers drop any row for which this returns null.
     */
    private fun optionallyDecode(text: String?, encoding: Int): String? {
        if (text == null) {
            return null
        }
        if (encoding == Constants.tokenEncodingNone) {
            return text
        }
        if (encoding > Constants.tokenEncodingNone
            && tokenStringCodecFactory != null) {
            val decoder = tokenStringCodecFactory.getDecoder(encoding)
            if (decoder != null) {
                val result = decoder.decode(text)
                return result
            }
        }
        return null
    }

    /**
     * Builds the tokensToEntryLfuCache key. Example: [4, 9] with ',' gives "4,9", and an empty
     * list gives "".
     */
    private fun getTokenListStringForCache(forTokens: List<Int>,
                                           delimiter: Char?): String{
        if(forTokens.isEmpty()){
            return ""
        }
        // A null delimiter uses a fixed marker, so entries with and without a delimiter get
        // different keys.
        val actionableDelimiter = delimiter ?: "_`null`_"
        val sb = StringBuilder()
        for(token in forTokens){
            sb.append(token)
            sb.append(actionableDelimiter)
        }
        // Only the last character is removed, which for a one-character delimiter drops exactly
        // the trailing separator.
        sb.deleteCharAt(sb.lastIndex)
        return sb.toString()
    }

    /**
     * Flattens the nested token_ids array in the same way as getIntListFromJson.
     */
    private fun getIntListFromMultidimensionalJsonArray(json: String?) :List<Int>{
        val result = ArrayList<Int>()
        if(json != null){
            val tokenizer = StringTokenizer(json, "[], ")
            while(tokenizer.hasMoreTokens()){
                val number = tokenizer.nextToken()
                val asInt = number.toInt()
                result.add(asInt)
            }
        }
        return result
    }

    /**
     * Example: [4, 9] gives "[[4,9]]", an empty list gives "[]", and 2000 IDs give three
     * sub-arrays of 999, 999 and 2.
     */
    private fun getMultidimensionalArrayStringOf(ints: List<Int>): String{
        val arrays = ArrayList<String>()
        val count = ints.size
        /* The IDs are split into sub-arrays of at most 999 elements each. */
        var index = 0
        while (index < count){
            // end is capped at count, so the last sub-array takes whatever remains.
            var end = index + 999
            if(end > count){
                end = count
            }
            val sl = ints.subList(index, end)
            val nextArray = sl.joinToString(",")
            arrays.add(nextArray)
            index = end
        }

        val sb = StringBuilder()
        sb.append('[')
        if(arrays.isNotEmpty()){
            for(array in arrays){
                sb.append('[')
                sb.append(array)
                sb.append("],")
            }
            sb.deleteCharAt(sb.lastIndex)
        }
        sb.append(']')
        return sb.toString()
    }

    /**
     * Turns the list's hashCode into four big-endian bytes, takes their MD5 digest and keeps the
     * first two bytes. Lists equal element by element get equal values. The value only narrows
     * index lookups; queries still compare token_ids exactly.
     */
    @Synchronized
    private fun getOptIdFor(tokenIds: List<Int>): ByteArray{
        val hashCode = tokenIds.hashCode()
        val bytes = ByteBuffer.allocate(4).putInt(hashCode).array()
        this.md.update(bytes)
        // digest() completes the hash and resets md, so no state carries into the next call.
        val digest = this.md.digest()
        val result = ByteArray(2)
        for(i in 0..1){
            result[i] = digest[i]
        }
        return result
    }

    /**
     * A leaf hashes the UTF-8 bytes of its raw content. A branch delegates to the list overload,
     * which requires non-null tokenIds. The nested synchronized call reenters the same lock.
     */
    @Synchronized
    private fun getOptIdFor(token: Token): ByteArray{
        if(token.isLeaf()){
            this.md.update(token.content.toByteArray())
            val digest = this.md.digest()
            val result = ByteArray(2)
            for(i in 0..1){
                result[i] = digest[i]
            }
            return result
        }else{
            val tokenIds = token.tokenIds!!
            val result = getOptIdFor(tokenIds)
            return result
        }
    }

    /**
     * Prepared once per connection and reused for every leaf lookup in
     * getPopulatedTokenToTokenIdMapFor.
     */
    private fun lazyInitGetPopulatedTokenPreparedStatement(): PreparedStatement{
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(getPopulatedTokenPreparedStatement == null){
            val connection = lazyInitConnection()
            val query = StringBuilder()
            query.append(
                "SELECT id, content, view_content, encoding FROM ")
            query.append(Constants.tableNameTokens)
            query.append(" WHERE opt_id=? AND content=? AND encoding=?;")
            getPopulatedTokenPreparedStatement = connection.prepareStatement(
                query.toString())
        }
        return getPopulatedTokenPreparedStatement!!
    }

    /**
     * last_insert_rowid reports the latest insert on the connection this statement was prepared
     * on.
     */
    private fun lazyInitGetLastInsertIdPreparedStatement(): PreparedStatement {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(lastInsertIdPreparedStatement == null){
            val connection = lazyInitConnection()
            val query = "SELECT last_insert_rowid();"
            lastInsertIdPreparedStatement = connection.prepareStatement(query)
        }
        return lastInsertIdPreparedStatement!!
    }

    /**
     * Prepared once per connection and rebound with an ID for each getEntry(byId) call.
     */
    private fun lazyGetEntryByIdPreparedStatement(): PreparedStatement {
        if(isShuttingDown){
            throw IllegalStateException("DBManager is shutting down!")
        }
        if(getEntryByIdPreparedStatement == null){
            val connection = lazyInitConnection()
            val query = StringBuilder()
            query.append(
                "SELECT id, type, json_extract(token_ids, '\$') as token_ids, delimiter FROM ")
            query.append(Constants.tableNameEntries)
            query.append(" WHERE id=?;")
            getEntryByIdPreparedStatement = connection.prepareStatement(
                query.toString())
        }
        return getEntryByIdPreparedStatement!!
    }

    companion object{
        /**
         * The delimiters offered to the tokenization optimizer when set() receives none.
         */
        private val commonTokenDelimiters = setOf(' ', '-', '_', '/', '.', ',')
    }
}
