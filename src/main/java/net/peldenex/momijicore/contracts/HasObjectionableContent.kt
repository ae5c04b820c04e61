/*
 * Supplies, for a language code, a map from strings to Double values.
 */
package net.peldenex.momijicore.contracts

interface HasObjectionableContent {
    fun getObjectionableContent(languageCode: String): Map<String, Double>
}
