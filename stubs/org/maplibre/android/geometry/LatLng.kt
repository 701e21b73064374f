// Stand-in for MapLibre's LatLng. MapLibre's native renderer can't run here, so this replaces the
// SDK's geographic point with a plain value class.
package org.maplibre.android.geometry

/** A geographic point in degrees. */
data class LatLng(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
)
