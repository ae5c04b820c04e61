/*
 * Lists the languages the app can be set to, each with a numeric id and a language code, and gives
 * their display names. SystemDefault carries an empty code and is kept apart from the real
 * languages. The companion maps a code back to an entry and builds the order in which the choices
 * are shown.
 */
package net.peldenex.momijicore.models.language

import java.util.Locale

import net.peldenex.momijicore.extra.Constants

enum class SupportedLanguages(val id: Int, val languageCode: String) {
    SystemDefault(0, ""), English(1, Constants.languageEnglish), Japanese(
        2,
        Constants.languageJapanese
    );

    /**
     * Chooses the name by id, not by enum position. It gives the Japanese form only when the code
     * equals languageJapanese, ignoring case; any other code gets the English form.
     */
    fun getNameIn(languageCode: String): String {
        return when (id) {
            0 -> {
                if (languageCode.equals(Constants.languageJapanese, ignoreCase = true)) "システムデフォルト" else "System Default"
            }

            1 -> {
                if (languageCode.equals(Constants.languageJapanese, ignoreCase = true)) "英語" else "English"
            }

            2 -> {
                if (languageCode.equals(Constants.languageJapanese, ignoreCase = true)) "日本語" else "Japanese"
            }

            else -> {
                ""
            }
        }
    }

    /**
     * English and Japanese each name themselves in their own language. Only SystemDefault depends
     * on the device locale, which is read again on every call.
     */
    fun getNameInOwnLanguage(): String {
        return when (id) {
            0 -> {
                val languageCode = Locale.getDefault().language
                if (languageCode.equals(Constants.languageJapanese, ignoreCase = true)) "システムデフォルト" else "System Default"
            }

            1 -> {
                "English"
            }

            2 -> {
                "日本語"
            }

            else -> {
                ""
            }
        }
    }

    companion object {
        fun getForLanguageCode(languageCode: String): SupportedLanguages? {
            // Matching here is exact and case-sensitive, unlike getNameIn, so a code in a
            // different case returns null, as does an unknown code.
            if (languageCode == "") {
                return SystemDefault
            }
            if (languageCode == Constants.languageEnglish) {
                return English
            }
            return if (languageCode == Constants.languageJapanese) {
                Japanese
            } else null
        }

        val displayOrder: List<SupportedLanguages>
            get() {
                val nonSystemDefaultLanguages: List<SupportedLanguages> = nonSystemDefaultLanguages
                // A new list is built on each access, so a caller can change it without affecting
                // anyone else.
                val languages: MutableList<SupportedLanguages> = ArrayList<SupportedLanguages>()
                languages.add(SystemDefault)
                languages.addAll(nonSystemDefaultLanguages)
                return languages
            }

        // all except SystemDefault
        val nonSystemDefaultLanguages: List<SupportedLanguages>
            get() = listOf<SupportedLanguages>(English, Japanese)
    }
}
