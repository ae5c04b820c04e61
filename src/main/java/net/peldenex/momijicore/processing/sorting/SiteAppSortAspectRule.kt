/*
 * Adds the full weight to every result except those under SiteSearch and AppSearch, which receive
 * nothing from this rule.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.search.Search

class SiteAppSortAspectRule(weight:Double) : SortAspectRule(weight) {
    override fun execute(search:Search) {
        val allResults = search.getResults()

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            // Skipped by type alone; the results' own fields are never checked.
            if (resultType == ResultType.SiteSearch) continue
            if (resultType == ResultType.AppSearch) continue

            for (result in results) {
                result.addToRanking(1.0 * weight)
            }
        }
    }
}
