/*
 * Builds the set of languages that searches include, from two boolean app properties that are
 * looked up again on each call.
 */
package net.peldenex.momiji.app.models

import java.util.TreeSet

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.search.LanguageSearchFilterDataSource

class MomijiLanguageSearchFilterDataSource: LanguageSearchFilterDataSource {
    override fun getIncludedLanguages(): Set<String> {
        val appProperties = AppProperties.lazyLoadProperties()
        val includeEnglish = appProperties.getIncludeEnglishResults()
        val includeJapanese = appProperties.getIncludeJapaneseResults()

        // The TreeSet keeps its entries sorted. With both flags off the set is empty, and with
        // both on it holds the English and Japanese constants.
        val result = TreeSet<String>()
        if (includeEnglish) result.add(Constants.languageEnglish)
        if (includeJapanese) result.add(Constants.languageJapanese)
        return result
    }
}
