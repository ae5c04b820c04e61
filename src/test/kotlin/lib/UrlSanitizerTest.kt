package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import net.peldenex.urlsanitizer.UrlSanitizer

/** Bookmark URLs with tracking parameters removed before they are stored. */
class UrlSanitizerTest {

    @Test
    fun removesTrackingParametersAndKeepsTheRest() {
        assertEquals(
            "https://shop.example/item/42?id=7&color=red#reviews",
            UrlSanitizer.sanitize("https://shop.example/item/42?utm_source=news&id=7&fbclid=abc&color=red&gclid=x#reviews")
        )
    }

    @Test
    fun queryAndFragmentRules() {
        // Nothing to cut: returned as given.
        assertEquals("https://example.com/a/b", UrlSanitizer.sanitize("https://example.com/a/b"))
        // Only tracking parameters: no '?' is left behind.
        assertEquals("https://example.com/a", UrlSanitizer.sanitize("https://example.com/a?UTM_Campaign=x&Ref=y"))
        // A tracking fragment goes; any other fragment stays after the rebuilt query.
        assertEquals("https://example.com/a?q=1", UrlSanitizer.sanitize("https://example.com/a?q=1#google_vignette"))
        assertEquals("https://example.com/a#top", UrlSanitizer.sanitize("https://example.com/a#top"))
        // Valueless keys, empty values and values holding '=' are kept; empty keys are dropped.
        assertEquals("https://example.com/a?flag&k=&a=b=c", UrlSanitizer.sanitize("https://example.com/a?&flag&k=&=x&a=b=c&"))
        // The path is kept whole, and kept values stay as written, encoded or not.
        assertEquals("https://example.com/a;v=1/b?q=a%26b%3Dc%23d&t=two words#x%20y",
            UrlSanitizer.sanitize("https://example.com/a;v=1/b?q=a%26b%3Dc%23d&utm_source=z&t=two words#x%20y"))
        assertEquals("https://example.com/a", UrlSanitizer.sanitize("https://example.com/a?"))
    }
}
