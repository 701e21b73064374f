package com.velvenix.liveev.navmap

import java.util.Locale
import kotlin.math.pow

/**
 * Spread stems are laid out for the DRAW zoom. When the camera settles at a different composed
 * MapLibre zoom, stem ends and the markers sitting on them rescale from the stem start so the
 * spread keeps its on-screen size.
 */
const val NAV_SPREAD_RESCALE_MINIMUM_ZOOM_DELTA: Double = 0.05

/** Zooms at or below this are treated as an unset camera; no rescale factor is produced. */
const val NAV_CAR_UNSET_CAMERA_ZOOM_CEILING: Double = 8.0

const val NAV_SPREAD_RESCALE_FACTOR_MIN: Double = 0.2
const val NAV_SPREAD_RESCALE_FACTOR_MAX: Double = 5.0
const val NAV_CAR_SPREAD_RESPREAD_ZOOM_DELTA: Double = 0.25

fun navSpreadRescaleFactor(
    composedMapLibreZoom: Double?,
    drawMapLibreZoom: Double,
): Double? {
    val composed = composedMapLibreZoom ?: return null
    if (!composed.isFinite() || !drawMapLibreZoom.isFinite()) return null
    if (composed <= NAV_CAR_UNSET_CAMERA_ZOOM_CEILING || drawMapLibreZoom <= NAV_CAR_UNSET_CAMERA_ZOOM_CEILING) {
        // unset camera zoom — no rescale.
        return null
    }
    val deltaZoom = composed - drawMapLibreZoom
    // Deltas under 0.05 return null, so small camera drift leaves the spread as drawn.
    if (kotlin.math.abs(deltaZoom) < NAV_SPREAD_RESCALE_MINIMUM_ZOOM_DELTA) return null
    // Each zoom step doubles on-screen scale: composed 16 with draw 15 gives 2.0, while a delta of
    // 3 gives 8.0, clamped to 5.0.
    return (2.0).pow(deltaZoom).coerceIn(NAV_SPREAD_RESCALE_FACTOR_MIN, NAV_SPREAD_RESCALE_FACTOR_MAX)
}

/**
 * Stems are packed as [startLat, startLng, endLat, endLng] quadruples. Each end point moves away
 * from its start by [factor]; marker maps whose "lat"/"lng" equal an old end point are copied
 * with the moved coordinates. Invalid factors or too few stems return the input unchanged.
 */
fun navRescaledSpread(
    markers: List<*>,
    stems: DoubleArray,
    factor: Double,
): Pair<List<Any?>, DoubleArray> {
    if (!factor.isFinite() || factor <= 0.0 || stems.size < 4) return Pair(markers, stems)

    // Coordinates are compared as seven-decimal strings, so a marker matches a stem end that
    // agrees to that precision.
    fun key(lat: Double, lng: Double): String = String.format(Locale.US, "%.7f,%.7f", lat, lng)

    val moved = HashMap<String, Pair<Double, Double>>()
    val rescaledStems = stems.copyOf()
    var i = 0
    // A trailing group of fewer than four values is copied unchanged.
    while (i + 3 < stems.size) {
        val startLat = stems[i]
        val startLng = stems[i + 1]
        val endLat = stems[i + 2]
        val endLng = stems[i + 3]
        // Only the end moves. For example, start 10.0 and end 10.001 with factor 2 gives end
        // 10.002.
        val lat = startLat + (endLat - startLat) * factor
        val lng = startLng + (endLng - startLng) * factor
        rescaledStems[i + 2] = lat
        rescaledStems[i + 3] = lng
        // If two stems share an end point, the later stem's moved position wins.
        moved[key(endLat, endLng)] = Pair(lat, lng)
        i += 4
    }

    val rescaledMarkers = markers.map { marker ->
        val row = marker as? Map<*, *> ?: return@map marker
        val lat = (row["lat"] as? Number)?.toDouble() ?: return@map marker
        val lng = (row["lng"] as? Number)?.toDouble() ?: return@map marker
        val target = moved[key(lat, lng)] ?: return@map marker
        // Matching markers are copied, never mutated. Non-map rows and rows without numeric
        // lat/lng pass through as is.
        val copy = LinkedHashMap<Any?, Any?>(row)
        copy["lat"] = target.first
        copy["lng"] = target.second
        copy
    }
    return Pair(rescaledMarkers, rescaledStems)
}
