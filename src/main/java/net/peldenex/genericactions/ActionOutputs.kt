/*
 * Declares an untyped output value, read through get with an optional caller.
 */
package net.peldenex.genericactions

interface ActionOutputs {

    fun get(caller: Any?=null):Any?
}
