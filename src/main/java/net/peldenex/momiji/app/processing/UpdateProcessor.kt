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
        return appProperties.autoCheckForUpdates
    }

    override fun getAutoUpdateCheckFrequency(): Double? {
        // updateCheckFrequency is in days and is turned into seconds: 2 days gives 172800.0.
        return appProperties.updateCheckFrequency * 86400.toDouble()
    }

    override fun getPreviousUpdateCheckTimestamp(): Double? {
        return appProperties.previousUpdateCheckTimestamp
    }

    override fun isAutoApplyIndexUpdatesEnabled(): Boolean {
        return appProperties.autoApplyIndexUpdates
    }

    override fun isNotifyRegardingPendingIndexUpdatesEnabled(): Boolean {
        return appProperties.notifyRegardingPendingIndexUpdates
    }

    override fun isShareIndexEvenWhenNotDownloadingEnabled(): Boolean {
        return appProperties.shareIndexEvenWhenNotDownloading
    }

    override fun getShareIndexCapToLimit(): Int {
        return appProperties.shareIndexCapToLimit
    }

    override fun didProcessManifestFile() {
        // The timestamp is in seconds with a fractional part, in line with the seconds-based check
        // frequency.
        val now = System.currentTimeMillis() / 1000.toDouble()
        appProperties.previousUpdateCheckTimestamp = now
    }

    override fun didProcessUpdateFile(url: String) {
        val now = System.currentTimeMillis() / 1000.toDouble()
    }
}
