package net.peldenex.urlsanitizer

import net.peldenex.urlsanitizer.extras.Constants

class UrlSanitizer {

    companion object {

        fun sanitize(url: String): String {
            val parameterRelatedChars = charArrayOf(Constants.Pound, Constants.QuestionMark)

            // The cut point is the first '?' or '#', so a path such as "/a=b" is kept whole.
            val index = url.indexOfAny(parameterRelatedChars)

            // Strings with neither character are returned unchanged.
            if (index == -1) {
                // no parameters, return original string
                return url
            }

            // everything up until first parameter
            val upUntilParameters = url.substring(0, index)

            // Query and fragment are taken as written, so kept pairs and the fragment keep their
            // percent-encoding, and text that URI would reject is still sanitized.
            val fragment = url.substringAfter(Constants.Pound, "")
            val query = url.substringBefore(Constants.Pound).substringAfter(Constants.QuestionMark, "")

            // Returns only the text before the cut point, with no trailing '?' or '#'.
            if (fragment.isEmpty() && query.isEmpty()) {
                // no query or fragment, return everything before the parameters
                return upUntilParameters
            }

            // begin rebuilding the parameter string by first splitting by '&' then
            // parsing each key value pair splitting by '='
            val keyValuePairs = query.split(Constants.Ampersand)
            val sb = StringBuilder().apply {
                append(upUntilParameters)
            }
            // Decides whether the next kept pair is preceded by '?' or '&', so the result never
            // starts its query with '&'.
            var isFirstParamToInclude = true

            for (keyValuePair in keyValuePairs) {

                // Split at the first '=' only, so a value such as "b=c" in "a=b=c" is kept whole.
                val keyAndValue = keyValuePair.split(Constants.Equals, limit = 2)

                when (keyAndValue.size) {
                    1 -> {
                        // key without value

                        val key = keyAndValue.first()

                        // An empty key comes from "&&", a leading or trailing '&', or a pair like
                        // "=x"; none is kept.
                        if (key.isEmpty()) {
                            // empty string, skip
                            continue
                        }

                        // Matching is case-insensitive: "UTM_Source" is removed like "utm_source".
                        // The key keeps its original case when kept.
                        if (Constants.RecognizedQueryParameters.contains(key.lowercase())) {
                            // matched unwanted parameter
                            continue
                        }

                        if (isFirstParamToInclude) {
                            sb.append(Constants.QuestionMark)
                            isFirstParamToInclude = false
                        } else {
                            sb.append(Constants.Ampersand)
                        }
                        sb.append(key)
                    }

                    2 -> {
                        // key and value

                        val key = keyAndValue.first()

                        if (key.isEmpty()) {
                            // empty string, skip
                            continue
                        }

                        if (Constants.RecognizedQueryParameters.contains(key.lowercase())) {
                            // matched unwanted parameter
                            continue
                        }

                        if (isFirstParamToInclude) {
                            sb.append(Constants.QuestionMark)
                            isFirstParamToInclude = false
                        } else {
                            sb.append(Constants.Ampersand)
                        }

                        // For a two-part split, last() is the text after the single '='; it may be
                        // empty, as in "k=", which is kept as "k=".
                        val value = keyAndValue.last()

                        sb.append(key)
                            .append(Constants.Equals)
                            .append(value)
                    }

                    else -> {
                        continue
                    }
                }
            }

            // The fragment is appended after the rebuilt query, so an original '#' that came
            // before '?' still ends up last.
            if (fragment.isNotEmpty()) {
                // fragment not empty

                if (!Constants.RecognizedFragmentParameters.contains(fragment.lowercase())) {
                    // fragment not a tracking parameter, keep
                    sb.append(Constants.Pound)
                        .append(fragment)
                }
            }

            return sb.toString()
        }
    }
}
