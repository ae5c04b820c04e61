/*
 * Converts between epoch seconds (Double) and whole epoch minutes (Int), parses ISO 8601 and RFC
 * 1123 style text into epoch seconds, and formats a second count as a day, hour, minute and second
 * string.
 */
package net.peldenex.momijicore.utils

import java.util.Locale

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

class DateTimeUtils {
    companion object {
        fun getNowWithMinutePrecision() : Int {
            val nowInSeconds : Double = System.currentTimeMillis() / 1000.0

            val nowInMinutes = nowInSeconds / 60.0

            // Rounds to the nearest minute rather than truncating: 150 s is 2.5 min and becomes 3.
            return Math.round(nowInMinutes).toInt()
        }

        fun getMinutePrecisionTimestamp(timestamp: Double) : Int {
            val minute = timestamp / 60.0
            return Math.round(minute).toInt()
        }

        /**
         * Reverses getMinutePrecisionTimestamp up to its rounding: minute 3 gives 180.0.
         */
        fun getSecondPrecisionTimestamp(timestamp: Int) : Double {
            return timestamp * 60.0
        }

        fun parseISO8601DateTime(text : String) : Double {
            val formatter = ISODateTimeFormat.dateTimeParser()
            val dateTime = formatter.parseDateTime(text)

            // Dividing millis by 1000.0 keeps sub-second precision as a fraction; invalid text
            // throws from the Joda parser instead of returning null.
            return dateTime.toInstant().millis / 1000.0
        }

        fun parseRFC1123DateTime(text : String) : Double? {
            try {
                // First tries the form with a literal GMT suffix, then the same pattern without
                // it; both read the text as UTC with English day and month names, and null comes
                // back if neither matches.
                val formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.UK)
                val dateTime = formatter.parseDateTime(text)
                return dateTime.toInstant().millis / 1000.0
            } catch (ex: Exception) {
                try {
                    val formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss").withZoneUTC().withLocale(Locale.UK)
                    val dateTime = formatter.parseDateTime(text)
                    return dateTime.toInstant().millis / 1000.0
                } catch (ex: Exception) {
                    // IGNORED
                }
            }

            return null
        }

        fun getHumanReadableDuration(seconds: Double): String {
            var dur = seconds
            val sb = StringBuilder()

            val oneMinuteInSeconds = 60.0
            val hourInSeconds = oneMinuteInSeconds * 60.0
            val oneDayInSeconds = hourInSeconds * 24.0

            // Days appear only when at least one whole day is present, but hours, minutes and
            // seconds are always written: 90061 gives "1d 1h 1m 1s" and 59 gives "0h 0m 59s".
            val days = (dur / oneDayInSeconds)
            if (days >= 1) {
                sb.append(days.toInt())
                sb.append("d ")

                dur -= (days.toInt() * oneDayInSeconds)
            }

            val hours = (dur / hourInSeconds)
            sb.append(hours.toInt())
            sb.append("h ")

            dur -= (hours.toInt() * hourInSeconds)

            val minutes = (dur / oneMinuteInSeconds)
            sb.append(minutes.toInt())
            sb.append("m ")

            dur -= (minutes.toInt() * oneMinuteInSeconds)

            val remainingSeconds = dur.toInt()
            if (remainingSeconds >= 0) {
                sb.append(remainingSeconds)
                sb.append("s")
            }

            return sb.toString()
        }
    }
}
