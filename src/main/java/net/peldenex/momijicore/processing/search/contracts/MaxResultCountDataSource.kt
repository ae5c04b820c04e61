/*
 * Declares a data source that supplies the maximum result count as an Int.
 */
package net.peldenex.momijicore.processing.search.contracts

interface MaxResultCountDataSource {
    fun getMaxResultCount(): Int
}
