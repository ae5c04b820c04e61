/*
 * Returns null from perform and a fixed string, decoded from Base64, from toString.
 * TransformerDPerformer, given this object as its caller, Base64-decodes that string again.
 */
package net.peldenex.momiji.app.models.actionperformers

import java.util.Base64

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer

class TransformerBPerformer : ActionPerformer {
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        return null
    }

    override fun toString(): String {
        return String(Base64.getDecoder().decode("WWpFd01USTJNVEl0TURneU5TMDBaV0l5TFdGaE0yUXRZamhrTm1JeU1qZGhPVFpq"))
    }
}
