/*
 * Unit systems, each with a numeric id and a settings string.
 */
package net.peldenex.momiji.app.models

enum class SupportedUnitSystem(val id: Int, val setting: String) {
    Unassigned(0, "unassigned"),
    Imperial(1, "imperial"),
    Metric(2, "metric");

    companion object {
        /**
         * The match is exact and case-sensitive. For example, "Metric" or any unknown string
         * yields Unassigned.
         */
        fun getBySetting(setting: String): SupportedUnitSystem {
            if (setting == Imperial.setting) return Imperial

            if (setting == Metric.setting) return Metric

            return Unassigned
        }
    }
}
