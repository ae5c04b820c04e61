/*
 * GeolocationInfoProvider whose nullable coordinates and geofence distance are fixed at
 * construction.
 */
package net.peldenex.momiji.app.models

import net.peldenex.momijicore.services.GeolocationInfoProvider

class MomijiGeolocationInfoProvider(override val latitude: Double?, override val longitude: Double?, override val geofenceDistance: Double?) :
    GeolocationInfoProvider {
    /**
     * Reads as 0.0 every time, whatever coordinates were given.
     */
    override val locationDeterminationTimestamp: Double
        get() {
            return 0.0
        }
}
