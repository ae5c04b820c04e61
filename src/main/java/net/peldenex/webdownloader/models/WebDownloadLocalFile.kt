/*
 * Tracks one file's download and validation progress as lists of byte-range blocks that workers
 * append to. Each add clears the matching cached percentage. The percent getters then recompute it
 * on the next read by summing block sizes and dividing by fileSize. The add methods, the lazy
 * calculators and the downloadedBlocks getter all synchronize on the same instance, so a cache
 * reset and a recompute never interleave. Completion is a separate one-way flag that the block
 * lists never set.
 */
package net.peldenex.webdownloader.models

import net.peldenex.webdownloader.contracts.LocalFile

/**
 * fileSize is mutable, and it is the denominator for both percentages.
 */
class WebDownloadLocalFile(
    override val filename: String,
    override var fileSize: ULong
)
    : LocalFile
{

    // Blocks are kept in the order added, with no check for duplicates or overlap, so adding the
    // same block twice counts its bytes twice.
    private var downloadedBlockList: ArrayList<Pair<ULong, ULong>> = ArrayList()
    private var validatedBlockList: ArrayList<Pair<ULong, ULong>> = ArrayList()
    // Null means stale: the lazy calculators fill these and the add methods clear them.
    private var cachedPercentDownloaded: Double? = null
    private var cachedPercentValidated: Double? = null

    // A copy taken under the lock, since parallel workers add blocks while others read them.
    val downloadedBlocks: List<Pair<ULong, ULong>>
        get() = synchronized(this) { ArrayList(this.downloadedBlockList) }

    val validatedBlocks: List<Pair<ULong, ULong>>
        get() = this.validatedBlockList

    // Appends the block and invalidates the cache under one lock, so the next percentDownloaded
    // read recomputes from the updated list.
    @Synchronized
    fun addDownloadedBlock(block: Pair<ULong, ULong>){
        downloadedBlockList.add(block)
        this.cachedPercentDownloaded = null
    }

    @Synchronized
    fun addValidatedBlock(block: Pair<ULong, ULong>){
        validatedBlockList.add(block)
        this.cachedPercentValidated = null
    }

    // Starts false, and only setComplete changes it, always to true; nothing sets it back.
    override var isComplete = false
        private set

    fun setComplete(){
        this.isComplete = true
    }

    override val downloadedBlockCount: UInt
        get() {

            val result: UInt = this.downloadedBlockList.count().toUInt()

            return result
        }

    // Sums second minus first over a clone of the list. For blocks (0, 100) and (100, 250) the
    // result is 100 + 150 = 250 bytes.
    override val downloadedByteCount: ULong
        get() {

            var result: ULong = 0UL

            @Suppress("UNCHECKED_CAST")
            val copyOfBlocks = downloadedBlockList.clone() as List<Pair<ULong, ULong>>

            copyOfBlocks.forEach { block ->
                val blockSize: ULong = block.second - block.first
                result += blockSize
            }

            return result
        }

    override val validatedBlockCount: UInt
        get() {

            val result: UInt = this.validatedBlockList.count().toUInt()

            return result
        }

    // Same summation as downloadedByteCount, applied to the validated list.
    override val validatedByteCount: ULong
        get() {

            var result: ULong = 0UL

            @Suppress("UNCHECKED_CAST")
            val copyOfBlocks = validatedBlockList.clone() as List<Pair<ULong, ULong>>

            copyOfBlocks.forEach { block ->
                val blockSize: ULong = block.second - block.first
                result += blockSize
            }


            return result
        }


    override val percentDownloaded: Double
        get() {
            val result = lazyCalculatePercentDownloaded()
            return result
        }


    override val percentValidated: Double
        get() {
            val result = lazyCalculatePercentValidated()
            return result
        }

    // The ratio is computed once and cached until addDownloadedBlock clears it. It is clamped to
    // 0.0..1.0, so 1200 counted bytes against a 1000-byte file reports 1.0 rather than 1.2.
    @Synchronized
    private fun lazyCalculatePercentDownloaded(): Double {
        if (this.cachedPercentDownloaded == null) {
            // Example: 250 downloaded bytes of a 1000-byte file give 0.25.
            val intermediate: Double = this.downloadedByteCount.toDouble() / this.fileSize.toDouble()
            this.cachedPercentDownloaded = Math.max(Math.min(intermediate, 1.0), 0.0)
        }

        return this.cachedPercentDownloaded!!
    }

    @Synchronized
    private fun lazyCalculatePercentValidated(): Double {
        if (this.cachedPercentValidated == null) {
            val intermediate: Double = this.validatedByteCount.toDouble() / this.fileSize.toDouble()
            this.cachedPercentValidated = Math.max(Math.min(intermediate, 1.0), 0.0)
        }

        return this.cachedPercentValidated!!
    }

}
