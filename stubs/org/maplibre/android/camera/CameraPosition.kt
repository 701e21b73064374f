// Stand-in for MapLibre's CameraPosition. MapLibre's native renderer can't run here, so this
// replaces the SDK's camera value with a plain immutable value and its builder.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Where the camera looks: [target] centre, [zoom] level, [tilt] and [bearing] in degrees, and
 * [padding] as left, top, right, bottom in pixels (null when none was given).
 */
class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
    val padding: DoubleArray? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is CameraPosition &&
            target == other.target &&
            zoom == other.zoom &&
            tilt == other.tilt &&
            bearing == other.bearing &&
            padding.contentEquals(other.padding)

    override fun hashCode(): Int {
        var result = target?.hashCode() ?: 0
        result = 31 * result + zoom.hashCode()
        result = 31 * result + tilt.hashCode()
        result = 31 * result + bearing.hashCode()
        result = 31 * result + padding.contentHashCode()
        return result
    }

    override fun toString(): String =
        "Target: $target, Zoom:$zoom, Bearing:$bearing, Tilt:$tilt, Padding:${padding?.contentToString()}"

    /** Builds a [CameraPosition]; starts from zero values, or from a copy of [previous]. */
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        constructor(previous: CameraPosition?) : this() {
            if (previous != null) {
                target = previous.target
                zoom = previous.zoom
                tilt = previous.tilt
                bearing = previous.bearing
                padding = previous.padding?.copyOf()
            }
        }

        fun target(location: LatLng?): Builder = apply { target = location }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }

        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }

        fun padding(padding: DoubleArray?): Builder = apply { this.padding = padding?.copyOf() }

        fun padding(left: Double, top: Double, right: Double, bottom: Double): Builder =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing, padding)
    }

    companion object {
        /** The camera a new map starts with: (0, 0) at zoom 0, flat and north-up. */
        @JvmField
        val DEFAULT: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
    }
}
