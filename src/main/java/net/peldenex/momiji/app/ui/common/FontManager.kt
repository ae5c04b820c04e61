/*
 * Picks one font family name for the current operating system and caches it in companion fields.
 * getPreferredFont checks Linux, then macOS, then Windows, and calls that system's lookup. Each
 * lookup tests its preferred family against the families installed in the local
 * GraphicsEnvironment and falls back to a default if the family is missing. Both the per-system
 * name and the final choice are cached, so installed fonts are queried only once per system
 * lookup.
 */
package net.peldenex.momiji.app.ui.common

import java.awt.GraphicsEnvironment

import net.peldenex.momijicore.utils.EnvironmentUtils

class FontManager {
    companion object {
        /**
         * Obtained once when the companion initialises and shared by all three lookups.
         */
        private val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()

        private var linuxFontName: String? = null
        private var macOsFontName: String? = null
        private var windowFontName: String? = null
        private var preferredFontValue: String? = null

        private fun lazyInitLinuxFontName(): String {
            if (linuxFontName == null) {
                // The default is stored before the search, so the cached value is non-null even
                // when nothing matches. For example, a Linux machine without Noto Sans CJK JP gets
                // "Arial".
                linuxFontName = "Arial"
                val preferredFontNames = setOf<String>("Noto Sans CJK JP")
                val fonts: Array<out String> = graphicsEnvironment.availableFontFamilyNames

                // The first installed name in set order wins; with one entry this is a single
                // membership check.
                loop@ for (preferredFontName in preferredFontNames) {
                    if (fonts.contains(preferredFontName)) {
                        linuxFontName = preferredFontName;
                        break@loop
                    }
                }
            }

            return linuxFontName!!;
        }

        private fun lazyInitMacOSFontName(): String {
            if (macOsFontName == null) {
                macOsFontName = "Arial"
                val preferredFontNames = setOf<String>("Helvetica Neue")
                val fonts: Array<out String> = graphicsEnvironment.availableFontFamilyNames

                loop@ for (preferredFontName in preferredFontNames) {
                    if (fonts.contains(preferredFontName)) {
                        macOsFontName = preferredFontName;
                        break@loop
                    }
                }
            }

            return macOsFontName!!;
        }

        private fun lazyInitWindowsFontName(): String {
            if (windowFontName == null) {
                windowFontName = ""
                val preferredFontNames = setOf<String>("Yu Gothic UI")
                val fonts: Array<out String> = graphicsEnvironment.availableFontFamilyNames

                loop@ for (preferredFontName in preferredFontNames) {
                    if (fonts.contains(preferredFontName)) {
                        windowFontName = preferredFontName;
                        break@loop
                    }
                }
            }

            return windowFontName!!;
        }

        public fun getPreferredFont(): String {
            // Only the first system check that returns true is used. The result is cached, so
            // later calls skip both the system checks and the font lookups.
            if (preferredFontValue == null) {
                if (EnvironmentUtils.isRunningInLinux()) {
                    preferredFontValue = FontManager.lazyInitLinuxFontName()
                } else if (EnvironmentUtils.isRunningInMacOs()) {
                    preferredFontValue = FontManager.lazyInitMacOSFontName()
                } else if (EnvironmentUtils.isRunningInWindows()) {
                    preferredFontValue = FontManager.lazyInitWindowsFontName()
                }
            }

            return preferredFontValue!!
        }

        // The windows read this as a property.
        val preferredFont: String @JvmName("preferredFontProperty") get() = getPreferredFont()
    }
}
