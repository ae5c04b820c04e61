/*
 * Identifies tags by id alone: equals compares hash codes, which are the id, ignoring both texts.
 */
package net.peldenex.momijicore.models.tags

open class Tag(
    val id: Int,
    val originalText: String,
    val formattedText: String? = null
) {
    override fun hashCode(): Int = this.id

    override fun equals(other: Any?): Boolean {
        if (other is Tag) {
            return this.hashCode() == other.hashCode()
        }
        return false
    }
}
