package com.velvenix.liveev.trip

/**
 * Reads a decoded number-like value as an `Int`: a `Long` is narrowed, a finite `Double` is
 * truncated, a `Boolean` reads as `1`/`0`. Anything else (including non-finite doubles) is null.
 */
fun nsNumberIntValue(value: Any?): Int? = when (value) {
    is Long -> value.toInt()
    is Int -> value
    is Double -> if (value.isFinite()) value.toInt() else null
    is Boolean -> if (value) 1 else 0
    else -> null
}

/**
 * Reads a decoded number-like value as a 64-bit value: an `Int` is widened, a finite `Double` is
 * truncated, a `Boolean` reads as `1`/`0`. Anything else (including non-finite doubles) is null.
 */
fun nsNumberUInt64Value(value: Any?): Long? = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Double -> if (value.isFinite()) value.toLong() else null
    is Boolean -> if (value) 1L else 0L
    else -> null
}

/** Compares two `Long`s as unsigned 64-bit values (sign bit flipped before a signed compare). */
fun unsignedLess(a: Long, b: Long): Boolean =
    (a xor Long.MIN_VALUE) < (b xor Long.MIN_VALUE)
