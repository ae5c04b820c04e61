/*
 * Keeps one process-wide TreeMap from string keys to per-label (total seconds, count) maps; the
 * profiling functions share it through get and set.
 */
package net.peldenex.profiler

import java.util.TreeMap

class ProfilerCache {
    companion object {
        private val map = TreeMap<String, TreeMap<String, Pair<Double, Long>>>()

        fun set(key: String, value: TreeMap<String, Pair<Double, Long>>) {
            map[key] = value
        }

        fun get(key: String, defaultValue: TreeMap<String, Pair<Double, Long>>?) : TreeMap<String, Pair<Double, Long>>? {
            // A missing key returns defaultValue, which may itself be null.
            return map[key] ?: defaultValue
        }

        fun clear() {
            map.clear()
        }
    }
}
