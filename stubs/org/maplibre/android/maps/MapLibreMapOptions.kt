// Stand-in for MapLibre's MapLibreMapOptions. MapLibre's native renderer can't run here, so this
// replaces the SDK's map options with a holder of the few options a map view reads.
package org.maplibre.android.maps

import android.content.Context
import org.maplibre.android.camera.CameraPosition

/** Options for a new [MapView]: its starting camera and whether it draws into a TextureView. */
class MapLibreMapOptions {
    var camera: CameraPosition? = null
        private set
    var textureMode: Boolean = false
        private set

    fun camera(cameraPosition: CameraPosition?): MapLibreMapOptions = apply { camera = cameraPosition }

    fun textureMode(textureMode: Boolean): MapLibreMapOptions = apply { this.textureMode = textureMode }

    companion object {
        /** Default options, as the SDK builds them from a context. */
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
