// Stand-in for MapLibre's CameraUpdateFactory. MapLibre's native renderer can't run here, so
// this replaces the SDK's factory with plain updates over the current camera position.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Creates [CameraUpdate]s. */
object CameraUpdateFactory {
    /**
     * Moves to [cameraPosition]. Its zoom, tilt and bearing replace the current ones; a null
     * target or null padding keeps the current target or padding.
     */
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate { map ->
        val current = map.cameraPosition
        CameraPosition(
            cameraPosition.target ?: current.target,
            cameraPosition.zoom,
            cameraPosition.tilt,
            cameraPosition.bearing,
            cameraPosition.padding ?: current.padding,
        )
    }

    /** Centres on [latLng], keeping zoom, tilt, bearing and padding. */
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { map ->
        CameraPosition.Builder(map.cameraPosition).target(latLng).build()
    }

    /** Centres on [latLng] at [zoom], keeping tilt, bearing and padding. */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate { map ->
        CameraPosition.Builder(map.cameraPosition).target(latLng).zoom(zoom).build()
    }
}
