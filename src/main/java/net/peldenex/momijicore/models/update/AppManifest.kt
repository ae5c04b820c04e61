/*
 * Holds app update metadata: certificate fields plus per-OS entries, keyed by OS name in a sorted
 * map.
 */
package net.peldenex.momijicore.models.update

import java.util.TreeMap

class AppManifest {
    class OsEntry(
        val osName: String,
        val version: String,
        val releaseTimestamp: Double,
        val fileSize: UInt,
        val paths: List<String>,
        val md5Checksum: String,
        val sha1Checksum: String
    )

    var certificateUrl: String = ""
    var certificateMd5: String = ""
    var certificateSha1: String = ""

    private val oses = TreeMap<String, OsEntry>()

    /**
     * Adding the same osName again replaces the earlier entry.
     */
    fun addOs(osName: String, osEntry: OsEntry) {
        this.oses[osName] = osEntry
    }

    /**
     * Returns null for an OS never added.
     */
    fun getOs(osName: String) = this.oses[osName]
}
