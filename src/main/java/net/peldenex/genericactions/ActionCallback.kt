/*
 * Declares a callback whose caller and outputs both default to null.
 */
package net.peldenex.genericactions

interface ActionCallback {

    fun didPerform(caller: Any?=null, outputs: ActionOutputs?=null)
}
