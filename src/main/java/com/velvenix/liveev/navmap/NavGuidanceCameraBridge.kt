/*
 * Animates a guidance camera from a frozen starting pose toward a moving live endpoint over a
 * fixed duration. arm or rebind stores a private State, and sample is then called once per frame.
 * The first sample returns the start pose exactly. Later samples return smoothstep-eased blends.
 * Once the duration is used up, sample returns the live endpoint as Passthrough and clears the
 * state. A mismatched binding, a non-finite endpoint or an incoherent keyframe pair yields Hold,
 * which leaves the state untouched.
 */
package com.velvenix.liveev.navmap

import kotlin.math.max
import kotlin.math.min

internal class NavGuidanceCameraBridge(
    private val defaultDurationMs: Double = 750.0,
    private val maximumFrameDeltaMs: Double = 100.0
) {
    /**
     * Mutable progress of one transition; elapsedMs is kept between 0 and durationMs, and
     * targetHeadingUnwrappedDegrees carries the heading unwrapped across frames.
     */
    private data class State(
        val startPose: NavGuidanceCameraPose,
        val binding: NavGuidanceCameraBinding,
        val trigger: NavGuidanceCameraBridgeTrigger,
        val durationMs: Double,
        var elapsedMs: Double = 0.0,
        var lastFrameTimeMs: Double? = null,
        var targetHeadingUnwrappedDegrees: Double? = null,
        var started: Boolean = false
    )

    /**
     * Null means disarmed, in which case sample simply passes the live endpoint through.
     */
    private var state: State? = null

    val isArmed: Boolean get() = state != null
    val binding: NavGuidanceCameraBinding? get() = state?.binding
    val trigger: NavGuidanceCameraBridgeTrigger? get() = state?.trigger
    internal val elapsedMsForTest: Double get() = state?.elapsedMs ?: 0.0
    /**
     * For example, a duration of 750 with 300 elapsed reports 450; a disarmed bridge reports 0.
     */
    internal val remainingDurationMsForTest: Double get() = state?.let { max(0.0, it.durationMs - it.elapsedMs) } ?: 0.0

    fun arm(
        snapshot: NavGuidanceCameraPose,
        binding: NavGuidanceCameraBinding,
        trigger: NavGuidanceCameraBridgeTrigger,
        durationMs: Double = defaultDurationMs
    ): Boolean {
        // Invalid input also discards any transition already running. The constructor's frame cap
        // is checked here because nothing else validates it.
        if (
            !snapshot.isFinite ||
            !binding.isValid ||
            !durationMs.isFinite() ||
            durationMs <= 0.0 ||
            !maximumFrameDeltaMs.isFinite() ||
            maximumFrameDeltaMs <= 0.0
        ) {
            state = null
            return false
        }
        state = State(
            startPose = snapshot,
            binding = binding,
            trigger = trigger,
            durationMs = durationMs,
            elapsedMs = 0.0,
            lastFrameTimeMs = null,
            targetHeadingUnwrappedDegrees = null,
            started = false
        )
        return true
    }

    fun rebind(snapshot: NavGuidanceCameraPose, binding: NavGuidanceCameraBinding): Boolean {
        val current = state ?: return false
        // Only the unused time carries over: a 750 ms transition rebound after 500 ms restarts
        // from the new snapshot with a 250 ms duration.
        val remaining = max(0.0, current.durationMs - current.elapsedMs)
        // A rebind that cannot continue disarms the bridge instead of keeping the old start pose.
        if (!snapshot.isFinite || !binding.isValid || !remaining.isFinite() || remaining <= 0.0) {
            state = null
            return false
        }
        state = State(
            startPose = snapshot,
            binding = binding,
            trigger = current.trigger,
            durationMs = remaining,
            elapsedMs = 0.0,
            lastFrameTimeMs = null,
            targetHeadingUnwrappedDegrees = null,
            started = false
        )
        return true
    }

    fun cancel() {
        state = null
    }

    fun sample(
        frameTimeMs: Double,
        liveEndpoint: NavGuidanceCameraPose,
        currentBinding: NavGuidanceCameraBinding,
        hasCoherentKeyframePair: Boolean
    ): NavGuidanceCameraBridgeSample {
        val current = state ?: return NavGuidanceCameraBridgeSample.Passthrough(liveEndpoint)
        // A Hold does not advance the elapsed time or the frame baseline, so the frame after a
        // hold counts the whole gap, clamped to the cap.
        if (
            !liveEndpoint.isFinite ||
            !currentBinding.isValid ||
            currentBinding != current.binding ||
            !hasCoherentKeyframePair
        ) {
            return NavGuidanceCameraBridgeSample.Hold
        }

        // The first sample only sets up the transition. It records the time baseline and unwraps
        // the live heading near the start heading, so start 350 and live 10 give 370 and the turn
        // takes the short way.
        if (!current.started) {
            current.started = true
            if (frameTimeMs.isFinite()) current.lastFrameTimeMs = frameTimeMs
            current.targetHeadingUnwrappedDegrees =
                navUnwrapGuidanceHeading(liveEndpoint.headingDegrees, current.startPose.headingDegrees)
            return NavGuidanceCameraBridgeSample.Apply(current.startPose)
        }

        // Frame deltas are clamped so a stalled frame cannot skip most of the transition.
        val delta = if (frameTimeMs.isFinite() && current.lastFrameTimeMs?.let { frameTimeMs > it } == true) {
            // With the default cap, a last frame of 1000 and a frame of 1250 give 100, and the
            // baseline moves to 1250.
            min(maximumFrameDeltaMs, frameTimeMs - current.lastFrameTimeMs!!).also {
                current.lastFrameTimeMs = frameTimeMs
            }
        } else {
            // Repeated, backwards or non-finite times add nothing. A baseline is set late only if
            // the first frame time was non-finite.
            if (frameTimeMs.isFinite() && current.lastFrameTimeMs == null) current.lastFrameTimeMs = frameTimeMs
            0.0
        }
        current.elapsedMs = min(current.durationMs, current.elapsedMs + delta)

        // Each frame's live heading is unwrapped against the previous target, so a target of 370
        // followed by a live heading of 30 becomes 390 instead of jumping back.
        val unwrappedHeading = current.targetHeadingUnwrappedDegrees ?: current.startPose.headingDegrees
        val targetHeading = navUnwrapGuidanceHeading(liveEndpoint.headingDegrees, unwrappedHeading)
        current.targetHeadingUnwrappedDegrees = targetHeading
        // The finishing frame hands over the exact live endpoint and disarms, so no blended pose
        // is left behind.
        if (current.elapsedMs >= current.durationMs) {
            state = null
            return NavGuidanceCameraBridgeSample.Passthrough(liveEndpoint)
        }
        val linear = current.elapsedMs / current.durationMs
        // Smoothstep easing.
        val eased = linear * linear * (3.0 - (2.0 * linear))
        return NavGuidanceCameraBridgeSample.Apply(
            navInterpolateGuidanceCameraPose(current.startPose, liveEndpoint, targetHeading, eased)
        )
    }
}
