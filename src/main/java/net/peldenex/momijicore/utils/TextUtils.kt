package net.peldenex.momijicore.utils

import java.nio.charset.StandardCharsets

class TextUtils {
    companion object {
        /**
         * Picks from a map of language code to text the text for languageCode. Without one, the
         * first non-empty text in the map's iteration order is used, and with none at all an
         * empty string.
         */
        fun getPreferredText(texts: Map<*, *>?, languageCode: String?): String {
            if (texts == null) {
                return ""
            }

            val preferred = texts[languageCode]
            // Non-String or empty values are passed over, both here and in the fallback loop.
            if (preferred is String && preferred.isNotEmpty()) {
                return preferred
            }

            for (text in texts.values) {
                if (text is String && text.isNotEmpty()) {
                    return text
                }
            }
            return ""
        }

        /**
         * Percent-encodes the UTF-8 bytes of text for use in URLs and mailto links. Only the
         * unreserved characters A-Z, a-z, 0-9, "-", ".", "_" and "~" stay as they are, so a space
         * becomes "%20" (never "+") and a newline "%0A".
         */
        fun percentEscape(text: String): String {
            val hexDigits = "0123456789ABCDEF"
            val result = StringBuilder()
            for (byte in text.toByteArray(StandardCharsets.UTF_8)) {
                // "and 0xff" turns the signed byte into 0..255, so every byte of a multi-byte
                // character is escaped as itself. For example, "é" is C3 A9 and becomes "%C3%A9".
                val value = byte.toInt() and 0xff
                val c = value.toChar()
                val isUnreserved = (c in 'A'..'Z') || (c in 'a'..'z') || (c in '0'..'9') ||
                        c == '-' || c == '.' || c == '_' || c == '~'
                if (isUnreserved) {
                    result.append(c)
                } else {
                    result.append('%')
                    // The high nibble comes first, so the byte 0x0A gives "%0A".
                    result.append(hexDigits[value shr 4])
                    result.append(hexDigits[value and 0x0f])
                }
            }
            return result.toString()
        }
    }
}
