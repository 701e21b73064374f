// Stand-in for MapLibre's LatLngBounds. MapLibre's native renderer can't run here, so this
// replaces the SDK's geographic box with a plain value.
package org.maplibre.android.geometry

/** A box of latitudes and longitudes in degrees, north above south and east of west. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    /** The box's centre. */
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2.0, (longitudeEast + longitudeWest) / 2.0)

    override fun toString(): String = "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    companion object {
        /** The box with these edges. */
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double): LatLngBounds =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
