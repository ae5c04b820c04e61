/*
 * Shared IndexLocationDataSource that holds no state of its own and answers each request by asking
 * the lazily loaded application properties for the index location.
 */
package net.peldenex.momiji.app.services

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.contracts.IndexLocationDataSource

class MomijiIndexLocationDataSource : IndexLocationDataSource {

    companion object {

        private val sharedInstance = MomijiIndexLocationDataSource()

        fun getSharedDataSource(): MomijiIndexLocationDataSource {
            return sharedInstance
        }
    }

    override fun getIndexLocation(): String? {
        val appProperties = AppProperties.lazyLoadProperties()
        return appProperties.getIndexLocation()
    }

}
