package net.peldenex.tokenstore.contracts

/**
 * User of the library can implement this interface as a part of his big picture single Factory which has
 * nested Factories. Then instance of this gets passed to the tokenStore library during initialization procedure.
 * Encoding number (Int) is used at the interface boundary while nested factory manipulates other enum/whatever.
 */
interface TokenStringCodecFactory {

    /**
     * Null means no encoder or decoder exists for that encoding number, so callers must handle a
     * missing codec.
     */
    fun getEncoder(forEncoding: Int): TokenStringEncoder?
    fun getDecoder(forEncoding: Int): TokenStringDecoder?
}
