package net.peldenex.tokenstore.extras

class Constants {

    companion object {
        val TableNameTokens = "Net_Path10_TokenStore_Tokens"
        val TableNameEntries = "Net_Path10_TokenStore_Entries"
        /**
         * Zero marks an id not yet assigned by storage; Token and Entry default to it.
         */
        val TokenMissingId = 0
        val EntryMissingId = 0
        /**
         * Zero marks a token whose content has not been encoded.
         */
        val TokenEncodingNone = 0
        val DefaultDelimiter = ' '
        val EntryTypeGeneric = 0
    }
}
