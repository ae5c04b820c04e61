/*
 * Turns a URL string into tokens: the first token joins the scheme and host, and each later token
 * is one non-empty path segment, kept in order.
 */
package net.peldenex.momijicore.tokenization

class UrlTokenizer {
    companion object {
        fun tokenize(url: String) : List<String> {
            val protocolAndRemaining = url.split("://")

            val remaining = protocolAndRemaining.last()
            val remainingComponents = remaining.split("/")

            if (remainingComponents.size < 1) {
                throw IllegalArgumentException("url is missing a domain.")
            }

            val fff = protocolAndRemaining.first().split(" ")
            val protocol = fff.last()

            val protocolAndDomain = StringBuilder()
            protocolAndDomain.append(protocol)
            protocolAndDomain.append("://")

            val tokens = ArrayList<String>()
            var processedDomain = false
            for (component in remainingComponents) {
                if (!processedDomain) {
                    protocolAndDomain.append(component)
                    processedDomain = true
                    continue
                }

                // Empty segments from doubled or trailing slashes are dropped.
                if (component.isNotEmpty()) {
                    tokens.add(component)
                }
            }

            tokens.add(0, protocolAndDomain.toString())

            return tokens
        }
    }
}
