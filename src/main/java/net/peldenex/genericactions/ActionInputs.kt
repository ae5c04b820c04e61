/*
 * Declares an untyped input value, read through get with an optional caller.
 */
package net.peldenex.genericactions

interface ActionInputs {

    fun get(caller: Any?=null):Any?
}
