/*
 * Action inputs, with an always-empty map, that are handed out only to an AppEventProcessor or
 * AppIntegrityManager caller. Any other caller, including null, gets null.
 */
package net.peldenex.momiji.app.models.actioninputs

import net.peldenex.momiji.app.processing.AppEventProcessor
import net.peldenex.momiji.app.processing.AppIntegrityManager

class MomijiAppStartActionInputs: MomijiActionInputs() {
    override fun get(caller: Any?): Any? {
        if (caller is AppEventProcessor || caller is AppIntegrityManager) {
            return map
        }

        return null
    }
}
