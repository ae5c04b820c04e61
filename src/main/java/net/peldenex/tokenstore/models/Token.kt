package net.peldenex.tokenstore.models

import kotlin.math.PI
import net.peldenex.tokenstore.extras.Constants
import net.peldenex.tokenstore.extras.TokenIdInt

/**
 * A token is either a content leaf or a tokenIds-branch (a composite which refers to other tokens via
 * their id).
 */
class Token(
    var id: TokenIdInt = Constants.tokenMissingId,
    val tokenIds: List<TokenIdInt>? = null,
    val delimiter: Char? = null,
    val content: String,
    val viewContent: String? = null, // Fine-tuning view part of the token
    var encoding: Int = Constants.tokenEncodingNone
): Comparable<Token> {

    /**
     * Both caches are filled on first use and never reset; this is only sound because content,
     * viewContent and tokenIds are val.
     */
    private var contentViewContentString: String? = null
    private var calculatedHashCode: Int? = null

    fun isBranch(): Boolean {
        return !this.isLeaf()
    }

    fun isLeaf(): Boolean {
        // An empty tokenIds list counts as a leaf, so a branch always has at least one child id.
        return tokenIds == null || tokenIds.isEmpty()
    }

    /**
     * Custom equals function. Relies on custom hashCode method.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Token) {
            // Equality depends on the hash, the leaf/branch kind and the content/viewContent or id
            // string; id, delimiter and encoding are ignored.
            return this.hashCode() == other.hashCode() &&
                this.isLeaf() == other.isLeaf() &&
                this.getContentViewContentString() == other.getContentViewContentString()
        } else {
            return false
        }
    }

    private fun getContentViewContentString(): String {

        if (this.contentViewContentString == null) {
            if (this.isLeaf()) {
                val sb = StringBuilder()
                sb.append(content)
                // The separator is appended even when viewContent is null, so content "ab" with
                // null viewContent gives "ab_", and viewContent "" gives the same string and the
                // same hash.
                sb.append('_')
                if (viewContent != null) {
                    sb.append(viewContent)
                }
                this.contentViewContentString = sb.toString()
            } else {
                val sb = StringBuilder()
                tokenIds?.forEach {
                    sb.append(it)
                    sb.append('_')
                }
                if (sb.isNotEmpty()) {
                    // Drops the trailing separator, so ids [4, 17] give "4_17".
                    sb.deleteAt(sb.lastIndex)
                }
                this.contentViewContentString = sb.toString()
            }
        }
        return this.contentViewContentString!!
    }

    /**
     * Whether this is branch or leaf, simply make string: for branch it is ids joined with '_', and
     * for leaf its content and viewContent joined with '_'. Other fields are ignored. Convert string in code points
     * and do some math with it.
     */
    override fun hashCode(): Int {

        if (this.calculatedHashCode == null) {
            val s = getContentViewContentString()
            // An empty string gives length 0; the loop then never runs and the hash is 0.
            val length: Double = s.length.toDouble()
            var factor: Double = PI
            var location = 1.0
            var hc = length

            s.codePoints().iterator().forEach { cpsi: Int ->
                hc += (cpsi * factor * (location / length)* 100_000_000)
                factor *= 1.111111
                location += 1
            }

            // Math.round turns the double into a Long, and toInt keeps only its low 32 bits. Sums
            // beyond the Long range would saturate in Math.round, so they are folded from their bits.
            calculatedHashCode = if (Math.abs(hc) >= Long.MAX_VALUE.toDouble()) {
                val bits = hc.toRawBits()
                (bits xor (bits ushr 32)).toInt()
            } else {
                Math.round(hc).toInt()
            }
        }
        return calculatedHashCode!!
    }

    override fun compareTo(other: Token): Int {
        // Ordering follows the hash value, which matches equals; it carries no lexical meaning.
        return this.hashCode().compareTo(other.hashCode())
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("<Token ")
        if (isBranch()) {
            // Surrogate pairs for a pictograph mark branches in log output; the one below marks
            // leaves.
            sb.append("\uD83E\uDEBE  ")
            sb.append("id: ")
            sb.append(id)
            sb.append("  tokenIds: ")
            sb.append(tokenIds)
            if (delimiter != null) {
                sb.append("  delimiter: '")
                sb.append(delimiter)
                sb.append("'")
            }
        } else {
            sb.append("\uD83C\uDF31  ")
            sb.append("id: ")
            sb.append(id)
            sb.append("  content: '")
            sb.append(content)
            sb.append("'")
            if (viewContent != null) {
                sb.append("  viewContent: '")
                sb.append(viewContent)
                sb.append("'")
            }
        }
        sb.append("  encoding: ")
        sb.append(encoding)
        sb.append('>')
        return sb.toString()
    }
}
