package com.velvenix.liveev.car

// Coordinate-fingerprint identity for matching a route by its geometry
// rather than its id: the point count plus the content hash of the
// coordinate array. Null for missing arrays or fewer than two points.
data class CarRouteKey(val points: Int, val hash: Int) {
    companion object {
        fun of(coordinates: DoubleArray?): CarRouteKey? {
            // Coordinates are flat pairs, so size 4 is two points and an odd size 7 counts as 3.
            if (coordinates == null || coordinates.size < 4) return null
            return CarRouteKey(points = coordinates.size / 2, hash = coordinates.contentHashCode())
        }
    }
}
