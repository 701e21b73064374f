/*
 * Validates loosely typed payloads of maps, lists, numbers, strings and byte arrays into overview
 * labels and alternative-route label specs. It also cuts each route's congestion triples into
 * pieces of route geometry. Both label decoders share the same normalizers for id, text,
 * comparison kind, anchor and integers, so they apply the same limits.
 * retainedNavOverviewRouteState copies the route and congestion arrays and decodes the labels
 * again, which also copies every retained PNG. Congestion pieces come from measuring the
 * cumulative haversine distance along each route and slicing that route between each triple's
 * start and end values.
 */
package com.velvenix.liveev.navmap

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal data class NavOverviewRouteState(
    val routes: List<DoubleArray>,
    val labels: List<Map<String, Any?>>,
    val congestion: List<DoubleArray> = emptyList(),
) {
    val labelImageNames: Set<String>
        get() = labels.mapNotNullTo(LinkedHashSet()) { it["id"] as? String }
}

const val NAV_OVERVIEW_LABEL_MAX_COUNT = 12

const val NAV_ALTERNATIVE_LABEL_MAX_TEXT_LENGTH = 64

const val NAV_ALTERNATIVE_LABEL_MAX_LINE_COUNT = 2

const val NAV_ALTERNATIVE_LABEL_TWO_LINE_CORNER_RADIUS_DP = 10f

const val NAV_ALTERNATIVE_LABEL_MAX_CONTENT_WIDTH_DP = 240f

private const val NAV_ALTERNATIVE_LABEL_MAX_ID_LENGTH = 256

private const val NAV_ALTERNATIVE_COMPARISON_KIND_MAX_LENGTH = 32

/**
 * Parse a complete replacement set of overview labels. Returns null when the payload is not a list
 * or holds more than [NAV_OVERVIEW_LABEL_MAX_COUNT] entries; malformed entries are skipped.
 */
internal fun decodeNavOverviewLabels(value: Any?): List<Map<String, Any?>>? {
    // A null payload counts as an empty replacement set, so it clears the labels instead of
    // failing.
    if (value == null) return emptyList()
    val labels = value as? List<*> ?: return null
    // An oversized set is rejected whole instead of being truncated.
    if (labels.size > NAV_OVERVIEW_LABEL_MAX_COUNT) return null
    val retained = mutableListOf<Map<String, Any?>>()
    val seen = hashSetOf<String>()
    for (entry in labels) {
        val map = entry as? Map<*, *> ?: continue
        val id = normalizedNavAlternativeLabelId(map["id"]) ?: continue
        // When ids repeat, only the first entry is kept.
        if (!seen.add(id)) continue
        val png = (map["png"] as? ByteArray)?.takeIf(ByteArray::isNotEmpty)?.copyOf()
        // A present but malformed text becomes null here; unlike
        // decodeNavGuidanceAlternativeLabel, the entry still survives if it has a PNG.
        val text = if (map.containsKey("text")) {
            normalizedNavAlternativeLabelText(map["text"])
        } else {
            null
        }
        if (png == null && text == null) continue
        val lat = (map["lat"] as? Number)?.toDouble() ?: continue
        val lng = (map["lng"] as? Number)?.toDouble() ?: continue
        if (!validNavAlternativeLabelAnchor(lat, lng)) continue
        // Keys are inserted as id, lat and lng, then the optional keys; an invalid optional value
        // leaves its key out instead of storing null.
        val value = linkedMapOf<String, Any?>("id" to id, "lat" to lat, "lng" to lng)
        if (png != null) value["png"] = png
        // idx is kept only when the value is integral, so 3.0 gives 3 and 2.5 is dropped.
        if (map.containsKey("idx")) map["idx"]?.let(::strictNavAlternativeInteger)?.let { value["idx"] = it }
        text?.let { value["text"] = it }
        if (map.containsKey("comparisonKind")) {
            normalizedNavAlternativeComparisonKind(map["comparisonKind"])?.let {
                value["comparisonKind"] = it
            }
        }
        if (map.containsKey("comparisonMinutes")) {
            // Negative minutes are dropped, and the rest of the entry is kept.
            map["comparisonMinutes"]?.let(::strictNavAlternativeInteger)?.takeIf { it >= 0 }?.let {
                value["comparisonMinutes"] = it
            }
        }
        retained += value
    }
    return retained
}

/**
 * Later edits to the caller's arrays don't reach the state; requireNotNull throws when labels has
 * more than NAV_OVERVIEW_LABEL_MAX_COUNT entries.
 */
internal fun retainedNavOverviewRouteState(
    routes: List<DoubleArray>,
    labels: List<Map<String, Any?>>,
    congestion: List<DoubleArray> = emptyList(),
): NavOverviewRouteState =
    NavOverviewRouteState(
        routes.map(DoubleArray::copyOf),
        requireNotNull(decodeNavOverviewLabels(labels)) {
            "Overview labels were not normalized."
        },
        congestion.map(DoubleArray::copyOf),
    )

/**
 * Each congestion wire holds (start, end, severity) triples for the route at the same index.
 * Moderate pieces are returned before severe ones.
 */
internal fun navAlternativeCongestionPieces(
    routes: List<DoubleArray>,
    congestion: List<DoubleArray>,
): List<NavAlternativeCongestionPiece> {
    val lower = mutableListOf<NavAlternativeCongestionPiece>()
    val higher = mutableListOf<NavAlternativeCongestionPiece>()
    // Wires are matched to routes by index, and a wire with no route at its index is ignored.
    for ((routeIndex, wire) in congestion.withIndex()) {
        val route = routes.getOrNull(routeIndex) ?: continue
        // Routes interleave lat and lng, so an odd trailing value is ignored, and a route with
        // fewer than two points yields no pieces.
        val n = route.size / 2
        if (n < 2) continue
        val lat = DoubleArray(n) { route[it * 2] }
        val lng = DoubleArray(n) { route[it * 2 + 1] }
        // cumulative[i] holds the meters from the first point to point i; segments of 100 and 250
        // m give [0, 100, 350].
        val cumulative = DoubleArray(n)
        for (i in 1 until n) {
            cumulative[i] = cumulative[i - 1] +
                navHaversineMeters(lat[i - 1], lng[i - 1], lat[i], lng[i])
        }
        var p = 0
        // Only whole triples are read, and a trailing incomplete triple is skipped.
        while (p + 2 < wire.size) {
            val raw = wire[p + 2].toInt()
            // A severity of zero or less makes no piece; larger values are clamped, so 1 goes to
            // lower while 2 and 5 both become severity 2 in higher.
            if (raw > 0) {
                val coordinates = navRouteGeometrySliceLatLng(
                    lat,
                    lng,
                    cumulative,
                    wire[p],
                    wire[p + 1],
                )
                // A slice with fewer than four values is dropped.
                if (coordinates.size >= 4) {
                    val piece = NavAlternativeCongestionPiece(
                        routeIndex,
                        minOf(raw, 2),
                        coordinates,
                    )
                    if (piece.severity >= 2) higher += piece else lower += piece
                }
            }
            p += 3
        }
    }
    // Severe pieces from every route come after all moderate ones.
    return lower + higher
}

/**
 * Great-circle distance in meters between two latitude/longitude points.
 */
private fun navHaversineMeters(
    aLat: Double,
    aLng: Double,
    bLat: Double,
    bLng: Double,
): Double {
    val lat1 = Math.toRadians(aLat)
    val lat2 = Math.toRadians(bLat)
    val dLat = lat2 - lat1
    val dLng = Math.toRadians(bLng - aLng)
    // h is the haversine of the central angle; atan2(sqrt(h), sqrt(1 - h)) gives half that angle,
    // so doubling it and scaling by the radius yields meters.
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6371008.8 * atan2(sqrt(h), sqrt(1 - h))
}

/**
 * Decode one alternative label entry. Returns null when the id, anchor, PNG type or a present text
 * is invalid, or when neither text nor PNG remains.
 */
internal fun decodeNavGuidanceAlternativeLabel(raw: Map<*, *>): NavAlternativeLabelSpec? {
    val id = normalizedNavAlternativeLabelId(raw["labelId"]) ?: return null
    val lat = (raw["labelLat"] as? Number)?.toDouble() ?: return null
    val lng = (raw["labelLng"] as? Number)?.toDouble() ?: return null
    if (!validNavAlternativeLabelAnchor(lat, lng)) return null
    // An invalid kind or minutes value becomes null here and doesn't reject the label.
    val kind = raw["comparisonKind"]?.let(::normalizedNavAlternativeComparisonKind)
    val minutes = raw["comparisonMinutes"]
        ?.let(::strictNavAlternativeInteger)
        ?.takeIf { it >= 0 }
    // A PNG value that isn't a byte array rejects the label, while an empty array counts as
    // absent.
    val png = when (val wire = raw["labelPng"]) {
        null -> null
        is ByteArray -> wire.takeIf(ByteArray::isNotEmpty)?.copyOf()
        else -> return null
    }
    val text = if (raw.containsKey("labelText")) {
        // A present but malformed text rejects the whole label.
        normalizedNavAlternativeLabelText(raw["labelText"]) ?: return null
    } else {
        // With kind "slower", minutes 7 gives "+7 min" and null or 0 gives "Slower"; an unknown
        // kind gives null.
        navAlternativeComparisonFallbackText(kind, minutes)
    }
    if (text == null && png == null) return null
    return NavAlternativeLabelSpec(id, text, lat, lng, png, kind, minutes)
}

/**
 * Values are checked, not repaired, so " a" is rejected instead of being trimmed.
 */
internal fun normalizedNavAlternativeLabelId(value: Any?): String? =
    (value as? String)
        ?.takeIf { it.isNotEmpty() && it.length <= NAV_ALTERNATIVE_LABEL_MAX_ID_LENGTH }
        ?.takeIf { it == it.trim() && it.none(Char::isISOControl) }

private fun normalizedNavAlternativeComparisonKind(value: Any?): String? =
    (value as? String)
        ?.takeIf { it.isNotEmpty() && it.length <= NAV_ALTERNATIVE_COMPARISON_KIND_MAX_LENGTH }
        ?.takeIf { it == it.trim() && it.none(Char::isISOControl) }

/**
 * Accepts at most [NAV_ALTERNATIVE_LABEL_MAX_LINE_COUNT] text rows, each non-empty, already trimmed
 * and free of control characters.
 */
internal fun normalizedNavAlternativeLabelText(value: Any?): String? {
    val text = (value as? String)
        ?.takeIf { it.isNotEmpty() && it.length <= NAV_ALTERNATIVE_LABEL_MAX_TEXT_LENGTH }
        ?.takeIf { it == it.trim() }
        ?: return null
    // "12 min\nFaster" passes as two rows, while "A\nB\nC" fails the row limit.
    val lines = text.split('\n')
    if (lines.size > NAV_ALTERNATIVE_LABEL_MAX_LINE_COUNT) return null
    for (line in lines) {
        // Every row must itself be non-empty and trimmed, so text such as "A\n" is rejected.
        if (line.isEmpty() ||
            line != line.trim() ||
            line.any(Char::isISOControl)
        ) return null
    }
    return text
}

private fun navAlternativeComparisonFallbackText(kind: String?, minutes: Int?): String? = when (kind) {
    "faster" -> "Faster"
    "slower" -> if (minutes != null && minutes > 0) "+$minutes min" else "Slower"
    "similarEta", "similar" -> "Similar ETA"
    else -> null
}

/**
 * NaN and infinities fail, and the bounds are inclusive, so 90 and -180 are accepted.
 */
private fun validNavAlternativeLabelAnchor(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0

private fun strictNavAlternativeInteger(value: Any?): Int? {
    // Any Number subtype is accepted; NaN and infinities give null.
    val number = (value as? Number)?.toDouble()?.takeIf(Double::isFinite) ?: return null
    // 4.0 gives 4, while 4.5 and 3e9 give null, the second because it is outside the Int range.
    return if (number % 1.0 == 0.0 &&
        number >= Int.MIN_VALUE.toDouble() &&
        number <= Int.MAX_VALUE.toDouble()
    ) {
        number.toInt()
    } else {
        null
    }
}
