package net.peldenex.tokenstore.models

import net.peldenex.tokenstore.extras.Constants
import net.peldenex.tokenstore.extras.EntryId

/**
 * Data class equality compares id, type, tokens and delimiter, and token comparison goes through
 * Token's hash-based equals.
 */
data class Entry(
    val id: EntryId = Constants.EntryMissingId,
    val type: Int = Constants.EntryTypeGeneric,
    val tokens: List<Token>,
    val delimiter: Char? = Constants.DefaultDelimiter,
)
