/*
 * Implements every DbManager method by throwing IllegalStateException before reading any argument,
 * so any call fails at once. DbManagerFactory returns it for EngineType.Test, ignoring encoding,
 * codec factory and tokenizer. Because isReady throws rather than returning false, callers cannot
 * probe it to skip this manager.
 */
package net.peldenex.tokenstore.engines.test

import net.peldenex.richsearch.models.Condition
import net.peldenex.tokenstore.contracts.TokenContentFormatter
import net.peldenex.tokenstore.engines.DbManager
import net.peldenex.tokenstore.extras.EntryId
import net.peldenex.tokenstore.extras.TokenIdInt
import net.peldenex.tokenstore.models.Entry
import net.peldenex.tokenstore.models.Token

/**
 * Throws exceptions in each and every method. Not for use on library user side.
 */
class TestDbManager : DbManager {

    override fun shutDown() {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun isReady(): Boolean {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun setDbPath(dbPath: String) {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun lazyInitDb() {
        throw IllegalStateException("TestDbManager is not for use")
    }

    /**
     * close and shutDown both throw, so cleanup in a finally block will itself raise with this
     * manager.
     */
    override fun close() {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun doesTokensTableExist(): Boolean {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun doesEntriesTableExist(): Boolean {
        throw IllegalStateException("TestDbManager is not for use")
    }

    /**
     * The default argument values declared in DbManager still apply to callers, but none of them
     * is read here.
     */
    override fun search(condition: Condition, tokenContentFormatter: TokenContentFormatter?,
                        stopWords: Set<String>?, includedEntryTypes: Set<Int>?): List<Entry> {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun getEntry(byId: EntryId): Entry? {
        throw IllegalStateException("TestDbManager is not for use")
    }

    /**
     * Set<TokenIdInt> matches the interface's Set<Int>, because the alias is not a distinct type.
     */
    override fun getTokens(byIds: Set<TokenIdInt>): Map<TokenIdInt, Token?> {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun set(entry: Entry, availableDelimiters: Set<Char>?, maxRecursionLevel: Int): Entry? {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun lazyPrime(token: Token) {
        throw IllegalStateException("TestDbManager is not for use")
    }

    override fun beginBulkModifications() {
        throw IllegalStateException("TestDbManager is not for use")
    }

    /**
     * Throws even without a prior beginBulkModifications, so there is no begin/finish pairing to
     * keep.
     */
    override fun finishBulkModifications() {
        throw IllegalStateException("TestDbManager is not for use")
    }
}
