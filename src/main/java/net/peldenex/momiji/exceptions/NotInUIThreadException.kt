/*
 * Signals a UI-thread requirement as an IllegalStateException subtype, with no message.
 */
package net.peldenex.momiji.exceptions

class NotInUIThreadException : IllegalStateException() {

}
