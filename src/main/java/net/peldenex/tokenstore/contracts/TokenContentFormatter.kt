package net.peldenex.tokenstore.contracts

/**
 * User of the library can implement this and pass as parameter whenever search is performed.
 * During searching it will be used to show search results in expected formatting.
 *
 */
interface TokenContentFormatter {

    /**
     * Called with a token's viewContent and returns the text to show in search results; formatting
     * is left wholly to the implementation.
     */
    fun format(viewContent: String): String
}
