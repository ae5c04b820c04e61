/*
 * Opens a URI in the desktop's browser without blocking the caller. Browsing support is checked
 * once and cached. When browsing is supported, the launch is handed to the shared background pool.
 * For general-browser requests, getSafeUri first rebuilds the URI with each part encoded
 * separately. The Boolean result only says whether a launch was scheduled.
 */
package net.peldenex.momiji.utils

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

import kotlin.text.Charsets

class BrowserUtils {
    companion object {
        /**
         * A null value means browsing support has not been checked yet; lazyAssignCanBrowse fills
         * it on first use.
         */
        private var canBrowse: Boolean? = null

        private fun lazyAssignCanBrowse(): Boolean {
            if (canBrowse == null) {
                // The && short-circuits, so getDesktop is only called when isDesktopSupported is
                // true.
                canBrowse = Desktop.isDesktopSupported() && Desktop
                        .getDesktop()
                        .isSupported(Desktop.Action.BROWSE)
            }
            return canBrowse!!
        }

        fun openInBackground(uri: URI, forGeneralBrowser: Boolean = false): Boolean {
            if (!lazyAssignCanBrowse()) return false
            // browse runs on a pool thread, so its outcome never reaches this method's return
            // value.
            executeInBackground { launchBrowserInBackground(uri, forGeneralBrowser) }
            return true
        }

        private fun launchBrowserInBackground(uri: URI, forGeneralBrowser: Boolean) {
            if (forGeneralBrowser) {
                val safeUri = getSafeUri(uri)
                Desktop.getDesktop().browse(safeUri)
            } else {
                Desktop.getDesktop().browse(uri)
            }
        }

        /**
         * Rebuilds the URI with host, each path segment, each query key and value, and the
         * fragment URL-encoded separately; for example "/a b//c" becomes "/a%20b/c", since
         * spaces in path segments are written as "%20" and empty segments are dropped.
         */
        private fun getSafeUri(uri: URI): URI {
            val sb = StringBuilder()

            sb.append(uri.scheme).append("://")
                    .append(URLEncoder.encode(uri.host, Charsets.UTF_8))

            // URI.port is -1 when no port is given, so only an explicit port is written.
            if (uri.port > 0)
                sb.append(':').append(uri.port)

            if (!uri.path.isNullOrEmpty()) {
                // Splitting "/a/" gives empty parts at both ends, so a trailing slash is dropped
                // along with repeated slashes.
                for (pathComponent in uri.path.split('/')) {
                    if (pathComponent.isEmpty()) continue
                    sb.append('/')
                            .append(URLEncoder.encode(pathComponent, Charsets.UTF_8).replace("+", "%20"))
                }
            }

            if (!uri.query.isNullOrEmpty()) {
                sb.append('?')
                // For example, "a=1&b" yields "a=1&" and then "b&", which is trimmed to "a=1&b"
                // below.
                uri.query.split('&').forEach { kv ->
                    val splits = kv.split('=')

                    // An entry with two equals signs, such as "x=1=2", splits into three parts and
                    // is skipped.
                    when (splits.size) {
                        1 -> {
                            sb.append(URLEncoder.encode(splits.first(), Charsets.UTF_8))
                                    .append('&')
                        }
                        2 -> {
                            sb.append(URLEncoder.encode(splits.first(), Charsets.UTF_8))
                                    .append('=')
                                    .append(URLEncoder.encode(splits.last(), Charsets.UTF_8))
                                    .append('&')
                        }
                        else -> {
                            // ignore junk data
                        }
                    }
                }

                // Every kept entry ends with '&'. If all entries were skipped, a bare '?' remains
                // instead.
                if (sb.endsWith('&')) {
                    sb.deleteCharAt(sb.lastIndex)
                }
            }

            if (!uri.fragment.isNullOrEmpty()) {
                sb.append('#').append(URLEncoder.encode(uri.fragment, Charsets.UTF_8))
            }
            // The URI constructor throws URISyntaxException if the rebuilt text does not parse.
            return URI(sb.toString())
        }
    }
}
