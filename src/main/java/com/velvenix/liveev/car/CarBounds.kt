/*
 * Holds a latitude/longitude box given by its four edges, tests whether another box fits inside
 * it, and gives its midpoint.
 */
package com.velvenix.liveev.car

data class CarBounds(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
) {
    /**
     * Edges are inclusive, so a box contains an equal box, including itself.
     */
    fun contains(other: CarBounds): Boolean =
        other.south >= south && other.north <= north &&
        other.west >= west && other.east <= east

    val centerLatitude: Double get() = (south + north) / 2.0
    val centerLongitude: Double get() = (west + east) / 2.0
}
