/*
 * Supplies the token store with codecs by encoding id, and supports only
 * Constants.upDown8Encoding. For that id, getEncoder gives an Up8Encoder and getDecoder gives a
 * Down8Decoder; any other id gives null. Each codec is created on first request and then reused by
 * this factory instance.
 */
package net.peldenex.momijicore.services

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.services.codecs.Down8Decoder
import net.peldenex.momijicore.services.codecs.Up8Encoder
import net.peldenex.tokenstore.contracts.TokenStringCodecFactory
import net.peldenex.tokenstore.contracts.TokenStringDecoder
import net.peldenex.tokenstore.contracts.TokenStringEncoder

class MomijiTokenStringCodecFactory() : TokenStringCodecFactory {
    /**
     * Null until the first matching getEncoder or getDecoder call; the lazy getters fill them.
     */
    private var up8Encoder: Up8Encoder? = null
    private var down8Decoder: Down8Decoder? = null

    private fun lazyGetUp8Encoder() : TokenStringEncoder {
        if (this.up8Encoder == null) {
            this.up8Encoder = Up8Encoder()
        }
        return this.up8Encoder!!
    }


    private fun lazyGetDown8Decoder() : TokenStringDecoder {
        if (this.down8Decoder == null) {
            this.down8Decoder = Down8Decoder()
        }
        return this.down8Decoder!!
    }


    override fun getEncoder(forEncoding: Int): TokenStringEncoder? {
        if (forEncoding == Constants.upDown8Encoding) {
            return lazyGetUp8Encoder()
        }
        // Unsupported ids get null rather than an exception.
        return null
    }

    override fun getDecoder(forEncoding: Int): TokenStringDecoder? {
        if (forEncoding == Constants.upDown8Encoding) {
            return lazyGetDown8Decoder()
        }
        return null
    }
}
