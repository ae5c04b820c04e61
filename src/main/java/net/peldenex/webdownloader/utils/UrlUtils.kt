/*
 * Joins a remote parent path and a filename into one string, adding a slash only when neither side
 * already has one.
 */
package net.peldenex.webdownloader.utils

class UrlUtils {
    companion object {

        fun getUrl(remoteParentPath: String,
                           filename: String): String {

            val url = StringBuilder()

            url.append(remoteParentPath)

            // For example, "dir" and "a.txt" give "dir/a.txt", while "dir/" and "/a.txt" give
            // "dir//a.txt".
            if (!remoteParentPath.endsWith('/') && !filename.startsWith('/')) {
                url.append('/')
            }
            url.append(filename)

            return url.toString()

        }

    }
}
