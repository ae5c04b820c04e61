/*
 * Maps kinds of token entry to integer codes read through type; Generic's code comes from the
 * token store's constants.
 */
package net.peldenex.momijicore.models.data

import net.peldenex.tokenstore.extras.Constants

enum class TokenEntryTypes(type: Int)
{
    Generic(Constants.entryTypeGeneric),
    Title(1),
    Url(2),
    Tag(3),
    Paragraph(4);

    private val _type: Int

    init
    {
        this._type = type
    }

    val type: Int get()
    {
        return this._type
    }
}
