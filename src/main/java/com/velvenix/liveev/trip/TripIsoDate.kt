package com.velvenix.liveev.trip

import java.util.GregorianCalendar
import java.util.TimeZone

/** ISO-8601 internet date-times, as the trip snapshots carry them. */
internal object TripIsoDate {
    // Date, time, an optional fraction and a required offset: "2025-03-01T08:30:00.250Z" or
    // "2025-03-01T10:30:00+02:00".
    private val PATTERN = Regex(
        """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:\d{2})""",
    )

    /** Epoch milliseconds of [text], or null when it is not a valid date-time. */
    fun parseEpochMillis(text: String): Long? {
        val match = PATTERN.matchEntire(text) ?: return null
        val (year, month, day, hour, minute, second, fraction, offset) = match.destructured
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            clear()
            // Not lenient, so out-of-range fields such as month 13 or 24:00 are refused.
            isLenient = false
            set(year.toInt(), month.toInt() - 1, day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
        }
        var millis = try {
            calendar.timeInMillis
        } catch (_: IllegalArgumentException) {
            return null
        }
        // The fraction is truncated to whole milliseconds: ".5" is 500, ".123456" is 123.
        if (fraction.isNotEmpty()) millis += fraction.padEnd(3, '0').substring(0, 3).toLong()
        if (offset != "Z") {
            val hours = offset.substring(1, 3).toInt()
            val minutes = offset.substring(4, 6).toInt()
            if (hours > 23 || minutes > 59) return null
            val sign = if (offset[0] == '-') -1 else 1
            // A positive offset is ahead of UTC, so it is taken off.
            millis -= sign * (hours * 60 + minutes) * 60_000L
        }
        return millis
    }
}
