/*
 * Pairs each digest option with an id and a Java MessageDigest algorithm name.
 */
package net.peldenex.webdownloader.models

enum class MessageDigestType(val id: Int, val algorithm: String) {
    None(0, ""),
    MD5(1, "MD5"),
    Sha1(2, "SHA"),
    Sha256(3, "SHA-256"),
    Sha512(4, "SHA-512")
}
