/*
 * Multiplies heat-map entries in place: range edges by a heat factor and entries strictly between
 * them by a cool factor, or a single entry through heat.
 */
package net.peldenex.rakuda.utils

class HeatMapUtils {
    companion object {
        fun heatEdgesAndCoolCoreOf(
            heatMap: ArrayList<Double>,
            leftEdgeIndex: Int,
            rightEdgeIndex: Int,
            heatFactor: Double,
            coolFactor: Double
        ) {
            for (i in (leftEdgeIndex + 1)..<rightEdgeIndex) {
                heatMap[i] = heatMap[i] * coolFactor
            }
            heatMap[leftEdgeIndex] = heatMap[leftEdgeIndex] * heatFactor
            // A right edge past the last index is skipped, so a range may end at the map's size.
            if (rightEdgeIndex <= heatMap.lastIndex) {
                heatMap[rightEdgeIndex] = heatMap[rightEdgeIndex] * heatFactor
            }
        }

        fun heat(heatMap: ArrayList<Double>, index: Int, heatFactor: Double) {
            heatMap[index] = heatMap[index] * heatFactor
        }
    }
}
