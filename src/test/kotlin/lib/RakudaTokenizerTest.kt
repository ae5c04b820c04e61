package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import net.peldenex.rakuda.RakudaTokenizer
import net.peldenex.texttokenizer.TextTokenizer

/** The tokenizer behind searches and stored titles, used through the TextTokenizer contract. */
class RakudaTokenizerTest {
    /**
     * Typed as the TextTokenizer contract, so only that contract is exercised.
     */
    private val tokenizer: TextTokenizer = RakudaTokenizer()

    @Test
    fun splitsJapaneseTextOnLexiconWordsFromTheBundledLexicon() {
        // A missing lexicon.txt resource fails here rather than as odd splits below.
        assertNotNull(javaClass.classLoader.getResource("lexicon.txt"))
        assertEquals(listOf("東京", "の", "天気"), tokenizer.tokenize("東京の天気"))
        // The longest entry wins: 日本語 rather than 日本.
        assertEquals(listOf("日本語", "を", "食べ", "る"), tokenizer.tokenize("日本語を食べる"))
        assertEquals(listOf("ラーメン", "食べ", "たい"), tokenizer.tokenize("ラーメン食べたい"))
    }

    @Test
    fun whitespacePunctuationAndUnitsFollowTheCallersFlags() {
        // The second flag keeps whitespace as tokens, and the third keeps punctuation.
        assertEquals(listOf("hello", " ", "world"), tokenizer.tokenize("hello world", true))
        assertEquals(listOf("hello", ",", " ", "world", "!"), tokenizer.tokenize("hello, world!", true, true))
        // Without those flags the text is only split where the script changes, and trimmed.
        assertEquals(listOf("hello, world!"), tokenizer.tokenize("hello, world!", false, false))
        assertEquals(listOf("東京", "天気"), tokenizer.tokenize("東京 天気", false, false))
        // With default flags, digits and Latin letters split where the script changes.
        assertEquals(listOf("5", "kg"), tokenizer.tokenize("5kg"))
        assertEquals(emptyList(), tokenizer.tokenize(""))
    }

    @Test
    fun supplementalTokensAreSplitLikeLexiconWords() {
        val plain = RakudaTokenizer().tokenize("天ぷらありがとう")
        val supplemented = RakudaTokenizer(setOf("天ぷら")).tokenize("天ぷらありがとう")
        // Without the supplemental token this run finds no lexicon split and stays whole.
        assertEquals(listOf("天ぷらありがとう"), plain)
        assertEquals(listOf("天ぷら", "ありがとう"), supplemented)
    }
}
