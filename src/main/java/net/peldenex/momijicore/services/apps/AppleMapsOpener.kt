package net.peldenex.momijicore.services.apps

import java.util.UUID

import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.services.MapOpener
import net.peldenex.profiler.format

class AppleMapsOpener : MapOpener {
    override val uuid: UUID
        get() {
            // Fixed value, so getMapOpener lookups find this opener by the same UUID on every run.
            return UUID.fromString("24cdb985-5fe5-47e1-87e2-dc71bcadc1aa")
        }

    override val firstAddedTimestamp: Double
        get() {
            return 1771898655.0
        }

    override val names: Map<String, String>
        get() {
            return mapOf(
                SupportedLanguages.English.languageCode to "Maps",
                SupportedLanguages.Japanese.languageCode to "マップ"
            )
        }

    override val currentLocationUrl: String
        get() {
            return "maps://maps.apple.com/"
        }

    override fun getUrlToOpen(locationResult: LocationResult): String {
        // Each coordinate goes through format(7), and the pair appears twice: once as the q
        // parameter and again as a bare query item after &.
        val lat = locationResult.latitude.format(7)
        val lon = locationResult.longitude.format(7)
        return "maps://maps.apple.com/?q=$lat,$lon&$lat,$lon"
    }

    override fun getDonationUrl(): String? {
        return null
    }
}
