package net.peldenex.momijicore.models.location

import net.peldenex.momijicore.utils.LatLongUtils

class Geofence(
    val latitude: Double,
    val longitude: Double,
    val distance: Double,
) {
    // this is set on the basis of the latitude, longitude, and distance
    val coordinateBoundaries: List<CoordinateBoundary> =
        LatLongUtils.Companion.getCoordinateBoundaries(
            latitude,
            longitude,
            distance
        )
}
