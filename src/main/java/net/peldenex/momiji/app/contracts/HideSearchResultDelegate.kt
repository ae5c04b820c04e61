/*
 * Callback contract: add takes a whole Result, remove only its uuid string.
 */
package net.peldenex.momiji.app.contracts

import net.peldenex.momijicore.models.results.Result

interface HideSearchResultDelegate {
    fun add(result: Result)
    fun remove(uuid: String)
}
