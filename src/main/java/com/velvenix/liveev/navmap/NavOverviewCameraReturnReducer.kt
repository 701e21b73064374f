/*
 * Animates the camera back from a source pose to a target pose over a fixed duration, one frame at
 * a time. arm checks the poses and generations, issues a new token and stores the transition. step
 * must then be called with that token and the current surface generation, or it reports STALE. The
 * first step only starts the clock and returns the source. Later steps turn elapsed time into
 * progress and blend each pose property within its own phase window until COMPLETED clears the
 * transition, while cancel drops it so any held token goes stale.
 */
package com.velvenix.liveev.navmap

import kotlin.math.max
import kotlin.math.min

internal class NavOverviewCameraReturnReducer(
    durationMs: Double = 2000.0,
) {
    /**
     * A non-finite, zero or negative duration falls back to 2000 ms, so the progress division
     * never yields NaN or infinity.
     */
    val durationMs: Double = if (durationMs.isFinite() && durationMs > 0.0) durationMs else 2000.0

    /**
     * Counts arms and cancels so that each newly armed token gets a serial distinct from the
     * previous ones.
     */
    private var serial: Long = 0L
    private var active: Active? = null

    /**
     * firstStepMs and lastStepMs stay null until the first step, which sets both to its time.
     */
    private data class Active(
        val token: NavOverviewCameraReturnToken,
        val source: NavGuidanceCameraPose,
        val target: NavGuidanceCameraPose,
        var firstStepMs: Double? = null,
        var lastStepMs: Double? = null,
    )

    fun arm(
        source: NavGuidanceCameraPose,
        target: NavGuidanceCameraPose,
        guidanceGeneration: Long,
        returnGeneration: Long,
        surfaceGeneration: Long,
    ): NavOverviewCameraReturnToken? {
        /**
         * A refused arm returns null and leaves any transition already in progress untouched.
         */
        if (!source.isFinite ||
            !target.isFinite ||
            guidanceGeneration <= 0L ||
            returnGeneration <= 0L ||
            surfaceGeneration <= 0L
        ) {
            return null
        }
        serial += 1L
        /**
         * If the increment overflows into negative values, the serial restarts at 1 so it stays
         * positive.
         */
        if (serial <= 0L) serial = 1L
        val token = NavOverviewCameraReturnToken(
            guidanceGeneration = guidanceGeneration,
            returnGeneration = returnGeneration,
            surfaceGeneration = surfaceGeneration,
            serial = serial,
        )
        /**
         * Replaces any earlier transition, so steps with the older token now report STALE.
         */
        active = Active(token, source, target)
        return token
    }

    fun cancel() {
        serial += 1L
        if (serial <= 0L) serial = 1L
        active = null
    }

    fun step(
        token: NavOverviewCameraReturnToken,
        surfaceGeneration: Long,
        atMs: Double,
    ): NavOverviewCameraReturnStep {
        val current = active
        // Token equality compares all three generations and the serial, and the caller's surface
        // generation must also still match the one armed.
        if (current == null ||
            current.token != token ||
            token.surfaceGeneration != surfaceGeneration
        ) {
            return NavOverviewCameraReturnStep(null, NavOverviewCameraReturnDisposition.STALE, 0.0)
        }
        // A non-finite time ends the transition by snapping to the target with progress 1.
        if (!atMs.isFinite()) {
            active = null
            return NavOverviewCameraReturnStep(current.target, NavOverviewCameraReturnDisposition.INVALID, 1.0)
        }

        // The first step only anchors the clock, so it returns the source at progress 0 whatever
        // atMs is.
        if (current.firstStepMs == null) {
            current.firstStepMs = atMs
            current.lastStepMs = atMs
            active = current
            return NavOverviewCameraReturnStep(current.source, NavOverviewCameraReturnDisposition.TRANSITIONING, 0.0)
        }

        val previousAt = current.lastStepMs ?: atMs
        // Time never runs backwards: an earlier atMs is treated as the last seen time, so progress
        // never decreases.
        val observedAt = max(previousAt, atMs)
        current.lastStepMs = observedAt
        val elapsed = max(0.0, observedAt - (current.firstStepMs ?: atMs))
        // With the first step at 1000 ms, now at 1500 ms and a 2000 ms duration, progress is 500 /
        // 2000 = 0.25.
        val progress = min(1.0, elapsed / durationMs)
        if (progress >= 1.0) {
            active = null
            return NavOverviewCameraReturnStep(current.target, NavOverviewCameraReturnDisposition.COMPLETED, 1.0)
        }

        active = current
        // Each camera property moves within its own window of the overall progress.
        val centerEasing = navGuidanceReturnPhaseProgress(progress, 0.0, 0.62)
        val zoomEasing = navGuidanceReturnPhaseProgress(progress, 0.12, 0.84)
        val bearingEasing = navGuidanceReturnPhaseProgress(progress, 0.42, 0.92)
        val pitchEasing = navGuidanceReturnPhaseProgress(progress, 0.6, 1.0)
        val targetLng = navGuidanceEntryUnwrappedLongitude(current.target.center.longitude, current.source.center.longitude)
        val headingDelta = navGuidanceEntryShortestHeadingDelta(current.source.headingDegrees, current.target.headingDegrees)
        // Padding reuses pitchEasing, so padding changes only within the pitch window from 0.6 to
        // 1.0.
        return NavOverviewCameraReturnStep(
            pose = NavGuidanceCameraPose(
                center = NavGeoPoint(
                    latitude = current.source.center.latitude + (current.target.center.latitude - current.source.center.latitude) * centerEasing,
                    longitude = navGuidanceEntryNormalizedLongitude(current.source.center.longitude + (targetLng - current.source.center.longitude) * centerEasing),
                ),
                zoom = navGuidanceEntryEasedZoom(current.source.zoom, current.target.zoom, zoomEasing),
                pitchDegrees = current.source.pitchDegrees + (current.target.pitchDegrees - current.source.pitchDegrees) * pitchEasing,
                headingDegrees = navGuidanceEntryNormalizedHeading(
                    current.source.headingDegrees + headingDelta * bearingEasing,
                ),
                padding = NavGuidanceCameraPadding(
                    left = current.source.padding.left + (current.target.padding.left - current.source.padding.left) * pitchEasing,
                    top = current.source.padding.top + (current.target.padding.top - current.source.padding.top) * pitchEasing,
                    right = current.source.padding.right + (current.target.padding.right - current.source.padding.right) * pitchEasing,
                    bottom = current.source.padding.bottom + (current.target.padding.bottom - current.source.padding.bottom) * pitchEasing,
                ),
            ),
            disposition = NavOverviewCameraReturnDisposition.TRANSITIONING,
            progress = progress,
        )
    }

    /**
     * Null before any arm and after a cancel, a completion or an invalid time.
     */
    val activeToken: NavOverviewCameraReturnToken?
        get() = active?.token
}
