package net.peldenex.tokenstore.engines

import net.peldenex.richsearch.models.Condition
import net.peldenex.tokenstore.contracts.TokenContentFormatter
import net.peldenex.tokenstore.extras.EntryId
import net.peldenex.tokenstore.extras.TokenIdInt
import net.peldenex.tokenstore.models.Entry
import net.peldenex.tokenstore.models.Token

/**
 * Storage contract for tokens and entries; each engine in EngineType supplies one implementation
 * through DbManagerFactory.
 */
interface DbManager {

    fun shutDown()
    fun isReady(): Boolean
    fun setDbPath(dbPath: String)
    fun lazyInitDb()
    fun close()
    fun doesTokensTableExist(): Boolean
    fun doesEntriesTableExist(): Boolean
    fun search(
        condition: Condition,
        tokenContentFormatter: TokenContentFormatter? = null,
        stopWords: Set<String>? = null,
        includedEntryTypes: Set<Int>? = null
    ): List<Entry>
    fun getEntry(byId: EntryId): Entry?
    fun getTokens(byIds: Set<Int>): Map<TokenIdInt, Token?>
    /**
     * @param availableDelimiters: - 'empty': simply performs DB insert; - 'Set of delimiters': while strictly adhering to the received Entry
     *   object (entry has tokens), provides information to text tokenizer which uses. Since token field is ignored,
     *   re-tokenization is done here in set() method.
     * @param maxRecursionLevel: - 1: consider 1 delimiter on entry level. For each given token adhere to given
     *   delimiter. Unknown tokens move down to level 2. - 2: Unknown level 1 tokens move to level 2. Here consider
     *   available delimiters. - 3: Unknown level 2 tokens move to level 3. Here consider available delimiters.
     */
    fun set(
        entry: Entry,
        availableDelimiters: Set<Char>? = null,
        maxRecursionLevel: Int = 3 // Todo: should never be updated?
    ): Entry?
    fun lazyPrime(token: Token)
    /**
     * Begin and finish are meant to bracket a batch of set or lazyPrime calls; call them in
     * matching pairs.
     */
    fun beginBulkModifications()
    fun finishBulkModifications()
}
