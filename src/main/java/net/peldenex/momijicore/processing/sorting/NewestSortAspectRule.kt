package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.utils.DateTimeUtils

class NewestSortAspectRule(weight:Double) : SortAspectRule(weight) {
    override fun execute(search:Search) {
        val currentTimeSecondStamp:Double = System.currentTimeMillis() / 1000.0
        val allResults = search.getResults()
        // Starts at now, so the smallest timestamp found gives the oldest age, the divisor below.
        var oldestTimeSecondStamp = currentTimeSecondStamp

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue

            for (result in results) {
                var timeStamp = DateTimeUtils.getSecondPrecisionTimestamp(result.firstAddedTimestamp)
                // Values below 1 count as absent, so the last-modified time is used instead.
                if (timeStamp < 1) {
                    timeStamp = DateTimeUtils.getSecondPrecisionTimestamp(result.lastModifiedTimestamp)
                }

                if (timeStamp < oldestTimeSecondStamp) {
                    oldestTimeSecondStamp = timeStamp
                }
            }
        }

        for (resultType in allResults.keys) {
            val results = allResults[resultType] ?: continue
            for (result in results) {
                var timeStamp = DateTimeUtils.getSecondPrecisionTimestamp(result.firstAddedTimestamp)
                if (timeStamp < 1) {
                    timeStamp = DateTimeUtils.getSecondPrecisionTimestamp(result.lastModifiedTimestamp)
                }

                val age:Double = currentTimeSecondStamp - timeStamp
                // The age as a share of the oldest age (at least a second), so the oldest result gets
                // the full weight and the newest nearly none.
                result.addToRanking((age / (currentTimeSecondStamp - oldestTimeSecondStamp).coerceAtLeast(1.0)) * weight)
            }
        }
    }
}
