/*
 * Companion helpers turn raw values into UI text: a whitespace-normalised, lowercased search
 * query, a storage size in binary units, a short language tag, and a one-line summary of
 * objectionable-content scores. The summary draws on the others. It passes the preferred locale
 * through EnvironmentUtils.getClosestSupportedLanguage and fetches scores in that language. It
 * picks the separator with getComma and labels each score through UIResourceUtil.
 */
package net.peldenex.momiji.app.ui.util

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momijicore.contracts.HasObjectionableContent
import net.peldenex.momijicore.utils.EnvironmentUtils
import kotlin.math.ceil
import kotlin.math.floor

class TextUtils {
    companion object {
        /**
         * Splits on the ASCII space, Constants.zenkakuSpace and Constants.nonBreakingSpace and
         * drops the empty pieces that runs of separators leave, so "Foo  Bar" becomes "foo bar";
         * other whitespace such as tabs is removed only at the ends by trim.
         */
        fun getNaturalSearchQuery(originalText: String): String {
            if (originalText.isEmpty()) {
                return ""
            }
            val sb = StringBuilder()
            for (item in originalText.split(" ", Constants.zenkakuSpace, Constants.nonBreakingSpace)) {
                if (item.isEmpty()) {
                    continue
                }
                sb.append(' ')
                sb.append(item)
            }
            if (sb.isNotEmpty()) {
                // Each piece was prefixed with a space, so only the first one is removed; if every
                // piece was empty nothing was appended and the builder stays empty.
                sb.deleteCharAt(0)
            }
            return sb.toString().trim().lowercase()
        }

        /**
         * Divides by 1024 while the quotient stays at least 0.5, so values move up a unit early:
         * 512 gives 0.5 KiB, 100 stays "100 B", 0 gives "0 B", and 1024 gives exactly 1, printed
         * "1 KiB".
         */
        fun getNaturalStorageSpaceText(originalNumber: ULong): String {
            val units = listOf("", "B", "KiB", "MiB", "GiB", "TiB", "PiB")
            var result = originalNumber.toDouble()
            // Starts at 1 because units[0] is the empty string; each division moves one unit up.
            var count = 1
            while (true) {
                val newResult = result / 1024.0
                if (newResult < 0.5) {
                    break
                }
                result = newResult
                count++
            }
            // Equal floor and ceil mean a whole number, printed without decimals; fractions go
            // through AppProperties.format with 4.
            if (floor(result) == ceil(result)) {
                return "${result.toULong()} ${units[count]}"
            }
            return "${net.peldenex.momiji.app.properties.AppProperties.format(result,4)} ${units[count]}"
        }

        /**
         * Returns how language is abbreviated when writing in inLanguageCode; null if either code
         * is neither English nor Japanese.
         */
        fun getLanguageShorthand(language: String, inLanguageCode: String): String? {
            if (inLanguageCode == net.peldenex.momijicore.extra.Constants.languageEnglish) {
                return when (language) {
                    net.peldenex.momijicore.extra.Constants.languageEnglish -> "EN"
                    net.peldenex.momijicore.extra.Constants.languageJapanese -> "JA"
                    else -> null
                }
            } else if (inLanguageCode == net.peldenex.momijicore.extra.Constants.languageJapanese) {
                return when (language) {
                    net.peldenex.momijicore.extra.Constants.languageEnglish -> "英"
                    net.peldenex.momijicore.extra.Constants.languageJapanese -> "和"
                    else -> null
                }
            }
            return null
        }

        /**
         * Returns a code point for appendCodePoint: the ideographic comma U+3001 for Japanese, the
         * ASCII comma otherwise.
         */
        fun getComma(languageCode: String): Int {
            return if (languageCode == net.peldenex.momijicore.extra.Constants.languageJapanese) {
                0x3001
            } else {
                0x2C
            }
        }

        fun getObjectionableContentSummary(result: HasObjectionableContent): String {
            try {
                // Keys missing from this map are skipped even when their score is high.
                val keyToLabelMap: Map<String, String?> = mapOf(
                    Pair(Constants.objectionableContentKeyDiscrimination, "objectionable-content-discrimination-label"),
                    Pair(Constants.objectionableContentKeyNarcotics, "objectionable-content-narcotics-label"),
                    Pair(Constants.objectionableContentKeyProfanity, "objectionable-content-profanity-label"),
                    Pair(Constants.objectionableContentKeySexual, "objectionable-content-sexual-label"),
                    Pair(Constants.objectionableContentKeySubstanceUse, "objectionable-content-substance-use-label"),
                    Pair(Constants.objectionableContentKeyViolence, "objectionable-content-violence-label")
                )
                val preferredLocale = LocaleManager.getPreferredLocale()
                val actionableLanguageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)
                val comma = getComma(actionableLanguageCode)
                var hasEntries = false
                val sb = StringBuilder()
                val oc = result.getObjectionableContent(actionableLanguageCode)
                // Sorting the keys keeps the listed order stable whatever order the map returns.
                for (key in oc.keys.sorted()) {
                    val value = (oc.getOrDefault(key, 0.0) as Number).toDouble()
                    // Any score above -1 counts as present, which later separates "nothing
                    // significant" from "no scores at all".
                    if (value > -1.0) {
                        hasEntries = true
                    }
                    // Scores below 0.1 are not listed.
                    if (value < 0.1) {
                        continue
                    }
                    val label = keyToLabelMap.getOrDefault(key, null) ?: continue
                    val labelText = UIResourceUtil.getLocalizedText(label, preferredLocale, key)
                    sb.append(labelText)
                    sb.append(": ")
                    sb.append(AppProperties.format(value,1))
                    sb.appendCodePoint(comma)
                    sb.append(" ")
                }
                // Removes the space and comma left by the last entry, then appends " ?", so a
                // single listed score reads label, colon, formatted score and " ?".
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.lastIndex)
                    sb.deleteCharAt(sb.lastIndex)
                    sb.append(" ?")
                } else if (hasEntries) {
                    val labelText = UIResourceUtil.getLocalizedText("objectionable-content-none-label", preferredLocale, "None")
                    sb.append(labelText)
                } else {
                    sb.append("--")
                }

                return sb.toString()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return "???"
        }
    }
}
