package net.peldenex.profiler

/**
 * Receives timing results from profile() (count 1) and from reportCumulativeProfileDurations
 * (summed seconds and call count).
 */
interface ProfileEventListener {
    /**
     * Timed profile event end notification
     *   @param label name/description to identify particular profile invocation
     *   @param duration time in seconds it took to run a profile task in seconds
     *   @param invocationCount number of times a specific profile task was run/profiled. Generally 1 unless reporting cumulative profile performed
     */
    fun didFinishEvent(label: String, duration: Double, invocationCount: Long)
}
