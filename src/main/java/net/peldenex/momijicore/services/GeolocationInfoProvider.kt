/*
 * Nullable current position, its fix time and a geofence distance.
 */
package net.peldenex.momijicore.services

interface GeolocationInfoProvider {
    val latitude: Double?
    val longitude: Double?
    val locationDeterminationTimestamp: Double?
    val geofenceDistance: Double?
}
