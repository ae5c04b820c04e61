package lib

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.peldenex.rakuda.RakudaTokenizer
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.parsing.ConditionParser
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.contracts.TokenContentFormatter
import net.peldenex.tokenstore.contracts.TokenStringCodecFactory
import net.peldenex.tokenstore.contracts.TokenStringDecoder
import net.peldenex.tokenstore.contracts.TokenStringEncoder
import net.peldenex.tokenstore.engines.EngineType
import org.junit.jupiter.api.io.TempDir

/**
 * The token store on an SQLite file, set up as the program sets it up: an encoding with its codec,
 * the Rakuda tokenizer for search terms, and a formatter that normalises token content.
 */
class TokenStoreTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Entry type ids; the same words under different types make separate entries.
     */
    private val title = 1
    private val url = 2
    private val tokenizer = RakudaTokenizer()

    /** Shifts every character by 8, so stored content differs from the text searched for. */
    private val shift8 = object : TokenStringCodecFactory {
        override fun getEncoder(forEncoding: Int) = object : TokenStringEncoder {
            override fun encode(text: String) = text.map { it + 8 }.joinToString("")
        }
        override fun getDecoder(forEncoding: Int) = object : TokenStringDecoder {
            override fun decode(text: String) = text.map { it - 8 }.joinToString("")
        }
    }
    private val lowercase = object : TokenContentFormatter {
        override fun format(viewContent: String) = viewContent.lowercase()
    }

    /**
     * Each call opens a new store on the same file in the temporary folder, which is how the
     * reopening tests read earlier entries.
     */
    private fun openStore() = TokenStore(EngineType.SQLite, 8, shift8, tokenizer)
        .apply { setDbPath(dir.resolve("index.db").toString()) }

    private fun parse(query: String): Condition = ConditionParser().parse(query)!!

    /** A bookmark's title and URL entries, stored the way the bookmarks manager stores them. */
    private fun storeBookmark(store: TokenStore): Pair<Int, Int> {
        // The title goes in as tokenizer output with whitespace kept and is formatted by
        // lowercase. The URL goes in as one string that the store splits on '/', '.' and '-'.
        val titleId = store.set(tokenizer.tokenize("Best Ramen in Tokyo", true), title, null, null, 0, lowercase)
        val urlId = store.set("example.com/ramen/shops", url, '/', setOf('/', '.', '-'), 4)
        return Pair(titleId!!, urlId!!)
    }

    @Test
    fun storesEntriesInSqliteAndFindsThemAgainAfterReopening() {
        val store = openStore()
        val (titleId, urlId) = storeBookmark(store)
        // Called before a second store opens the same file.
        store.finishBulkModifications()

        // The lowercase formatter lets RAMEN match, and results carry the original, unformatted
        // text.
        val found = store.search(parse("RAMEN"), lowercase)
        assertEquals(listOf(titleId to "Best Ramen in Tokyo", urlId to "example.com/ramen/shops"),
            found.map { it.entryId to it.text })

        val reopened = openStore()
        assertEquals(listOf(titleId), reopened.search(parse("tokyo"), lowercase).map { it.entryId })
        assertEquals("example.com/ramen/shops", reopened.getTokenText(reopened.get(urlId)))
        assertEquals(listOf("example", "com", "ramen", "shops"), reopened.getTokenTextList(reopened.get(urlId)))
    }

    @Test
    fun searchMatchesSubstringsOfPositiveTermsWithinTheRequestedTypes() {
        val store = openStore()
        val (titleId, urlId) = storeBookmark(store)

        // A term matches any token containing it, so "ame" finds both entries.
        assertEquals(listOf(titleId, urlId), store.search(parse("ame"), lowercase).map { it.entryId })
        // The type set limits results to URL entries, so tokyo, found only in the title, adds
        // nothing.
        assertEquals(listOf(urlId), store.search(parse("tokyo | ramen"), lowercase, null, setOf(url)).map { it.entryId })
        assertEquals(listOf(titleId), store.search(parse("in"), lowercase).map { it.entryId })
        // A term that is a stop word is not searched for, so nothing is found.
        assertEquals(emptyList(), store.search(parse("in"), lowercase, setOf("in")))
        assertEquals(emptyList(), store.search(parse("sushi"), lowercase))
        // Only negated terms: the store refuses the search.
        assertFailsWith<IllegalArgumentException> { store.search(parse("-ramen"), lowercase) }
    }

    @Test
    fun setSkipsStopWordsRejectsEmptyTokensAndReusesAnEqualEntry() {
        val store = openStore()
        // Stop words match by exact case here: "the" is dropped, "The" is kept, and the text is
        // rejoined with spaces.
        val id = store.set(listOf("the", "The", "ramen"), stopWords = setOf("the"))
        assertEquals("The ramen", store.getTokenText(store.get(id!!)))
        // The same tokens under the same type give back the existing id.
        assertEquals(id, store.set(listOf("The", "ramen")))
        // The same words under another entry type make an entry of that type.
        val asTitle = store.set(listOf("The", "ramen"), type = title)!!
        assertTrue(asTitle != id)
        assertEquals(listOf(asTitle), store.search(parse("ramen"), lowercase, null, setOf(title)).map { it.entryId })

        assertNull(store.set(listOf("the"), stopWords = setOf("the")))
        // The empty token between the two commas rejects the whole entry.
        assertNull(store.set("ramen,,shops", delimiter = ','))
        assertNull(store.set(emptyList()))
        assertNull(store.get(12345))

        // The delimiter is written into the SQL text, so an apostrophe must survive the round trip.
        val quoted = store.set("rock'n'roll", delimiter = '\'')
        assertEquals("rock'n'roll", store.getTokenText(store.get(quoted!!)))
    }

    @Test
    fun shutDownCommitsPendingEntriesAndTurnsLaterCallsIntoNoOps() {
        val store = openStore()
        val (titleId, _) = storeBookmark(store)
        // shutDown commits what was set, which the reopened store reads back.
        store.shutDown()

        assertFalse(store.isOpen())
        assertNull(store.set("late entry"))
        assertEquals(emptyList(), store.search(parse("ramen"), lowercase))
        // Calls after shutDown give empty results rather than throwing.
        assertEquals("", store.getTokenText(store.get(titleId)))

        val reopened = openStore()
        assertEquals("Best Ramen in Tokyo", reopened.getTokenText(reopened.get(titleId)))
    }

    @Test
    fun theTestEngineRefusesEveryStorageCall() {
        // No path is set; isOpen is true, but every storage call throws.
        val store = TokenStore(EngineType.Test)
        assertTrue(store.isOpen())
        assertFailsWith<IllegalStateException> { store.setDbPath(dir.resolve("x.db").toString()) }
        assertFailsWith<IllegalStateException> { store.get(1) }
        assertFailsWith<IllegalStateException> { store.set("ramen") }
        assertFailsWith<IllegalStateException> { store.search(parse("ramen")) }
    }
}
