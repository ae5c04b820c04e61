/*
 * Times a block using wall-clock milliseconds converted to seconds, then passes the duration to a
 * listener or prints it. cumulativelyProfile adds each run to a per-label (total, count) pair
 * stored in ProfilerCache under one fixed key. reportCumulativeProfileDurations later reads those
 * pairs, reports them and can evict them.
 */
package net.peldenex.profiler

import java.util.TreeMap
import java.util.TreeSet

/**
 * Formats with String.format in the default locale, so 1.23456.format(3) gives "1.235" where the
 * decimal separator is a dot.
 */
fun Double.format(decimalDigits: Int) = "%.${decimalDigits}f".format(this)

inline fun <T> profile(label: String, listener: ProfileEventListener? = null, body: () -> T): T {
    // Dividing milliseconds by 1000.0 gives seconds at millisecond resolution, so a block that
    // runs for under 1 ms may report 0.000.
    val startTime = System.currentTimeMillis() / 1000.0
    val result = body()
    val endTime = System.currentTimeMillis() / 1000.0
    val duration = endTime - startTime
    if (listener != null) {
        listener.didFinishEvent(label, duration, 1)
    } else {
        val durationStr = duration.format(3)
        println("[net.peldenex.profiler] $label - ${durationStr}s")
    }
    return result
}

inline fun <T> cumulativelyProfile(label: String, body: () -> T): T {
    val startTime = System.currentTimeMillis() / 1000.0
    val result = body()
    val endTime = System.currentTimeMillis() / 1000.0
    val duration = endTime - startTime
    try {
        val key = "__cumulative_profile_tree_map__"
        var cumulativeProfileTreeMap = ProfilerCache.get(key, null)
        if (cumulativeProfileTreeMap == null) {
            // The first call creates and stores the map, and later calls change that same stored
            // instance in place.
            cumulativeProfileTreeMap = TreeMap()
            ProfilerCache.set(key, cumulativeProfileTreeMap)
        }
        val outPair = cumulativeProfileTreeMap.getOrDefault(label, Pair(0.0, 0L))
        // Example: a label at (2.5, 4) that runs for 0.5 s becomes (3.0, 5).
        val inPair = Pair(outPair.first + duration, outPair.second + 1)
        cumulativeProfileTreeMap[label] = inPair
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return result
}

fun reportCumulativeProfileDurations(label: String? = null, listener: ProfileEventListener? = null, evictLabel: Boolean = false) {
    val key = "__cumulative_profile_tree_map__"
    val cumulativeProfileTreeMap = ProfilerCache.get(key, null)
    if (cumulativeProfileTreeMap == null || cumulativeProfileTreeMap.isEmpty()) {
        return
    }
    val labelsToRemove = TreeSet<String>()
    cumulativeProfileTreeMap.keys.forEach { cacheLabel ->
        try {
            // A non-null label limits the report to that one entry; return@forEach skips only this
            // key.
            if (label != null && cacheLabel != label) {
                return@forEach
            }
            val outPair = cumulativeProfileTreeMap[cacheLabel]!!
            if (listener != null) {
                listener.didFinishEvent(cacheLabel, outPair.first, outPair.second)
            } else {
                val durationStr = outPair.first.format(3)
                println("[net.peldenex.profiler] $cacheLabel - ${durationStr}s (${outPair.second}x)")
            }
            if (evictLabel) {
                labelsToRemove.add(cacheLabel)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    // Removal waits until iteration ends, because removing keys while iterating over keys fails.
    labelsToRemove.forEach {
        cumulativeProfileTreeMap.remove(it)
    }
}
