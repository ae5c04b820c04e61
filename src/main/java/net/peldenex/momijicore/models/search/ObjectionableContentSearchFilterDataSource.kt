/*
 * Supplies one threshold per objectionable-content category, plus whether unrated results count as
 * objectionable.
 */
package net.peldenex.momijicore.models.search

interface ObjectionableContentSearchFilterDataSource {
    fun getDiscriminationThreshold(): Double
    fun getNarcoticsThreshold(): Double
    fun getProfanityThreshold(): Double
    fun getSexualThreshold(): Double
    fun getSubstanceUseThreshold(): Double
    fun getViolenceThreshold(): Double

    fun getTreatUnratedSearchResultsAsObjectionable(): Boolean
}
