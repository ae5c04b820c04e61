/*
 * Declares a source of search result ids to hide, and of the hidden results.
 */
package net.peldenex.momijicore.processing.search.contracts

interface HideSearchResultIdDataSource {
    fun getSearchResultIdsToHide(): Set<String>
    fun getHiddenSearchResults(): Map<String, Any>
}
