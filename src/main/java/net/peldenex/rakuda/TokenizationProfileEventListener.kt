/*
 * Reports each finished profiling event by printing one console line, unless the listener was
 * built silent.
 */
package net.peldenex.rakuda

import net.peldenex.profiler.ProfileEventListener
import net.peldenex.profiler.format

class TokenizationProfileEventListener(val isSilent: Boolean = false) : ProfileEventListener {
    override fun didFinishEvent(label: String, duration: Double, invocationCount: Long) {
        // A silent listener drops every event, so nothing is printed or stored.
        if (isSilent)
            return

        val durationText = duration.format(3)
        val s = "[net.peldenex.profiler] $label - ${durationText}s (${invocationCount}x)"
        println(s)
    }
}
