/*
 * Contract for one share target: an id, an optional icon name, a localized label and a share
 * action.
 */
package net.peldenex.momijicore.processing.sharing

import net.peldenex.momijicore.models.results.Result

interface Sharer {
    fun getNameFor(result: Result, languageCode: String): String
    val uuid: String
    val iconResourceName: String?
    fun doShareActionFor(result: Result, languageCode: String)
}
