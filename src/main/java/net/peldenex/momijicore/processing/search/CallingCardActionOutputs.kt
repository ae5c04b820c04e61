package net.peldenex.momijicore.processing.search

import net.peldenex.genericactions.ActionOutputs
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.search.Search

/**
 * The caller argument is ignored. get always returns the map with keys "callingCard" and "search",
 * and either may be null.
 */
class CallingCardActionOutputs(
    val callingCard: CallingCard?,
    val search: Search?
) : ActionOutputs {
    override fun get(caller: Any?): Any {
        return mapOf(
            Pair("callingCard", callingCard),
            Pair("search", search),
        )
    }
}
