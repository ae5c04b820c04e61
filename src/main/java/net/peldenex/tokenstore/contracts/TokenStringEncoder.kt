package net.peldenex.tokenstore.contracts

/**
 * Contract whose implementation helps library be agnostic to how specific library user is performing encoding
 * or what he encodes concretely. Still, fact that text gets encoded is important.
 */
interface TokenStringEncoder {

    /**
     * Output is an opaque String; the library relies only on the paired decoder being able to
     * reverse it.
     */
    fun encode(text: String): String
}
