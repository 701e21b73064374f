// Stand-in for MapLibre's CameraUpdate. MapLibre's native renderer can't run here, so this
// replaces the SDK's camera change with a plain function of the current camera.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

/** A camera change: computes the new position from the map's current one. */
fun interface CameraUpdate {
    /** The position the camera lands on, or null to leave it where it is. */
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}
