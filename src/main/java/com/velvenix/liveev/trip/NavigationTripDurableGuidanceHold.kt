package com.velvenix.liveev.trip

/** The durable guidance hold record. Schema `{v:1, tripId, reason, holdSequence}` is exact —
 * any mismatch decodes to null. Bound to a trip id. */
data class NavigationTripDurableGuidanceHold(
    val tripId: String,
    val reason: NavigationTripGuidanceHoldReason,
    val holdSequence: Long,
) {
    /**
     * Built fresh on every read; keys match exactly what decode checks, with v fixed at 1.
     */
    val encoded: ByteArray
        get() = TripJson.encodeBytes(
            linkedMapOf(
                "v" to SCHEMA_VERSION.toLong(),
                "tripId" to tripId,
                "reason" to reason.wire,
                "holdSequence" to holdSequence,
            ),
        )

    companion object {
        const val SCHEMA_VERSION: Int = 1

        /** The encoding of a cleared record: the schema version only. */
        val encodedCleared: ByteArray
            get() = TripJson.encodeBytes(linkedMapOf("v" to SCHEMA_VERSION.toLong()))

        fun decode(data: ByteArray?): NavigationTripDurableGuidanceHold? {
            if (data == null) return null
            // Malformed JSON or a top level that is not an object decodes to null instead of
            // throwing.
            val record = try { TripJson.parse(data) as? Map<*, *> } catch (_: TripJson.MalformedJson) { null } ?: return null
            // Read through nsNumberIntValue, so 1, 1.0 or even true all match the version.
            if (nsNumberIntValue(record["v"]) != SCHEMA_VERSION) return null
            // A cleared record holds only v, so it stops here and decodes to null.
            val tripId = record["tripId"] as? String ?: return null
            if (tripId.isEmpty()) return null
            val reason = NavigationTripGuidanceHoldReason.fromWire(record["reason"] as? String) ?: return null
            // A fractional holdSequence is truncated, e.g. 7.9 becomes 7; a non-finite or missing
            // one gives null.
            val holdSequence = nsNumberUInt64Value(record["holdSequence"]) ?: return null
            return NavigationTripDurableGuidanceHold(tripId, reason, holdSequence)
        }
    }
}
