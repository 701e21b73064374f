/*
 * Provides the helpers around the camera bridge. One checks whether the keyframes are coherent
 * enough for sample to proceed, and another decides whether the arrow uses the fixed puck. A third
 * corrects the arrow bearing for the heading actually shown. The last interpolates poses, taking
 * the short way around for heading and longitude.
 */
@file:JvmName("NavGuidanceCameraBridgeKt")

package com.velvenix.liveev.navmap

/**
 * Returns false when the binding's surface generation, route epoch or motion epoch differs from
 * the live values, or when there are fewer than two keyframes.
 */
internal fun navHasCoherentGuidanceCameraPair(
    keyframes: List<NavKeyframe>,
    binding: NavGuidanceCameraBinding,
    liveSurfaceGeneration: Long,
    liveRouteEpoch: Int,
    liveMotionEpoch: Int
): Boolean {
    if (
        binding.surfaceGeneration != liveSurfaceGeneration ||
        binding.routeEpoch != liveRouteEpoch ||
        binding.motionEpoch != liveMotionEpoch ||
        keyframes.size < 2
    ) {
        return false
    }
    // Only the two newest keyframes are checked. Both must match the bound route epoch, and they
    // must advance by more than 0.5 ms. Their alongMeters values must also lie on the same side of
    // zero.
    val previous = keyframes[keyframes.lastIndex - 1]
    val latest = keyframes.last()
    return previous.routeEpoch == binding.routeEpoch &&
        latest.routeEpoch == binding.routeEpoch &&
        latest.atMs > previous.atMs + 0.5 &&
        (previous.alongMeters >= 0.0) == (latest.alongMeters >= 0.0)
}

/**
 * The fixed puck applies only while following is active and the bridge is passing the live pose
 * through, that is, while it is neither blending nor holding.
 */
internal fun navGuidanceArrowUsesFixedPuck(
    followSuspended: Boolean,
    cameraSample: NavGuidanceCameraBridgeSample
): Boolean = !followSuspended && cameraSample is NavGuidanceCameraBridgeSample.Passthrough

/** Converts a screen bearing computed for the live camera heading into one for the visible camera heading. */
internal fun navGuidanceBridgeArrowScreenBearing(
    engineScreenBearingDegrees: Double,
    liveCameraHeadingDegrees: Double,
    visibleCameraHeadingDegrees: Double
): Double = navNormalizedBearing(
    engineScreenBearingDegrees +
        liveCameraHeadingDegrees -
        visibleCameraHeadingDegrees
)

/**
 * Blends every field linearly by progress. At progress 0 the result is the start pose, with
 * heading and longitude normalized. At progress 1 it is the endpoint, except that heading comes
 * from the supplied unwrapped target.
 */
internal fun navInterpolateGuidanceCameraPose(
    start: NavGuidanceCameraPose,
    endpoint: NavGuidanceCameraPose,
    targetHeadingUnwrappedDegrees: Double,
    progress: Double
): NavGuidanceCameraPose {
    fun lerp(from: Double, to: Double): Double = from + ((to - from) * progress)
    // Start 179 and endpoint -179 unwrap to 181, so the halfway point is 180, which normalizes to
    // -180 instead of sweeping through 0.
    val unwrappedLongitude = navUnwrapGuidanceLongitude(endpoint.center.longitude, start.center.longitude)
    return NavGuidanceCameraPose(
        center = NavGeoPoint(
            latitude = lerp(start.center.latitude, endpoint.center.latitude),
            longitude = navNormalizeGuidanceLongitude(
                lerp(start.center.longitude, unwrappedLongitude)
            )
        ),
        zoom = lerp(start.zoom, endpoint.zoom),
        pitchDegrees = lerp(start.pitchDegrees, endpoint.pitchDegrees),
        headingDegrees = navNormalizeGuidanceHeading(
            lerp(start.headingDegrees, targetHeadingUnwrappedDegrees)
        ),
        padding = NavGuidanceCameraPadding(
            left = lerp(start.padding.left, endpoint.padding.left),
            top = lerp(start.padding.top, endpoint.padding.top),
            right = lerp(start.padding.right, endpoint.padding.right),
            bottom = lerp(start.padding.bottom, endpoint.padding.bottom)
        )
    )
}

/**
 * Maps any heading into [0, 360). Kotlin's % keeps the sign, so -10 becomes 350.
 */
private fun navNormalizeGuidanceHeading(headingDegrees: Double): Double {
    val value = headingDegrees % 360.0
    return if (value < 0.0) value + 360.0 else value
}

/**
 * Maps into [-180, 180): 190 gives 370 % 360 = 10, then -170.
 */
private fun navNormalizeGuidanceLongitude(longitude: Double): Double =
    (((longitude + 180.0) % 360.0).let { if (it < 0.0) it + 360.0 else it }) - 180.0

/**
 * Returns the equivalent of headingDegrees lying within (-180, 180] of the reference. For example,
 * heading 10 with reference 350 gives -340, corrected to 20, so the result is 370.
 */
fun navUnwrapGuidanceHeading(headingDegrees: Double, referenceDegrees: Double): Double {
    val delta = ((headingDegrees - referenceDegrees) % 360.0).let { raw ->
        when {
            raw > 180.0 -> raw - 360.0
            raw <= -180.0 -> raw + 360.0
            else -> raw
        }
    }
    return referenceDegrees + delta
}

/**
 * Uses the same unwrapping as the heading, applied to longitude.
 */
private fun navUnwrapGuidanceLongitude(longitude: Double, reference: Double): Double {
    val delta = ((longitude - reference) % 360.0).let { raw ->
        when {
            raw > 180.0 -> raw - 360.0
            raw <= -180.0 -> raw + 360.0
            else -> raw
        }
    }
    return reference + delta
}
