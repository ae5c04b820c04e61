/*
 * Runs a GCM-mode Cipher. Key and data come from the map that the inputs return under "v1" and
 * "v2". The IV, transformation and cipher mode come from the constructor map under "v3" to "v5".
 * Any failure, whether a missing entry, a wrong type or a bad parameter, yields null instead of an
 * exception.
 */
package net.peldenex.momiji.app.models.actionperformers

import java.security.spec.AlgorithmParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.models.data.CodePointString

class TransformerCPerformer(private val map: Map<String, Any>) : ActionPerformer {
    override fun perform(
        caller: Any?,
        inputs: ActionInputs?,
        callback: ActionCallback?
    ): Any? {
        return try {
            val m = inputs!!.get(this) as Map<Any, Any>
            val c = m["v1"] as SecretKeySpec?
            val d = m["v2"] as ByteArray?
            val iv = (map["v3"] as CodePointString?)!!.value.toByteArray()
            val algo = (map["v4"] as CodePointString?)!!.value
            // Must be a Cipher mode constant, for example 2 for Cipher.DECRYPT_MODE.
            val mode = (map["v5"] as CodePointString?)!!.value.toInt()
            // Uses a 128-bit authentication tag. The IV is the string's bytes in the platform
            // default charset.
            val gcmParameterSpec: AlgorithmParameterSpec = GCMParameterSpec(128, iv)
            val ecipher = Cipher.getInstance(algo)
            ecipher.init(mode, c, gcmParameterSpec)
            // When decrypting, a failed tag check throws AEADBadTagException, and that also
            // becomes null.
            ecipher.doFinal(d)
        } catch (e: Exception) {
            null
        }
    }
}
