package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants

/** Bookmark and index tags, cleaned as the program cleans them before storing. */
class TagSanitizerTest {

    @Test
    fun cleansBookmarkTagsTheWayTheProgramStoresThem() {
        // Café loses its accent, &amp; is decoded and splits, "the" is a stop word, and the fourth
        // argument drops 64 but keeps 2024 and 747.
        val tags = listOf("Café Tokyo", "ramen&amp;sushi", "the ramen", "64 2024 747")
        assertEquals(
            setOf("2024", "747", "Cafe", "Tokyo", "ramen", "sushi"),
            TagSanitizer.sanitize(tags, false, Constants.basicEnglishStopWords, true)
        )
    }

    @Test
    fun casingStopWordsSeparatorsAndNumbersFollowTheFlags() {
        // Lowercasing also lowercases the stop words, so matching ignores case.
        assertEquals(setOf("tokyo"), TagSanitizer.sanitize("The TOKYO", stopWords = setOf("the")))
        // Without lowercasing, the stop word "the" does not match "The".
        assertEquals(setOf("The", "Tokyo"), TagSanitizer.sanitize("The Tokyo", false, setOf("the")))
        // Line breaks, tabs, full-width spaces and punctuation all separate tags; no empty tags.
        assertEquals(setOf("a", "b", "c", "d", "e"), TagSanitizer.sanitize("a\nb\t\tc\u3000d, ,e."))
        assertEquals(setOf("coeur", "grun"), TagSanitizer.sanitize("Cœur GRÜN"))
        // Years 1900 to 2100 and well-known numbers survive the number filter; mixed text too.
        assertEquals(setOf("1900", "2100", "7a", "90210"), TagSanitizer.sanitize("1899 1900 2100 2101 7a 90210 0", filterMeaninglessNumbers = true))
        // The number filter is off by default, so 64 and 1899 stay.
        assertEquals(setOf("1899", "64"), TagSanitizer.sanitize("64 1899"))
        assertEquals(emptySet(), TagSanitizer.sanitize(""))
    }
}
