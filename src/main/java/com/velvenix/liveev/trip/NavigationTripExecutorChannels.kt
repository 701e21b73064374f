package com.velvenix.liveev.trip

// -- shared parse helpers ------

internal fun cleanToken(value: Any?): String? {
    val raw = value as? String ?: return null
    // Trim Swift-style whitespace/newlines by code point, then cap the grapheme-cluster count
    // at 8192.
    var start = 0
    var end = raw.length
    // Steps by code point so a surrogate pair is never split while trimming.
    while (start < end && TripJson.isSwiftWhitespaceOrNewline(raw.codePointAt(start))) {
        start += Character.charCount(raw.codePointAt(start))
    }
    while (end > start && TripJson.isSwiftWhitespaceOrNewline(raw.codePointBefore(end))) {
        end -= Character.charCount(raw.codePointBefore(end))
    }
    val trimmed = raw.substring(start, end)
    // Whitespace-only input gives null, the same as a non-string.
    if (trimmed.isEmpty()) return null
    // More than 8192 grapheme clusters rejects the whole token rather than cutting it short.
    if (!TripJson.graphemeCountAtMost(trimmed, 8192)) return null
    return trimmed
}

/** A non-negative integer from an `Int`, `Long` or finite (truncated) `Double`; otherwise null. */
internal fun unsignedInteger(value: Any?): Long? {
    val number: Long = when (value) {
        is Int -> value.toLong()
        is Long -> value
        is Double -> if (value.isFinite()) value.toLong() else return null
        else -> return null
    }
    // Truncation happens before this check, so -0.5 becomes 0 and passes, while -1 gives null.
    return if (number >= 0L) number else null
}

/** True only when [TripJson.swiftBool] reads the reply as `true`. */
internal fun ranReply(reply: Any?): Boolean = TripJson.swiftBool(reply) == true
