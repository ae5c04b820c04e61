/*
 * Raises every code point of the text by 8; Down8Decoder reverses it.
 */
package net.peldenex.momijicore.services.codecs

import net.peldenex.tokenstore.contracts.TokenStringEncoder

class Up8Encoder : TokenStringEncoder {
    override fun encode(text: String): String {
        return buildString {
            // Example: "A" (65) becomes "I" (73).
            text.codePoints().forEach { cp ->
                appendCodePoint(cp + 8)
            }
        }
    }
}
