// Stand-in for MapLibre's OnMapReadyCallback. MapLibre's native renderer can't run here, so this
// replaces the SDK's map-ready callback with a plain interface.
package org.maplibre.android.maps

/** Receives the map of a [MapView] once it is ready. */
fun interface OnMapReadyCallback {
    fun onMapReady(mapLibreMap: MapLibreMap)
}
