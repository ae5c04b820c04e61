/*
 * Answers questions about the host environment: whether a remote URL can be fetched, whether
 * English or Japanese should be used, which operating system is running, whether a macOS app
 * bundle exists, and where system-wide and per-user data folders live. OS detection is a substring
 * test on the lowercased os.name property, repeated on every call. The path and name helpers test
 * Linux, then macOS, then Windows.
 */
package net.peldenex.momijicore.utils

import java.io.File
import java.net.URL
import java.util.Locale

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.language.SupportedLanguages

class EnvironmentUtils {
    companion object {
        fun canReachPath10Host() : Boolean {
            try {
                // A path10Url property gets a trailing slash appended; without it the built-in
                // default URL is used.
                val url = URL(System.getProperty("path10Url")?.plus("/") ?: "https://www.vendor-host.example/")
                val connection = url.openConnection() ?: return false
                // The 10 second limit covers connecting; reading content below performs the
                // request, and any exception there also yields false.
                connection.connectTimeout = 10000
                connection.content ?: return false
                return true
            } catch (ex: Exception) {
                return false
            }
        }

        fun getClosestSupportedLanguage(preferredLocale: String = ""): String {
            if (preferredLocale.isNotEmpty()) {
                // An ill-formed tag is parsed leniently. Its language is returned only when it is
                // in the supported set.
                val locale = Locale.forLanguageTag(preferredLocale)

                if (locale != null && setOf(Constants.languageEnglish, Constants.languageJapanese).contains(locale.language)) {
                    return locale.language
                }
            }

            // Without a supported preferred tag, the system language is used only if it is English or
            // Japanese; otherwise English.
            val language = Locale.getDefault().language
            val supportedLanguages = setOf(Constants.languageEnglish, Constants.languageJapanese)

            if (supportedLanguages.contains(language)) {
                return language
            }

            return Constants.languageEnglish
        }

        fun isRunningInLinux(): Boolean {
            val os = System.getProperty("os.name").lowercase().trim()

            return os.contains("nux")
        }

        fun isRunningInMacOs(): Boolean {
            val os = System.getProperty("os.name").lowercase().trim()

            return os.contains("mac")
        }

        fun isRunningInWindows(): Boolean {
            val os = System.getProperty("os.name").lowercase().trim()

            return os.contains("windows")
        }

        /**
         * Only macOS is checked, so on other systems this reports false whatever is installed.
         */
        fun isAppInstalled(appName: String): Boolean {
            if (isRunningInMacOs()) {
                return isMacOsAppInstalled(appName)
            }

            return false
        }

        private fun isMacOsAppInstalled(appName: String): Boolean {
            val fullAppName = "$appName.app"
            val userHome = getUserHomeFolderAbsolutePath()
            // The app counts as installed when "<name>.app" exists in any of these folders,
            // whether as a file or a directory.
            val folders = setOf("/Applications", "/System/Applications", "$userHome/Applications")

            for (folder in folders) {
                val isInstalled = isAppInstalled(fullAppName, folder)

                if (isInstalled) {
                    return true
                }
            }

            return false
        }

        /**
         * Separate private overload from the public one-argument isAppInstalled; it only tests
         * that the path exists.
         */
        private fun isAppInstalled(appName:String, inFolder: String): Boolean {
            return File(inFolder, appName).exists()
        }

        fun getSystemLevelMomijiDataFolderPath(): String {
            if (isRunningInLinux()) {
                return "/etc/momiji/"
            }

            if (isRunningInMacOs()) {
                return "/Library/Application Support/Momiji/"
            }

            if (isRunningInWindows()) {
                return "C:/ProgramData/Momiji/"
            }

            // Falls back to the working directory when the OS is none of the three.
            return "./"
        }

        /**
         * The !! throws when user.home is unset, which makes every per-user path and the macOS app
         * search fail too.
         */
        fun getUserHomeFolderAbsolutePath() = System.getProperty("user.home")!!

        /**
         * Unlike the system-level paths, these have no trailing slash.
         */
        fun getPerUserMomijiDataFolderPath() : String {
            if (isRunningInLinux()) {
                return "${getUserHomeFolderAbsolutePath()}/.momiji"
            }

            if (isRunningInMacOs()) {
                return "${getUserHomeFolderAbsolutePath()}/Library/Momiji"
            }

            if (isRunningInWindows()) {
                return "${getUserHomeFolderAbsolutePath()}/AppData/LocalLow/Momiji"
            }

            return "${getUserHomeFolderAbsolutePath()}/Momiji"
        }

        fun getSecureStorageSolutionName(languageCode: String): String {
            var name = "<TODO: IMPLEMENT>"
            if (isRunningInLinux()) {
                name = "Momiji Encrypted Storage"
                if (languageCode == SupportedLanguages.Japanese.languageCode) {
                    name = "Momiji暗号化ストレージ"
                }
            }

            // Each matching OS check overwrites name, so a later match wins; the Japanese label is
            // picked only when languageCode equals the Japanese entry's code.
            if (isRunningInMacOs()) {
                name = "Keychain Access"
                if (languageCode == SupportedLanguages.Japanese.languageCode) {
                    name = "キーチェーンアクセス"
                }
            }

            if (isRunningInWindows()) {
                name = "Credential Manager"
                if (languageCode == SupportedLanguages.Japanese.languageCode) {
                    name = "資格情報マネージャー"
                }
            }

            return name
        }
    }
}
