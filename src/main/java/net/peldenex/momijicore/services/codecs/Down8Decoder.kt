/*
 * Undoes Up8Encoder by lowering every code point by 8.
 */
package net.peldenex.momijicore.services.codecs

import net.peldenex.tokenstore.contracts.TokenStringDecoder

class Down8Decoder : TokenStringDecoder {
    override fun decode(text: String): String {
        return buildString {
            // Iterates code points, so surrogate pairs shift as one character.
            text.codePoints().forEach { cp ->
                appendCodePoint(cp - 8)
            }
        }
    }
}
