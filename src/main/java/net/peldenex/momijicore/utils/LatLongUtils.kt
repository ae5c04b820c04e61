package net.peldenex.momijicore.utils

import java.util.Locale

import net.peldenex.momijicore.models.location.CoordinateBoundary

class LatLongUtils {
    companion object {
        /**
         * Mean earth radius in meters.
         */
        private const val EarthRadiusInMeters = 6371008.8

        private val NumberPattern = Regex("[-+]?\\d+(\\.\\d+)?")

        /**
         * Great-circle (haversine) distance in meters between two points given in degrees.
         */
        fun getDistanceBetween(
            fromLatitude: Double,
            fromLongitude: Double,
            toLatitude: Double,
            toLongitude: Double
        ): Double {
            val fromLatitudeRadians = Math.toRadians(fromLatitude)
            val toLatitudeRadians = Math.toRadians(toLatitude)
            val latitudeDelta = Math.toRadians(toLatitude - fromLatitude)
            val longitudeDelta = Math.toRadians(toLongitude - fromLongitude)

            val sinHalfLatitude = Math.sin(latitudeDelta / 2.0)
            val sinHalfLongitude = Math.sin(longitudeDelta / 2.0)
            val a = sinHalfLatitude * sinHalfLatitude +
                    Math.cos(fromLatitudeRadians) * Math.cos(toLatitudeRadians) * sinHalfLongitude * sinHalfLongitude
            // max(0, 1 - a) stops a rounding of a just above 1 from making sqrt return NaN.
            val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0, 1.0 - a)))
            return EarthRadiusInMeters * c
        }

        /**
         * The latitude/longitude boxes that together cover the circle of the given radius in
         * meters around a point. Usually one box; two when the circle crosses the 180th
         * meridian, one on each side. When the circle reaches a pole the box spans all
         * longitudes.
         */
        fun getCoordinateBoundaries(
            latitude: Double,
            longitude: Double,
            distance: Double
        ): List<CoordinateBoundary> {
            // A negative distance counts as zero, which gives a box of a single point.
            val angularDistance = Math.max(0.0, distance) / EarthRadiusInMeters
            val latitudeRadians = Math.toRadians(latitude)
            val northRadians = latitudeRadians + angularDistance
            val southRadians = latitudeRadians - angularDistance

            // A circle that reaches a pole wraps around it, so every longitude lies inside. The
            // latitudes are clamped to ±90.
            if (northRadians >= Math.PI / 2.0 || southRadians <= -Math.PI / 2.0) {
                val north = Math.min(90.0, Math.toDegrees(northRadians))
                val south = Math.max(-90.0, Math.toDegrees(southRadians))
                return listOf(CoordinateBoundary(north, south, -180.0, 180.0))
            }

            val north = Math.toDegrees(northRadians)
            val south = Math.toDegrees(southRadians)
            // Widest longitude offset of the circle. It lies a little poleward of the centre, so
            // it is larger than the offset at the centre's own latitude.
            val longitudeDelta = Math.toDegrees(
                Math.asin(Math.min(1.0, Math.sin(angularDistance) / Math.cos(latitudeRadians)))
            )
            val west = longitude - longitudeDelta
            val east = longitude + longitudeDelta

            // The box crosses the 180th meridian and is split in two. For example, longitude -179
            // with a delta of 3 gives 178...180 and -180...-176.
            return if (west < -180.0) {
                listOf(
                    CoordinateBoundary(north, south, west + 360.0, 180.0),
                    CoordinateBoundary(north, south, -180.0, east)
                )
            } else if (east > 180.0) {
                listOf(
                    CoordinateBoundary(north, south, west, 180.0),
                    CoordinateBoundary(north, south, -180.0, east - 360.0)
                )
            } else {
                listOf(CoordinateBoundary(north, south, west, east))
            }
        }

        /**
         * Reads a latitude from user text and gives it back with 7 decimals and a "." separator,
         * limited to -90...90, so the result always parses with toDouble. Text with no number
         * gives null.
         */
        fun getConformantLatitude(text: String): String? {
            // Out-of-range values are clamped, so "95" gives "90.0000000".
            val latitude = (parseCoordinate(text) ?: return null).coerceIn(-90.0, 90.0)
            return formatCoordinate(latitude)
        }

        /**
         * Like getConformantLatitude, but a longitude outside -180...180 is wrapped around the
         * globe, so 190 becomes -170.
         */
        fun getConformantLongitude(text: String): String? {
            var longitude = parseCoordinate(text) ?: return null
            if (longitude < -180.0 || longitude > 180.0) {
                // For example, 190 gives (370 % 360 + 360) % 360 - 180 = -170. The extra + 360
                // keeps % non-negative below -180, so -190 gives 170. Exactly ±180 is kept as it
                // is.
                longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
            }
            return formatCoordinate(longitude)
        }

        private fun parseCoordinate(text: String): Double? {
            // A comma is taken as the decimal separator, so "35,68" reads 35.68.
            val trimmed = text.trim().replace(',', '.')
            val direct = trimmed.toDoubleOrNull()
            if (direct != null && direct.isFinite()) {
                return direct
            }
            // Otherwise the first number in the text is used, so "35.6 N" gives 35.6. The pattern
            // has no exponent, so "1e5" gives 1.
            val found = NumberPattern.find(trimmed)?.value?.toDoubleOrNull()
            if (found != null && found.isFinite()) {
                return found
            }
            return null
        }

        private fun formatCoordinate(value: Double): String {
            // Locale.ROOT keeps the "." decimal separator whatever the user's locale.
            return String.format(Locale.ROOT, "%.7f", value)
        }
    }
}
