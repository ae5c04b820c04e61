/*
 * Decrypts Base64 text with AES in GCM mode using a 128-bit tag and the salt bytes as the GCM
 * parameter. The key string is digested into a SecretKeySpec on first use and cached, while each
 * transform call builds a new Cipher.
 */
package net.peldenex.momiji.app.processing.data

import java.security.MessageDigest
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.StringTransformer
import net.peldenex.momijicore.models.data.CodePointString

class DecryptionStringTransformer(key: String, salt: String): StringTransformer {
    // Initialization
    private var encryptionKey = CodePointString("")
    private val salt: ByteArray
    private var aesKey: SecretKeySpec? = null
    init {
        encryptionKey = CodePointString(key)
        this.salt = salt.toByteArray()
    }

    /**
     * Digests the key text with the algorithm at Constants.algorithmConstants[1] and wraps the
     * digest as a key for the algorithm at index 0. Later calls reuse the cached spec.
     */
    private fun lazyInitAesKey(): SecretKeySpec {
        if(aesKey == null) {
            val sha256 = MessageDigest.getInstance(Constants.algorithmConstants[1])
            val keyBytes = sha256.digest(encryptionKey.value.toByteArray())
            aesKey = SecretKeySpec(keyBytes, Constants.algorithmConstants[0])
        }
        return aesKey!!
    }

    override fun transform(encoded: String): String {
        val aesKey = lazyInitAesKey()
        val gcmSpec = GCMParameterSpec(128, salt) // 128-bit tag length
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmSpec)
        // Decrypt the data
        val decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encoded))
        val result = String(decryptedBytes)
        return result
    }
}
