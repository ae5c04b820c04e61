/*
 * Builds the desktop UI's themed widgets and loads what they need: localized strings, SVG icons
 * recoloured for the current theme, and downloaded images cached in the temp folder. All members
 * sit in the companion object, so callers use them statically, and they share two cached values:
 * the loaded localized text table and whether the classes run from a jar. Resource paths are
 * chosen by isRunningInJar, then read through the class loader with a plain-file fallback.
 * getLocalizedText reads the properties file picked by the first locale it is given, and that
 * table stays until reset is called. Menu factories set each component's name to its location key,
 * which is what the findMenuItem overloads later match on.
 */
package net.peldenex.momiji.app.ui.util

import com.formdev.flatlaf.extras.FlatSVGIcon
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Properties
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextArea
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.LocaleAwareMenu
import net.peldenex.momiji.app.ui.custom.LocaleAwareMenuItem
import net.peldenex.momiji.app.ui.custom.SVGIcon
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareButton
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareCheckbox
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareLabel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareTextArea
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momijicore.utils.EnvironmentUtils

/**
 * Used only through its companion object; nothing in it needs an instance.
 */
class UIResourceUtil {
    companion object {
        /**
         * Loaded on the first getLocalizedText call with a known locale and kept for every later
         * call, whatever locale those pass, until reset sets it back to null.
         */
        private var localizedTextProperties: Properties? = null
        /**
         * Null until isRunningInJar first runs; after that it holds the answer for the life of the
         * process.
         */
        private var _cachedIsRunningInJarResult: Boolean? = null

        /**
         * Inside a jar the resource is addressed relative to the classpath root; otherwise the
         * project-relative source folder is used, which getTextResource can then open as a plain
         * file relative to the working directory.
         */
        fun getTextFilePath(fileName: String) : String {
            if (isRunningInJar())
                return "text/$fileName"
            return "src/main/resources/text/$fileName"
        }
        fun getIconFilePath(fileName: String) : String {
            if (isRunningInJar())
                return "icons/$fileName"
            return "src/main/resources/icons/$fileName"
        }

        /**
         * When atPath is given it is joined to filename with no separator, so it must end with
         * one, e.g. "lang/" + "en-US.properties". A path found on neither the classpath nor disk
         * makes readBytes throw, and that exception reaches the caller.
         */
        fun getTextResource(filename: String, atPath: String? = null): ByteArray {
            val textFilePath = if (atPath == null) getTextFilePath(filename) else "$atPath$filename"
            // The class loader is tried first; a null stream means the path is not on the
            // classpath, so the same string is read as a file.
            val inputStream = javaClass.classLoader.getResourceAsStream(textFilePath)
            if (inputStream == null)
                return File(textFilePath).readBytes()
            return inputStream.readAllBytes()
        }

        /**
         * Same lookup as getTextResource, but any failure, such as a missing file, yields null
         * instead of an exception; getSvgIcon relies on that null.
         */
        fun getIconResource(filename: String): ByteArray? {
            try {
                val iconFilePath = getIconFilePath(filename)
                val inputStream = javaClass.classLoader.getResourceAsStream(iconFilePath)
                if (inputStream == null)
                    return File(iconFilePath).readBytes()
                return inputStream.readAllBytes()
            }catch (ex: Exception) {
                return null
            }
        }

        /**
         * Unless a color is passed, the fill comes from the current theme's toolbar foreground for
         * the current UI mode, so icons built before a theme or mode change keep the old colour.
         */
        fun getSvgIcon(fileName: String, width: Int = 20, height: Int = 20, color: Color? = null): FlatSVGIcon {
            val bytes = getIconResource(fileName)
            // When the resource cannot be read, fileName is opened as given, relative to the
            // working directory, and no recolouring happens.
            if (bytes == null || bytes.isEmpty()) {
                // Do a fall back and return a directly sourced version of the SVG file.
                val file = File(fileName)
                return SVGIcon(file, width, height)
            }
            val contents = String(bytes)
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val foregroundColor = color ?: theme.getToolbarForegroundColor(uiMode)
            // Color.rgb is a packed ARGB int and Kotlin's Int.toHexString always gives eight
            // digits, so substring(2) drops the alpha byte: opaque red 0xFFFF0000 becomes
            // "ffff0000", then "ff0000".
            val newContents = contents.replace("{variable-color}", foregroundColor.rgb.toHexString().substring(2))
            // A new temp file is written on every call, so each icon gets its own file; a failure
            // to register deletion on exit is ignored and the icon is still returned.
            val outFile = File.createTempFile("toolbar", ".svg")
            try {
                outFile.deleteOnExit()
            }catch (e: Exception) {}
            outFile.writeText(newContents)
            return SVGIcon(outFile, width, height)
        }

        /**
         * Clearing the cached table makes the next getLocalizedText call load the file for its own
         * locale, which is how a locale change takes effect.
         */
        fun reset() {
            localizedTextProperties = null
        }
        /**
         * Returns a transparent, borderless, unfocusable toolbar button that starts disabled
         * unless isEnabled is true.
         */
        fun getUserPreferenceAwareToolBarButton(iconFilename: String, forLocation: String,
                                                toolTipFallbackText: String,
                                                isEnabled: Boolean = false, width: Int = 30, height: Int = 30): JButton {
            // The arguments are positional: the tooltip text becomes the fallback text, false is
            // isDefaultButton, true is isTransparentBackground, and width and height size the icon
            // as well as the button.
            val button = getUserPreferenceAwareButton(iconFilename, forLocation,
                toolTipFallbackText, null, Theme.Label.ToolbarButtonBackground,
                Theme.Label.ToolbarButtonForeground,false, true,  width, height)
            // Overrides the fixed 30x30 minimum that getUserPreferenceAwareButton sets, so a 24x24
            // request really gives a 24x24 button.
            button.minimumSize = Dimension(width, height)
            button.preferredSize = Dimension(width, height)
            button.isBorderPainted = false
            button.isOpaque = false
            button.isFocusable = false
            button.isEnabled = isEnabled

            return button
        }

        /**
         * Looks the key up in the locale's table and then substitutes each variable placeholder
         * with text in the closest supported language.
         */
        fun getLocalizedText(
            forLocation: String, locale: String? = null, fallBackText: String,
            variableTexts: Map<String, Map<String, String>>? = null
        ): String {
            // With no locale nothing is loaded, and the fallback text is returned untouched, even
            // when variableTexts are given.
            if (locale == null)
                return fallBackText
            val props = lazyInitLocalizedTextProperties(locale)
            // A key missing from the table, or an empty table after a failed load, gives
            // fallBackText.
            var finalText = (props.getOrDefault(forLocation, fallBackText)) as String
            if (variableTexts != null) {
                val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
                // Each map key is replaced literally wherever it occurs, in map iteration order,
                // so one placeholder's replacement text could itself be matched by a later key.
                for (variableTextKey in variableTexts.keys) {
                    val variable = variableTexts[variableTextKey]
                    val text = net.peldenex.momijicore.utils.TextUtils.getPreferredText(variable, languageCode)
                    finalText = finalText.replace(variableTextKey, text)
                }
            }
            return finalText
        }

        /**
         * Matching is exact and case-sensitive: "en-GB" maps to "en-US", but "en_GB" or "EN-gb" do
         * not match.
         */
        fun getBestFittingAvailableLocaleFor(desiredLocale: String): String? {
            val supportedLocalesMap = mapOf<String, String>(
                "en" to "en-US",
                "en-001" to "en-US",
                "en-AD" to "en-US",
                "en-AE" to "en-US",
                "en-AG" to "en-US",
                "en-AI" to "en-US",
                "en-AL" to "en-US",
                "en-AR" to "en-US",
                "en-AS" to "en-US",
                "en-AT" to "en-US",
                "en-AU" to "en-US",
                "en-BA" to "en-US",
                "en-BB" to "en-US",
                "en-BD" to "en-US",
                "en-BE" to "en-US",
                "en-BG" to "en-US",
                "en-BI" to "en-US",
                "en-BM" to "en-US",
                "en-BR" to "en-US",
                "en-BS" to "en-US",
                "en-BW" to "en-US",
                "en-BZ" to "en-US",
                "en-CA" to "en-US",
                "en-CC" to "en-US",
                "en-CH" to "en-US",
                "en-CK" to "en-US",
                "en-CL" to "en-US",
                "en-CM" to "en-US",
                "en-CN" to "en-US",
                "en-CO" to "en-US",
                "en-CX" to "en-US",
                "en-CY" to "en-US",
                "en-CZ" to "en-US",
                "en-DE" to "en-US",
                "en-DG" to "en-US",
                "en-DK" to "en-US",
                "en-DM" to "en-US",
                "en-EE" to "en-US",
                "en-ER" to "en-US",
                "en-ES" to "en-US",
                "en-FI" to "en-US",
                "en-FM" to "en-US",
                "en-FJ" to "en-US",
                "en-FR" to "en-US",
                "en-GB" to "en-US",
                "en-GD" to "en-US",
                "en-GG" to "en-US",
                "en-GH" to "en-US",
                "en-GI" to "en-US",
                "en-GM" to "en-US",
                "en-GU" to "en-US",
                "en-GY" to "en-US",
                "en-HK" to "en-US",
                "en-HR" to "en-US",
                "en-HU" to "en-US",
                "en-ID" to "en-US",
                "en-IE" to "en-US",
                "en-IL" to "en-US",
                "en-IM" to "en-US",
                "en-IN" to "en-US",
                "en-IO" to "en-US",
                "en-IS" to "en-US",
                "en-IT" to "en-US",
                "en-JE" to "en-US",
                "en-JM" to "en-US",
                "en-JP" to "en-US",
                "en-KE" to "en-US",
                "en-KI" to "en-US",
                "en-KN" to "en-US",
                "en-KR" to "en-US",
                "en-KY" to "en-US",
                "en-LC" to "en-US",
                "en-LR" to "en-US",
                "en-LS" to "en-US",
                "en-LT" to "en-US",
                "en-LV" to "en-US",
                "en-LU" to "en-US",
                "en-ME" to "en-US",
                "en-MM" to "en-US",
                "en-MH" to "en-US",
                "en-MO" to "en-US",
                "en-MP" to "en-US",
                "en-MS" to "en-US",
                "en-MT" to "en-US",
                "en-MU" to "en-US",
                "en-MV" to "en-US",
                "en-MW" to "en-US",
                "en-MX" to "en-US",
                "en-MY" to "en-US",
                "en-NA" to "en-US",
                "en-NF" to "en-US",
                "en-NG" to "en-US",
                "en-NL" to "en-US",
                "en-NO" to "en-US",
                "en-NR" to "en-US",
                "en-NU" to "en-US",
                "en-NZ" to "en-US",
                "en-PG" to "en-US",
                "en-PH" to "en-US",
                "en-PK" to "en-US",
                "en-PL" to "en-US",
                "en-PN" to "en-US",
                "en-PR" to "en-US",
                "en-PT" to "en-US",
                "en-PW" to "en-US",
                "en-RO" to "en-US",
                "en-RU" to "en-US",
                "en-RW" to "en-US",
                "en-SA" to "en-US",
                "en-SB" to "en-US",
                "en-SC" to "en-US",
                "en-SD" to "en-US",
                "en-SE" to "en-US",
                "en-SG" to "en-US",
                "en-SH" to "en-US",
                "en-SI" to "en-US",
                "en-SK" to "en-US",
                "en-SL" to "en-US",
                "en-SS" to "en-US",
                "en-SX" to "en-US",
                "en-SZ" to "en-US",
                "en-TH" to "en-US",
                "en-TK" to "en-US",
                "en-TO" to "en-US",
                "en-TR" to "en-US",
                "en-TV" to "en-US",
                "en-IT" to "en-US",
                "en-TW" to "en-US",
                "en-TZ" to "en-US",
                "en-UA" to "en-US",
                "en-UG" to "en-US",
                "en-UM" to "en-US",
                "en-US" to "en-US",
                "en-VC" to "en-US",
                "en-VG" to "en-US",
                "en-VI" to "en-US",
                "en-VU" to "en-US",
                "en-WS" to "en-US",
                "en-ZA" to "en-US",
                "en-ZM" to "en-US",
                "en-ZW" to "en-US",
                "ja" to "ja-JP",
                "jp" to "ja-JP",
                "ja-JP" to "ja-JP"
            )

            var availableLocale = supportedLocalesMap[desiredLocale]
            if (availableLocale != null)
                return availableLocale
            // Do a second level of matching by matching portions of the locale
            val portions = desiredLocale.split("-")
            // A single-part tag that missed the exact lookup has nothing left to try, e.g. "fr"
            // gives null.
            if (portions.size < 2)
                return null
            // Find a match by taking the first portion of the locale
            val language = portions.first()
            availableLocale = supportedLocalesMap[language]
            if (availableLocale != null)
                return availableLocale

            return null
        }

        /**
         * Yields the cached table if one exists; otherwise it resolves the locale to a file name
         * such as "ja-JP.properties", reads it as UTF-8 and caches it.
         */
        private fun lazyInitLocalizedTextProperties(locale: String): Properties {
            try {
                if (localizedTextProperties == null) {
                    // An unsupported locale returns an empty table without caching it, so a later
                    // call with a supported locale still loads a file.
                    val availableLocale = getBestFittingAvailableLocaleFor(locale) ?: return Properties()
                    val filename = "$availableLocale.properties"
                    val bytes = getTextResource(filename)
                    // An empty file caches an empty table, after which every lookup returns its
                    // fallback until reset.
                    if (bytes.isNotEmpty()) {
                        val inputStream: InputStream = ByteArrayInputStream(bytes)
                        val inputStreamReader = InputStreamReader(inputStream, "UTF-8")
                        val properties = Properties()
                        properties.load(inputStreamReader)
                        localizedTextProperties = properties
                    } else
                        localizedTextProperties = Properties()
                }
                // Any exception while reading or parsing leaves the cache unset, so the next call
                // retries the load.
                return localizedTextProperties!!
            } catch (e: Exception) {
                // fall through and return the final return statement.
            }
            return Properties()
        }
        /**
         * The menu's component name is set to its location key so findMenuItem can find it later.
         */
        fun getLocaleAwareMenu(forLocation: String, fallBackText: String, isEnabled: Boolean = false): JMenu {
            val menu = LocaleAwareMenu(forLocation, fallBackText)
            menu.isEnabled = isEnabled
            menu.name = forLocation
            return menu
        }
        fun getLocaleAwareMenuItem(forLocation: String, fallBackText: String, isEnabled: Boolean = false): JMenuItem {
            val menuItem = LocaleAwareMenuItem(forLocation, fallBackText)
            menuItem.isEnabled = isEnabled
            menuItem.name = forLocation
            return menuItem
        }
        /**
         * The two SVG file names give the unselected and selected box images; the font is the
         * preferred family at 13pt plain.
         */
        fun getUserPreferenceAwareCheckBox(forLocation: String, fallBackText: String): UserPreferenceAwareCheckbox {
            val checkBox = UserPreferenceAwareCheckbox(forLocation, fallBackText,
                null, null, "checkbox-unselected.svg", "checkbox-selected.svg")
            checkBox.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 13)
            return checkBox
        }

        /**
         * The bold, isLabel and tracking flags are merged with OR, so setting any one of them
         * yields bold text.
         */
        fun getUserPreferenceAwareTextAreaLabel(textKey: String, defaultKeyText: String,
            variableTexts: Map<String, Map<String, String>>? = null, bold: Boolean = false,
            isAutoResizeWidthToFit: Boolean = false, isLabel: Boolean = false, tracking: Boolean = false): JTextArea {
            // isLabel and tracking are other names the windows give the bold flag.
            val label = UserPreferenceAwareTextArea(textKey, defaultKeyText, variableTexts,
                null, null, null,  bold || isLabel || tracking, isAutoResizeWidthToFit)
            // Keeps text drawn in the normal foreground colour if the area is later disabled.
            label.disabledTextColor = label.foreground
            return label
        }
        /**
         * Returns an unlabelled, read-only, wrapping text area; background defaults to
         * PaneBackground, and the foreground takes the first non-null of foregroundColorLabel,
         * foreground and fallback, else RegularLabelForeground.
         */
        fun getUserPreferenceAwareTextAreaLabel(backgroundColorLabel: Theme.Label? = null,
                                                foregroundColorLabel: Theme.Label? = null,
                                                foreground: Theme.Label? = null, fallback: Theme.Label? = null): JTextArea {
            // foreground and fallback are other names the windows give the foreground colour label.
            val label = UserPreferenceAwareTextArea("", "", null,
                backgroundColorLabel ?: Theme.Label.PaneBackground,
                foregroundColorLabel ?: foreground ?: fallback ?: Theme.Label.RegularLabelForeground,
                Theme.Label.RegularLabelForeground,false, false)
            // With zero rows, JTextArea works out its preferred height from its content, so the
            // area grows with the wrapped text.
            label.rows = 0
            label.isEditable = false
            // Disabling keeps the area out of focus and selection, so it acts as a static label.
            label.isEnabled = false
            label.lineWrap = true
            label.border = BorderFactory.createEmptyBorder(0,0,0,0)
            label.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 13)
            return label
        }
        /**
         * The label is non-focusable and transparent so it never takes keyboard focus and shows
         * its container's background.
         */
        fun getUserPreferenceAwareLabel(textKey: String, defaultKeyText: String,
                                        variableTexts: Map<String, Map<String, String>>? = null,
                                        foregroundColorLabel: Theme.Label? = null): UserPreferenceAwareLabel {
            val label = UserPreferenceAwareLabel(textKey, defaultKeyText, variableTexts,
                    null, foregroundColorLabel)
            label.isFocusable = false
            label.isOpaque = false
            return label
        }
        /**
         * Dispatches on the runtime type; the casts pick the specific overload, and any other
         * component gives null.
         */
        fun findMenuItem(inMenuBar: JComponent?, forLocation: String) : Component? {
            if (inMenuBar is JMenuBar) {
                return findMenuItem(inMenuBar as JMenuBar, forLocation)
            }else if (inMenuBar is JPopupMenu) {
                return findMenuItem(inMenuBar as JPopupMenu, forLocation)
            }
            return null
        }
        /**
         * Searches depth-first in menu order and returns the first component whose name equals
         * forLocation, checking each top-level menu before its contents.
         */
        fun findMenuItem(inMenuBar: JMenuBar?, forLocation: String) : Component? {
            if (inMenuBar == null) {
                return null
            }
            // The index runs up to menuCount inclusive, and getMenu can give null for an index, so
            // null entries are skipped rather than ending the search.
            for (i in 0..inMenuBar.menuCount) {
                val menu = inMenuBar.getMenu(i) ?: continue

                if (menu.name == forLocation)
                    return menu

                // Process the sub-menu items
                val menuItem = findMenuItem(menu, forLocation)
                if (menuItem != null)
                    return menuItem
            }
            return null
        }
        /**
         * Walks the popup's menu elements in order, matching each component's name, then recursing
         * into those that are menus.
         */
        fun findMenuItem(inMenuBar: JPopupMenu?, forLocation: String) : Component? {
            if (inMenuBar == null) {
                return null
            }
            for (i in 0..inMenuBar.subElements.lastIndex) {
                val menuElement = inMenuBar.subElements[i]
                // Entries that are not a JMenu have no sub-menu items, so only their name is
                // checked.
                val component = menuElement.component
                if (component.name == forLocation)
                    return component
                val menu = component as? JMenu ?: continue
                // Process the sub-menu items
                val menuItem = findMenuItem(menu, forLocation)
                if (menuItem != null)
                    return menuItem
            }
            return null
        }
        /**
         * Matches on Component.name, which the locale-aware menu factories set to the location
         * key; items built without a name never match.
         */
        fun findMenuItem(inMenu: JMenu, forLocation: String) : Component? {

            for (subItem in inMenu.menuComponents) {
                if (subItem is JMenuItem) {
                    if (subItem.name == forLocation)
                        return subItem
                }
                // Only nested JMenus are searched further; plain items were already checked by
                // name above.
                if (subItem is JMenu){
                    if (subItem.name == forLocation)
                        return subItem
                    // Process recursively
                    val menuItem = findMenuItem(subItem, forLocation)
                    if (menuItem != null)
                        return menuItem
                }
            }
            return null
        }
        /**
         * Builds a bold 13pt default-capable button without a painted border; isCritical is passed
         * straight through to the button.
         */
        fun getButton(text: String, isCritical: Boolean = false): JButton {
            val button = UserPreferenceAwareButton(text, null,
                null, false, isCritical)
            button.isDefaultCapable = true
            button.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            button.isBorderPainted = false
            return button
        }
        /**
         * Several parameter names map to the same value: the first non-null of textKey, key and
         * forLocation is the location key, the first non-null of defaultText, fallback,
         * defaultKeyText and fallBackText is the text, and isCritical is the OR of five flags.
         */
        fun getUserPreferenceAwareButton(iconFilename: String? = null, forLocation: String = "", fallBackText: String = "",
                                         variableTexts: Map<String, Map<String, String>>? = null,
                                         backgroundColorLabel: Theme.Label? = null, foregroundColorLabel: Theme.Label? = null,
                                         isDefaultButton: Boolean = false, isTransparentBackground: Boolean = false,
                                         iconWidth: Int = 30, iconHeight: Int = 30,
                                         // The windows also name the text key, the fallback text and the
                                         // critical (prominent) flag in these other ways.
                                         textKey: String? = null, key: String? = null,
                                         defaultText: String? = null, fallback: String? = null, defaultKeyText: String? = null,
                                         isDefault: Boolean = false, warningColor: Boolean = false,
                                         isDangerous: Boolean = false, tracking: Boolean = false): UserPreferenceAwareButton {
            // Since forLocation defaults to "", a location is always set even when no key is
            // given.
            val location = textKey ?: key ?: forLocation
            val text = defaultText ?: fallback ?: defaultKeyText ?: fallBackText
            val isCritical = isDefaultButton || isDefault || warningColor || isDangerous || tracking
            // A transparent background is what the button receives as its toolbar flag.
            val isOnToolbar = isTransparentBackground
            val button: UserPreferenceAwareButton
            // With an icon name, a recoloured SVG of iconWidth by iconHeight is loaded; without
            // one, a text-only button is built.
            if ( iconFilename != null) {
                val icon = getSvgIcon(iconFilename, iconWidth, iconHeight)
                button = UserPreferenceAwareButton(
                    icon, iconFilename, location, text, variableTexts,
                    backgroundColorLabel, foregroundColorLabel, isOnToolbar, isCritical,
                )
            } else {
                button = UserPreferenceAwareButton(location, text, variableTexts,
                    backgroundColorLabel, foregroundColorLabel, isOnToolbar, isCritical)

            }

            // Every button gets a 30x30 minimum here, which getUserPreferenceAwareToolBarButton
            // then overrides with its own size.
            button.minimumSize = Dimension(30, 30)
            button.isDefaultCapable = true
            button.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            button.isBorderPainted = false
            return button
        }
        /**
         * Downloads the image at url into the temp folder and returns its absolute path; any
         * failure, including a bad URI or network error, returns null.
         */
        fun getCacheableImageFilePath(onBehalfOfId: String = "", url: String): String? {
            try {
                val uri = URI(url)
                val path = uri.path
                val pathComponents = path.split('/')
                val filename = pathComponents.last()
                val tempFolderPath = System.getProperty("java.io.tmpdir")
                val cachedFilePath = Paths.get(tempFolderPath, onBehalfOfId, filename)

                val cachedFilePathAsString = cachedFilePath.toAbsolutePath().toString()
                val cachedFile = File(cachedFilePathAsString)
                if (cachedFile.isFile) {
                    val lastModified = cachedFile.lastModified()
                    val now = System.currentTimeMillis()

                    // A file modified less than 86,400,000 ms (24 hours) ago is reused; a
                    // three-hour-old copy is returned without any download.
                    if (now - lastModified < (1000*60*60*24)) {
                        return cachedFilePathAsString
                    }
                }
                // Remove the cached file when the JVM exits.
                cachedFile.deleteOnExit()
                // Creates the per-id folder so that Files.copy can write into it.
                cachedFile.parentFile.mkdirs()
                val fileStream = URL(url).openStream()
                // REPLACE_EXISTING overwrites a stale copy, which also refreshes its modification
                // time for the next age check.
                val byteCount = Files.copy(fileStream, cachedFilePath, StandardCopyOption.REPLACE_EXISTING)
                // A zero-byte download falls through to null, though the empty file stays on disk
                // until the JVM exits.
                if (byteCount > 0L)
                    return cachedFilePathAsString
            }catch(ex: Exception) {
                // Do nothing
            }
            return null
        }
        /**
         * Asks the class loader for this class's own .class file; a URL beginning with "jar:"
         * means the classes were loaded from a jar.
         */
        fun isRunningInJar(): Boolean {
            if (_cachedIsRunningInJarResult == null) {
                val resourcePath = javaClass.getResource("UIResourceUtil.class")?.toString()
                // If the class file cannot be found, the answer is false, so resource paths fall
                // back to the source-folder form.
                _cachedIsRunningInJarResult = resourcePath?.startsWith("jar:") ?: false
            }
            return _cachedIsRunningInJarResult!!
        }
    }
}
