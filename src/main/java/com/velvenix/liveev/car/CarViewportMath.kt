package com.velvenix.liveev.car

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Pure web-mercator math for the north-up viewport envelope.
 */
object CarViewportMath {
    const val TILE_SIZE_DP = 512.0 // world size in dp at zoom 0
    const val MAX_LATITUDE = 85.05112878

    /** A new request is needed once zoom changes by at least this much or the view leaves
     *  the area the previous request covered. */
    const val REFETCH_ZOOM_DELTA = 0.5

    /** The geographic envelope of a web-mercator camera (center + zoom + view size).
     *  Null for non-finite or non-positive input. */
    fun bounds(
        centerLatitude: Double,
        centerLongitude: Double,
        zoom: Double,
        widthPx: Int,
        heightPx: Int,
        density: Float,
    ): CarBounds? {
        if (!centerLatitude.isFinite() || !centerLongitude.isFinite() || !zoom.isFinite()) return null
        // Written as !(density > 0f) so that NaN density is rejected too.
        if (widthPx <= 0 || heightPx <= 0 || !(density > 0f)) return null
        // World size in dp doubles per zoom level, e.g. zoom 1 gives 1024 dp.
        val worldPx = TILE_SIZE_DP * 2.0.pow(zoom)
        // Pixels are divided by density so the half-extents share worldPx's dp units, e.g. 1080 px
        // at density 2 gives 270 dp.
        val halfW = widthPx / density / 2.0
        val halfH = heightPx / density / 2.0
        val centerX = (centerLongitude + 180.0) / 360.0 * worldPx
        // Latitude is clamped to the Mercator limit before projecting; latitude 0 maps to worldPx
        // / 2.
        val centerY = (1.0 - ln(tan(centerLatitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0 / 2.0 + PI / 4.0)) / PI) / 2.0 * worldPx
        return CarBounds(
            south = latAt(worldPx, centerY + halfH),
            west = lngAt(worldPx, centerX - halfW),
            north = latAt(worldPx, centerY - halfH),
            east = lngAt(worldPx, centerX + halfW),
        )
    }

    private fun lngAt(worldPx: Double, x: Double) = (x / worldPx * 360.0 - 180.0).coerceIn(-180.0, 180.0)

    private fun latAt(worldPx: Double, y: Double): Double {
        // Clamping pins a view that extends past the poles to the world edge.
        val clamped = y.coerceIn(0.0, worldPx)
        return atan(sinh(PI * (1.0 - 2.0 * clamped / worldPx))) * 180.0 / PI
    }

    /**
     * Camera center that places the point ([lat], [lng]) at the given dp offset from the
     * view center: shift the point's world position by the anchor offset, clamp it to the
     * Mercator world, then convert the shifted point back to WGS84.
     */
    fun cameraCenterForAnchor(
        lat: Double,
        lng: Double,
        zoom: Double,
        anchorDxDp: Double,
        anchorDyDp: Double,
    ): Pair<Double, Double> {
        if (!zoom.isFinite()) return lat to lng
        if (anchorDxDp == 0.0 && anchorDyDp == 0.0) return lat to lng
        val worldPx = TILE_SIZE_DP * 2.0.pow(zoom)
        val centerY = (1.0 - ln(tan(lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0 / 2.0 + PI / 4.0)) / PI) / 2.0 * worldPx
        // The offset is subtracted: to show the point dy below center, the camera sits dy above
        // it.
        val anchoredY = (centerY - anchorDyDp).coerceIn(0.0, worldPx)
        val anchoredLat = atan(sinh(PI * (1.0 - 2.0 * anchoredY / worldPx))) * 180.0 / PI
        val centerX = (lng + 180.0) / 360.0 * worldPx
        // The +540 keeps the operand positive before %; a raw value of 190 wraps to -170.
        val anchoredLng = (((centerX - anchorDxDp) / worldPx * 360.0 - 180.0 + 540.0) % 360.0) - 180.0
        return anchoredLat to anchoredLng
    }

    /** Bearing variant: the anchor offset is rotated by the bearing before the north-up
     *  formula is applied. A zero or non-finite bearing uses the north-up formula unchanged. */
    fun cameraCenterForAnchor(
        lat: Double,
        lng: Double,
        zoom: Double,
        anchorDxDp: Double,
        anchorDyDp: Double,
        bearingDegrees: Double,
    ): Pair<Double, Double> {
        if (!bearingDegrees.isFinite() || bearingDegrees == 0.0) {
            return cameraCenterForAnchor(lat, lng, zoom, anchorDxDp, anchorDyDp)
        }
        val theta = PI * bearingDegrees / 180.0
        // Standard 2D rotation of the offset by the bearing angle.
        val rotatedX = cos(theta) * anchorDxDp - sin(theta) * anchorDyDp
        val rotatedY = sin(theta) * anchorDxDp + cos(theta) * anchorDyDp
        return cameraCenterForAnchor(lat, lng, zoom, rotatedX, rotatedY)
    }

    fun padded(box: CarBounds, fraction: Double): CarBounds {
        // A fraction that is zero, negative or NaN returns the box unchanged.
        if (!(fraction > 0.0)) return box
        val latPad = (box.north - box.south) * fraction
        val lngPad = (box.east - box.west) * fraction
        return CarBounds(
            south = (box.south - latPad).coerceAtLeast(-MAX_LATITUDE),
            west = (box.west - lngPad).coerceAtLeast(-180.0),
            north = (box.north + latPad).coerceAtMost(MAX_LATITUDE),
            east = (box.east + lngPad).coerceAtMost(180.0),
        )
    }

    fun needsRequest(
        lastRequested: CarBounds?,
        lastZoom: Double?,
        next: CarBounds,
        nextZoom: Double,
    ): Boolean {
        if (lastRequested == null || lastZoom == null) return true
        // A zoom change of 0.5 or more in either direction always triggers a request.
        if (abs(nextZoom - lastZoom) >= REFETCH_ZOOM_DELTA) return true
        return !lastRequested.contains(next)
    }
}
