/*
 * Holds a latitude and longitude box given by its four edges.
 */
package net.peldenex.momijicore.models.location

class CoordinateBoundary(
    val northMostLatitude: Double,
    val southMostLatitude: Double,
    val westMostLongitude: Double,
    val eastMostLongitude: Double,
) {
}
