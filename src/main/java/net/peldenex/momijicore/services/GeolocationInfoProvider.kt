package net.peldenex.momijicore.services

/**
 * Every value may be null when it is not known.
 */
interface GeolocationInfoProvider {
    fun getLatitude(): Double?
    fun getLongitude(): Double?
    fun getLocationDeterminationTimestamp(): Double?
    fun getGeofenceDistance(): Double?
}
