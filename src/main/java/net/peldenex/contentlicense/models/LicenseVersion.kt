package net.peldenex.contentlicense.models

/**
 * A version of up to four parts, such as 2.5 or 1.0.0.1. All parts 0 means "no version".
 * The text form drops trailing zero parts past the second, so 2.5 reads "2.5" and 4.0 reads "4.0".
 */
data class LicenseVersion(
        val a: Int = 0,
        val b: Int = 0,
        val c: Int = 0,
        val d: Int = 0
) {
    override fun toString(): String {
        // An all-zero version means "no version", so it reads as an empty string, not "0.0".
        if (a == 0 && b == 0 && c == 0 && d == 0) {
            return ""
        }
        val parts = mutableListOf(a, b, c, d)
        while (parts.size > 2 && parts.last() == 0) {
            parts.removeAt(parts.size - 1)
        }
        return parts.joinToString(".")
    }
}
