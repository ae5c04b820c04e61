/*
 * Orders all results, of every type together, by their preferred-language title and adds to each a
 * share of the weight that grows with its alphabetical position.
 */
package net.peldenex.momijicore.processing.sorting

import java.util.TreeMap

import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.utils.TextUtils

class AlphabeticSortAspectRule(weight:Double) : SortAspectRule(weight) {
    private var languageCode = SupportedLanguages.English.languageCode

    fun setLanguageCode(languageCode:String) {
        this.languageCode = languageCode
    }

    override fun execute(search:Search) {
        val allResults = search.getResults()
        // Sorted by natural String order; results with the same title overwrite each other, so
        // only the last one added is ranked by this rule.
        val orderedResultMap = TreeMap<String,Result>()
        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            for (result in results) {
                val titles = result.titles
                val title = TextUtils.getPreferredText(titles, languageCode)
                orderedResultMap[title] = result
            }
        }
        var index = 0
        val count = orderedResultMap.size.toDouble()
        for (title in orderedResultMap.keys) {
            // With four titles the factors are 0, 0.25, 0.5 and 0.75; an empty map skips this
            // loop, so there is no division by zero.
            val factor:Double = (index/count).toDouble()
            val result = orderedResultMap[title]!!
            result.addToRanking(factor * weight)
            index++;
        }
    }
}
