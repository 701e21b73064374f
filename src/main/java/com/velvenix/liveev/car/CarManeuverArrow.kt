package com.velvenix.liveev.car

/**
 * The maneuver arrow geometry.
 *
 * - [coordinates]: flattened coordinate pairs; at least two pairs and an
 *   even count are required.
 * - [bearing]: the arrow's bearing.
 */
class CarManeuverArrow(
    val coordinates: DoubleArray,
    val bearing: Double,
) {
    companion object {
        fun parse(raw: Map<*, *>): CarManeuverArrow? {
            // An empty map means there is no arrow.
            if (raw.isEmpty()) return null
            val coordinates = CarPayloadValidators.doubles(raw["coordinates"]) ?: return null
            val bearing = CarPayloadValidators.finite(raw["bearing"]) ?: return null
            // Four doubles make two coordinate pairs; an odd count would leave an x without its y.
            if (coordinates.size < 4 || coordinates.size % 2 != 0) return null
            return CarManeuverArrow(coordinates, bearing)
        }
    }
}
