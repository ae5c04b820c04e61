package net.peldenex.tokenstore.models

import net.peldenex.tokenstore.extras.EntryId

/**
 * Entry in plain text form: entry id, type, the whole text as a single String and its delimiter.
 */
class TextEntry(
    val entryId: EntryId,
    val type: Int,
    val text: String,
    val delimiter: Char?
) {

    override fun toString(): String {
        return "<TextEntry id: " + entryId + "  text: " + text + " delim: " + delimiter + ">"
    }
}
