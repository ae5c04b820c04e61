package net.peldenex.momijicore.contracts

/**
 * These callbacks help one make computations regarding
 * curated (non-deleted) data as well as how much it relates
 * to the amount of junk data (deleted or soon to be deleted).
 */
interface CuratedEntryDensityListener {
    /**
     * Notifies the delegate about the amount of curated data (entry count)
     * obtained from a single iterate call made with a flag set to skip over
     * (and not track) deleted items.
     *
     * Knowing the time it takes to navigate counts in this scenario helps one know
     * which state the historyDB is in. If tough or average to navigate then this could
     * leads to thoughts of cleansing old, deleted, entries.
     *
     * @param entryCount how many valid entries were counted.
     * though not tracked, these entries still had to be iterated over.
     *
     * @param elapsedDurationSincePreviousTime how much time has passed since a previous date
     * representing the start of a time range. In truth, this needn't
     * represent the point at which a search term was searched for in a previous
     * search (this is usually wrong). So treat it as just another time to iterate
     * through, nothing more
     * @param tokenStoreDbSize how large is the token/index db
     * @param curatedDbSize how large is the historydb
     */
    fun didObserve(
        entryCount: Int,
        elapsedDurationSincePreviousTime: Double,
        tokenStoreDbSize: Long,
        curatedDbSize: Long
    )
}
