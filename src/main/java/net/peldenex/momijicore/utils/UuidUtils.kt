package net.peldenex.momijicore.utils

import java.nio.ByteBuffer
import java.util.UUID

class UuidUtils {
    companion object {
        /**
         * Turns a UUID string into its 16 bytes, most significant bits first, the form stored in
         * blob columns. Null gives null; text that is not a UUID throws IllegalArgumentException.
         */
        fun getAsByteArray(uuid: String?): ByteArray? {
            if (uuid == null) {
                return null
            }

            val parsed = UUID.fromString(uuid)
            val buffer = ByteBuffer.allocate(16)
            // ByteBuffer is big-endian by default, so the 16 bytes follow the hex digits of the
            // text in order.
            buffer.putLong(parsed.mostSignificantBits)
            buffer.putLong(parsed.leastSignificantBits)
            return buffer.array()
        }

        /**
         * Inverse of getAsByteArray: 16 bytes give the lower-case 36-character UUID string. Null
         * gives null; any other length throws IllegalArgumentException.
         */
        fun getAsString(bytes: ByteArray?): String? {
            if (bytes == null) {
                return null
            }
            require(bytes.size == 16) { "A UUID needs 16 bytes, got ${bytes.size}." }

            val buffer = ByteBuffer.wrap(bytes)
            val mostSignificantBits = buffer.getLong()
            val leastSignificantBits = buffer.getLong()
            // UUID.toString gives lower-case hex in 8-4-4-4-12 groups, which is the inverse of
            // fromString above.
            return UUID(mostSignificantBits, leastSignificantBits).toString()
        }
    }
}
