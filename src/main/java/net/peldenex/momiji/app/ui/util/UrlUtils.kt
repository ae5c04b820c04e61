/*
 * Shows and checks URLs parsed with java.net.URI. One helper builds an HTML label with the host in
 * bold and returns the raw string when parsing fails. The other accepts only URLs with a non-empty
 * scheme and host.
 */
package net.peldenex.momiji.app.ui.util

import java.net.URI

class UrlUtils {
    companion object {

        fun getDisplayableUrlText(url: String, query: Any?): String {
            val result = StringBuilder()
            try {
                val uri = URI(url)
                result.append("<html>")
                result.append(uri.scheme)
                result.append("://")
                result.append("")
                result.append("<b>")
                result.append(uri.host)
                result.append("</b>")
                // URI reports -1 when no port is given, so only explicit ports appear.
                if (uri.port > 0) {
                    result.append(":")
                    result.append(uri.port)
                }
                result.append(uri.path)
                // getQuery and getFragment return decoded text, so percent-escapes appear decoded
                // in the label.
                if (uri.query != null && uri.query.isNotEmpty()) {
                    result.append("?")
                    result.append(uri.query)
                }
                if (uri.fragment != null && uri.fragment.isNotEmpty()) {
                    result.append("#")
                    result.append(uri.fragment)
                }
                result.append("</html>")
            } catch (e: Exception) {
                return url
            }
            return result.toString()
        }

        /**
         * "mailto:x@y" parses but has no host, so it returns false; strings that fail to parse
         * also return false.
         */
        fun isValidUrl(url: String): Boolean {
            return try {
                val uri = URI(url)
                !(uri.scheme == null || uri.scheme.isEmpty() || uri.host == null || uri.host.isEmpty())
            } catch (e: Exception) {
                false
            }
        }
    }
}
