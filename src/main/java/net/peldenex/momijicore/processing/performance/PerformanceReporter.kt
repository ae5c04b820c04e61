/*
 * Exposes a static report that calls reportCumulativeProfileDurations with null and evictLabel set
 * to true.
 */
package net.peldenex.momijicore.processing.performance

import net.peldenex.profiler.reportCumulativeProfileDurations

class PerformanceReporter {
    companion object {
        fun report() {
            reportCumulativeProfileDurations(null, evictLabel = true)
        }
    }
}
