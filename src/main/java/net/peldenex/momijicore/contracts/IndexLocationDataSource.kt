/*
 * Supplies an index location as a String, which may be null.
 */
package net.peldenex.momijicore.contracts

interface IndexLocationDataSource {
    fun getIndexLocation(): String?
}
