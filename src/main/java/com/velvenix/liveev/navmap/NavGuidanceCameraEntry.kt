package com.velvenix.liveev.navmap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/** First reason a guidance takeover has to degrade, or null when it can proceed. */
internal fun navGuidanceTakeoverDegradeReason(
    vehicleGlyphReady: Boolean,
    cinematic: Boolean,
    sourcePoseAvailable: Boolean,
    viewportPlanAvailable: Boolean,
    screenBearingAvailable: Boolean,
): String? = when {
    // Checks run in order and only the first failure is reported; the glyph check applies even to
    // non-cinematic takeovers.
    !vehicleGlyphReady -> "vehicleGlyphUnavailable"
    // Pose and viewport plan are only required for cinematic takeovers.
    cinematic && !sourcePoseAvailable -> "sourcePoseUnavailable"
    cinematic && !viewportPlanAvailable -> "viewportPlanUnavailable"
    !screenBearingAvailable -> "screenBearingUnavailable"
    else -> null
}

/** Builds a viewport plan from source to target; null when an input is missing or the plan is invalid. */
internal fun navCinematicViewportPlanOrNull(
    source: NavCinematicScreenPoint?,
    target: NavCinematicScreenPoint?,
    safeViewport: NavCinematicSafeViewport?,
    viewportWidthPx: Double,
    viewportHeightPx: Double,
): NavCinematicViewportPlan? {
    if (source == null) return null
    if (target == null) return null
    val viewport = safeViewport ?: return null
    return NavCinematicViewportPlan(
        path = NavCinematicScreenAnchorPath(
            source = source,
            target = target,
            safeViewport = viewport,
        ),
        viewportWidthPx = viewportWidthPx,
        viewportHeightPx = viewportHeightPx,
    ).takeIf { it.isValid }
}

/** Samples the plan's anchor path at progress; holds when the plan or the pose is unavailable. */
internal fun navCinematicBridgeSample(
    plan: NavCinematicViewportPlan?,
    stagedPose: NavGuidanceCameraPose,
    liveVehicle: NavGeoPoint,
    progress: Double,
): NavGuidanceCameraBridgeSample {
    // Validity is checked again because a caller may pass a plan that was not built through
    // navCinematicViewportPlanOrNull.
    val activePlan = plan?.takeIf { it.isValid } ?: return NavGuidanceCameraBridgeSample.Hold
    val pose = navCinematicPoseForLiveVehicle(
        stagedPose = stagedPose,
        liveVehicle = liveVehicle,
        desiredAnchor = activePlan.path.point(progress),
        viewportWidthPx = activePlan.viewportWidthPx,
        viewportHeightPx = activePlan.viewportHeightPx,
    ) ?: return NavGuidanceCameraBridgeSample.Hold
    return NavGuidanceCameraBridgeSample.Apply(pose)
}

internal fun navGuidanceCameraVisiblePoseOrNull(sample: NavGuidanceCameraBridgeSample): NavGuidanceCameraPose? =
    when (sample) {
        // Hold yields no pose, so nothing new is shown for that frame.
        NavGuidanceCameraBridgeSample.Hold -> null
        is NavGuidanceCameraBridgeSample.Apply -> sample.pose
        is NavGuidanceCameraBridgeSample.Passthrough -> sample.pose
    }

/**
 * Visible pose for an entry step. Non-cinematic steps show their own finite pose. Cinematic steps
 * need the endpoint translated to the live vehicle; while still transitioning they show the
 * finite intermediate pose, otherwise the translated endpoint pose.
 */
internal fun navCinematicGuidanceEntryVisiblePose(
    step: NavGuidanceCameraEntryStep,
    liveVehicle: NavGeoPoint,
    endpoint: NavCinematicFrozenEndpoint,
    intermediatePose: NavGuidanceCameraPose?,
): NavGuidanceCameraPose? {
    // Non-cinematic steps ignore the endpoint and the live vehicle.
    if (!step.cinematic) return step.pose.takeIf { it.isFinite }
    // If the endpoint cannot be translated, nothing is shown, even while transitioning.
    val translatedGeometry = endpoint.translatedPoseFor(liveVehicle) ?: return null
    // Progress at or above 1.0 shows the endpoint even if the step still reports transitioning.
    return if (step.isTransitioning && step.progress < 1.0) {
        intermediatePose?.takeIf { it.isFinite }
    } else {
        translatedGeometry
    }
}

/**
 * NaN fails every comparison here, so NaN, infinite and out-of-range degrees are all rejected; the
 * bounds are inclusive.
 */
internal fun NavGeoPoint.isFiniteNavCoordinate(): Boolean =
    abs(latitude) <= Double.MAX_VALUE &&
        abs(longitude) <= Double.MAX_VALUE &&
        latitude in -90.0..90.0 &&
        longitude in -180.0..180.0

/**
 * Keeps the staged pose's zoom, pitch and heading, centers it on the live vehicle and recomputes
 * the four insets so the vehicle lands on the desired screen anchor.
 */
internal fun navCinematicPoseForLiveVehicle(
    stagedPose: NavGuidanceCameraPose,
    liveVehicle: NavGeoPoint,
    desiredAnchor: NavCinematicScreenPoint,
    viewportWidthPx: Double,
    viewportHeightPx: Double,
): NavGuidanceCameraPose? {
    if (
        !stagedPose.isFinite ||
        !liveVehicle.isFiniteNavCoordinate() ||
        !desiredAnchor.isFinite
    ) {
        return null
    }
    // The padding values are read by index as left, top, right, bottom.
    val paddingCandidate = navFixedPuckCameraPaddingPx(
        anchorXPx = desiredAnchor.x,
        anchorYPx = desiredAnchor.y,
        viewWidthPx = viewportWidthPx,
        viewHeightPx = viewportHeightPx,
    ) ?: return null
    // copy keeps the staged zoom, pitch and heading; only the center and padding change.
    return stagedPose.copy(
        center = liveVehicle,
        padding = NavGuidanceCameraPadding(
            left = paddingCandidate[0],
            top = paddingCandidate[1],
            right = paddingCandidate[2],
            bottom = paddingCandidate[3],
        ),
    )
}

/**
 * Screen anchor of a coordinate for a north-up, untilted camera in Web Mercator; null for any
 * other camera or non-finite input.
 */
internal fun navCinematicFlatCameraAnchor(
    coordinate: NavGeoPoint,
    camera: NavGuidanceCameraPose,
    viewportWidthPx: Double,
    viewportHeightPx: Double,
    tileSizePx: Double = 512.0,
): NavCinematicScreenPoint? {
    fun mercator(point: NavGeoPoint): NavCinematicScreenPoint {
        // Clamps to the Web Mercator latitude limit, because ln(tan) diverges at ±90°. Longitude 0
        // and latitude 0 map to (0.5, 0.5).
        val latitude = point.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        return NavCinematicScreenPoint(
            x = (point.longitude + 180.0) / 360.0,
            y = (1.0 - ln(tan(latitude / 2.0 + PI / 4.0)) / PI) / 2.0,
        )
    }
    if (
        !coordinate.isFiniteNavCoordinate() ||
        !camera.isFinite ||
        !viewportWidthPx.isFinite() ||
        !viewportHeightPx.isFinite() ||
        viewportWidthPx <= 0.0 ||
        viewportHeightPx <= 0.0 ||
        !tileSizePx.isFinite() ||
        tileSizePx <= 0.0 ||
        abs(camera.pitchDegrees) > 1.0e-6 ||
        abs(navGuidanceEntryShortestHeadingDelta(camera.headingDegrees, 0.0)) > 1.0e-6
    ) return null
    val point = mercator(coordinate)
    val cameraPoint = mercator(camera.center)
    // A tile size of 512 at zoom 2 gives a world 2048 px wide; a huge zoom overflows to infinity
    // and is rejected.
    val worldPixels = tileSizePx * 2.0.pow(camera.zoom)
    if (!worldPixels.isFinite() || worldPixels <= 0.0) return null
    // Shortest horizontal offset across the antimeridian.
    val signedX = (point.x - cameraPoint.x).let { dx ->
        when {
            // A point at longitude 179 and a camera at -179 give dx ≈ 0.994, wrapped to ≈ -0.0056,
            // or 2° to the left.
            dx > 0.5 -> dx - 1.0
            dx < -0.5 -> dx + 1.0
            else -> dx
        }
    }
    // The horizontal center of the padded area: with left 100, right 0 and a width of 1000, it is
    // 550.
    val centerX =
        (camera.padding.left + viewportWidthPx - camera.padding.right) * 0.5
    val centerY =
        (camera.padding.top + viewportHeightPx - camera.padding.bottom) * 0.5
    val anchor = NavCinematicScreenPoint(
        x = centerX + signedX * worldPixels,
        y = centerY + (point.y - cameraPoint.y) * worldPixels,
    )
    return anchor.takeIf { it.isFinite }
}

/** The overview glyph is the only reverse-arrival authority, and only when it is a finite coordinate. */
internal fun navCinematicReverseVehicleAuthority(
    overviewGlyph: NavGeoPoint?,
    guidanceVehicle: NavGeoPoint?,
): NavGeoPoint? = overviewGlyph?.takeIf(NavGeoPoint::isFiniteNavCoordinate)

/** A second fit is needed when nothing was requested or the camera has not landed on the request. */
internal fun navOverviewCameraReturnNeedsSecondFit(
    actual: NavGuidanceCameraPose?,
    requested: NavGuidanceCameraPose?,
): Boolean = requested == null || !navOverviewCameraReturnLanded(actual, requested)

/** Smoothstep of progress across [start, end]; an empty window steps to 1 at end. */
internal fun navGuidanceEntryPhaseProgress(
    progress: Double,
    start: Double,
    end: Double,
): Double {
    // An empty or inverted window acts as a step at end.
    if (end <= start) return if (progress >= end) 1.0 else 0.0
    // For a window of 0.2..0.6, progress 0.3 gives linear 0.25 and a result of 0.15625; progress
    // 0.4 gives 0.5.
    val linear = ((progress - start) / (end - start)).coerceIn(0.0, 1.0)
    return linear * linear * (3.0 - 2.0 * linear)
}

/** Entry phase progress evaluated on the inverted return progress. */
internal fun navGuidanceReturnPhaseProgress(
    progress: Double,
    entryStart: Double,
    entryEnd: Double,
): Double {
    // The clamp runs before inversion, so the return progress maps to 1 minus the entry curve at 1
    // minus the return progress, and the entry curve plays backwards.
    val returnProgress = progress.coerceIn(0.0, 1.0)
    return 1.0 - navGuidanceEntryPhaseProgress(
        progress = 1.0 - returnProgress,
        start = entryStart,
        end = entryEnd,
    )
}

internal fun navOverviewCameraReturnLanded(
    actual: NavGuidanceCameraPose?,
    target: NavGuidanceCameraPose,
): Boolean {
    if (actual == null || !actual.isFinite || !target.isFinite) return false
    // The shortest delta makes longitudes 180 and -180 count as equal.
    val longitudeDelta = abs(
        navGuidanceEntryShortestHeadingDelta(actual.center.longitude, target.center.longitude),
    )
    return abs(actual.center.latitude - target.center.latitude) <= 1.0e-6 &&
        longitudeDelta <= 1.0e-6 &&
        abs(actual.zoom - target.zoom) <= 0.02 &&
        abs(actual.pitchDegrees - target.pitchDegrees) <= 0.1 &&
        abs(navGuidanceEntryShortestHeadingDelta(actual.headingDegrees, target.headingDegrees)) <=
        0.1 &&
        abs(actual.padding.left - target.padding.left) <= 0.5 &&
        abs(actual.padding.top - target.padding.top) <= 0.5 &&
        abs(actual.padding.right - target.padding.right) <= 0.5 &&
        abs(actual.padding.bottom - target.padding.bottom) <= 0.5
}

/**
 * Eases zoom through the logarithm of the altitude equivalent (2^-zoom), falling back to linear
 * zoom when that result is not finite.
 */
internal fun navGuidanceEntryEasedZoom(
    fromZoom: Double,
    toZoom: Double,
    eased: Double,
): Double {
    // Computed first so it can serve as the fallback.
    val linearZoom = fromZoom + (toZoom - fromZoom) * eased
    val fromAltitude = navGuidanceEntryAltitudeEquivalent(fromZoom)
    val toAltitude = navGuidanceEntryAltitudeEquivalent(toZoom)
    // 2^-zoom underflows to 0 above zoom ≈ 1074 and overflows to infinity below ≈ -1024.
    if (
        !fromAltitude.isFinite() ||
        fromAltitude <= 0.0 ||
        !toAltitude.isFinite() ||
        toAltitude <= 0.0
    ) return linearZoom
    // From zoom 14 to 18 at eased 0.5, the altitudes are 2^-14 and 2^-18, the geometric midpoint
    // is 2^-16, and the result is zoom 16.
    val logarithmicAltitude = exp(
        ln(fromAltitude) + (ln(toAltitude) - ln(fromAltitude)) * eased,
    )
    val logarithmicZoom = navGuidanceEntryZoomEquivalent(logarithmicAltitude)
    return if (logarithmicZoom.isFinite()) logarithmicZoom else linearZoom
}

private fun navGuidanceEntryAltitudeEquivalent(zoom: Double): Double = 2.0.pow(-zoom)

private fun navGuidanceEntryZoomEquivalent(altitude: Double): Double = -ln(altitude) / ln(2.0)

/** While entry is armed only display follow, guidance takeover and terminal exit write the camera directly. */
internal fun navGuidanceEntryAdmitsDirectCameraWrite(
    entryArmed: Boolean,
    owner: NavGuidanceCameraWriteOwner,
): Boolean = !entryArmed || when (owner) {
    // The `when` lists every owner, so adding an owner forces a decision about whether it may
    // write during entry.
    NavGuidanceCameraWriteOwner.DISPLAY_FOLLOW,
    NavGuidanceCameraWriteOwner.GUIDANCE_TAKEOVER,
    NavGuidanceCameraWriteOwner.TERMINAL_EXIT -> true

    NavGuidanceCameraWriteOwner.BROWSE_BOOTSTRAP,
    NavGuidanceCameraWriteOwner.BROWSE_FOLLOW,
    NavGuidanceCameraWriteOwner.GESTURE,
    NavGuidanceCameraWriteOwner.OVERVIEW_FIT,
    NavGuidanceCameraWriteOwner.MANEUVER_PREVIEW,
    NavGuidanceCameraWriteOwner.MANUAL_RECOVERY,
    NavGuidanceCameraWriteOwner.MOVE_CAMERA,
        -> false
}

internal fun navGuidanceEntryNormalizedHeading(headingDegrees: Double): Double {
    // Kotlin's % keeps the dividend's sign, so -90 gives -90, shifted to 270. The result lies in
    // [0, 360).
    val remainder = headingDegrees % 360.0
    return if (remainder < 0.0) remainder + 360.0 else remainder
}

internal fun navGuidanceEntryNormalizedLongitude(longitude: Double): Double {
    // 190 maps to -170, and 180 maps to -180. The result lies in [-180, 180).
    val remainder = (longitude + 180.0) % 360.0
    return (if (remainder < 0.0) remainder + 360.0 else remainder) - 180.0
}

internal fun navGuidanceEntryShortestHeadingDelta(from: Double, to: Double): Double {
    // From 350 to 10 gives +20. A delta of exactly ±180 keeps its sign.
    var delta = (to - from) % 360.0
    if (delta > 180.0) delta -= 360.0
    return if (delta < -180.0) delta + 360.0 else delta
}

internal fun navGuidanceEntryUnwrappedLongitude(longitude: Double, reference: Double): Double {
    // Longitude -170 against reference 170 gives 190. The result lies in (reference-180,
    // reference+180].
    var delta = (longitude - reference) % 360.0
    if (delta > 180.0) delta -= 360.0
    return reference + if (delta <= -180.0) delta + 360.0 else delta
}

/** First reason a provisional guidance entry dive is refused, or null when it is admitted. */
internal fun navProvisionalGuidanceEntryDiveRefusal(
    surfaceRoleIsNav: Boolean,
    hasGuidanceKeyframes: Boolean,
    entryEaseArmed: Boolean,
    activeGuidanceGeneration: Long?,
    followSuspended: Boolean,
    driverOwnsCamera: Boolean,
    maneuverPreviewActive: Boolean,
    latitude: Double,
    longitude: Double,
    bearingDegrees: Double,
    zoom: Double,
    tiltDegrees: Double,
    durationMs: Double,
): String? = when {
    // State checks precede the pose checks, and only the first refusal is reported.
    !surfaceRoleIsNav -> "role"
    hasGuidanceKeyframes -> "keyframes"
    entryEaseArmed -> "easeArmed"
    activeGuidanceGeneration != null -> "generationActive"
    followSuspended -> "followSuspended"
    driverOwnsCamera -> "driverOwnsCamera"
    maneuverPreviewActive -> "maneuverPreview"
    !latitude.isFinite() ||
        !longitude.isFinite() ||
        abs(latitude) > 90.0 ||
        abs(longitude) > 180.0 -> "coordinate"
    // The range is half-open, so 360 is refused while 0 is admitted.
    !bearingDegrees.isFinite() || !(0.0..<360.0).contains(bearingDegrees) ->
        "bearing"
    !zoom.isFinite() || zoom !in 14.0..22.0 -> "zoom"
    !tiltDegrees.isFinite() || tiltDegrees !in 20.0..85.0 -> "tilt"
    // The duration must lie in (0, 5000] ms.
    !durationMs.isFinite() || durationMs <= 0.0 || durationMs > 5_000.0 ->
        "duration"

    else -> null
}
