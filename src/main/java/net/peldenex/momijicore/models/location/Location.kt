/*
 * Models a stored place with titles keyed by string, tags, a position, a license id and
 * timestamps, and sorts places by uuid alone.
 */
package net.peldenex.momijicore.models.location

import java.util.UUID

class Location(
    val uuid: UUID,
    val titles: Map<String, String>,
    val tags: List<String>,
    val latitude: Double,
    val longitude: Double,
    val licenseId: Int,
    var firstAddedTimestamp: Int,
    var lastModifiedTimestamp: Int,
    var removedTimestamp: Int,
    var isAssociatedToCallingCard: Boolean = false
) : Comparable<Location> {

    /**
     * Prints the uuid, titles, tags and position only; the license, timestamps and calling-card
     * flag are left out.
     */
    override fun toString(): String {
        val sb = java.lang.StringBuilder()
        sb.append("<Location ")
        sb.append("<uuid: ")
        sb.append(this.uuid)
        sb.append("  titles: ")
        sb.append(this.titles)
        sb.append("  tags: ")
        sb.append(this.tags)
        sb.append("  lat: " + this.latitude + ", lon: " + this.longitude)
        sb.append(">")
        return sb.toString()
    }

    /**
     * Ordering uses UUID.compareTo alone, so two places with the same uuid compare as equal
     * whatever their other fields hold.
     */
    override fun compareTo(other: net.peldenex.momijicore.models.location.Location): Int {
        val result = uuid.compareTo(other.uuid)
        return result
    }
}
