/*
 * Ranks Location results by how far they lie from the user and gives the full weight to other
 * results, except curated Web ones. execute first calls calculateLocationDistances, which measures
 * and stores each LocationResult's distance from the provider's position and returns the largest.
 * execute then scales each location's contribution by its distance over that largest one. Without
 * a geolocation provider, location results receive nothing.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.utils.LatLongUtils

class IndexedResultSortAspectRule(weight:Double) : SortAspectRule(weight) {
    /**
     * Stays null until setGeolocationInfoProvider is called; while null, Location results get no
     * ranking and no distances are computed.
     */
    private var geolocationInfoProvider: GeolocationInfoProvider? = null

    /**
     * Returns the largest distance in meters, or 0.0 when there is no provider, no location result
     * or no known user position.
     */
    private fun calculateLocationDistances(search:Search):Double {
        var longestDistance = 0.0

        if (geolocationInfoProvider == null) {
            return longestDistance
        }

        val allResults = search.getResults()

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            if (resultType == ResultType.Location) {

                for (result in results) {
                    if(result is LocationResult)
                    {
                        val fromLatitude = geolocationInfoProvider!!.latitude
                        val fromLongitude = geolocationInfoProvider!!.longitude
                        // Without a user position this result keeps its previous distanceFromUser
                        // and does not affect the largest distance.
                        if (fromLatitude == null || fromLongitude == null) {
                            continue
                        }
                        val toLatitude = result.latitude
                        val toLongitude = result.longitude
                        val metersDistance = LatLongUtils.getDistanceBetween(
                            fromLatitude, fromLongitude,
                            toLatitude, toLongitude
                        )
                        if (longestDistance < metersDistance) {
                            longestDistance = metersDistance
                        }
                        // Stored on the result so execute can read it back when computing the
                        // factor.
                        result.distanceFromUser = metersDistance
                    }

                }
            }
        }

        return longestDistance
    }

    override fun execute(search:Search) {
        val allResults = search.getResults()
        // Must run before the loop below, which reads the distanceFromUser values it sets.
        val longestDistance = calculateLocationDistances(search)

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            if (resultType == ResultType.Location) {
                if (geolocationInfoProvider != null) {
                    for (result in results) {
                        if(result is LocationResult)
                        {
                            // The farthest result gets the full weight and nearer ones
                            // proportionally less; at 500 m of a 2000 m maximum the factor is
                            // 0.25. When the longest distance is zero the factor is 0.
                            val factor: Double = if (longestDistance > 0.0) result.distanceFromUser / longestDistance else 0.0
                            result.addToRanking(factor * weight)
                        }
                    }
                }
            } else if (resultType == ResultType.Web) {
                for (result in results) {
                    // Mirror of BookmarkSortAspectRule: here only non-curated Web results get the
                    // weight.
                    if(!result.isCurated)
                    {
                        result.addToRanking(1.0 * weight)
                    }
                }
            }
            else {
                for (result in results) {
                    result.addToRanking(1.0 * weight)
                }
            }
        }
    }

    fun setGeolocationInfoProvider(geolocationInfoProvider: GeolocationInfoProvider?) {
        this.geolocationInfoProvider = geolocationInfoProvider
    }
}
