/*
 * Adapts AppProperties to the update-preferences data source and delegate contracts. The getters
 * read settings from properties loaded once at construction, and the delegate side records when a
 * manifest file was processed. Most getters pass values through unchanged. The check frequency is
 * multiplied by the seconds in a day, so a stored day count is returned in seconds.
 */
package net.peldenex.momiji.app.processing

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.services.MomijiUpdateService
import net.peldenex.momijicore.contracts.UpdatePreferencesDataSource
import net.peldenex.momijicore.contracts.UpdatePreferencesDelegate

class UpdateProcessor: UpdatePreferencesDataSource, UpdatePreferencesDelegate {
    private val appProperties: AppProperties
    private val momijiUpdateService: MomijiUpdateService

    init {
        this.appProperties = AppProperties.lazyLoadProperties()

        this.momijiUpdateService = MomijiUpdateService.getSharedService()
    }

    override fun isAutoCheckForUpdatesEnabled(): Boolean {
        return appProperties.getAutoCheckForUpdates()
    }

    override fun getAutoUpdateCheckFrequency(): Double? {
        // For example, a stored frequency of 2 gives 172800.0.
        return appProperties.getUpdateCheckFrequency() * 86400.toDouble()
    }

    override fun getPreviousUpdateCheckTimestamp(): Double? {
        return appProperties.getPreviousUpdateCheckTimestamp()
    }

    override fun isAutoApplyIndexUpdatesEnabled(): Boolean {
        return appProperties.getAutoApplyIndexUpdates()
    }

    override fun isNotifyRegardingPendingIndexUpdatesEnabled(): Boolean {
        return appProperties.getNotifyRegardingPendingIndexUpdates()
    }

    override fun isShareIndexEvenWhenNotDownloadingEnabled(): Boolean {
        return appProperties.getShareIndexEvenWhenNotDownloading()
    }

    override fun getShareIndexCapToLimit(): Int {
        return appProperties.getShareIndexCapToLimit()
    }

    override fun didProcessManifestFile() {
        // This is seconds since the epoch as a Double that keeps the milliseconds, so 1500 ms
        // gives 1.5.
        val now = System.currentTimeMillis() / 1000.toDouble()
        // The saved value is what getPreviousUpdateCheckTimestamp returns on the next query.
        appProperties.setPreviousUpdateCheckTimestamp(now)
    }

    override fun didProcessUpdateFile(url: String) {
        val now = System.currentTimeMillis() / 1000.toDouble()
    }
}
