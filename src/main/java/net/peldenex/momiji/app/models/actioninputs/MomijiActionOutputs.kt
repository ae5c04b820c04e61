/*
 * ActionOutputs counterpart of MomijiActionInputs. The optional map's entries are copied into a
 * TreeMap, which get hands to every caller.
 */
package net.peldenex.momiji.app.models.actioninputs

import java.util.TreeMap

import net.peldenex.genericactions.ActionOutputs

class MomijiActionOutputs(map: Map<String, Any>? = null): ActionOutputs {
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
