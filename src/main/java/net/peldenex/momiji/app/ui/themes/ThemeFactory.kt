/*
 * Lists the supported theme codes and a single shared instance of each bundled theme, both built
 * once when the companion initializes. It also gives "os" as the default code.
 */
package net.peldenex.momiji.app.ui.themes

import net.peldenex.momiji.app.ui.themes.bundled.AutumnTheme

class ThemeFactory {
    companion object {
        val OS = "os"
        val autumn = "autumn"

        private val themeCodes = setOf(
            OS,
            autumn
        )

        private val themes = setOf<Theme>(
            Theme(),
            AutumnTheme()
        )

        fun getDefaultThemeCode(): String {
            return OS
        }

        fun getSupportedThemeCodes(): Set<String> {
            return themeCodes
        }

        fun getSupportedThemes(): Set<Theme> {
            return themes
        }
    }
}
