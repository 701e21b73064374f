package com.velvenix.liveev.navmap

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

internal class NavMotionEngine(private val timeline: NavKeyframeTimeline) {
    private fun monotoneHermiteSample(
        before: NavKeyframe,
        from: NavKeyframe,
        to: NavKeyframe,
        after: NavKeyframe,
        t: Double,
        value0: Double,
        value1: Double,
        slope0: Double,
        slope1: Double
    ): NavScalarSlopeSample {
        return navMonotoneHermiteSample(
            value0 = value0,
            value1 = value1,
            slopePerMs0 = slope0,
            slopePerMs1 = slope1,
            atMs0 = before.atMs,
            atMs1 = from.atMs,
            atMs2 = to.atMs,
            atMs3 = after.atMs,
            t = t
        )
    }

    private fun monotoneHermite(
        before: NavKeyframe,
        from: NavKeyframe,
        to: NavKeyframe,
        after: NavKeyframe,
        t: Double,
        value0: Double,
        value1: Double,
        slope0: Double,
        slope1: Double
    ): Double {
        return monotoneHermiteSample(before, from, to, after, t, value0, value1, slope0, slope1).value
    }

    private fun linearSample(
        end: NavKeyframe,
        start: NavKeyframe,
        t: Double,
        a: Double,
        b: Double
    ): NavScalarSlopeSample {
        // The span is floored at 20 ms so keyframes almost on top of each other cannot produce a
        // huge slope. The value still uses t unchanged. For example, a change of 1 over 5 ms gives
        // a slope of 0.05 per ms, not 0.2.
        val duration = max(20.0, end.atMs - start.atMs)
        val delta = b - a
        return NavScalarSlopeSample(
            value = a + t * delta,
            slopePerMs = delta / duration
        )
    }

    private fun angleSample(
        extrapolationMs: Double,
        durationMs: Double,
        t: Double,
        from: Double,
        to: Double
    ): Pair<Double, Double> {
        val delta = navShortestBearingDelta(from, to)
        // While extrapolating, the turn rate is capped at ±0.06 degrees per ms (60 degrees per
        // second). For example, 90 degrees over 500 ms would be 0.18 per ms, so it is clamped to
        // 0.06, and 200 ms past the end adds 12 degrees.
        val degreesPerMs = if (extrapolationMs > 0.0) {
            (delta / durationMs).coerceIn(-0.06, 0.06)
        } else {
            delta / durationMs
        }
        // Past the end keyframe the bearing keeps turning at the clamped rate.
        val degrees = if (extrapolationMs > 0.0) {
            to + extrapolationMs * degreesPerMs
        } else {
            navLerpAngle(from, to, t)
        }
        // The second value is the turn rate in degrees per second, not per ms.
        return Pair(navNormalizedBearing(degrees), degreesPerMs * 1000)
    }

    private fun cornerIsEligible(
        previous: NavKeyframe,
        middle: NavKeyframe,
        next: NavKeyframe
    ): Boolean {
        // A middle knot listed as suppressed for its route epoch and timestamp never gets a
        // fillet.
        return navC1CornerIsEligible(
            firstEpoch = previous.routeEpoch,
            middleEpoch = middle.routeEpoch,
            nextEpoch = next.routeEpoch,
            firstAlongMeters = previous.alongMeters,
            middleAlongMeters = middle.alongMeters,
            nextAlongMeters = next.alongMeters,
            isDiscontinuityKnot = NavC1CornerKnotKey(
                epoch = middle.routeEpoch,
                atMs = middle.atMs
            ) in timeline.suppressedCornerFilletKnots
        )
    }

    private fun coordinateSample(
        end: NavKeyframe,
        start: NavKeyframe,
        t: Double,
        a: NavGeoPoint,
        b: NavGeoPoint
    ): CoordinateSample {
        val latSample = linearSample(end, start, t, a.latitude, b.latitude)
        val lngSample = linearSample(end, start, t, a.longitude, b.longitude)
        val point = NavGeoPoint(
            latitude = latSample.value,
            longitude = lngSample.value
        )
        // The east speed is scaled by the cosine of the interpolated latitude. For example, 1e-8
        // degrees per ms at 60 degrees latitude gives 1e-8 × 111320 × 0.5 × 1000, about 0.56 m/s.
        val perSecond = 1000.0
        // Degrees per ms converted to meters per second (about 111 320 m per degree).
        return CoordinateSample(
            point,
            latSample.slopePerMs * 111_320.0 * perSecond,
            lngSample.slopePerMs *
                111_320.0 *
                cos(point.latitude * PI / 180) *
                perSecond,
            null
        )
    }

    /**
     * Tries a fillet around the corner at from, then the one at to. The first that yields a sample
     * wins, and otherwise the straight segment is used.
     */
    private fun c1CoordinateSample(
        from: NavKeyframe,
        to: NavKeyframe,
        extrapolationMs: Double,
        before: NavKeyframe,
        after: NavKeyframe,
        atMs: Double,
        t: Double,
        pointOf: (NavKeyframe) -> NavGeoPoint,
        limits: NavC1CornerLimits,
        allowCorners: Boolean
    ): CoordinateSample {
        val linear = coordinateSample(to, from, t, pointOf(from), pointOf(to))
        // Corners are never rounded past the last keyframe. Extrapolation stays linear.
        if (allowCorners && !(extrapolationMs > 0.0)) {
            for ((previous, middle, next) in listOf(
                Triple(before, from, to),
                Triple(from, to, after)
            )) {
                // Knots closer than 0.5 ms together give no usable timing, so that corner is
                // skipped.
                if (previous.atMs + 0.5 >= middle.atMs ||
                    middle.atMs + 0.5 >= next.atMs ||
                    !cornerIsEligible(previous, middle, next)
                ) continue
                val reference = pointOf(middle)
                // Work in a local metric frame centered on the middle keyframe, so the corner sits
                // at the origin.
                val beforeMeters = navLocalMeters(reference, pointOf(previous))
                val afterMeters = navLocalMeters(reference, pointOf(next))
                val evaluation = navC1CornerFilletSample(
                    NavTimedPlanarPoint(previous.atMs, beforeMeters.north, beforeMeters.east),
                    NavTimedPlanarPoint(middle.atMs, 0.0, 0.0),
                    NavTimedPlanarPoint(next.atMs, afterMeters.north, afterMeters.east),
                    atMs,
                    limits
                )
                // The bypass status is recorded even when the fillet yields no sample.
                recordCornerBypass(evaluation.status)
                val sample = evaluation.sample ?: continue
                return CoordinateSample(
                    navCoordinateFrom(reference, sample.x, sample.y),
                    sample.velocityX,
                    sample.velocityY,
                    sample
                )
            }
        }
        return linear
    }

    /**
     * Unlike coordinates, bearings have no flag to turn corners off. Only extrapolation disables
     * them.
     */
    private fun c1AngleSample(
        from: NavKeyframe,
        to: NavKeyframe,
        extrapolationMs: Double,
        before: NavKeyframe,
        after: NavKeyframe,
        atMs: Double,
        durationMs: Double,
        t: Double,
        valueOf: (NavKeyframe) -> Double,
        limits: NavC1CornerLimits
    ): AngleSample {
        val linear = angleSample(extrapolationMs, durationMs, t, valueOf(from), valueOf(to))
        if (extrapolationMs > 0.0) {
            return AngleSample(linear.first, linear.second, null)
        }
        for ((previous, middle, next) in listOf(
            Triple(before, from, to),
            Triple(from, to, after)
        )) {
            if (previous.atMs + 0.5 >= middle.atMs ||
                middle.atMs + 0.5 >= next.atMs ||
                !cornerIsEligible(previous, middle, next)
            ) continue
            val evaluation = navC1AngularCornerFilletSample(
                valueOf(previous),
                previous.atMs,
                valueOf(middle),
                middle.atMs,
                valueOf(next),
                next.atMs,
                atMs,
                limits
            )
            recordCornerBypass(evaluation.status)
            val sample = evaluation.sample ?: continue
            return AngleSample(
                navNormalizedBearing(sample.x),
                sample.velocityX,
                sample
            )
        }
        return AngleSample(linear.first, linear.second, null)
    }

    private val latLngOf: (NavKeyframe) -> NavGeoPoint = { frame -> NavGeoPoint(frame.lat, frame.lng) }
    private val camLatLngOf: (NavKeyframe) -> NavGeoPoint = { frame -> NavGeoPoint(frame.camLat, frame.camLng) }
    private val bearingOf: (NavKeyframe) -> Double = { frame -> frame.bearing }
    private val camBearingOf: (NavKeyframe) -> Double = { frame -> frame.camBearing }
}
