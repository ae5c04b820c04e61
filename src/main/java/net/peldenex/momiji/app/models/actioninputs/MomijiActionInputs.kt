/*
 * ActionInputs backed by a TreeMap that copies the optional constructor map. get returns that same
 * map to any caller.
 */
package net.peldenex.momiji.app.models.actioninputs

import java.util.TreeMap

import net.peldenex.genericactions.ActionInputs

open class MomijiActionInputs(map: Map<String, Any>? = null) :
    ActionInputs {
    protected val map = TreeMap<String, Any>()

    init {
        if (map != null) {
            this.map.putAll(map)
        }
    }

    override fun get(caller: Any?): Any? {
        return map
    }
}
