/*
 * Data-class equality compares tokens through Token.equals, which ignores token ids; only tokens
 * has no default.
 */
package net.peldenex.tokenstore.models

import net.peldenex.tokenstore.extras.Constants
import net.peldenex.tokenstore.extras.EntryId

data class Entry(
    val id: EntryId = Constants.entryMissingId,
    val type: Int = Constants.entryTypeGeneric,
    val tokens: List<Token>,
    val delimiter: Char? = Constants.defaultDelimiter,
)
