/*
 * Adds the full weight to each result that has no title in the configured language, English by
 * default; results with such a title get nothing.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.search.Search

class PreferredLanguageSortAspectRule(weight:Double) : SortAspectRule(weight) {
    private var languageCode  = SupportedLanguages.English.languageCode

    fun setLanguageCode(languageCode:String) {
        this.languageCode = languageCode
    }

    override fun execute(search:Search) {
        val allResults = search.getResults()

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            for (result in results) {
                val languageCodes = result.titles.keys

                // Needs an exact match between languageCode and a key of the titles map.
                if (languageCodes.contains(languageCode)) continue

                result.addToRanking(1.0 * weight)
            }
        }
    }
}
