/*
 * Returns the caller's toString, Base64-decoded, as a String. It ignores the inputs and callback.
 */
package net.peldenex.momiji.app.models.actionperformers

import java.util.Base64

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer

class TransformerDPerformer : ActionPerformer {
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        // A caller string that is not valid Base64 throws IllegalArgumentException.
        return String(Base64.getDecoder().decode(caller?.toString() ?: ""))
    }
}
