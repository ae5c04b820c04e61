/*
 * An IllegalStateException whose fixed message, held in the companion object, tells the user to
 * download Momiji again.
 */
package net.peldenex.momiji.app.models.exceptions

class TamperingException : IllegalStateException(message) {
    companion object {
        private val message = "Momiji may have been tampered with.  Please download Momiji anew from https://www.vendor.example/momiji/"
    }
}
