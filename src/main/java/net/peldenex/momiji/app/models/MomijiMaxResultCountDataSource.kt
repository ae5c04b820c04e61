/*
 * Supplies the search's maximum result count directly from app properties, which are loaded
 * through lazyLoadProperties on each call.
 */
package net.peldenex.momiji.app.models

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.processing.search.contracts.MaxResultCountDataSource

class MomijiMaxResultCountDataSource: MaxResultCountDataSource {
    override fun getMaxResultCount(): Int {
        return AppProperties.lazyLoadProperties().getMaxResultCount()
    }
}
