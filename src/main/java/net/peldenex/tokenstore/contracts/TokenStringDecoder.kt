package net.peldenex.tokenstore.contracts

/**
 * Contract whose implementation helps library be agnostic to how specific library user is performing decoding
 * or what he decodes concretely. Still, fact that text gets decoded is important so encode -> decode chain is possible
 * provided that they are both implemented in encoder - decoder pair.
 */
interface TokenStringDecoder {

    /**
     * Expected to reverse the paired encoder's encode for the same encoding number, so encode
     * followed by decode gives back the original text.
     */
    fun decode(text: String): String
}
