/*
 * Parses a route alternative from a loosely typed map into an index and a flat coordinate array,
 * and can turn it back into a map.
 */
package com.velvenix.liveev.car

class CarAlternativeRow(
    val idx: Int,
    val coordinates: DoubleArray,
) {
    fun toWire(): Map<String, Any?> = mapOf(
        "idx" to idx,
        "coordinates" to coordinates,
    )

    companion object {
        const val MAX_ROWS: Int = 2
        fun parse(raw: Any?, fallbackIdx: Int): CarAlternativeRow? {
            val map = raw as? Map<*, *> ?: return null
            val coords = CarPayloadValidators.doubles(map["coordinates"]) ?: return null
            // Rejects rows with fewer than four values or an odd count: six values pass, but four
            // or five fail.
            if (coords.size < 4 || coords.size % 2 != 0) return null
            val idx = CarPayloadValidators.strictLong(map["idx"])?.toInt() ?: fallbackIdx
            return CarAlternativeRow(idx, coords)
        }

        // The fallback index is the entry's position in the raw list, counted before bad entries
        // are dropped. The cap applies after filtering, so [bad, good, good] gives two rows with
        // fallback indices 1 and 2.
        fun parseAll(list: List<*>): List<CarAlternativeRow> = list
            .mapIndexedNotNull { i, v -> parse(v, i) }
            .take(MAX_ROWS)
    }
}
