package com.velvenix.liveev.navmap

import kotlin.math.*

const val NAV_ARROW_LEAN_CAMERA_DISTANCE_DP: Float = 600f
const val NAV_CAMWRITE_BEARING_DELTA_DEG: Double = 5.0
const val NAV_CAMWRITE_ROUTE_INSTALL_WINDOW_MS: Double = 10_000.0
const val NAV_CAR_PERSPECTIVE_CENTRE_FRACTION: Double = 0.635
const val NAV_CONFIRMED_STOP_SPEED_METERS_PER_SECOND: Double = 0.5
const val NAV_CONGESTION_BEHIND_DIM_OPACITY: Double = 0.35
const val NAV_MAPLIBRE_CAMERA_DISTANCE_IN_VIEW_HEIGHTS: Double = 1.5
/**
 * This is about 36.87 degrees.
 */
const val NAV_MAPLIBRE_FIELD_OF_VIEW_RADIANS: Double = 0.6435011087932844
const val NAV_ROUTE_SPLIT_MIN_PAINT_DELTA_METERS: Double = 8.0
private const val NAV_WEB_MERCATOR_EQUATOR_METERS: Double = 40_075_016.686

const val navPoseOwnershipConfirmedStopSpeed: Double = 0.1
const val navPoseOwnershipMaximumBearingCorrectionSpeed: Double = 70.0
const val navPoseOwnershipMaximumCorrectionSeconds: Double = 4.5
const val navPoseOwnershipMaximumOutputBearingSpeed: Double = 75.0
const val navPoseOwnershipMaximumOutputSpeedFactor: Double = 1.8
const val navPoseOwnershipMaximumTrajectoryBearingSpeed: Double = 60.0
const val navPoseOwnershipMinimumMovingSpeed: Double = 0.7
const val navPoseOwnershipMinimumOutputSpeedFactor: Double = 0.6
const val navPoseOwnershipStopMaximumDeceleration: Double = 80.0
const val navPoseOwnershipStopMaximumReanchorSpeed: Double = 12.0
const val navRouteEpochMaximumLateralCorrectionSpeed: Double = 1.25
const val navRouteEpochMaximumLateralDecaySeconds: Double = 4.5

fun navResolvePuckAnchorYPx(
    yFraction: Double?,
    logicalYPx: Double?,
    density: Double,
    containerHeightPx: Double
): Double? {
    if (
        !density.isFinite() ||
        density <= 0.0 ||
        !containerHeightPx.isFinite() ||
        containerHeightPx <= 0.0
    ) {
        return null
    }
    // The logical offset is scaled by density and must land strictly inside the container. For
    // example, 200 at density 2.5 gives 500 px. Otherwise the fraction is used, and it must lie
    // strictly between 0 and 1.
    val fromLogical = logicalYPx
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?.times(density)
        ?.takeIf { it.isFinite() && it < containerHeightPx }
    if (fromLogical != null) return fromLogical
    return yFraction
        ?.takeIf { it.isFinite() && it > 0.0 && it < 1.0 }
        ?.times(containerHeightPx)
}

/**
 * Only an exact "bottom" is kept; null or anything else gives "center".
 */
fun navBrowseMarkerAnchor(raw: String?): String =
    if (raw == "bottom") "bottom" else "center"

fun navNormalizedBearing(degrees: Double): Double {
    if (!degrees.isFinite()) return 0.0
    // For example, -30 becomes 330 and 725 becomes 5. Non-finite input becomes 0.
    val value = degrees % 360.0
    return if (value < 0.0) value + 360.0 else value
}

fun navShortestBearingDelta(from: Double, to: Double): Double {
    // Kotlin's % keeps the dividend's sign, so both corrections are needed. For example, 350 to 10
    // gives -340, then 20. The result lies in [-180, 180].
    var delta = (to - from) % 360.0
    if (delta > 180.0) delta -= 360.0
    if (delta < -180.0) delta += 360.0
    return delta
}

/**
 * The result is not normalized and may leave [0, 360).
 */
fun navLerpAngle(a: Double, b: Double, t: Double): Double =
    a + navShortestBearingDelta(a, b) * t

/** Longest fix-to-fix gap that still lets the browse puck glide. */
internal const val navBrowsePuckMaximumGapMs: Double = 5_000.0
internal const val navBrowsePuckMinimumGlideMs: Double = 150.0
internal const val navBrowsePuckMaximumGlideMs: Double = 2_500.0
/** Longer fix-to-fix steps are placed rather than glided. */
internal const val navBrowsePuckMaximumGlideMeters: Double = 150.0

/**
 * Bounded duration for a puck-only fix-to-fix glide. Zero means: place immediately because the
 * true gap is too long, the applied step was teleport-sized, or the cadence cannot be measured.
 */
fun navBrowsePuckGlideDurationMs(
    fromLat: Double,
    fromLng: Double,
    toLat: Double,
    toLng: Double,
    gapMs: Double
): Double {
    if (
        !gapMs.isFinite() ||
        gapMs <= 0.0 ||
        gapMs > navBrowsePuckMaximumGapMs ||
        !fromLat.isFinite() ||
        !fromLng.isFinite() ||
        !toLat.isFinite() ||
        !toLng.isFinite()
    ) {
        return 0.0
    }
    val meters = navLocalMeters(NavGeoPoint(fromLat, fromLng), NavGeoPoint(toLat, toLng))
    val distance = hypot(meters.north, meters.east)
    return if (
        distance <= 0.0 ||
        distance > navBrowsePuckMaximumGlideMeters
    ) {
        0.0
    } else {
        // For example, an 80 ms gap glides for 150 ms and a 4000 ms gap glides for 2500 ms.
        gapMs.coerceIn(
            navBrowsePuckMinimumGlideMs,
            navBrowsePuckMaximumGlideMs
        )
    }
}

/** Completed glide fraction for a clamped monotonic elapsed time. */
fun navBrowsePuckGlideProgress(elapsedMs: Double, durationMs: Double): Double =
    when {
        // A zero or invalid duration counts as complete, even at zero elapsed time.
        !durationMs.isFinite() || durationMs <= 0.0 -> 1.0
        !elapsedMs.isFinite() || elapsedMs <= 0.0 -> 0.0
        else -> (elapsedMs / durationMs).coerceAtMost(1.0)
    }

/** Puck heading during the glide, interpolated along the shortest arc and normalized to `[0, 360)`. */
fun navBrowsePuckHeadingDegrees(from: Double, to: Double, t: Double): Double {
    // If only one bearing is finite, that one is returned. If neither is, `from` is returned
    // unchanged.
    if (!from.isFinite() || !to.isFinite()) return if (to.isFinite()) to else from
    // The result is normalized to [0, 360). For example, 10 to 350 at t = 0.75 gives -5, then 355;
    // 350 to 10 at t = 0.5 gives 360, then 0.
    return navLerpAngle(from, to, t) % 360.0 + if (navLerpAngle(from, to, t) % 360.0 < 0.0) 360.0 else 0.0
}

fun navLocalMeters(start: NavGeoPoint, end: NavGeoPoint): NavNorthEastMeters {
    val midLat = (start.latitude + end.latitude) * 0.5 * PI / 180.0
    // One fixed factor converts degrees to metres; longitude is scaled by the cosine of the mid
    // latitude. For example, 0.001 degrees of latitude gives 111.32 m.
    val north = (end.latitude - start.latitude) * 111_320.0
    val east = (end.longitude - start.longitude) * 111_320.0 * cos(midLat)
    return NavNorthEastMeters(north, east)
}

fun navCoordinateFrom(start: NavGeoPoint, northMeters: Double, eastMeters: Double): NavGeoPoint {
    // The floor of 1.0 keeps the division finite near the poles.
    val longitudeScale = (cos(start.latitude * PI / 180.0) * 111_320.0).coerceAtLeast(1.0)
    return NavGeoPoint(
        start.latitude + northMeters / 111_320.0,
        start.longitude + eastMeters / longitudeScale
    )
}

/**
 * Whether the pending or the active bridge is a late-keyframe bridge for [activeRouteEpoch] (or
 * for no particular epoch).
 */
internal fun navIsSameRouteLateKeyframeContinuity(
    pendingTrigger: NavContinuityBridgeTrigger?,
    pendingRequiredRouteEpoch: Int?,
    activeTrigger: NavContinuityBridgeTrigger?,
    activeTargetRouteEpoch: Int?,
    activeRouteEpoch: Int
): Boolean = pendingTrigger == NavContinuityBridgeTrigger.LATE_KEYFRAME &&
    (pendingRequiredRouteEpoch == null || pendingRequiredRouteEpoch == activeRouteEpoch) ||
    activeTrigger == NavContinuityBridgeTrigger.LATE_KEYFRAME &&
    (activeTargetRouteEpoch == null || activeTargetRouteEpoch == activeRouteEpoch)

/**
 * Returns the inclusive rendered-shape vertex range that can contain a valid projection near the
 * raw split hint, expanding from [anchor] in both directions.
 */
fun navRenderedSplitSearchWindow(
    routeCumulative: DoubleArray,
    anchor: Int,
    rawSplitHint: Double,
    maxSearchMeters: Double,
    maxSegmentScan: Int
): IntArray {
    val lastSegment = routeCumulative.size - 1
    var start = anchor
    // The walk stops at the scan cap, at a non-finite or decreasing cumulative, or once the vertex
    // reaches hint - maxSearchMeters. The vertex that first crosses that limit is still included,
    // so its segment can be tested.
    while (
        start > 0 &&
        anchor - start < maxSegmentScan &&
        routeCumulative[start].isFinite() &&
        routeCumulative[start - 1].isFinite() &&
        routeCumulative[start - 1] <= routeCumulative[start] &&
        routeCumulative[start] > rawSplitHint - maxSearchMeters
    ) {
        start -= 1
    }
    var end = anchor
    while (
        end < lastSegment &&
        end - anchor < maxSegmentScan &&
        routeCumulative[end].isFinite() &&
        routeCumulative[end + 1].isFinite() &&
        routeCumulative[end + 1] >= routeCumulative[end] &&
        routeCumulative[end] < rawSplitHint + maxSearchMeters
    ) {
        end += 1
    }
    return intArrayOf(start, end)
}

/**
 * Projects the neutral vehicle tip onto the RENDERED route polyline near the movement-derived split.
 * The search window and small along-distance prior prevent a parallel turnback from winning solely
 * because its Euclidean projection is marginally closer.
 */
fun navProjectRenderedSplitAlong(
    arrowLat: Double,
    arrowLng: Double,
    routeLat: DoubleArray,
    routeLng: DoubleArray,
    routeCumulative: DoubleArray,
    rawSplitHint: Double,
    maxSearchMeters: Double = 90.0,
    maxSnapMeters: Double = 60.0,
    hintAlongWeight: Double = 0.01,
    maxSegmentScan: Int = 512
): Double {
    val n = routeLat.size
    if (
        n < 2 ||
        routeLng.size != n ||
        routeCumulative.size != n ||
        !rawSplitHint.isFinite() ||
        rawSplitHint < 0.0 ||
        !arrowLat.isFinite() ||
        !arrowLng.isFinite() ||
        !maxSearchMeters.isFinite() ||
        maxSearchMeters <= 0.0 ||
        !maxSnapMeters.isFinite() ||
        maxSnapMeters <= 0.0 ||
        !hintAlongWeight.isFinite() ||
        hintAlongWeight < 0.0 ||
        maxSegmentScan < 1
    ) {
        return rawSplitHint
    }

    // Last vertex whose cumulative distance is at or before the raw split hint.
    var lo = 0
    var hi = n - 1
    while (lo < hi) {
        // Rounding the midpoint up keeps the `lo = mid` branch from looping forever. A non-finite
        // cumulative counts as being past the hint.
        val mid = (lo + hi + 1) ushr 1
        val cumulative = routeCumulative[mid]
        if (cumulative.isFinite() && cumulative <= rawSplitHint) lo = mid else hi = mid - 1
    }

    val window = navRenderedSplitSearchWindow(
        routeCumulative = routeCumulative,
        anchor = lo,
        rawSplitHint = rawSplitHint,
        maxSearchMeters = maxSearchMeters,
        maxSegmentScan = maxSegmentScan
    )
    val start = window[0]
    val end = window[1]

    var bestAlong = rawSplitHint
    var bestDistance = Double.POSITIVE_INFINITY
    var bestScore = Double.POSITIVE_INFINITY
    val arrow = NavGeoPoint(arrowLat, arrowLng)
    // Segment i joins vertex i to vertex i + 1, so the window [start, end] yields end - start
    // segments.
    for (segment in start until end) {
        val a = routeCumulative[segment]
        val b = routeCumulative[segment + 1]
        val startLat = routeLat[segment]
        val startLng = routeLng[segment]
        val endLat = routeLat[segment + 1]
        val endLng = routeLng[segment + 1]
        if (
            !a.isFinite() ||
            !b.isFinite() ||
            b < a ||
            !startLat.isFinite() ||
            !startLng.isFinite() ||
            !endLat.isFinite() ||
            !endLng.isFinite()
        ) {
            continue
        }
        val startPoint = NavGeoPoint(startLat, startLng)
        val edge = navLocalMeters(startPoint, NavGeoPoint(endLat, endLng))
        val denominator = edge.north * edge.north + edge.east * edge.east
        if (!(denominator > 0.0)) continue
        val local = navLocalMeters(startPoint, arrow)
        val t = ((local.north * edge.north + local.east * edge.east) / denominator)
            .coerceIn(0.0, 1.0)
        val distance = hypot(
            local.north - edge.north * t,
            local.east - edge.east * t
        )
        val along = a + t * (b - a)
        val alongError = along - rawSplitHint
        // The score is squared lateral distance plus weight times squared along error. For
        // example, 5 m off the line and 20 m from the hint with weight 0.01 scores 25 + 4 = 29, so
        // a parallel segment 4 m away but 60 m from the hint (16 + 36 = 52) loses.
        val penalizedDistance = distance * distance + hintAlongWeight * alongError * alongError
        if (penalizedDistance < bestScore) {
            bestScore = penalizedDistance
            bestDistance = distance
            bestAlong = along
        }
    }
    // The best candidate must lie within maxSnapMeters laterally and within maxSearchMeters of the
    // hint along the route; otherwise the unmodified hint is returned.
    return if (
        bestAlong.isFinite() &&
        bestDistance <= maxSnapMeters &&
        abs(bestAlong - rawSplitHint) <= maxSearchMeters &&
        routeCumulative[end].isFinite() &&
        routeCumulative[end] >= 0.0
    ) {
        // The result is clamped to the cumulative distance at the window's last vertex.
        bestAlong.coerceIn(0.0, routeCumulative[end])
    } else {
        rawSplitHint
    }
}

/**
 * Ids of markers, other than the user marker, whose finite screen point lies inside the given
 * rectangle.
 */
fun navGuidanceOnScreenMarkerIds(
    markerScreenPoints: Map<String, Pair<Double, Double>?>,
    left: Double,
    top: Double,
    right: Double,
    bottom: Double
): Set<String> = buildSet {
    markerScreenPoints.forEach { (id, point) ->
        if (id.isNotEmpty() && id != "user" && point != null) {
            val (x, y) = point
            if (
                x.isFinite() &&
                y.isFinite() &&
                x in left..right &&
                y in top..bottom
            ) {
                add(id)
            }
        }
    }
}

/**
 * The first index whose cumulative distance is at least [alongMeters], or the last index.
 */
fun navRouteSplitIndex(routeCumulative: DoubleArray, alongMeters: Double): Int {
    if (routeCumulative.isEmpty()) return 0
    var lo = 0
    var hi = routeCumulative.lastIndex
    while (lo < hi) {
        // This is a lower-mid search for the first index at or past alongMeters. For example, [0,
        // 10, 25, 40] with 12 gives 2. A NaN target falls through to the last index.
        val mid = (lo + hi) ushr 1
        if (routeCumulative[mid] >= alongMeters) hi = mid else lo = mid + 1
    }
    return lo
}

/**
 * Fractional position inside `[cumulativeStart, cumulativeEnd]` for [alongMeters].
 */
fun navRouteSplitFraction(
    cumulativeStart: Double,
    cumulativeEnd: Double,
    alongMeters: Double
): Double {
    val span = cumulativeEnd - cumulativeStart
    // A zero or reversed span yields 0.
    if (span <= 0.0) return 0.0
    return ((alongMeters - cumulativeStart) / span).coerceIn(0.0, 1.0)
}

/** Normalized Web Mercator X, sharing MapLibre's planar coordinate space. */
fun navWebMercatorX(lngDegrees: Double): Double =
    (lngDegrees + 180.0) / 360.0

/** Normalized Web Mercator Y, with latitude clamped to the Mercator limit. */
fun navWebMercatorY(latDegrees: Double): Double {
    val clampedLatitude = latDegrees.coerceIn(-85.051129, 85.051129)
    val radians = clampedLatitude * PI / 180.0
    // Y grows southward: the equator gives 0.5, and northern latitudes give values below it.
    return 0.5 - ln(tan(PI / 4.0 + radians / 2.0)) / (2.0 * PI)
}

/**
 * Prefix-summed Web Mercator length of the [routeLat]/[routeLng] polyline; all zeros when the
 * arrays are unusable.
 */
fun navRouteMercatorProgressCumulative(
    routeLat: DoubleArray,
    routeLng: DoubleArray
): DoubleArray {
    val count = routeLat.size
    val out = DoubleArray(count)
    if (count < 2 || routeLng.size != count) return out
    for (i in 1 until count) {
        val dx = navWebMercatorX(routeLng[i]) - navWebMercatorX(routeLng[i - 1])
        val dy = navWebMercatorY(routeLat[i]) - navWebMercatorY(routeLat[i - 1])
        // Lengths are in normalized world units, where one full world width is 1.
        out[i] = out[i - 1] + hypot(dx, dy)
    }
    return out
}

/**
 * Projected-progress fraction of the rendered polyline through [alongMeters].
 *
 * MapLibre's `line-progress` is a projected fraction, so the metric position is interpolated
 * inside its segment's Mercator length and divided by the full Mercator length.
 *
 * `NaN` rejects the boundary instead of inventing a split.
 */
fun navRouteSplitProgressFraction(
    routeCumulative: DoubleArray,
    mercatorProgressCumulative: DoubleArray,
    alongMeters: Double
): Double {
    val count = routeCumulative.size
    if (
        count < 2 ||
        mercatorProgressCumulative.size != count ||
        !alongMeters.isFinite()
    ) {
        return Double.NaN
    }
    val total = mercatorProgressCumulative[count - 1]
    if (!total.isFinite() || total <= 0.0) return Double.NaN
    // The two ends are handled before the search, so the index search only sees interior
    // distances.
    if (alongMeters <= 0.0) return 0.0
    if (alongMeters >= routeCumulative[count - 1]) return 1.0

    val index = navRouteSplitIndex(routeCumulative, alongMeters)
    if (index < 1) return 0.0
    val distanceFraction = navRouteSplitFraction(
        routeCumulative[index - 1],
        routeCumulative[index],
        alongMeters
    )
    val start = mercatorProgressCumulative[index - 1]
    val end = mercatorProgressCumulative[index]
    if (!start.isFinite() || !end.isFinite() || end < start) return Double.NaN
    // For example, an along distance halfway through a segment whose Mercator cumulatives are 2
    // and 4, on a total of 10, gives (2 + 0.5 * 2) / 10 = 0.3.
    return ((start + distanceFraction * (end - start)) / total).coerceIn(0.0, 1.0)
}

fun navRouteGradientPlan(progressFraction: Double): NavRouteGradientPlan =
    when {
        // NaN progress paints the whole route as remaining, the same as zero.
        !progressFraction.isFinite() ->
            NavRouteGradientPlan(NavRouteGradientMode.FULL_REMAINING, 0.0)
        progressFraction <= 0.0 ->
            NavRouteGradientPlan(NavRouteGradientMode.FULL_REMAINING, 0.0)
        progressFraction >= 1.0 ->
            NavRouteGradientPlan(NavRouteGradientMode.FULL_TRAVELED, 1.0)
        else ->
            NavRouteGradientPlan(NavRouteGradientMode.SPLIT, progressFraction.coerceIn(0.0, 1.0))
    }

internal const val NAV_LINE_GRADIENT_RAMP_ENTRIES: Int = 256

/**
 * Route length covered by one line-gradient ramp entry; `NaN` for an invalid length or entry count.
 */
internal fun navLineGradientRampEntryMeters(
    routeLengthMeters: Double,
    rampEntries: Int = NAV_LINE_GRADIENT_RAMP_ENTRIES
): Double {
    if (!routeLengthMeters.isFinite() || routeLengthMeters <= 0.0) return Double.NaN
    if (rampEntries <= 0) return Double.NaN
    // For example, 2560 m over 256 entries gives 10 m per entry.
    return routeLengthMeters / rampEntries
}

/** Role of [plan] at [fraction]: the role of the last stop at or before it. */
internal fun navRouteCongestionPlanRoleAt(
    plan: NavRouteCongestionGradientPlan,
    fraction: Double
): NavRouteColorRole {
    if (!fraction.isFinite()) return plan.fromRole
    var role = plan.fromRole
    for (stop in plan.stops) {
        // Stops are read in ascending order, and the scan stops at the first stop past the
        // fraction.
        if (fraction >= stop.fraction) role = stop.role else break
    }
    return role
}

/**
 * Resolves the role painted by one fixed ramp cell: [fraction] selects the cell, and the cell's
 * centre is looked up in [plan].
 */
internal fun navLineGradientRampResolvedRole(
    plan: NavRouteCongestionGradientPlan,
    fraction: Double,
    rampEntries: Int = NAV_LINE_GRADIENT_RAMP_ENTRIES
): NavRouteColorRole {
    if (!fraction.isFinite() || rampEntries <= 0) return plan.fromRole
    val clamped = fraction.coerceIn(0.0, 1.0)
    // For example, 0.5 selects cell 128 and looks up its centre at 128.5/256, about 0.502. A
    // fraction of 1.0 maps to the last cell, 255.
    val index = (clamped * rampEntries.toDouble()).toInt().coerceIn(0, rampEntries - 1)
    return navRouteCongestionPlanRoleAt(plan, (index + 0.5) / rampEntries.toDouble())
}

/** Traveled distance clamped to the route; zero for invalid input. */
internal fun navRouteSplitBoundaryMeters(
    routeLengthMeters: Double,
    traveledMeters: Double
): Double =
    if (!routeLengthMeters.isFinite() || routeLengthMeters <= 0.0 || !traveledMeters.isFinite()) {
        0.0
    } else {
        traveledMeters.coerceIn(0.0, routeLengthMeters)
    }

/** Role painted at [queryMeters] by a traveled/remaining split. */
internal fun navRouteSplitPaintedRoleAt(
    routeLengthMeters: Double,
    traveledMeters: Double,
    queryMeters: Double
): NavRouteColorRole = when {
    !queryMeters.isFinite() -> NavRouteColorRole.REMAINING
    // The boundary itself is painted traveled.
    queryMeters <= navRouteSplitBoundaryMeters(routeLengthMeters, traveledMeters) ->
        NavRouteColorRole.TRAVELED
    else -> NavRouteColorRole.REMAINING
}

/**
 * Clips congestion spans to `[0, 1]` and resolves the paint roles from [progressFraction] onward.
 * Severity 0 is the route base; 1 is slow; 2-and-above is heavy.
 */
internal fun navRouteCongestionGradientStops(
    progressFraction: Double,
    spans: List<NavRouteCongestionSpan>
): NavRouteCongestionGradientPlan {
    val progress = if (progressFraction.isFinite()) progressFraction.coerceIn(0.0, 1.0) else 0.0
    if (progress >= 1.0) {
        // A fully traveled route is painted TRAVELED throughout with a single mid-route stop.
        return NavRouteCongestionGradientPlan(
            NavRouteColorRole.TRAVELED,
            listOf(NavRouteCongestionStop(0.5, NavRouteColorRole.TRAVELED))
        )
    }

    val clipped = spans.mapNotNull { span ->
        if (!span.start.isFinite() || !span.end.isFinite() || span.severity < 1) return@mapNotNull null
        val start = span.start.coerceIn(0.0, 1.0)
        val end = span.end.coerceIn(0.0, 1.0)
        // Severities above 2 collapse to 2, and spans left empty by clipping are dropped.
        if (end <= start) null else NavRouteCongestionSpan(start, end, span.severity.coerceAtMost(2))
    }

    fun severityAt(fraction: Double): Int {
        var severity = 0
        clipped.forEach { span ->
            if (fraction >= span.start && fraction < span.end) {
                severity = maxOf(severity, span.severity)
            }
        }
        return severity
    }

    fun roleAt(fraction: Double): NavRouteColorRole {
        val severity = severityAt(fraction)
        return when {
            severity >= 2 -> NavRouteColorRole.HEAVY
            severity == 1 -> NavRouteColorRole.SLOW
            else -> NavRouteColorRole.REMAINING
        }
    }

    val boundaries = sortedSetOf<Double>()
    clipped.forEach { span ->
        boundaries += span.start
        boundaries += span.end
    }

    // Once progress is above zero the plan starts TRAVELED, and the first stop, placed at
    // progress, switches to whatever congestion role applies there.
    val fromRole = if (progress > 0.0) {
        NavRouteColorRole.TRAVELED
    } else {
        roleAt(0.0)
    }
    val stops = buildList {
        var role: NavRouteColorRole
        var lastFraction = 0.0
        if (progress > 0.0) {
            role = roleAt(progress)
            lastFraction = progress
            add(NavRouteCongestionStop(progress, role))
        } else {
            role = fromRole
        }
        boundaries.forEach { fraction ->
            if (fraction <= lastFraction + 1e-9 || fraction >= 1.0 - 1e-9) return@forEach
            val next = roleAt(fraction)
            if (next != role) {
                add(NavRouteCongestionStop(fraction, next))
                role = next
                lastFraction = fraction
            }
        }
        // The stop list is never empty: a plan with no changes gets a single stop at 0.5 carrying
        // fromRole.
        if (isEmpty()) add(NavRouteCongestionStop(0.5, fromRole))
    }
    return NavRouteCongestionGradientPlan(fromRole, stops)
}

/**
 * Splits congestion spans at the traveled boundary in one pass. Both sides keep route-wide metres
 * and are sorted by severity, then start.
 */
internal fun navCongestionSplitSpansMeters(
    spans: List<NavRouteCongestionSpanMeters>,
    traveledMeters: Double,
    routeLengthMeters: Double
): NavCongestionSplitSpans {
    if (!routeLengthMeters.isFinite() || routeLengthMeters <= 0.0) {
        return NavCongestionSplitSpans(emptyList(), emptyList())
    }
    // A negative or non-finite traveled distance puts every span ahead.
    val boundary = if (!traveledMeters.isFinite() || traveledMeters < 0.0) {
        0.0
    } else {
        min(traveledMeters, routeLengthMeters)
    }
    val behind = ArrayList<NavRouteCongestionSpanMeters>(spans.size)
    val ahead = ArrayList<NavRouteCongestionSpanMeters>(spans.size)
    spans.forEach { span ->
        if (!span.startMeters.isFinite() || !span.endMeters.isFinite() || span.severity < 1) return@forEach
        val severity = span.severity.coerceAtMost(2)
        val start = span.startMeters.coerceIn(0.0, routeLengthMeters)
        val end = span.endMeters.coerceIn(0.0, routeLengthMeters)
        if (end <= start) return@forEach
        // A span straddling the boundary is cut in two. For example, 100..300 m with 180 m
        // traveled gives behind 100..180 and ahead 180..300.
        val behindEnd = min(end, boundary)
        if (behindEnd > start) {
            behind += NavRouteCongestionSpanMeters(start, behindEnd, severity)
        }
        val aheadStart = max(start, boundary)
        if (end > aheadStart) {
            ahead += NavRouteCongestionSpanMeters(aheadStart, end, severity)
        }
    }
    // Both lists are ordered by severity first, then start. navCongestionLayerNeedsRebuild
    // compares spans index by index, so both sides of a comparison must use this same order.
    val bothOrders = compareBy<NavRouteCongestionSpanMeters>(
        { it.severity },
        { it.startMeters }
    )
    behind.sortWith(bothOrders)
    ahead.sortWith(bothOrders)
    return NavCongestionSplitSpans(behind, ahead)
}

/** Remaining-route side of [navCongestionSplitSpansMeters]. */
internal fun navCongestionAheadSpansMeters(
    spans: List<NavRouteCongestionSpanMeters>,
    traveledMeters: Double,
    routeLengthMeters: Double
): List<NavRouteCongestionSpanMeters> =
    navCongestionSplitSpansMeters(spans, traveledMeters, routeLengthMeters).ahead

/**
 * Interleaved lat/lng points of the route between [startMeters] and [endMeters], with interpolated
 * endpoints; empty when the geometry or the range is invalid.
 */
internal fun navRouteGeometrySliceLatLng(
    routeLat: DoubleArray,
    routeLng: DoubleArray,
    routeCumulative: DoubleArray,
    startMeters: Double,
    endMeters: Double
): DoubleArray {
    if (!navRouteGeometryIntegrityValid(routeLat, routeLng, routeCumulative)) return DoubleArray(0)
    if (!startMeters.isFinite() || !endMeters.isFinite()) return DoubleArray(0)
    val n = routeCumulative.size
    val totalLength = routeCumulative[n - 1]
    val start = startMeters.coerceIn(0.0, totalLength)
    val end = endMeters.coerceIn(0.0, totalLength)
    if (end <= start) return DoubleArray(0)

    val out = ArrayList<Double>(16)
    fun appendInterpolated(alongMeters: Double) {
        val index = navRouteSplitIndex(routeCumulative, alongMeters)
        // An along distance at or before the first cumulative snaps to the first vertex.
        if (index < 1) {
            out += routeLat[0]
            out += routeLng[0]
            return
        }
        val fraction = navRouteSplitFraction(
            routeCumulative[index - 1],
            routeCumulative[index],
            alongMeters
        )
        out += routeLat[index - 1] + fraction * (routeLat[index] - routeLat[index - 1])
        out += routeLng[index - 1] + fraction * (routeLng[index] - routeLng[index - 1])
    }

    appendInterpolated(start)
    for (i in 0 until n) {
        val along = routeCumulative[i]
        // Strict bounds keep vertices equal to either end from being emitted twice next to the
        // interpolated endpoints.
        if (along <= start) continue
        if (along >= end) break
        out += routeLat[i]
        out += routeLng[i]
    }
    appendInterpolated(end)
    return out.toDoubleArray()
}

/**
 * Whether a congestion layer's applied spans differ from [next] in count, severity, or by more than
 * [toleranceMeters] at either end.
 */
internal fun navCongestionLayerNeedsRebuild(
    applied: List<NavRouteCongestionSpanMeters>,
    next: List<NavRouteCongestionSpanMeters>,
    toleranceMeters: Double = 5.0
): Boolean {
    // Spans are compared index by index.
    if (applied.size != next.size) return true
    // A negative or non-finite tolerance falls back to exact comparison.
    val tolerance = toleranceMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    for (index in applied.indices) {
        val a = applied[index]
        val b = next[index]
        if (a.severity != b.severity) return true
        if (abs(a.startMeters - b.startMeters) > tolerance) return true
        if (abs(a.endMeters - b.endMeters) > tolerance) return true
    }
    return false
}

/**
 * A rebuild is needed when the source or layer is not installed, or when either side's spans
 * changed.
 */
internal fun navCongestionLayerRebuildIsNeeded(
    appliedAhead: List<NavRouteCongestionSpanMeters>,
    appliedBehind: List<NavRouteCongestionSpanMeters>,
    nextAhead: List<NavRouteCongestionSpanMeters>,
    nextBehind: List<NavRouteCongestionSpanMeters>,
    sourceInstalled: Boolean,
    layerInstalled: Boolean,
    toleranceMeters: Double = 5.0
): Boolean =
    !(sourceInstalled && layerInstalled) ||
        navCongestionLayerNeedsRebuild(appliedAhead, nextAhead, toleranceMeters) ||
        navCongestionLayerNeedsRebuild(appliedBehind, nextBehind, toleranceMeters)

/**
 * Route arrays are usable when they have equal lengths of at least two, finite values, and a
 * non-negative, non-decreasing cumulative distance that ends above zero.
 */
fun navRouteGeometryIntegrityValid(
    routeLat: DoubleArray,
    routeLng: DoubleArray,
    routeCumulative: DoubleArray
): Boolean {
    val n = routeLat.size
    if (n < 2 || routeLng.size != n || routeCumulative.size != n) return false
    var previous = Double.NEGATIVE_INFINITY
    for (i in 0 until n) {
        if (!routeLat[i].isFinite() || !routeLng[i].isFinite() || !routeCumulative[i].isFinite()) {
            return false
        }
        val cumulative = routeCumulative[i]
        // Repeated cumulatives (zero-length steps) are accepted.
        if (cumulative < 0.0 || cumulative < previous) return false
        previous = cumulative
    }
    return routeCumulative[n - 1] > 0.0
}

/**
 * Samples a quadratic C¹ fillet that replaces the corner at [knot] around [atMs]. The half window
 * is bounded by half of each neighbouring gap, by [limits]' maximum cut and by its maximum
 * acceleration; without an applied sample the status tells why.
 */
internal fun navC1CornerFilletSample(
    previous: NavTimedPlanarPoint,
    knot: NavTimedPlanarPoint,
    next: NavTimedPlanarPoint,
    atMs: Double,
    limits: NavC1CornerLimits
): NavC1CornerEvaluation {
    val inputs = doubleArrayOf(
        previous.atMs,
        previous.x,
        previous.y,
        knot.atMs,
        knot.x,
        knot.y,
        next.atMs,
        next.x,
        next.y,
        atMs,
        limits.maximumHalfWindowMs,
        limits.minimumHalfWindowMs,
        limits.maximumCut,
        limits.maximumAcceleration,
        limits.maximumSpeed,
        limits.maximumTurnDegrees
    )
    if (
        inputs.any { !it.isFinite() } ||
        limits.maximumHalfWindowMs <= 0.0 ||
        limits.minimumHalfWindowMs < 0.0 ||
        limits.maximumCut < 0.0 ||
        limits.maximumAcceleration <= 0.0 ||
        limits.maximumSpeed <= 0.0 ||
        limits.maximumTurnDegrees < 0.0 ||
        limits.maximumTurnDegrees > 180.0
    ) {
        return NavC1CornerEvaluation(NavC1CornerStatus.INVALID_INPUT, null)
    }
    val incomingMs = knot.atMs - previous.atMs
    val outgoingMs = next.atMs - knot.atMs
    // Gaps of 0.5 ms or less are rejected before dividing by them, so the per-second velocities
    // stay bounded.
    if (incomingMs <= 0.5 || outgoingMs <= 0.5) {
        return NavC1CornerEvaluation(NavC1CornerStatus.INVALID_INPUT, null)
    }
    // Each half window is at most half of either neighbouring gap, so fillets at neighbouring
    // knots, bounded the same way, cannot overlap in time.
    val gapHalfWindowMs = min(limits.maximumHalfWindowMs, min(incomingMs * 0.5, outgoingMs * 0.5))
    if (abs(atMs - knot.atMs) > gapHalfWindowMs + 1e-9) {
        return NavC1CornerEvaluation(NavC1CornerStatus.OUTSIDE_WINDOW, null)
    }

    // Per-second velocities on either side of the knot.
    val incomingSeconds = incomingMs / 1000.0
    val outgoingSeconds = outgoingMs / 1000.0
    val incomingX = (knot.x - previous.x) / incomingSeconds
    val incomingY = (knot.y - previous.y) / incomingSeconds
    val outgoingX = (next.x - knot.x) / outgoingSeconds
    val outgoingY = (next.y - knot.y) / outgoingSeconds
    val incomingSpeed = hypot(incomingX, incomingY)
    val outgoingSpeed = hypot(outgoingX, outgoingY)
    if (
        incomingSpeed > limits.maximumSpeed + 1e-9 ||
        outgoingSpeed > limits.maximumSpeed + 1e-9
    ) {
        return NavC1CornerEvaluation(NavC1CornerStatus.EXCESSIVE_SPEED, null)
    }
    if (incomingSpeed < 0.05 && outgoingSpeed < 0.05) {
        return NavC1CornerEvaluation(NavC1CornerStatus.NOT_NEEDED, null)
    }
    // The turn angle is only tested when both sides move faster than 0.25; slower sides skip the
    // reversal test.
    if (incomingSpeed > 0.25 && outgoingSpeed > 0.25) {
        val cosine = max(
            -1.0,
            min(1.0, (incomingX * outgoingX + incomingY * outgoingY) / (incomingSpeed * outgoingSpeed))
        )
        // For example, with maximumTurnDegrees = 90, a knot where travel doubles back (180
        // degrees) reports REVERSAL and no sample.
        if (acos(cosine) * 180.0 / PI > limits.maximumTurnDegrees + 1e-9) {
            return NavC1CornerEvaluation(NavC1CornerStatus.REVERSAL, null)
        }
    }

    val velocityChange = hypot(outgoingX - incomingX, outgoingY - incomingY)
    // The quadratic fillet's cut is halfWindowSeconds * velocityChange / 4, so keeping it at most
    // maximumCut caps the half window at 4000 * maximumCut / velocityChange ms. For example, a 4
    // m/s velocity change with a 2 m cut allows at most 2000 ms.
    val halfWindowMs = min(
        gapHalfWindowMs,
        if (velocityChange > 1e-9) 4000.0 * limits.maximumCut / velocityChange else Double.MAX_VALUE
    )
    if (abs(atMs - knot.atMs) > halfWindowMs + 1e-9) {
        return NavC1CornerEvaluation(NavC1CornerStatus.OUTSIDE_WINDOW, null)
    }
    // The fillet's acceleration is velocityChange / (2 * halfWindowSeconds), so staying within
    // maximumAcceleration needs at least 500 * velocityChange / maximumAcceleration ms. For
    // example, 4 m/s at 4 m/s² needs 500 ms; a window shorter than that, or than
    // minimumHalfWindowMs, is rejected.
    val accelerationHalfWindowMs = 500.0 * velocityChange / limits.maximumAcceleration
    if (
        halfWindowMs + 1e-9 < max(limits.minimumHalfWindowMs, accelerationHalfWindowMs) ||
        halfWindowMs <= 1e-9
    ) {
        return NavC1CornerEvaluation(NavC1CornerStatus.ACCELERATION_INFEASIBLE, null)
    }

    val halfWindowSeconds = halfWindowMs / 1000.0
    // Both fillet ends lie on the straight incoming and outgoing paths, so position and velocity
    // match the polyline at both window edges.
    val startX = knot.x - incomingX * halfWindowSeconds
    val startY = knot.y - incomingY * halfWindowSeconds
    val endX = knot.x + outgoingX * halfWindowSeconds
    val endY = knot.y + outgoingY * halfWindowSeconds
    // u runs from 0 at knot - halfWindow to 1 at knot + halfWindow. It is clamped, although atMs
    // was already checked to lie inside the window.
    val u = min(1.0, max(0.0, (atMs - (knot.atMs - halfWindowMs)) / (2.0 * halfWindowMs)))
    val v = 1.0 - u
    // These are quadratic Bézier weights with the knot as the control point. The velocity below is
    // the exact derivative of the curve: it blends linearly from incoming to outgoing.
    val startWeight = v * v
    val knotWeight = 2.0 * v * u
    val endWeight = u * u
    return NavC1CornerEvaluation(
        NavC1CornerStatus.APPLIED,
        NavC1PlanarSample(
            startX * startWeight + knot.x * knotWeight + endX * endWeight,
            startWeight * startY + knotWeight * knot.y + endWeight * endY,
            v * incomingX + outgoingX * u,
            v * incomingY + u * outgoingY,
            halfWindowMs,
            halfWindowSeconds * velocityChange / 4.0,
            velocityChange / (2.0 * halfWindowSeconds)
        )
    )
}

/** [navC1CornerFilletSample] for bearings, unwrapped around the knot along the shortest arcs. */
internal fun navC1AngularCornerFilletSample(
    previousDegrees: Double,
    previousAtMs: Double,
    knotDegrees: Double,
    knotAtMs: Double,
    nextDegrees: Double,
    nextAtMs: Double,
    atMs: Double,
    limits: NavC1CornerLimits
): NavC1CornerEvaluation {
    // This unwraps the neighbours around the knot so the planar fillet never crosses the 0/360
    // seam. For example, previous 350 with knot 10 becomes -10, so sampled x values may lie
    // outside [0, 360).
    val unwrappedPrevious = knotDegrees - navShortestBearingDelta(previousDegrees, knotDegrees)
    val unwrappedNext = knotDegrees + navShortestBearingDelta(knotDegrees, nextDegrees)
    return navC1CornerFilletSample(
        NavTimedPlanarPoint(previousAtMs, unwrappedPrevious, 0.0),
        NavTimedPlanarPoint(knotAtMs, knotDegrees, 0.0),
        NavTimedPlanarPoint(nextAtMs, unwrappedNext, 0.0),
        atMs,
        limits
    )
}

/**
 * A corner is eligible when all three samples share a route epoch and are all on-route or all
 * off-route; on-route samples may not regress by more than [allowedAlongRegressionMeters].
 */
fun navC1CornerIsEligible(
    previousRouteEpoch: Int,
    knotRouteEpoch: Int,
    nextRouteEpoch: Int,
    previousAlongMeters: Double,
    knotAlongMeters: Double,
    nextAlongMeters: Double,
    allowedAlongRegressionMeters: Double = 0.25,
    isSuppressed: Boolean = false
): Boolean {
    if (
        isSuppressed ||
        previousRouteEpoch != knotRouteEpoch ||
        knotRouteEpoch != nextRouteEpoch ||
        !previousAlongMeters.isFinite() ||
        !knotAlongMeters.isFinite() ||
        !nextAlongMeters.isFinite()
    ) {
        return false
    }
    // Along ≥ 0 counts as on-route and negative as off-route. Off-route corners skip the
    // regression test.
    val onRoute = previousAlongMeters >= 0.0
    if ((knotAlongMeters >= 0.0) != onRoute || (nextAlongMeters >= 0.0) != onRoute) return false
    if (!onRoute) return true
    // For example, with 0.25 m allowed, 100.0 then 99.8 passes, while 99.7 fails.
    return knotAlongMeters + allowedAlongRegressionMeters >= previousAlongMeters &&
        nextAlongMeters + allowedAlongRegressionMeters >= knotAlongMeters
}

/** Indices of finite samples in [incomingRouteEpoch] within [toleranceMs] of [incomingTimestamp]. */
fun navSameEpochDuplicateIndices(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    incomingTimestamp: Double,
    incomingRouteEpoch: Int,
    toleranceMs: Double = 0.5
): List<Int> {
    if (
        timestamps.size != routeEpochs.size ||
        !incomingTimestamp.isFinite() ||
        !toleranceMs.isFinite() ||
        toleranceMs < 0.0
    ) {
        return emptyList()
    }
    return timestamps.indices.filter { index ->
        routeEpochs[index] == incomingRouteEpoch &&
            timestamps[index].isFinite() &&
            abs(timestamps[index] - incomingTimestamp) <= toleranceMs
    }
}

/**
 * Whether a knot whose same-epoch successor just arrived is already inside its fillet window at
 * [renderClockMs].
 */
fun navShouldSuppressNewlyAvailableC1Knot(
    knotTimestamp: Double,
    knotRouteEpoch: Int,
    successorTimestamp: Double,
    successorRouteEpoch: Int,
    renderClockMs: Double,
    maximumHalfWindowMs: Double
): Boolean = knotTimestamp.isFinite() &&
    successorTimestamp.isFinite() &&
    renderClockMs.isFinite() &&
    maximumHalfWindowMs.isFinite() &&
    maximumHalfWindowMs >= 0.0 &&
    knotRouteEpoch == successorRouteEpoch &&
    successorTimestamp > knotTimestamp + 0.5 &&
    renderClockMs > knotTimestamp - maximumHalfWindowMs

/** Whether any sample that the incoming one duplicates is a suppressed knot. */
internal fun navC1DuplicateReplacementInheritsSuppression(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    suppressedKnots: Set<NavC1CornerKnotKey>,
    incomingTimestamp: Double,
    incomingRouteEpoch: Int,
    toleranceMs: Double = 0.5
): Boolean = navSameEpochDuplicateIndices(
    timestamps,
    routeEpochs,
    incomingTimestamp,
    incomingRouteEpoch,
    toleranceMs
).any { index ->
    NavC1CornerKnotKey(routeEpochs[index], timestamps[index]) in suppressedKnots
}

/**
 * Render time from which replacing a duplicated sample would already be visible: the latest
 * same-epoch predecessor minus [maximumHalfWindowMs], else the latest earlier sample of any epoch,
 * else the duplicate itself. Null when nothing is duplicated or the window is invalid.
 */
fun navSameEpochDuplicateReplacementInfluenceStartMs(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    incomingTimestamp: Double,
    incomingRouteEpoch: Int,
    maximumHalfWindowMs: Double,
    toleranceMs: Double = 0.5
): Double? {
    if (!maximumHalfWindowMs.isFinite() || maximumHalfWindowMs < 0.0) return null
    val duplicateStart = navSameEpochDuplicateIndices(
        timestamps,
        routeEpochs,
        incomingTimestamp,
        incomingRouteEpoch,
        toleranceMs
    ).map { timestamps[it] }.minOrNull() ?: return null
    val samePredecessor = timestamps.indices.mapNotNull { index ->
        val timestamp = timestamps[index]
        timestamp.takeIf {
            routeEpochs[index] == incomingRouteEpoch &&
                it.isFinite() &&
                it < duplicateStart - toleranceMs
        }
    }.maxOrNull()
    // For example, timestamps [1000, 1100, 1200] in one epoch, with incoming 1200 and a 300 ms
    // half window, give a duplicate at 1200, a predecessor at 1100, and a start of 800.
    if (samePredecessor != null) return samePredecessor - maximumHalfWindowMs
    // Without a same-epoch predecessor, the latest earlier sample of any epoch is used as-is, with
    // no half-window subtracted.
    return timestamps.mapNotNull { timestamp ->
        timestamp.takeIf { it.isFinite() && it < duplicateStart - toleranceMs }
    }.maxOrNull() ?: duplicateStart
}

fun navShouldDiscardLateSameEpochDuplicateReplacement(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    incomingTimestamp: Double,
    incomingRouteEpoch: Int,
    renderClockMs: Double,
    maximumHalfWindowMs: Double,
    toleranceMs: Double = 0.5
): Boolean {
    if (!renderClockMs.isFinite()) return false
    val influenceStart = navSameEpochDuplicateReplacementInfluenceStartMs(
        timestamps,
        routeEpochs,
        incomingTimestamp,
        incomingRouteEpoch,
        maximumHalfWindowMs,
        toleranceMs
    ) ?: return false
    // Once the render clock has reached the influence start, the replacement is discarded. A
    // non-finite clock or a missing start never discards it.
    return renderClockMs >= influenceStart
}

fun navContinuityEpochIsReady(
    requiredRouteEpoch: Int?,
    firstSampleEpoch: Int,
    secondSampleEpoch: Int
): Boolean = navContinuityTargetIsReady(
    requiredRouteEpoch,
    null,
    firstSampleEpoch,
    secondSampleEpoch,
    false,
    false
)

/** Only the second sample has to match the required epoch and snapped ownership. */
fun navContinuityTargetIsReady(
    requiredRouteEpoch: Int?,
    requiredSnappedOwnership: Boolean?,
    firstSampleEpoch: Int,
    secondSampleEpoch: Int,
    firstSampleSnapped: Boolean,
    secondSampleSnapped: Boolean
): Boolean = (requiredRouteEpoch == null || secondSampleEpoch == requiredRouteEpoch) &&
    (requiredSnappedOwnership == null || secondSampleSnapped == requiredSnappedOwnership)

/** Index of the latest sample before [beforeTimestamp] that belongs to another route epoch. */
fun navLatestRoutePredecessorIndex(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    activeRouteEpoch: Int,
    beforeTimestamp: Double
): Int? {
    if (timestamps.size != routeEpochs.size) return null
    var latest: Int? = null
    for (index in timestamps.indices) {
        if (
            routeEpochs[index] != activeRouteEpoch &&
            timestamps[index] < beforeTimestamp &&
            (latest == null || timestamps[index] > timestamps[latest])
        ) {
            latest = index
        }
    }
    return latest
}

fun navCoherentRouteEpochPairIndices(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    requiredRouteEpoch: Int
): List<Int>? = navCoherentContinuityPairIndices(
    timestamps,
    routeEpochs,
    List(timestamps.size) { false },
    requiredRouteEpoch,
    null
)

/**
 * The earliest matching sample and the first later matching sample more than 0.5 ms after it, or
 * null when no such pair exists.
 */
fun navCoherentContinuityPairIndices(
    timestamps: List<Double>,
    routeEpochs: List<Int>,
    snappedOwnerships: List<Boolean>,
    requiredRouteEpoch: Int?,
    requiredSnappedOwnership: Boolean?
): List<Int>? {
    if (timestamps.size != routeEpochs.size || timestamps.size != snappedOwnerships.size) return null
    // Non-finite timestamps are excluded before sorting.
    val candidates = timestamps.indices.filter { index ->
        (requiredRouteEpoch == null || routeEpochs[index] == requiredRouteEpoch) &&
            (requiredSnappedOwnership == null || snappedOwnerships[index] == requiredSnappedOwnership) &&
            timestamps[index].isFinite()
    }.sortedBy { timestamps[it] }
    val first = candidates.firstOrNull() ?: return null
    // The second sample must be more than 0.5 ms after the first. For example, matches at 100,
    // 100.3 and 101 pair 100 with 101.
    val second = candidates.drop(1).firstOrNull { timestamps[it] > timestamps[first] + 0.5 }
        ?: return null
    return listOf(first, second)
}

/**
 * Whether a moving target's corrected output turns faster than the trajectory bearing rate, or
 * leaves the allowed speed band around the target speed.
 */
fun navPoseOwnershipMovingTargetNeedsReplan(
    targetNorthMetersPerSecond: Double,
    targetEastMetersPerSecond: Double,
    correctionNorthMetersPerSecond: Double,
    correctionEastMetersPerSecond: Double,
    previousOutputNorthMetersPerSecond: Double? = null,
    previousOutputEastMetersPerSecond: Double? = null,
    deltaSeconds: Double? = null,
    minimumMovingSpeed: Double = navPoseOwnershipMinimumMovingSpeed,
    minimumOutputSpeedFactor: Double = navPoseOwnershipMinimumOutputSpeedFactor,
    maximumOutputSpeedFactor: Double = navPoseOwnershipMaximumOutputSpeedFactor
): Boolean {
    val targetSpeed = hypot(targetNorthMetersPerSecond, targetEastMetersPerSecond)
    val outputNorth = targetNorthMetersPerSecond + correctionNorthMetersPerSecond
    val outputEast = targetEastMetersPerSecond + correctionEastMetersPerSecond
    val outputSpeed = hypot(outputNorth, outputEast)
    if (
        previousOutputNorthMetersPerSecond != null &&
        previousOutputEastMetersPerSecond != null &&
        deltaSeconds != null &&
        hypot(previousOutputNorthMetersPerSecond, previousOutputEastMetersPerSecond) >= minimumMovingSpeed &&
        outputSpeed >= minimumMovingSpeed
    ) {
        val turn = navShortestBearingDelta(
            atan2(previousOutputEastMetersPerSecond, previousOutputNorthMetersPerSecond) * 180.0 / PI,
            atan2(outputEast, outputNorth) * 180.0 / PI
        )
        // The turn budget is 60 degrees per second over a step clamped to 1-50 ms. For example, 16
        // ms allows 0.96 degrees per frame; any step longer than 50 ms allows 3 degrees.
        val maximumTurn = deltaSeconds.coerceIn(0.001, 0.05) * 60.0
        if (abs(turn) > maximumTurn + 1e-6) return true
    }
    // For a near-stationary target, 0.1 * 1.8 is only 0.18, so with the defaults the 0.7 m/s
    // moving speed is the bound that applies.
    if (targetSpeed <= 0.1) {
        return outputSpeed > max(minimumMovingSpeed, targetSpeed * maximumOutputSpeedFactor) + 1e-6
    }
    // A moving target replans when output speed exceeds 1.8x the target, or when the output's
    // component along the target direction drops below 0.6x the target. For example, a 10 m/s
    // northbound target accepts at most 18 m/s overall and at least 6 m/s northward.
    return outputSpeed > maximumOutputSpeedFactor * targetSpeed + 1e-6 ||
        outputNorth * (targetNorthMetersPerSecond / targetSpeed) +
        outputEast * (targetEastMetersPerSecond / targetSpeed) < minimumOutputSpeedFactor * targetSpeed - 1e-6
}

fun navPoseOwnershipActiveCorrectionNeedsReplan(
    activeUsesMonotoneStop: Boolean,
    targetNorthMetersPerSecond: Double,
    targetEastMetersPerSecond: Double,
    correctionNorthMetersPerSecond: Double,
    correctionEastMetersPerSecond: Double,
    previousOutputNorthMetersPerSecond: Double? = null,
    previousOutputEastMetersPerSecond: Double? = null,
    deltaSeconds: Double? = null
): Boolean {
    val targetSpeed = hypot(targetNorthMetersPerSecond, targetEastMetersPerSecond)
    // A monotone stop is only replanned once the target reaches 0.7 m/s; correction size is
    // ignored.
    if (activeUsesMonotoneStop) return targetSpeed >= 0.7
    return navPoseOwnershipMovingTargetNeedsReplan(
        targetNorthMetersPerSecond,
        targetEastMetersPerSecond,
        correctionNorthMetersPerSecond,
        correctionEastMetersPerSecond,
        previousOutputNorthMetersPerSecond,
        previousOutputEastMetersPerSecond,
        deltaSeconds
    )
}

fun navPoseOwnershipMonotoneStopSuppressesIncidentalReplan(
    activeUsesMonotoneStop: Boolean,
    pendingIsLateOrMovingTarget: Boolean,
    targetNorthMetersPerSecond: Double,
    targetEastMetersPerSecond: Double
): Boolean = activeUsesMonotoneStop &&
    pendingIsLateOrMovingTarget &&
    hypot(targetNorthMetersPerSecond, targetEastMetersPerSecond) < 0.7

/** A finite, non-negative reported speed, otherwise `NaN`. */
fun navKeyframeReportedSpeedMetersPerSecond(argument: Any?): Double {
    // Any numeric boxed type is accepted; anything else is NaN.
    val speed = (argument as? Number)?.toDouble() ?: return Double.NaN
    return if (speed.isFinite() && speed >= 0.0) speed else Double.NaN
}

/**
 * A late keyframe that is not already under the pose-ownership envelope starts one when the reported
 * (or else trajectory) speed is at most 0.1 m/s.
 */
internal fun navContinuityStopEnvelopeDecision(
    triggerIsLateKeyframe: Boolean,
    inheritedUsesPoseOwnershipEnvelope: Boolean,
    reportedSpeedMetersPerSecond: Double,
    trajectorySpeedMetersPerSecond: Double
): NavContinuityStopEnvelopeDecision {
    // The reported speed is preferred over the trajectory speed. If neither is finite, the speed
    // becomes infinite, so no stop can start.
    val speed = when {
        reportedSpeedMetersPerSecond.isFinite() -> max(0.0, reportedSpeedMetersPerSecond)
        trajectorySpeedMetersPerSecond.isFinite() -> max(0.0, trajectorySpeedMetersPerSecond)
        else -> Double.POSITIVE_INFINITY
    }
    // Only a late keyframe that is not already under the envelope can start a late stop.
    val startsLateStop = triggerIsLateKeyframe && !inheritedUsesPoseOwnershipEnvelope && speed <= 0.1
    val usesEnvelope = inheritedUsesPoseOwnershipEnvelope || startsLateStop
    return NavContinuityStopEnvelopeDecision(
        usesEnvelope,
        navPoseOwnershipShouldStartConfirmedStop(usesEnvelope, speed),
        startsLateStop
    )
}

/** Keeps an active deadline unless a new episode starts after it expired; new deadlines are 4.5 s out. */
fun navPoseOwnershipEpisodeDeadlineMs(
    activeDeadlineMs: Double?,
    nowMs: Double,
    startsNewOwnershipEpisode: Boolean = false
): Double {
    // A new episode gets a fresh deadline only once the active one has expired (with 1e-6 ms
    // slack). Otherwise the active deadline stands. For example, active 10 000 with now 10 000
    // gives 14 500.
    if (startsNewOwnershipEpisode && activeDeadlineMs != null && nowMs >= activeDeadlineMs - 1e-6) {
        return nowMs + 4_500.0
    }
    return activeDeadlineMs ?: (nowMs + 4_500.0)
}

/**
 * Visible vehicle-heading duration: zero during a monotone stop, or under the pose-ownership
 * envelope while the output speed is at least 0.7 m/s.
 */
internal fun navContinuityVisibleVehicleBearingDurationSeconds(
    correctionDurationSeconds: Double,
    usesPoseOwnershipEnvelope: Boolean,
    activeUsesMonotoneStop: Boolean,
    outputSpeedMetersPerSecond: Double
): Double = if (
    activeUsesMonotoneStop ||
    usesPoseOwnershipEnvelope &&
    outputSpeedMetersPerSecond.isFinite() &&
    outputSpeedMetersPerSecond >= 0.7
) {
    0.0
} else {
    correctionDurationSeconds
}

/**
 * Longest visible component of one correction; only vehicle position and heading count when
 * [vehicleAndBearingOnly] is set.
 */
internal fun navContinuityVisibleCorrectionTotalDurationSeconds(
    vehicleDurationSeconds: Double,
    cameraDurationSeconds: Double,
    cameraHeadingDurationSeconds: Double,
    vehicleBearingDurationSeconds: Double,
    zoomDurationSeconds: Double,
    pitchDurationSeconds: Double,
    usesPoseOwnershipEnvelope: Boolean,
    activeUsesMonotoneStop: Boolean,
    outputVehicleSpeedMetersPerSecond: Double,
    vehicleAndBearingOnly: Boolean = false
): Double {
    val visibleVehicleBearingSeconds = navContinuityVisibleVehicleBearingDurationSeconds(
        correctionDurationSeconds = vehicleBearingDurationSeconds,
        usesPoseOwnershipEnvelope = usesPoseOwnershipEnvelope,
        activeUsesMonotoneStop = activeUsesMonotoneStop,
        outputSpeedMetersPerSecond = outputVehicleSpeedMetersPerSecond
    )
    if (vehicleAndBearingOnly) {
        return maxOf(vehicleDurationSeconds, visibleVehicleBearingSeconds)
    }
    return maxOf(
        vehicleDurationSeconds,
        cameraDurationSeconds,
        navContinuityVisibleCameraHeadingDurationSeconds(
            correctionDurationSeconds = cameraHeadingDurationSeconds,
            usesPoseOwnershipEnvelope = usesPoseOwnershipEnvelope
        ),
        visibleVehicleBearingSeconds,
        zoomDurationSeconds,
        pitchDurationSeconds
    )
}

internal fun navPoseOwnershipEpisodeRemainingSeconds(
    deadlineMs: Double?,
    nowMs: Double
): Double? = if (deadlineMs == null) null else max(0.0, (deadlineMs - nowMs) / 1_000.0)

/**
 * Milliseconds by which a plan of [naturalDurationSeconds] starting at [planStartMs] overruns
 * [deadlineMs]; zero without a deadline or when it fits.
 */
internal fun navPoseOwnershipDeadlineYieldMs(
    deadlineMs: Double?,
    planStartMs: Double,
    naturalDurationSeconds: Double
): Double =
    if (deadlineMs == null) {
        0.0
    } else {
        // For example, a 3 s plan starting at 1000 against a deadline of 3500 overruns by 500 ms.
        // A negative duration counts as zero.
        max(
            0.0,
            planStartMs + max(0.0, naturalDurationSeconds) * 1_000.0 - deadlineMs
        )
    }

/**
 * Rendered-stream advance for one continuity link: the full gap under an absolute pose-ownership
 * deadline, otherwise clamped to 1–50 ms.
 */
internal fun navContinuityBridgeElapsedAdvanceSeconds(
    linkTimestampMs: Double,
    previousLinkTimestampMs: Double,
    usesAbsolutePoseOwnershipDeadline: Boolean
): Double {
    val rawSeconds = max(0.0, (linkTimestampMs - previousLinkTimestampMs) / 1_000.0)
    return if (usesAbsolutePoseOwnershipDeadline) {
        rawSeconds
    } else {
        // A zero or negative gap still advances 1 ms, and a long stall advances at most 50 ms.
        rawSeconds.coerceIn(0.001, 0.05)
    }
}

internal fun navArrowBearingSourceIsExternallyAnchored(
    source: NavArrowWorldBearingSource
): Boolean = when (source) {
    // The `when` is exhaustive, so adding a source value forces a decision here.
    NavArrowWorldBearingSource.ORDINARY_SNAPPED_TRAJECTORY -> true
    NavArrowWorldBearingSource.EXISTING_TARGET -> false
}

/**
 * New bearing anchor: a finite upstream keyframe bearing wins, then an externally anchored plan's
 * finite target; otherwise the previous anchor is kept.
 */
internal fun navArrowBearingAnchorUpdate(
    planSource: NavArrowWorldBearingSource,
    planWorldTargetBearingDegrees: Double,
    upstreamKeyframeBearingDegrees: Double?,
    previousAnchorDegrees: Double?
): Double? = when {
    // The upstream keyframe outranks even an externally anchored plan.
    upstreamKeyframeBearingDegrees != null && upstreamKeyframeBearingDegrees.isFinite() -> {
        navNormalizedBearing(upstreamKeyframeBearingDegrees)
    }
    navArrowBearingSourceIsExternallyAnchored(planSource) &&
        planWorldTargetBearingDegrees.isFinite() -> {
        navNormalizedBearing(planWorldTargetBearingDegrees)
    }
    else -> previousAnchorDegrees
}

/**
 * World-bearing target: the plan's own target when externally anchored, else the anchor, else the
 * rendered bearing, else the plan's target.
 */
internal fun navArrowBearingTargetWorldDegrees(
    anchorDegrees: Double?,
    planSource: NavArrowWorldBearingSource,
    planWorldTargetBearingDegrees: Double,
    renderedWorldBearingDegrees: Double?
): Double = when {
    // An externally anchored plan ignores any stored anchor.
    navArrowBearingSourceIsExternallyAnchored(planSource) ->
        navNormalizedBearing(planWorldTargetBearingDegrees)
    anchorDegrees != null ->
        navNormalizedBearing(anchorDegrees)
    else ->
        navNormalizedBearing(
            renderedWorldBearingDegrees ?: planWorldTargetBearingDegrees
        )
}

/**
 * Whether a plan without an external anchor is holding an anchor that is missing, invalid, or older
 * than [maximumFreshAnchorAgeMs].
 */
internal fun navArrowBearingHoldsStarvedAnchor(
    planSource: NavArrowWorldBearingSource,
    anchorAgeMs: Double?,
    maximumFreshAnchorAgeMs: Double = 400.0
): Boolean = !navArrowBearingSourceIsExternallyAnchored(planSource) &&
    (anchorAgeMs == null || !anchorAgeMs.isFinite() || anchorAgeMs > maximumFreshAnchorAgeMs)

/** Whether a trajectory direction contradicts an arrow direction by more than 120 degrees. */
internal fun navTrajectoryReversesArrow(
    trajectoryBearingDegrees: Double,
    arrowWorldBearingDegrees: Double
): Boolean {
    val delta = navShortestBearingDelta(
        arrowWorldBearingDegrees,
        trajectoryBearingDegrees
    )
    return abs(delta) > 120.0
}

/**
 * Live movement may turn a detached arrow only when it does not reverse BOTH the current visual
 * bearing and the keyframe bearing. A keyframe at 0.5 m/s or slower never allows it.
 */
internal fun navTrajectoryMayTurnDetachedArrow(
    trajectoryBearingDegrees: Double,
    arrowWorldBearingDegrees: Double,
    keyframeBearingDegrees: Double,
    keyframeSpeedMetersPerSecond: Double
): Boolean {
    // A NaN keyframe speed does not block the turn.
    if (keyframeSpeedMetersPerSecond.isFinite() && keyframeSpeedMetersPerSecond <= 0.5) return false
    // The turn is refused only when the movement reverses both bearings by more than 120 degrees.
    return !navTrajectoryReversesArrow(trajectoryBearingDegrees, arrowWorldBearingDegrees) ||
        !navTrajectoryReversesArrow(trajectoryBearingDegrees, keyframeBearingDegrees)
}

/**
 * Chooses and normalizes the arrow's world bearing. Reversed, invalid, or crossing-epoch movement
 * preserves the previously installed target.
 */
internal fun navArrowBearingPlan(
    firstRouteEpoch: Int,
    secondRouteEpoch: Int,
    activeRouteEpoch: Int,
    firstAlongMeters: Double,
    secondAlongMeters: Double,
    physicalTrajectory: Boolean,
    routeEpochBridgeActive: Boolean,
    ownershipBridgeActive: Boolean,
    bearingOwnsPhysicalOverride: Boolean = false,
    existingWorldTargetBearingDegrees: Double,
    renderedNorthMetersPerSecond: Double,
    renderedEastMetersPerSecond: Double,
    minimumMovingSpeedMetersPerSecond: Double = 0.7,
    maximumValidSpeedMetersPerSecond: Double = 70.0
): NavArrowBearingPlan {
    val existingTarget = navNormalizedBearing(existingWorldTargetBearingDegrees)
    // Bridges, physical trajectories, an epoch mismatch or an off-route sample keep the installed
    // target. `!(x >= 0.0)` also rejects NaN.
    if (
        physicalTrajectory ||
        routeEpochBridgeActive ||
        ownershipBridgeActive ||
        bearingOwnsPhysicalOverride ||
        firstRouteEpoch != activeRouteEpoch ||
        secondRouteEpoch != activeRouteEpoch ||
        !(firstAlongMeters >= 0.0) ||
        !(secondAlongMeters >= 0.0)
    ) {
        // Only a physical trajectory or an ownership bridge reports the two trailing flags on this
        // path.
        val physicalOrOwned = physicalTrajectory || ownershipBridgeActive
        return NavArrowBearingPlan(
            existingTarget,
            NavArrowWorldBearingSource.EXISTING_TARGET,
            false,
            false,
            physicalOrOwned,
            physicalOrOwned
        )
    }
    val north = renderedNorthMetersPerSecond
    val east = renderedEastMetersPerSecond
    val speed = hypot(north, east)
    // A speed below 0.7 or above 70 m/s (by default), or a non-finite speed, keeps the target but
    // still counts as evaluated.
    if (
        !north.isFinite() ||
        !east.isFinite() ||
        !speed.isFinite() ||
        speed < minimumMovingSpeedMetersPerSecond ||
        speed > maximumValidSpeedMetersPerSecond
    ) {
        // A stationary or invalid trajectory keeps the existing target.
        return NavArrowBearingPlan(
            existingTarget,
            NavArrowWorldBearingSource.EXISTING_TARGET,
            true,
            false,
            false,
            false
        )
    }
    val movementBearing = navNormalizedBearing(
        atan2(east, north) * 180.0 / PI
    )
    if (
        navTrajectoryReversesArrow(
            trajectoryBearingDegrees = movementBearing,
            arrowWorldBearingDegrees = existingTarget
        )
    ) {
        // A reversing trajectory keeps the existing target.
        return NavArrowBearingPlan(
            existingTarget,
            NavArrowWorldBearingSource.EXISTING_TARGET,
            true,
            false,
            false,
            false
        )
    }
    return NavArrowBearingPlan(
        movementBearing,
        NavArrowWorldBearingSource.ORDINARY_SNAPPED_TRAJECTORY,
        true,
        true,
        true,
        false
    )
}

/**
 * One step of the screen-space arrow bearing smoother: a deadband, a hold against small reversals,
 * then exponential smoothing with a rate cap. The fast trajectory filter uses a narrower deadband
 * and a quicker, higher-capped response.
 */
internal fun navArrowScreenBearingFilterStep(
    previousBearingDegrees: Double?,
    targetBearingDegrees: Double,
    previousRenderedStepDegrees: Double,
    deltaSeconds: Double,
    usesFastTrajectoryFilter: Boolean
): NavArrowScreenBearingFilterResult {
    val target = navNormalizedBearing(targetBearingDegrees)
    if (previousBearingDegrees == null) {
        return NavArrowScreenBearingFilterResult(target, 0.0)
    }
    val previous = navNormalizedBearing(previousBearingDegrees)
    val delta = navShortestBearingDelta(previous, target)
    val magnitude = abs(delta)
    // Changes smaller than the deadband are ignored.
    val deadband = if (usesFastTrajectoryFilter) 0.25 else 0.7
    if (magnitude < deadband) {
        return NavArrowScreenBearingFilterResult(previous, 0.0)
    }
    val reversalThreshold = if (usesFastTrajectoryFilter) 1.2 else 2.5
    // A small change opposite to the last rendered step is held, which prevents back-and-forth
    // flicker. Larger reversals pass through.
    if (
        abs(previousRenderedStepDegrees) > 0.02 &&
        delta * previousRenderedStepDegrees < 0.0 &&
        magnitude < reversalThreshold
    ) {
        return NavArrowScreenBearingFilterResult(previous, 0.0)
    }

    // A non-finite step uses 1 ms; otherwise the step is clamped to 1-100 ms.
    val dt = deltaSeconds
        .takeIf { it.isFinite() }
        ?.coerceIn(0.001, 0.1)
        ?: 0.001
    val smoothingSeconds: Double
    val maxRate: Double
    if (usesFastTrajectoryFilter) {
        smoothingSeconds = 0.055
        maxRate = 360.0
    } else {
        // The slow filter reacts faster to larger errors. For example, 15 degrees gives 0.20 s,
        // and 30 degrees or more gives 0.10 s.
        smoothingSeconds = 0.30 - min(1.0, magnitude / 30.0) * 0.20
        maxRate = 240.0
    }
    // For example, 16 ms at 0.20 s smoothing gives alpha of about 0.077. The slow filter's rate
    // cap is then 240 * 0.016 = 3.84 degrees.
    val alpha = 1.0 - exp(-dt / smoothingSeconds)
    val rateLimit = maxRate * dt
    val step = (delta * alpha).coerceIn(-rateLimit, rateLimit)
    return NavArrowScreenBearingFilterResult(navNormalizedBearing(previous + step), step)
}

/**
 * Rendered orientation under pose ownership: a frozen stop bearing below 0.7 m/s physical speed,
 * the fallback below 0.7 m/s output speed, otherwise the output velocity's bearing with the
 * angular velocity needed to reach it.
 */
internal fun navPoseOwnershipRenderedOrientation(
    frozenStopBearingDegrees: Double?,
    physicalSpeedMetersPerSecond: Double,
    outputNorthMetersPerSecond: Double,
    outputEastMetersPerSecond: Double,
    previousBearingDegrees: Double,
    fallbackBearingDegrees: Double,
    fallbackAngularVelocityDegreesPerSecond: Double,
    deltaSeconds: Double
): NavPoseOwnershipOrientationResult {
    // The frozen stop bearing wins whenever physical speed is under 0.7 m/s, even if output speed
    // is higher.
    if (frozenStopBearingDegrees != null && physicalSpeedMetersPerSecond < 0.7) {
        return NavPoseOwnershipOrientationResult(navNormalizedBearing(frozenStopBearingDegrees), 0.0)
    }
    if (hypot(outputNorthMetersPerSecond, outputEastMetersPerSecond) < 0.7) {
        return NavPoseOwnershipOrientationResult(
            navNormalizedBearing(fallbackBearingDegrees),
            fallbackAngularVelocityDegreesPerSecond
        )
    }
    val bearing = navNormalizedBearing(
        atan2(outputEastMetersPerSecond, outputNorthMetersPerSecond) * 180.0 / PI
    )
    return NavPoseOwnershipOrientationResult(
        bearing,
        navShortestBearingDelta(previousBearingDegrees, bearing) / deltaSeconds.coerceIn(0.001, 0.05)
    )
}

/**
 * Rotates the proposed velocity toward the previous direction so its bearing changes by at most
 * [maximumRateDegreesPerSecond]; slow velocities pass through unchanged.
 */
internal fun navBearingRateLimitedVelocity(
    previousNorthMetersPerSecond: Double,
    previousEastMetersPerSecond: Double,
    proposedNorthMetersPerSecond: Double,
    proposedEastMetersPerSecond: Double,
    deltaSeconds: Double,
    maximumRateDegreesPerSecond: Double = 60.0,
    minimumMovingSpeed: Double = 0.7
): NavVectorBearingRateLimitResult {
    val previousSpeed = hypot(previousNorthMetersPerSecond, previousEastMetersPerSecond)
    val proposedSpeed = hypot(proposedNorthMetersPerSecond, proposedEastMetersPerSecond)
    if (previousSpeed < minimumMovingSpeed || proposedSpeed < minimumMovingSpeed) {
        return NavVectorBearingRateLimitResult(
            proposedNorthMetersPerSecond,
            proposedEastMetersPerSecond,
            false
        )
    }
    val previousBearing = atan2(previousEastMetersPerSecond, previousNorthMetersPerSecond) * 180.0 / PI
    val delta = navShortestBearingDelta(
        previousBearing,
        atan2(proposedEastMetersPerSecond, proposedNorthMetersPerSecond) * 180.0 / PI
    )
    // For example, 16 ms at 60 degrees per second allows 0.96 degrees.
    val maximumStep = max(0.0, deltaSeconds.coerceIn(0.001, 0.05) * maximumRateDegreesPerSecond)
    val step = max(-maximumStep, min(maximumStep, delta))
    if (abs(step - delta) <= 1e-6) {
        return NavVectorBearingRateLimitResult(
            proposedNorthMetersPerSecond,
            proposedEastMetersPerSecond,
            false
        )
    }
    // Bearings are measured clockwise from north (atan2(east, north)), so north uses cos and east
    // uses sin. The proposed speed is kept.
    val limitedRadians = (previousBearing + step) * PI / 180.0
    return NavVectorBearingRateLimitResult(
        cos(limitedRadians) * proposedSpeed,
        proposedSpeed * sin(limitedRadians),
        true
    )
}

/**
 * Limits how fast the arrow's world bearing (screen bearing plus map heading) may change and
 * converts the result back to a screen bearing.
 */
internal fun navWorldBearingRateLimitedScreenBearing(
    previousWorldBearingDegrees: Double?,
    proposedScreenBearingDegrees: Double,
    mapHeadingDegrees: Double,
    deltaSeconds: Double,
    maximumWorldRateDegreesPerSecond: Double = 75.0
): NavWorldBearingRateLimitResult {
    val proposedWorld = navNormalizedBearing(proposedScreenBearingDegrees + mapHeadingDegrees)
    if (previousWorldBearingDegrees == null) {
        return NavWorldBearingRateLimitResult(
            navNormalizedBearing(proposedScreenBearingDegrees),
            proposedWorld,
            false
        )
    }
    // This limiter clamps the step to 1-100 ms, unlike the 50 ms clamp used for velocity bearings.
    val maximumStep = max(0.0, maximumWorldRateDegreesPerSecond * deltaSeconds.coerceIn(0.001, 0.1))
    val delta = navShortestBearingDelta(previousWorldBearingDegrees, proposedWorld)
    val step = max(-maximumStep, min(maximumStep, delta))
    val limitedWorld = navNormalizedBearing(previousWorldBearingDegrees + step)
    return NavWorldBearingRateLimitResult(
        navNormalizedBearing(limitedWorld - mapHeadingDegrees),
        limitedWorld,
        abs(step - delta) > 1e-6
    )
}

/** Screen pixels per metre at [zoom] and [latitudeDegrees] for MapLibre's 512-pixel world tiles. */
internal fun navMapPixelsPerMeter(
    zoom: Double,
    latitudeDegrees: Double,
    density: Double
): Double =
    density * 512.0 * 2.0.pow(zoom) /
        (max(1e-6, cos(latitudeDegrees * PI / 180.0)) * NAV_WEB_MERCATOR_EQUATOR_METERS)

/**
 * Pitch cap in degrees for a camera centre at [centreYPx], derived from MapLibre's vertical field
 * of view; 60 when the centre is the middle of the view.
 */
internal fun navMapLibrePitchCapDegrees(
    centreYPx: Double,
    viewHeightPx: Double
): Double {
    val centreOffset = centreYPx - viewHeightPx / 2.0
    // This early return matches the general formula at zero offset.
    if (centreOffset == 0.0) return 60.0
    val halfFieldOfView = NAV_MAPLIBRE_FIELD_OF_VIEW_RADIANS / 2.0
    val horizonFraction =
        (centreOffset / viewHeightPx + 0.5) * 2.0 * tan(halfFieldOfView)
    val tangent = atan2(horizonFraction, 1.0)
    // Sixty degrees plus half the vertical field of view, in radians.
    return max(0.0, (1.3689481055932398 - tangent) * 180.0 / PI)
}

/**
 * Ground distance that puts a puck drawn at [anchorYPx] in front of a camera centred at
 * [centreYPx] under the given pitch; zero when no lead is needed or the input is invalid.
 */
internal fun navFixedPuckLeadMeters(
    anchorYPx: Double,
    centreYPx: Double,
    viewHeightPx: Double,
    zoom: Double,
    pitchDegrees: Double,
    latitudeDegrees: Double,
    density: Double
): Double {
    if (
        !anchorYPx.isFinite() ||
        !centreYPx.isFinite() ||
        !viewHeightPx.isFinite() ||
        !zoom.isFinite() ||
        !pitchDegrees.isFinite() ||
        viewHeightPx <= 0.0 ||
        density <= 0.0
    ) {
        return 0.0
    }
    val downwardOffsetPx = anchorYPx - centreYPx
    // An anchor at or above the centre needs no lead.
    if (downwardOffsetPx <= 0.0) return 0.0

    val focalLengthPx = NAV_MAPLIBRE_CAMERA_DISTANCE_IN_VIEW_HEIGHTS * viewHeightPx
    val pitchRadians = pitchDegrees * PI / 180.0
    // With the camera one focal length away, a downward offset at a given pitch maps to focal *
    // offset / (cos(pitch) * focal + sin(pitch) * offset) forward pixels. For example, with view
    // 1000 px (focal 1500) and a 200 px offset, pitch 0 gives 200 px and pitch 60 gives about 325
    // px.
    val denominatorPx =
        cos(pitchRadians) * focalLengthPx + sin(pitchRadians) * downwardOffsetPx
    if (denominatorPx <= 1e-6) return 0.0

    val requiredForwardPx =
        focalLengthPx * downwardOffsetPx / denominatorPx
    return requiredForwardPx /
        navMapPixelsPerMeter(zoom, latitudeDegrees, density)
}

/**
 * Camera padding `[left, top, right, bottom]` that moves the map centre onto the anchor; null when
 * the anchor lies outside the view or the input is invalid.
 */
internal fun navFixedPuckCameraPaddingPx(
    anchorXPx: Double,
    anchorYPx: Double,
    viewWidthPx: Double,
    viewHeightPx: Double
): DoubleArray? {
    if (
        !anchorXPx.isFinite() ||
        !anchorYPx.isFinite() ||
        !viewWidthPx.isFinite() ||
        !viewHeightPx.isFinite() ||
        viewWidthPx <= 0.0 ||
        viewHeightPx <= 0.0 ||
        anchorXPx !in 0.0..viewWidthPx ||
        anchorYPx !in 0.0..viewHeightPx
    ) {
        return null
    }
    // Padding one side by twice the anchor's offset from the middle moves the padded area's centre
    // onto the anchor. For example, width 1000 with anchor x 700 gives left padding 400, and
    // 400..1000 is centred on 700.
    val symmetricX = anchorXPx * 2.0 - viewWidthPx
    val symmetricY = anchorYPx * 2.0 - viewHeightPx
    return doubleArrayOf(
        max(0.0, symmetricX),
        max(0.0, symmetricY),
        max(0.0, -symmetricX),
        max(0.0, -symmetricY)
    )
}

/** Largest lean applied to the arrow, in degrees. */
internal const val NAV_ARROW_MAXIMUM_GROUND_TILT_DEGREES = 45.0

internal fun navArrowLeanDegrees(cameraTiltDegrees: Double): Double =
    if (cameraTiltDegrees.isFinite()) {
        cameraTiltDegrees.coerceIn(0.0, NAV_ARROW_MAXIMUM_GROUND_TILT_DEGREES)
    } else {
        0.0
    }

/** Camera centre for the car perspective: the anchor, but no lower than 63.5 % of the view height. */
fun navCarPerspectiveCentreYPx(anchorYPx: Double, viewHeightPx: Double): Double =
    min(anchorYPx, viewHeightPx * NAV_CAR_PERSPECTIVE_CENTRE_FRACTION)

internal fun navCameraWriteTraceAdmits(
    bearingDegrees: Double,
    lastBearingDegrees: Double,
    nowMs: Double,
    routeInstallMs: Double,
    bearingDeltaDegrees: Double = NAV_CAMWRITE_BEARING_DELTA_DEG,
    routeInstallWindowMs: Double = NAV_CAMWRITE_ROUTE_INSTALL_WINDOW_MS
): Boolean {
    // A non-finite bearing on either side is always admitted.
    if (!bearingDegrees.isFinite() || !lastBearingDegrees.isFinite()) return true
    if (
        nowMs.isFinite() &&
        routeInstallMs.isFinite() &&
        routeInstallMs > 0.0
    ) {
        val sinceInstall = nowMs - routeInstallMs
        // For 10 s after an install, every write is admitted. An install time of zero or less
        // counts as no install.
        if (sinceInstall in 0.0..routeInstallWindowMs) return true
    }
    // Outside the install window, a write is admitted only when the bearing moves more than the
    // delta. For example, 3 degrees is skipped and 6 degrees is admitted.
    return abs(navShortestBearingDelta(lastBearingDegrees, bearingDegrees)) >
        bearingDeltaDegrees
}

/**
 * Approximate local-plane distance between two camera centres; `NaN` unless both are finite.
 */
internal fun navCameraWriteCenterDeltaMeters(
    fromLatitude: Double,
    fromLongitude: Double,
    toLatitude: Double,
    toLongitude: Double
): Double {
    if (
        !fromLatitude.isFinite() ||
        !fromLongitude.isFinite() ||
        !toLatitude.isFinite() ||
        !toLongitude.isFinite()
    ) {
        return Double.NaN
    }
    val local = navLocalMeters(
        NavGeoPoint(fromLatitude, fromLongitude),
        NavGeoPoint(toLatitude, toLongitude)
    )
    return hypot(local.north, local.east)
}

/**
 * Same-shape guard for congestion overlays: point count, endpoints and a hash over a strided
 * sample of the points.
 */
internal fun navRouteGeometryFingerprint(
    pairs: List<DoubleArray>
): NavRouteGeometryFingerprint? {
    val firstPair = pairs.firstOrNull() ?: return null
    val lastPair = pairs.lastOrNull() ?: return null
    // An empty list or a short first or last pair yields no fingerprint, so congestion is not
    // retained.
    if (firstPair.size < 2 || lastPair.size < 2) return null

    var hash = pairs.size
    // About 64 evenly strided pairs feed the hash. For example, 1000 pairs use step 15, which
    // gives 67 samples.
    val step = max(1, pairs.size / 64)
    for (index in pairs.indices step step) {
        val pair = pairs[index]
        if (pair.size < 2) continue
        // Raw bits tell 0.0 from -0.0. Int arithmetic wraps on overflow without error.
        hash = hash * 31 + pair[0].toRawBits().hashCode()
        hash = hash * 31 + pair[1].toRawBits().hashCode()
    }
    return NavRouteGeometryFingerprint(
        pairs.size,
        firstPair[0],
        firstPair[1],
        lastPair[0],
        lastPair[1],
        hash
    )
}

/** Congestion is retained only when both fingerprints exist and are equal. */
internal fun navRouteInstallShouldRetainCongestion(
    incoming: NavRouteGeometryFingerprint?,
    installed: NavRouteGeometryFingerprint?
): Boolean = incoming != null && installed != null && incoming == installed

/**
 * Parses `[startMeters, endMeters, severityCode]` triples, dropping non-finite or empty spans.
 */
internal fun navRouteInstallCongestionSpans(raw: Any?): DoubleArray? {
    val values = raw as? DoubleArray ?: return null
    // A length that is not a multiple of three rejects the whole array, while a bad triple is only
    // dropped. Severity is only required to be finite.
    if (values.size % 3 != 0) return null
    val spans = ArrayList<Double>(values.size)
    var index = 0
    while (index + 2 < values.size) {
        val start = values[index]
        val end = values[index + 1]
        val severity = values[index + 2]
        if (start.isFinite() && end.isFinite() && severity.isFinite() && end > start) {
            spans += start
            spans += end
            spans += severity
        }
        index += 3
    }
    return spans.toDoubleArray()
}

/** A requested epoch wins; without one the active bridge's epoch is kept. */
internal fun navContinuityRouteEpochForReplan(
    requestedRouteEpoch: Int?,
    activeBridgeRouteEpoch: Int?
): Int? = requestedRouteEpoch ?: activeBridgeRouteEpoch

internal fun navContinuitySnappedOwnershipForReplan(
    requestedSnappedOwnership: Boolean?,
    activeBridgeSnappedOwnership: Boolean?
): Boolean? = requestedSnappedOwnership ?: activeBridgeSnappedOwnership

internal fun navContinuityUsesRouteEpochLateralEnvelope(
    triggerIsPreservedRouteEpoch: Boolean,
    activeBridgeUsesRouteEpochLateralEnvelope: Boolean
): Boolean = triggerIsPreservedRouteEpoch || activeBridgeUsesRouteEpochLateralEnvelope

internal fun navContinuityUsesVehicleAndBearingOnly(
    followSuspended: Boolean,
    activeBridgeVehicleAndBearingOnly: Boolean
): Boolean = followSuspended || activeBridgeVehicleAndBearingOnly

/** The camera-heading component is hidden while the pose-ownership envelope is in use. */
internal fun navContinuityVisibleCameraHeadingDurationSeconds(
    correctionDurationSeconds: Double,
    usesPoseOwnershipEnvelope: Boolean
): Double = if (usesPoseOwnershipEnvelope) 0.0 else correctionDurationSeconds

/** Same route epoch, but one sample is on-route and the other is not. */
fun navCrossedSameRoutePoseOwnership(
    firstRouteEpoch: Int,
    secondRouteEpoch: Int,
    firstAlongMeters: Double,
    secondAlongMeters: Double
): Boolean = firstRouteEpoch == secondRouteEpoch &&
    (firstAlongMeters >= 0.0) != (secondAlongMeters >= 0.0)

fun navPoseOwnershipArrowLimiterRemainsActive(
    wasActive: Boolean,
    ownsTrajectoryThisFrame: Boolean,
    physicalTrajectory: Boolean,
    finalWorldBearingWasLimited: Boolean
): Boolean = ownsTrajectoryThisFrame ||
    physicalTrajectory ||
    (wasActive && finalWorldBearingWasLimited)

fun navPoseOwnershipShouldStartConfirmedStop(
    usesPoseOwnershipEnvelope: Boolean,
    targetSpeedMetersPerSecond: Double
): Boolean = usesPoseOwnershipEnvelope && targetSpeedMetersPerSecond <= navPoseOwnershipConfirmedStopSpeed

fun navShouldArmPoseOwnershipBridge(
    crossedPoseOwnership: Boolean,
    hasRenderedState: Boolean
): Boolean = crossedPoseOwnership && hasRenderedState

fun navShouldArmPreservedRouteBridge(
    preservedRouteMotion: Boolean,
    hasRenderedState: Boolean
): Boolean = preservedRouteMotion && hasRenderedState

fun navShouldKeepContinuityWhileFollowSuspended(
    followSuspended: Boolean,
    pendingRouteEpoch: Int?,
    activeBridgeRouteEpoch: Int?
): Boolean = !followSuspended || pendingRouteEpoch != null || activeBridgeRouteEpoch != null
