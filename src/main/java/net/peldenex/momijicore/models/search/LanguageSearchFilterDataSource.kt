/*
 * Supplies the set of languages that a language search filter includes.
 */
package net.peldenex.momijicore.models.search

interface LanguageSearchFilterDataSource {

    fun getIncludedLanguages(): Set<String>
}
