/*
 * Checks that UIResourceUtil.getLocalizedText picks its texts by the language code saved through
 * AppProperties, whatever the JVM's default locale is. Each case resets the text cache before it
 * saves a code, then looks up a key through LocaleManager.getPreferredLocale with a fallback text.
 * The finally blocks put back the default locale, the saved code and the cache, so later tests
 * start from the user's saved state.
 */
package app

import java.util.Locale

import kotlin.test.assertEquals

import org.junit.jupiter.api.Test

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil

class LocalizedTextTest {
    private fun updateDialogTitle(): String = UIResourceUtil.getLocalizedText(
        "dialog.notify-app-update-title", LocaleManager.getPreferredLocale(), "Momiji App Update")

    @Test
    fun `the preferred language picks the Japanese texts and English falls back to the code's text`() {
        AppTestHome.home
        // This is kept alongside the saved language code so the finally block can restore both,
        // because Locale.setDefault changes the whole JVM.
        val savedLocale = Locale.getDefault()
        val props = AppProperties.lazyLoadProperties()
        val savedLanguageCode = props.getPreferredLanguageCode()
        try {
            // A system locale with no country, as under LANG=C.UTF-8.
            Locale.setDefault(Locale.ENGLISH)
            // As the settings' language list does: the text cache is reset, then the code saved.
            UIResourceUtil.reset()
            props.setPreferredLanguageCode("ja")
            assertEquals("本プログラムのアップデート", updateDialogTitle())

            UIResourceUtil.reset()
            props.setPreferredLanguageCode("en")
            // With "en" the expected text is the same fallback that updateDialogTitle passes in.
            assertEquals("Momiji App Update", updateDialogTitle())
        } finally {
            // The cache is reset once more so that no text cached for the test's language outlives
            // the test.
            UIResourceUtil.reset()
            props.setPreferredLanguageCode(savedLanguageCode)
            Locale.setDefault(savedLocale)
        }
    }

    @Test
    fun `the English calling-card tier label comes from en-US, not the code's placeholder`() {
        AppTestHome.home
        val props = AppProperties.lazyLoadProperties()
        val savedLanguageCode = props.getPreferredLanguageCode()
        try {
            UIResourceUtil.reset()
            props.setPreferredLanguageCode("en")
            // As the calling card's info panel looks up its tier, with "--" as the fallback.
            assertEquals("Full", UIResourceUtil.getLocalizedText(
                "calling-cards.full-tier-label", LocaleManager.getPreferredLocale(), "--"))
        } finally {
            UIResourceUtil.reset()
            props.setPreferredLanguageCode(savedLanguageCode)
        }
    }
}
