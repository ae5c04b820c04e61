package net.peldenex.momiji.app.ui.common

import java.util.Locale

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.models.language.SupportedLanguages

class LocaleManager {
    companion object {
        /**
         * Returns a language-country tag, for example "ja-JP" or "en-US".
         */
        public fun getPreferredLocale(fromLocaleCode: String? = null): String {
            var preferredLanguageCode = ""

            // With no argument the stored preference decides; with an argument only "en-US" and
            // "ja-JP" are mapped, returned as bare language codes.
            if (fromLocaleCode.isNullOrEmpty()) {
                preferredLanguageCode = AppProperties.lazyLoadProperties().preferredLanguageCode;
            } else {
                if (fromLocaleCode == "en-US") {
                    return "en"
                } else if (fromLocaleCode == "ja-JP") {
                    return "ja"
                }
            }

            // A non-empty argument other than those two leaves the code empty and falls through to
            // this lookup.
            val supportedLanguage = SupportedLanguages.getForLanguageCode(preferredLanguageCode)
            val locale = Locale.getDefault()

            if (supportedLanguage == SupportedLanguages.SystemDefault) {
                if (SupportedLanguages.getForLanguageCode(locale.language) != null) {
                    // The system language is kept only when it is a supported language, paired
                    // with the system country.
                    return "${locale.language}-${locale.country}".trimEnd('-')
                }
            } else if (supportedLanguage != null) {
                // An explicit preference keeps its language but borrows the system country, for
                // example "ja" with a US default gives "ja-US"; with no system country just "ja".
                return "${supportedLanguage.languageCode}-${locale.country}".trimEnd('-')
            }

            // safe fail fallback
            return "en-US"
        }
    }
}
