/*
 * Produces lowercase hex SHA-512 digests, either of a string or of a resource's bytes combined
 * with their CRC32 value; both methods return null when any step throws.
 */
package net.peldenex.momijicore.utils

import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32

class EncryptionUtils {
    companion object {
        fun getHashOf(original: String) : String? {
            try {
                // Kotlin's toByteArray defaults to UTF-8, so equal strings give equal hashes on
                // every platform.
                val bytes = original.toByteArray()
                val digest = MessageDigest.getInstance("SHA-512")
                val encodedhash = digest.digest(bytes)

                val hexString = StringBuilder(2 * encodedhash.size)

                for (i in encodedhash.indices) {
                    // Masking with 0xff maps the signed byte into 0..255, and a leading zero pads
                    // single-digit values, so each byte takes two characters and the 64-byte
                    // digest becomes 128 characters.
                    val hex = Integer.toHexString(0xff and encodedhash[i].toInt())
                    if(hex.length == 1) {
                        hexString.append('0')
                    }
                    hexString.append(hex)
                }

                return hexString.toString()
            } catch (ex: Exception) {
                // IGNORED
            }

            return null
        }

        fun getHashedChecksumOfResource(path: String) : String? {
            try {
                // Prefer a classpath resource, fall back to a file on disk
                val data = this::class.java.classLoader.getResourceAsStream(path)?.readBytes() ?: File(path).readBytes()
                val crc32 = CRC32()
                crc32.update(data, 0, data.size)
                val cross = crc32.value

                val digest = MessageDigest.getInstance("SHA-512")
                // The digest covers the decimal text of the CRC32 value followed by the data, so
                // the result differs from getHashOf applied to the same content.
                digest.update(cross.toString().toByteArray())
                val encodedhash = digest.digest(data)

                val hexString = StringBuilder(2 * encodedhash.size)

                for (i in encodedhash.indices) {
                    val hex = Integer.toHexString(0xff and encodedhash[i].toInt())
                    if(hex.length == 1) {
                        hexString.append('0')
                    }
                    hexString.append(hex)
                }

                return hexString.toString()
            } catch (ex: Exception) {
                // IGNORED
            }

            return null
        }
    }
}
