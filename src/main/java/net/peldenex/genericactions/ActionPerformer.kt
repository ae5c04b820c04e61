/*
 * Declares an operation; every parameter defaults to null, so perform() needs no arguments.
 */
package net.peldenex.genericactions

interface ActionPerformer {

    fun perform(caller: Any?=null, inputs: ActionInputs?=null, callback: ActionCallback?=null):Any?
}
