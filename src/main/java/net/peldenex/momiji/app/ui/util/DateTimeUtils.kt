/*
 * Converts epoch-based timestamps to display or filename strings in the system default time zone.
 * Each formatter catches any exception and returns an empty string instead of throwing.
 */
package net.peldenex.momiji.app.ui.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DateTimeUtils {
    companion object {
        private val formatter: DateTimeFormatter? = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /**
         * Returns seconds since the Unix epoch, keeping milliseconds as the fraction; for example,
         * 1500 ms gives 1.5.
         */
        fun getDateTimeSinceUnixMidnight(): Double {
            val now = System.currentTimeMillis()
            return now/1000.0
        }

        fun getDateTimeStringForTimestamp(timestamp: Double): String {
            try {
                // toLong drops fractional seconds, so 90.9 and 90.1 produce the same formatted
                // minute.
                val instant = Instant.ofEpochSecond(timestamp.toLong())
                val time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())

                return (
                        time.format(formatter).orEmpty()
                ).orEmpty()

            }
            catch (ex: Exception) {
            }
            return ""
        }

        fun getDateTimeStringForTimestamp(minuteTimestamp: Int): String {
            try {
                // Multiplying by a Double keeps large minute counts from overflowing Int; for
                // example, 2 minutes becomes 120.0 seconds.
                val timestamp = minuteTimestamp * 60.0
                val instant = Instant.ofEpochSecond(timestamp.toLong())
                val time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
                return (
                        time.format(formatter).orEmpty()
                ).orEmpty()

            }
            catch (ex: Exception) {
            }
            return ""
        }

        fun getFilenameDateTime(timestamp: Double): String {
            try {
                // The pattern uses only digits and a hyphen, with no spaces or colons, so the
                // result can go into a file name.
                val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

                val instant = Instant.ofEpochSecond(timestamp.toLong())
                val time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
                return time.format(formatter).orEmpty()
            }
            catch (ex: Exception) {
            }
            return ""
        }

    }
}
