/*
 * A map target: UUID key, names by language code, and URLs built from a LocationResult.
 */
package net.peldenex.momijicore.services

import java.util.UUID

import net.peldenex.momijicore.models.results.LocationResult

interface MapOpener {
    val uuid: UUID
    val firstAddedTimestamp: Double
    val names: Map<String, String>
    val currentLocationUrl: String
    fun getUrlToOpen(locationResult: LocationResult): String
    fun getDonationUrl(): String?
}
