/*
 * Single-method contract mapping a non-null string to another string.
 */
package net.peldenex.momiji.app.contracts

interface StringTransformer {
    fun transform(original: String):String
}
