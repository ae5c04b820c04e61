/*
 * Turns a location result into an OpenStreetMap URL with a marker at its coordinates, and supplies
 * the fixed identity, names, donation link and start page MapOpener requires.
 */
package net.peldenex.momijicore.services.sites

import java.util.UUID

import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.services.MapOpener
import net.peldenex.profiler.format

class OpenStreetMapOpener : MapOpener{
    override fun getUrlToOpen(locationResult: LocationResult): String {
        val lat = locationResult.latitude.format(7)
        val lon = locationResult.longitude.format(7)
        // mlat/mlon place the marker; the #map fragment centers the view on the same point at zoom
        // 17.
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon"
    }
    override val uuid: UUID get() = UUID.fromString("97f1184f-8677-4f86-b84c-5c92f93927ce")
    override val firstAddedTimestamp: Double get() = 1771898586.0
    override fun getDonationUrl(): String? = "https://supporting.openstreetmap.org/donate/"
    /**
     * Both languages use the same brand name.
     */
    override val names: Map<String, String> get() = mapOf(
        SupportedLanguages.English.languageCode to "OpenStreetMap",
        SupportedLanguages.Japanese.languageCode to "OpenStreetMap"
    )
    override val currentLocationUrl: String get() = "https://www.openstreetmap.org/"
}
