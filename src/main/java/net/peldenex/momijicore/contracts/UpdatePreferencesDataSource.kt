package net.peldenex.momijicore.contracts

/**
 * Read-only update settings; the nullable frequency and previous timestamp mean unset.
 */
interface UpdatePreferencesDataSource {
    fun isAutoCheckForUpdatesEnabled(): Boolean
    fun getAutoUpdateCheckFrequency(): Double?
    fun getPreviousUpdateCheckTimestamp(): Double?
    fun isAutoApplyIndexUpdatesEnabled(): Boolean
    fun isNotifyRegardingPendingIndexUpdatesEnabled(): Boolean
    /**
     * Works together with shareIndexCapToLimit, which caps the index size shared when not
     * downloading.
     */
    fun isShareIndexEvenWhenNotDownloadingEnabled(): Boolean

    /**
     * Put a cap on the index size shared by this application even when
     * not performing downloads. This applies to bootstrap cases
     * where this application itself has installed fresh with no index files to read from.
     * Thus, it's also restricted to only share an index <= this limit when not downloading any
     * updates itself.
     *
     * @return the cap on the size limit shared by this application even when
     * not in download mode
     */
    fun getShareIndexCapToLimit(): Int
}
