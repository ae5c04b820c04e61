/*
 * Extends Tag with an occurrence count; equality and hashing still come from Tag, so the count
 * plays no part in them.
 */
package net.peldenex.momijicore.models.tags

class CountedTag : Tag {
    val count: Int

    constructor(
        id: Int,
        originalText: String,
        formattedText: String?,
        count: Int
    ) : super(
        id, originalText, formattedText
    ) {
        this.count = count
    }

    /**
     * A null formattedText is appended as the text "null".
     */
    override fun toString(): String {
        val result = StringBuilder()
        result.append("<CountedTag tag: ")
        result.append(formattedText)
        result.append("  count: ")
        result.append(count)
        result.append(">")
        return result.toString()
    }
}
