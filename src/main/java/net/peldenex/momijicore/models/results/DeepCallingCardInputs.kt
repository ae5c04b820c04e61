/*
 * Carries a calling card uuid string to the loader action, returning it to any caller.
 */
package net.peldenex.momijicore.models.results

import net.peldenex.genericactions.ActionInputs

class DeepCallingCardInputs(private val uuid:String): ActionInputs {
    override fun get(caller: Any?): Any? {
        return uuid
    }

    override fun toString(): String {
        return ""
    }
}
