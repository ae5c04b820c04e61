/*
 * Runs two performers in sequence and returns the second one's result. The first is given inputs
 * that yield a string built from hashed and transformed constants. Its result is paired with the
 * caller's own input under "v1" and "v2", the keys TransformerCPerformer reads as key and data,
 * and passed to the second performer. A null performerA or a null first result ends the chain
 * early with null.
 */
package net.peldenex.momiji.app.models.actionperformers

import java.util.Base64

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.actioninputs.MomijiActionInputs
import net.peldenex.momiji.app.processing.data.DecryptionStringTransformer
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.utils.EncryptionUtils

class MomijiActionPerformer(private val performerA: Any?, private val performerB: Any?) :
    ActionPerformer {

    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {

        // These inputs ignore their caller and rebuild hash on each get call.
        val ai = object : ActionInputs {
            override fun get(caller: Any?): Any {
                return hash
            }

        }
        val res =
            (performerA as ActionPerformer?)?.perform(this, ai, null) ?: return null
        // Missing inputs, or a null value from them, fall back to an empty byte array.
        val res2 = inputs?.get(this) ?: byteArrayOf()
        return (performerB as ActionPerformer?)?.let {
            it.perform(this, MomijiActionInputs(mapOf("v1" to res, "v2" to res2)), null)
        }
    }

    /**
     * Recomputed on each access. The Base64 constant is decoded and hashed, with an empty string
     * used if no hash comes back. That hash and Constants.shio configure a transformer for both
     * encoded strings. The two checksums are concatenated in that order.
     */
    private val hash: CodePointString
        get() {
            val d =
                "VGhlIGdyZWF0ZXN0IHRyZWFzdXJlcyBvZiBhbGwsIE1pc3RlciBMYW5kLCBhcmUgYSBzb3VuZCBtaW5kIGFuZCBhIGZ1bGwgYmVsbHku"
            val e =
                EncryptionUtils.getHashOf(String(Base64.getDecoder().decode(d))) ?: ""
            return CodePointString(
                EncryptionUtils.getHashedChecksumOfResource(
                    (DecryptionStringTransformer(
                        e,
                        Constants.shio
                    )
                        .transform("xPNQ0hpQp45Lu2VsVbUlsij6ZhX7xwKKXMF1U0jJjOBKjhuAQQ=="))
                ) +
                        EncryptionUtils.getHashedChecksumOfResource(
                            (DecryptionStringTransformer(
                                e,
                                Constants.shio
                            )
                                .transform("wflc2QcMssFLqyCJTklgYpcdc3EyPx6gh/LK"))
                        )
            )
        }

    override fun toString(): String {
        return "<MomijiActionPerformer>"
    }

}
