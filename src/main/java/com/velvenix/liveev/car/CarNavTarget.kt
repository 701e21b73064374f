package com.velvenix.liveev.car

/** The validated shape of a car-originated navigation request. */
sealed class CarNavTarget {
    /** A named POI/address to resolve. */
    data class Query(val query: String, val label: String?) : CarNavTarget()

    /** A resolved coordinate target. */
    data class Coords(val lat: Double, val lng: Double, val label: String?) : CarNavTarget()

    companion object {
        /** Validate a wire payload into a typed target. NULL on any schema
         *  miss (not `ok`, no/unknown `kind`, wrong-typed field, blank query,
         *  out-of-range coordinate).
         *
         *  - `label` is optional and blank-normalised (empty/whitespace ->
         *    null) for both kinds.
         *  - `coords` `lat`/`lng` must be finite numbers (via
         *    [CarPayloadValidators.finite]) within WGS84 ranges. */
        fun parse(answer: Map<*, *>?): CarNavTarget? {
            // Only a Boolean true passes; a string "true" or the number 1 yields null.
            if (answer == null || answer["ok"] != true) return null
            // The label is read before the kind is checked, so a blank or non-string label becomes
            // null for either kind.
            val label = (answer["label"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return when (answer["kind"]) {
                "query" -> (answer["query"] as? String)?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Query(it, label) }
                "coords" -> {
                    val lat = CarPayloadValidators.finite(answer["lat"]) ?: return null
                    val lng = CarPayloadValidators.finite(answer["lng"]) ?: return null
                    // Bounds are inclusive: lat 90.0 is accepted, 90.0001 is rejected. Non-finite
                    // values were already refused by finite().
                    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
                    Coords(lat, lng, label)
                }
                else -> null
            }
        }
    }
}
