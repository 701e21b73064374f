/*
 * Runs a timed camera transition from a captured source pose toward the per-frame target pose, and
 * uses a generation counter to invalidate transitions that have been replaced. The command methods
 * decide whether to start a transition; a successful one calls arm, which issues a token pairing
 * the new generation with the surface generation. Callers pass that token to step on every frame.
 * step returns the source pose first, then blended poses, then the target once the duration has
 * passed, and at that point it clears the active state. cancel, or any later arm, advances the
 * generation, so older tokens step as STALE.
 */
package com.velvenix.liveev.navmap

/**
 * Generation-based reducer for the guidance camera entry transition. Standard entries ease every
 * channel together; cinematic entries freeze the target on the first frame and stagger the center,
 * zoom, heading and pitch/padding phases. Heading always takes the shortest turn.
 */
internal class NavGuidanceCameraEntryReducer(
    durationMs: Double = 750.0,
    cinematicDurationMs: Double = 2000.0,
) {
    /**
     * Per-transition state. firstStepMs anchors elapsed time, lastStepMs holds the largest
     * timestamp seen, and frozenTarget is filled only for cinematic entries.
     */
    private data class Active(
        val token: NavGuidanceCameraEntryToken,
        val source: NavGuidanceCameraPose,
        val durationMs: Double,
        val cinematic: Boolean,
        var frozenTarget: NavGuidanceCameraPose?,
        var firstStepMs: Double?,
        var lastStepMs: Double?,
    )

    /**
     * Non-finite, zero or negative durations fall back to the defaults, so the division in step
     * never divides by zero or produces NaN progress.
     */
    val durationMs: Double = if (durationMs.isFinite() && durationMs > 0.0) durationMs else 750.0
    val cinematicDurationMs: Double =
        if (cinematicDurationMs.isFinite() && cinematicDurationMs > 0.0) cinematicDurationMs else 2000.0
    /**
     * Advanced on every arm and cancel, whether or not a transition is active.
     */
    var generation: Long = 0L
        private set

    private var active: Active? = null

    /**
     * The camera generation and surface last accepted by clearOverviewRoutes. Both are written
     * together, and only after arm succeeds, so a rejected source does not move them.
     */
    var acceptedCameraGeneration: Long? = null
        private set
    var acceptedCameraSurfaceGeneration: Long? = null
        private set

    val activeToken: NavGuidanceCameraEntryToken? get() = active?.token
    /**
     * True from arm until step completes, step sees invalid input for this token, or cancel runs.
     */
    val isArmed: Boolean get() = activeToken != null

    fun arm(
        source: NavGuidanceCameraPose,
        surfaceGeneration: Long,
        cinematic: Boolean = false,
    ): NavGuidanceCameraEntryToken? {
        // A non-finite source or a zero surface generation refuses to arm. The current transition
        // and the generation are left untouched.
        if (!source.isFinite || surfaceGeneration == 0L) return null
        advanceGeneration()
        val token = NavGuidanceCameraEntryToken(
            generation = generation,
            surfaceGeneration = surfaceGeneration,
        )
        active = Active(
            token = token,
            source = source,
            durationMs = if (cinematic) cinematicDurationMs else durationMs,
            cinematic = cinematic,
            frozenTarget = null,
            firstStepMs = null,
            lastStepMs = null,
        )
        return token
    }

    fun clearOverviewRoutes(
        guidanceTakeover: Boolean,
        cameraGeneration: Long?,
        source: NavGuidanceCameraPose,
        surfaceGeneration: Long,
    ): NavGuidanceCameraEntryCommandDisposition {
        if (!guidanceTakeover) return NavGuidanceCameraEntryCommandDisposition.IGNORED
        // A null or zero camera generation is rejected before any ordering check.
        if (cameraGeneration == null || cameraGeneration == 0L) {
            return NavGuidanceCameraEntryCommandDisposition.REJECTED
        }
        val previousGeneration = acceptedCameraGeneration
        val previousSurface = acceptedCameraSurfaceGeneration
        // Ordering is enforced only within one surface. On a new surface, or on the first command,
        // any nonzero generation arms: stored 5 on surface 2 with incoming 3 on surface 3 arms.
        if (
            previousSurface == surfaceGeneration &&
            previousGeneration != null
        ) {
            if (cameraGeneration == previousGeneration) {
                return NavGuidanceCameraEntryCommandDisposition.IDEMPOTENT
            }
            if (cameraGeneration < previousGeneration) {
                return NavGuidanceCameraEntryCommandDisposition.REJECTED
            }
        }
        if (arm(source, surfaceGeneration, cinematic = true) == null) {
            return NavGuidanceCameraEntryCommandDisposition.REJECTED
        }
        acceptedCameraGeneration = cameraGeneration
        acceptedCameraSurfaceGeneration = surfaceGeneration
        return NavGuidanceCameraEntryCommandDisposition.ARMED
    }

    fun resumeFollow(
        wasFollowSuspended: Boolean,
        cameraGeneration: Long?,
        source: NavGuidanceCameraPose,
        surfaceGeneration: Long,
    ): NavGuidanceCameraEntryCommandDisposition {
        if (!wasFollowSuspended) return NavGuidanceCameraEntryCommandDisposition.IGNORED
        // Requires an exact match with the accepted pair. Before any overview clear is accepted
        // the stored surface is null, so every call is rejected.
        if (
            acceptedCameraSurfaceGeneration != surfaceGeneration ||
            acceptedCameraGeneration != cameraGeneration
        ) {
            return NavGuidanceCameraEntryCommandDisposition.REJECTED
        }
        if (arm(source, surfaceGeneration, cinematic = false) == null) {
            return NavGuidanceCameraEntryCommandDisposition.REJECTED
        }
        return NavGuidanceCameraEntryCommandDisposition.ARMED
    }

    /** Resumes follow with the last accepted camera generation, or without a transition if none exists. */
    fun resumeFollowFromCarPlay(
        wasFollowSuspended: Boolean,
        source: NavGuidanceCameraPose,
        surfaceGeneration: Long,
    ): NavGuidanceCameraEntryCommandDisposition {
        if (!wasFollowSuspended) return NavGuidanceCameraEntryCommandDisposition.IGNORED
        val generation = acceptedCameraGeneration
            ?: return NavGuidanceCameraEntryCommandDisposition.RESUMED_WITHOUT_TRANSITION
        // Delegates with the stored generation, so only the surface comparison or an unarmable
        // source can reject it here.
        return resumeFollow(true, generation, source, surfaceGeneration)
    }

    /**
     * Bumping the generation even when nothing is active means any outstanding token becomes
     * stale.
     */
    fun cancel() {
        advanceGeneration()
        active = null
    }

    fun step(
        token: NavGuidanceCameraEntryToken,
        surfaceGeneration: Long,
        target: NavGuidanceCameraPose,
        atMs: Double,
    ): NavGuidanceCameraEntryStep {
        // Non-finite input cancels the transition only if this token owns it. Either way the raw
        // target comes back as INVALID.
        if (!target.isFinite || !atMs.isFinite()) {
            if (active?.token == token) cancel()
            return NavGuidanceCameraEntryStep(
                pose = target,
                disposition = NavGuidanceCameraEntryDisposition.INVALID,
                progress = 1.0,
                cinematic = false,
            )
        }
        val current = active
        // A token from an earlier arm, or one whose surface has changed, gets STALE with the
        // target passed through. The active transition is left running.
        if (
            current == null ||
            current.token != token ||
            activeToken != token ||
            token.surfaceGeneration != surfaceGeneration
        ) {
            return NavGuidanceCameraEntryStep(
                pose = target,
                disposition = NavGuidanceCameraEntryDisposition.STALE,
                progress = 1.0,
                cinematic = false,
            )
        }
        // A cinematic entry captures the first target it sees and ignores later ones. A standard
        // entry chases the live target on every frame.
        val frozenTarget = if (current.cinematic) {
            current.frozenTarget ?: target.also { current.frozenTarget = it }
        } else {
            target
        }
        // The first step only anchors the clock and returns the source at progress 0, so visible
        // motion begins on the second step.
        if (current.firstStepMs == null) {
            current.firstStepMs = atMs
            current.lastStepMs = atMs
            active = current
            return NavGuidanceCameraEntryStep(
                pose = current.source,
                disposition = NavGuidanceCameraEntryDisposition.TRANSITIONING,
                progress = 0.0,
                cinematic = current.cinematic,
            )
        }
        // maxOf stops time from running backwards: steps at 0, 400, then 300 leave lastStepMs at
        // 400.
        current.lastStepMs = maxOf(current.lastStepMs ?: atMs, atMs)
        val first = current.firstStepMs ?: return NavGuidanceCameraEntryStep(
            pose = current.source,
            disposition = NavGuidanceCameraEntryDisposition.TRANSITIONING,
            progress = 0.0,
            cinematic = current.cinematic,
        )
        // With a 750 ms standard entry, steps at 1000 and 1375 give an elapsed time of 375 and a
        // linear progress of 0.5.
        val elapsed = (current.lastStepMs!! - first).coerceAtLeast(0.0)
        val linear = (elapsed / current.durationMs).coerceIn(0.0, 1.0)
        // Completion clears the active state and returns the target exactly, so later steps with
        // the same token report STALE.
        if (linear >= 1.0) {
            active = null
            return NavGuidanceCameraEntryStep(
                pose = frozenTarget,
                disposition = NavGuidanceCameraEntryDisposition.COMPLETED,
                progress = 1.0,
                cinematic = current.cinematic,
            )
        }
        active = current
        // Smoothstep easing used by every channel of a standard entry.
        val smooth = linear * linear * (3.0 - 2.0 * linear)
        val centerProgress = if (current.cinematic) {
            // Each channel passes its own bounds to navGuidanceEntryPhaseProgress, which is how
            // the staggering happens. Padding reuses pitchProgress below rather than a window of
            // its own.
            navGuidanceEntryPhaseProgress(linear, 0.00, 0.62)
        } else {
            smooth
        }
        val zoomProgress = if (current.cinematic) {
            navGuidanceEntryPhaseProgress(linear, 0.12, 0.84)
        } else {
            smooth
        }
        val headingProgress = if (current.cinematic) {
            navGuidanceEntryPhaseProgress(linear, 0.42, 0.92)
        } else {
            smooth
        }
        val pitchProgress = if (current.cinematic) {
            navGuidanceEntryPhaseProgress(linear, 0.60, 1.00)
        } else {
            smooth
        }
        // Zoom goes through navGuidanceEntryEasedZoom rather than the straight-line blend used for
        // latitude and pitch.
        val zoom = navGuidanceEntryEasedZoom(
            current.source.zoom,
            frozenTarget.zoom,
            zoomProgress,
        )
        // The delta is scaled by headingProgress, and the sum is normalized again when the pose is
        // built.
        val headingDelta = navGuidanceEntryShortestHeadingDelta(
            current.source.headingDegrees,
            frozenTarget.headingDegrees,
        )
        // The target longitude is adjusted against the source before blending, and the blended
        // value is normalized afterwards.
        val targetLongitude = navGuidanceEntryUnwrappedLongitude(
            frozenTarget.center.longitude,
            current.source.center.longitude,
        )
        // Latitude, pitch and the four padding edges blend linearly from source to frozenTarget
        // using their phase progress. progress reports the unstaggered linear value.
        return NavGuidanceCameraEntryStep(
            pose = NavGuidanceCameraPose(
                center = NavGeoPoint(
                    latitude = current.source.center.latitude +
                        (frozenTarget.center.latitude - current.source.center.latitude) * centerProgress,
                    longitude = navGuidanceEntryNormalizedLongitude(
                        current.source.center.longitude +
                            (targetLongitude - current.source.center.longitude) * centerProgress,
                    ),
                ),
                zoom = zoom,
                pitchDegrees = current.source.pitchDegrees +
                    (frozenTarget.pitchDegrees - current.source.pitchDegrees) * pitchProgress,
                headingDegrees = navGuidanceEntryNormalizedHeading(
                    current.source.headingDegrees + headingDelta * headingProgress,
                ),
                padding = NavGuidanceCameraPadding(
                    left = current.source.padding.left +
                        (frozenTarget.padding.left - current.source.padding.left) * pitchProgress,
                    top = current.source.padding.top +
                        (frozenTarget.padding.top - current.source.padding.top) * pitchProgress,
                    right = current.source.padding.right +
                        (frozenTarget.padding.right - current.source.padding.right) * pitchProgress,
                    bottom = current.source.padding.bottom +
                        (frozenTarget.padding.bottom - current.source.padding.bottom) * pitchProgress,
                ),
            ),
            disposition = NavGuidanceCameraEntryDisposition.TRANSITIONING,
            progress = linear,
            cinematic = current.cinematic,
        )
    }

    /**
     * Skips 0 on wraparound, so an issued token never carries generation 0.
     */
    private fun advanceGeneration() {
        generation += 1
        if (generation == 0L) generation = 1L
    }
}
