/*
 * Table names plus defaults that Entry and Token use in their constructors.
 */
package net.peldenex.tokenstore.extras

class Constants {

    companion object {
        val tableNameTokens = "Net_Path10_TokenStore_Tokens"
        val tableNameEntries = "Net_Path10_TokenStore_Entries"
        /**
         * Default id for an Entry or Token with none assigned.
         */
        val tokenMissingId = 0
        val entryMissingId = 0
        val tokenEncodingNone = 0
        val defaultDelimiter = ' '
        val entryTypeGeneric = 0
    }
}
