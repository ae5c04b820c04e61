/*
 * Lowers the ranking contribution of results whose titles mostly consist of the searched texts. It
 * gathers the distinct values of positive leaf conditions from the search condition tree and
 * removes them case-insensitively from each non-empty title. It then adds the weight scaled by the
 * smallest remaining share of any title. Searches without a condition or without positive texts
 * add nothing.
 */
package net.peldenex.momijicore.processing.sorting

import java.util.TreeSet
import kotlin.math.max
import kotlin.math.min

import net.peldenex.momijicore.models.search.Search
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionOperation

class NameOverlapSortAspectRule(weight:Double) : SortAspectRule(weight) {
    override fun execute(search:Search) {
        val rootCondition = search.searchCondition ?: return
        val positiveConditionTexts = getUniquePositiveConditionTexts(rootCondition)

        if (positiveConditionTexts.isEmpty()) {
            return
        }

        val allResults = search.getResults()

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            for (result in results) {
                // Stays 1.0, the full weight, when a result has no non-empty title.
                var leastPenalizingScore = 1.0

                for (title in result.titles.values) {
                    if (title.isEmpty()) {
                        continue
                    }

                    var actionableTitle = title

                    for (text in positiveConditionTexts) {
                        // Example: removing "tower" from "Tokyo Tower" leaves "Tokyo ", 6 of 11
                        // characters, so the score is about 0.55.
                        actionableTitle = actionableTitle.replace(text, "", true)
                    }

                    // Share of the title left over once the searched texts are removed
                    val sizeChange = actionableTitle.length.toDouble() / title.length
                    val score = max(min(sizeChange, 1.0), 0.0)
                    if (score < leastPenalizingScore) {
                        leastPenalizingScore = score
                    }
                }
                result.addToRanking(leastPenalizingScore * weight)
            }
        }
    }

    private fun getUniquePositiveConditionTexts(cnd:Condition):Set<String> {
        val result: TreeSet<String> = TreeSet<String>()

        assemblePositiveConditionTexts(cnd, result)

        return result
    }

    private fun assemblePositiveConditionTexts(cnd:Condition, result:TreeSet<String>) {
        // Only leaves contribute; a node with children is descended and its own operation and
        // value are ignored.
        if (cnd.children.isNotEmpty()) {
            for (child in cnd.children) {
                assemblePositiveConditionTexts(child, result)
            }
        } else if (cnd.operation == ConditionOperation.True) {
            if (cnd.value != null) result.add(cnd.value!!)
        }
        return
    }

}
