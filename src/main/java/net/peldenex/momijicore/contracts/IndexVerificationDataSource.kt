/*
 * Returns how many entries fall between two Double timestamps.
 */
package net.peldenex.momijicore.contracts

interface IndexVerificationDataSource {
    fun getEntryCountInRange(firstTimestamp: Double, secondTimestamp: Double): Int
}
