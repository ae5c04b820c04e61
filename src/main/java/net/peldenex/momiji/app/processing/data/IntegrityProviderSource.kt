/*
 * Performs an action whose input is a map. When the value under that map's first key is a known
 * identifier, it returns the matching stored text decrypted with DecryptionStringTransformer. The
 * key is the hashed checksum of a bundled resource and the salt is Constants.koshou, so the result
 * depends on that resource's content.
 */
package net.peldenex.momiji.app.processing.data

import java.util.Base64

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.utils.EncryptionUtils

class IntegrityProviderSource: ActionPerformer {
    private val actMap = mapOf("be594adc-a69d-42a3-b1ad-c621e5e2f367" to "rLY3r6ClkqT3bh3vE/iz/rfaSGsMVfJPutNR+l1sqFd+UzLpuIZUBW4brjH2ucZsdcb19gEHXQSnMTiH",
                                "c31c16f6-0924-4893-9bd8-73e03d0e771d" to "prwulb6jzqTge3UAB7A7H/mk5TVrgMlsNiU=",)
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        inputs?.get(this)?.let {
            if (it is Map<*, *>) {
                // A missing or non-map input, an empty map or an unknown identifier all end in
                // null.
                if (it.isEmpty()) return null
                actMap.get(it[it.keys.first()] as? String)?.let{
                    val resource = String(Base64.getDecoder().decode("aWNvbnMvcGF0aDEwLWljb24uc3Zn"))
                    val key = EncryptionUtils.getHashedChecksumOfResource(resource) ?: ""
                    return CodePointString(DecryptionStringTransformer(key, Constants.koshou).transform(it))
                }

            }
        }
        return null
    }
}
