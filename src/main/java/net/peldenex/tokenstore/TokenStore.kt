package net.peldenex.tokenstore

import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionOperation
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.contracts.TokenContentFormatter
import net.peldenex.tokenstore.contracts.TokenStringCodecFactory
import net.peldenex.tokenstore.engines.DbManagerFactory
import net.peldenex.tokenstore.engines.EngineType
import net.peldenex.tokenstore.extras.Constants
import net.peldenex.tokenstore.models.Entry
import net.peldenex.tokenstore.models.TextEntry
import net.peldenex.tokenstore.models.Token
import net.peldenex.tokenstore.utils.OptimizationUtils

/**
 * Entry-point for storing and retrieving structured token-based entries in a persistent database.
 *
 * TokenStore abstracts access to a database and provides an API to:
 * - Initialize the storage engine
 * - Search using complex logical [Condition] trees
 * - Insert and retrieve entries composed of multiple tokens
 *
 * Designed for advanced search use cases like tagging, metadata filtering, and rich queries across entry collections.
 *
 * @param engineType                    The storage engine implementation to use.
 * @param encoding                      Tokenization optimization strategy to apply (default is none).
 * @param tokenStringCodecFactory       Optional encoder for token serialization and restoration.
 * @param textTokenizer                 Optional custom tokenizer for splitting input strings.
 */
public class TokenStore(
    engineType: EngineType,
    encoding: Int = Constants.tokenEncodingNone,
    tokenStringCodecFactory: TokenStringCodecFactory? = null,
    textTokenizer: TextTokenizer? = null
) {
    /**
     * Once set, this flag is never cleared, so every public operation that checks it stays a no-op
     * for the rest of this instance's life.
     */
    private var isShuttingDown = false
    private var isOpen = true
    private val dbManager = DbManagerFactory
        .getDbManager(engineType, encoding, tokenStringCodecFactory, textTokenizer)

    /**
     * Returns whether the store is open and ready for use.
     */
    public fun isOpen(): Boolean {
        // A store that is shutting down reports closed even when close() has not run yet.
        if (isShuttingDown) return false
        return isOpen
    }

    /**
     * Closes the store and its associated database connection.
     */
    public fun close() {
        // After shutDown the close is skipped here, because shutDown has already closed the connection.
        if (isShuttingDown) return

        dbManager.close()
        isOpen = false
    }

    /**
     * Path to the db file
     */
    public var dbPath: String? = null
        /**
         * The setter is private so dbPath can only change through setDbPath, which keeps it in
         * sync with the manager's path.
         */
        private set

    /**
     * @param dbPath Absolute path of the store to be opened
     */
    public fun setDbPath(dbPath: String) {
        this.dbPath = dbPath
        // The path is recorded locally before being forwarded, so dbPath holds the new value even
        // if the manager call throws.
        dbManager.setDbPath(dbPath)
    }

    /**
     * Executes a search based on a [Condition] tree and optional filters.
     *
     * @param condition                 Root logical condition for search evaluation.
     * @param tokenContentFormatter     Optional formatter to normalize token content.
     * @param stopWords                 Set of tokens to be ignored during search (optional).
     * @param includedEntryTypes        Set of entry types to include. Null means all types are allowed.
     * @return                          List of [TextEntry] objects matching the condition.
     * @throws IllegalArgumentException If the condition tree contains no usable terms.
     */
    public fun search(
        condition: Condition,
        tokenContentFormatter: TokenContentFormatter? = null,
        stopWords: Set<String>? = null,
        includedEntryTypes: Set<Int>? = null
    ): List<TextEntry> {
        // Returns an empty list during shutdown, before validation, so an invalid condition does
        // not throw then.
        if (isShuttingDown) return listOf()

        // Validation stage
        if (!hasAtLeastOnePositiveTerm(condition)) {
            // Rejects trees whose only terms are negated, e.g. a single False node with a value.
            throw IllegalArgumentException("Condition must include at least one positive term!")
        }

        // Processing stage
        val entryCandidates = dbManager.search(
            condition, tokenContentFormatter, stopWords,
            includedEntryTypes
        )
        if (entryCandidates.isEmpty()) return listOf()

        // Result order follows the order of candidates returned by the manager.
        val results = mutableListOf<TextEntry>()
        for (entryCandidate in entryCandidates) {
            val textEntry = OptimizationUtils.constructTextEntry(dbManager, entryCandidate)
            results.add(textEntry)
        }
        return results
    }

    /**
     * Returns text of a given [Entry]
     */
    public fun getTokenText(entry: Entry?): String {
        if (isShuttingDown) return ""
        if (entry == null) return ""
        val textEntry = OptimizationUtils.constructTextEntry(dbManager, entry)
        return textEntry.text
    }

    /**
     * Returns text of a given [Entry] split into a list of strings.
     */
    public fun getTokenTextList(entry: Entry?): List<String> {
        if (isShuttingDown) return listOf()
        if (entry == null) return listOf()
        val textList = OptimizationUtils.constructTextListEntry(dbManager, entry)
        return textList
    }

    /**
     * Checks whether the provided [Condition] tree has at least one non-negative term.
     *
     * A condition tree must contain at least one term with either:
     * - A non-empty `value` field and `operation = True`, or
     * - Child conditions where at least one meets this criteria
     *
     * Trees that consist entirely of negated or uninformative conditions are considered invalid.
     *
     * @param condition The root of the condition tree to validate.
     * @return Whether the tree contains a valid, positive match condition.
     */
    private fun hasAtLeastOnePositiveTerm(condition: Condition): Boolean {
        // Check if this node itself is a positive term
        if (!condition.value.isNullOrEmpty()) {
            // A node with a value decides its own result and its children are not consulted, so a
            // False valued node is negative even with positive children.
            return condition.operation == ConditionOperation.True
        }

        // Recurse children if any
        if (condition.children.isNotEmpty()) {
            for (child in condition.children) {
                if (hasAtLeastOnePositiveTerm(child)) {
                    return true
                }
            }
        }

        // Reached for a valueless leaf or when no child is positive.
        return false
    }

    /**
     * Retrieves an [Entry] by its unique ID.
     *
     * @param byId ID of the entry to fetch.
     * @return The matching [Entry] or null if not found.
     */
    public fun get(byId: Int): Entry? {
        if (isShuttingDown) return null
        return dbManager.getEntry(byId)
    }

    /**
     * Stores a new entry composed of raw string tokens.
     *
     * Each token is processed and then added to the entry.
     * An empty token aborts the insertion; stop words are skipped.
     *
     * @param entryTokens               List of input strings to create tokens from.
     * @param type                      Optional type marker for the entry (default = generic).
     * @param delimiter                 Delimiter character for filter logic.
     * @param availableDelimiters       Allowed delimiters used during optimization (optional).
     * @param maxRecursionLevel         Maximum depth for optimized filters.
     * @param tokenContentFormatter     Optional formatter to normalize token content before storing.
     * @param stopWords                 Words to ignore during insertion (optional).
     * @return                          Resulting entry ID or null if storage failed.
     */
    public fun set(
        entryTokens: List<String>,
        type: Int = Constants.entryTypeGeneric,
        delimiter: Char? = Constants.defaultDelimiter,
        availableDelimiters: Set<Char>? = null,
        maxRecursionLevel: Int = 3,
        tokenContentFormatter: TokenContentFormatter? = null,
        stopWords: Set<String>? = null
    ): Int? {
        if (isShuttingDown) return null
        // Validation stage
        if (entryTokens.isEmpty()) return null

        // A null set is treated as empty so the loop can test membership without null checks.
        val actionableStopWords = stopWords ?: setOf()

        val tokens = mutableListOf<Token>()
        for (entryToken in entryTokens) {
            // A single empty token rejects the whole entry; splitting "a,,b" on ',' yields an
            // empty token and therefore null.
            if (entryToken.isEmpty()) return null
            // Stop words are matched against the raw token, before formatting, and the match is
            // case-sensitive.
            if (actionableStopWords.contains(entryToken)) continue

            var content = entryToken
            var viewContent: String? = null

            tokenContentFormatter?.let {
                val formatedToken = it.format(entryToken)
                // viewContent keeps the original text only when formatting changed it; otherwise
                // it stays null and content alone is stored.
                if (formatedToken != entryToken) {
                    content = formatedToken
                    viewContent = entryToken
                }
            }
            val token =
                Token(
                    content = content,
                    viewContent = viewContent
                )
            tokens.add(token)
        }
        // When every token is a stop word, the entry is still passed on with an empty token list.
        val entry = Entry(
            type = type,
            tokens = tokens,
            delimiter = delimiter
        )

        val result = dbManager.set(
            entry,
            availableDelimiters,
            maxRecursionLevel
        )

        // Null when the manager returns no stored entry.
        return result?.id
    }

    /**
     * Stores a string entry by splitting it with the given delimiter into individual tokens.
     *
     * Useful when entries are naturally string-delimited (e.g., comma-separated lists).
     *
     * @param entry                     Raw input string to split into tokens.
     * @param type                      Optional type marker for the entry (default = generic).
     * @param delimiter                 Character used to split input.
     * @param availableDelimiters       Allowed delimiters used during optimization (optional).
     * @param maxRecursionLevel         Maximum depth for optimized filter optimization.
     * @param tokenContentFormatter     Optional formatter to normalize token content before storing.
     * @param stopWords                 Words to ignore during insertion (optional).
     * @return                          Resulting entry ID or null if storage failed.
     */
    public fun set(
        entry: String,
        type: Int = Constants.entryTypeGeneric,
        delimiter: Char = Constants.defaultDelimiter,
        availableDelimiters: Set<Char>? = null,
        maxRecursionLevel: Int = 3,
        tokenContentFormatter: TokenContentFormatter? = null,
        stopWords: Set<String>? = null
    ): Int? {
        if (isShuttingDown) return null
        // The same delimiter used for splitting is recorded on the entry, so its text can be
        // rejoined the same way.
        val tokenized = entry.split(delimiter)

        return set(
            tokenized, type, delimiter,
            availableDelimiters, maxRecursionLevel,
            tokenContentFormatter, stopWords
        )
    }

    /**
     *
     * Lazy-loads a token into the store to ensure it exists as a searchable entry.
     *
     * Useful for "priming" the store with tokens before they are used in entries,
     * for example to ensure consistent behavior in recursive filter optimization.
     *
     * @param token                     The token string to prime.
     * @param tokenContentFormatter     Optional formatter to normalize the token before storage.
     */
    public fun lazyPrime(
        token: String,
        tokenContentFormatter: TokenContentFormatter? = null
    ) {
        if (isShuttingDown) return

        // The same content/viewContent rule as in set() applies here.
        var content = token
        var viewContent: String? = null
        tokenContentFormatter?.let {
            val tokenCandidate = it.format(token)
            if (tokenCandidate != token) {
                content = tokenCandidate
                viewContent = token
            }
        }

        val tokenEntry = Token(content = content, viewContent = viewContent)
        dbManager.lazyPrime(tokenEntry)
    }

    /**
     * Unlike other operations, these are not guarded by the shutdown flag.
     */
    public fun beginBulkModifications() {
        dbManager.beginBulkModifications()
    }

    public fun finishBulkModifications() {
        dbManager.finishBulkModifications()
    }

    public fun shutDown() {
        // The flag is set first so that concurrent calls return early. The manager commits any
        // pending work as it shuts down, and only then is the connection closed.
        isShuttingDown = true
        dbManager.shutDown()
        dbManager.close()
        isOpen = false
    }
}
