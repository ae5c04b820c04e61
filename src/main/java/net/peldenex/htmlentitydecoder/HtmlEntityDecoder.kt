package net.peldenex.htmlentitydecoder

import net.peldenex.htmlentitydecoder.extras.Constants

class HtmlEntityDecoder {
    companion object {
        /**
         * Replaces named entities such as "&lt;" with their characters. For example, "a &lt; b &x;
         * c" becomes "a < b &x; c". Unknown entities and text after an '&' with no later ';' are
         * copied unchanged.
         */
        fun decode(input: String): String {
            val result = StringBuilder()
            // Starting at -1 lets the first search cover the string from its beginning.
            var index = -1
            var previousIndex = 0
            while (true) {
                index = input.indexOf('&', index, false)
                if (index < 0) {
                    break
                }
                val followUpSemiColonIndex = input.indexOf(';', index + 1, false)
                // An '&' with no ';' after it ends decoding. The rest of the string, from
                // previousIndex, is appended as is.
                if (followUpSemiColonIndex < 0) {
                    break
                }
                result.append(input.substring(previousIndex, index))

                // The key spans from '&' to the first ';'. In "&a&amp;", the key is "&a&amp;",
                // which is not found, so the inner "&amp;" stays undecoded.
                val candidate = StringBuilder().append(input.substring(index, followUpSemiColonIndex)).append(';')
                val replacement = Constants.HtmlEntityDecodingMap[candidate.toString()]
                if (replacement != null) {
                    result.append(replacement)
                } else {
                    result.append(candidate)
                }
                previousIndex = followUpSemiColonIndex + 1
                // The next search starts at the ';', which cannot match '&'. Text that a
                // replacement produces is never scanned again, so "&amp;lt;" becomes "&lt;", not
                // "<".
                index = followUpSemiColonIndex
            }
            result.append(input.substring(previousIndex))
            return result.toString()
        }
    }
}
