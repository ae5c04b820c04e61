// Stand-in for the JUnique library (it.sauronsoftware.junique), written for this project. It
// declares only what the program uses.
package it.sauronsoftware.junique

/**
 * Thrown by JUnique.acquireLock when another process (or this one) already holds the lock for id.
 */
class AlreadyLockedException(val id: String) : Exception("Lock already held for id '$id'")
