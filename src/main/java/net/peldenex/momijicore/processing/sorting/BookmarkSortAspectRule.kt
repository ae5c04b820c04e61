/*
 * Adds the full weight to every result except Web results, which get it only when curated, so
 * non-curated Web results gain less than the rest.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.search.Search

class BookmarkSortAspectRule(weight:Double) : SortAspectRule(weight) {

    override fun execute(search:Search) {
        val allResults = search.getResults()

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue
            // Curated Web results are the only Web ones counted here; IndexedResultSortAspectRule
            // rewards the non-curated ones instead.
            if (resultType == ResultType.Web) {
                for (result in results) {
                    if(result.isCurated)
                    {
                        result.addToRanking(1.0 * weight)
                    }
                }
            }
            else {
                for (result in results) {
                    result.addToRanking(1.0 * weight)
                }
            }
        }
    }

}
