/*
 * An IllegalStateException that always carries a fixed message asking the user to download the app
 * again.
 */
package net.peldenex.momijicore.models.exceptions

class TamperingException() : IllegalStateException(basicMessage)
{
    companion object {
        private val basicMessage = "MomijiCore may have been tampered with.  Please download Momiji anew from https://www.example-vendor.example/downloads/"
    }
}
