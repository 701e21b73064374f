// Stand-in for MapLibre's Projection. MapLibre's native renderer can't run here, so this replaces
// the SDK's screen projection with plain Web Mercator arithmetic over the map's camera and view
// size: 512-pixel tiles, the camera target at the centre of the padded view, the bearing turning
// the map. Tilt is not modelled (the stand-in draws nothing in perspective).
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/** Converts between geographic points and view pixels for one [MapLibreMap]. */
class Projection internal constructor(private val map: MapLibreMap) {
    /** The view pixel where [latLng] is drawn under the current camera. */
    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val target = camera.target ?: LatLng(0.0, 0.0)
        val world = 512.0 * 2.0.pow(camera.zoom)
        var dx = (mercatorX(latLng.longitude) - mercatorX(target.longitude)) * world
        val dy = (mercatorY(latLng.latitude) - mercatorY(target.latitude)) * world
        // The shorter way across the antimeridian.
        if (dx > world / 2) dx -= world else if (dx < -world / 2) dx += world
        // A bearing of b turns the map by -b on screen.
        val b = -camera.bearing * PI / 180.0
        val x = dx * cos(b) - dy * sin(b)
        val y = dx * sin(b) + dy * cos(b)
        val (centreX, centreY) = centre(camera)
        return PointF((centreX + x).toFloat(), (centreY + y).toFloat())
    }

    /** The geographic point drawn at view pixel [point]: the inverse of [toScreenLocation]. */
    fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val target = camera.target ?: LatLng(0.0, 0.0)
        val world = 512.0 * 2.0.pow(camera.zoom)
        val (centreX, centreY) = centre(camera)
        val x = point.x - centreX
        val y = point.y - centreY
        // Turns the screen offset back by the bearing.
        val b = -camera.bearing * PI / 180.0
        val dx = x * cos(b) + y * sin(b)
        val dy = -x * sin(b) + y * cos(b)
        val longitude = (mercatorX(target.longitude) + dx / world) * 360.0 - 180.0
        return LatLng(latitude(mercatorY(target.latitude) + dy / world), (longitude + 540.0).mod(360.0) - 180.0)
    }

    /** The centre of the view less the camera's padding, where the camera target is drawn. */
    private fun centre(camera: CameraPosition): Pair<Double, Double> {
        val padding = camera.padding ?: DoubleArray(4)
        return (padding[0] + map.viewportWidth - padding[2]) / 2.0 to (padding[1] + map.viewportHeight - padding[3]) / 2.0
    }

    internal companion object {
        fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

        fun mercatorY(latitude: Double): Double {
            val radians = latitude.coerceIn(-85.051129, 85.051129) * PI / 180.0
            return 0.5 - ln(tan(PI / 4.0 + radians / 2.0)) / (2.0 * PI)
        }

        fun latitude(mercatorY: Double): Double =
            (2.0 * kotlin.math.atan(kotlin.math.exp((0.5 - mercatorY) * 2.0 * PI)) - PI / 2.0) * 180.0 / PI
    }
}
