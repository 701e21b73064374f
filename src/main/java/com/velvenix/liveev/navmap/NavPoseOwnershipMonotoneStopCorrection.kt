/*
 * Builds a two-phase path that carries a moving offset back to the origin and samples its position
 * and velocity at any elapsed time. The init block does all the planning: it sizes a braking phase
 * from speed and deceleration, then sizes a cubic settle phase from the distance left where
 * braking ends, then shortens both to fit the duration cap when required. sample is a pure
 * function of those fixed fields, so it can be called any number of times and in any order. The
 * braking phase ends at zero velocity and the settle cubic starts and ends with zero slope, so
 * velocity stays continuous across the phase boundary.
 */
package com.velvenix.liveev.navmap

import kotlin.math.hypot

/**
 * Finite C1 stop-and-correct curve from the offset ([x], [y]) moving at
 * ([velocityX], [velocityY]) back to the origin.
 *
 * A short monotone braking phase brings planar velocity to zero, and a clamped
 * cubic then re-anchors at the origin. [maximumDurationSeconds] caps the total
 * duration unless [preserveContinuityWhenMaximumDurationInfeasible] is set; a
 * non-finite value is treated as zero.
 */
internal class NavPoseOwnershipMonotoneStopCorrection(
    val x: Double,
    val y: Double,
    val velocityX: Double,
    val velocityY: Double,
    maximumDeceleration: Double = navPoseOwnershipStopMaximumDeceleration,
    maximumDurationSeconds: Double = navPoseOwnershipMaximumCorrectionSeconds,
    preserveContinuityWhenMaximumDurationInfeasible: Boolean = false,
) {
    val brakingSeconds: Double
    val brakingEndpointX: Double
    val brakingEndpointY: Double
    val reanchorSeconds: Double

    /** True when the kinematic stopping time exceeded the policy cap. */
    val brakingDurationWasCapped: Boolean
    /** True when the velocity-matched settle phase exceeded the cap. */
    val reanchorSpeedWasCapped: Boolean
    /** True when any policy cap changed the requested correction. */
    val finiteDurationWasCapped: Boolean

    init {
        val currentSpeed = hypot(velocityX, velocityY)
        val durationCap = maximumDurationSeconds.takeIf {
            it.isFinite()
        }?.coerceAtLeast(0.0) ?: 0.0
        // Stopping time is speed over deceleration, for example 3 m/s at 2 m/s² gives 1.5 s; a
        // speed at or below 0.001 skips braking.
        val requestedBraking = if (currentSpeed > 0.001) {
            currentSpeed / maximumDeceleration.coerceAtLeast(0.001)
        } else 0.0
        // Under constant deceleration the average velocity is half the initial one, so moving at
        // full velocity for half the braking time lands on the rest point.
        val brakingMidpointSeconds = requestedBraking * 0.5
        val brakingMidpointDistance = hypot(
            x + velocityX * brakingMidpointSeconds,
            y + velocityY * brakingMidpointSeconds,
        )
        // The 1.5 is the peak magnitude of the derivative of 2t³−3t²+1 (at t = 0.5), so this
        // duration keeps the settle peak speed at navPoseOwnershipStopMaximumReanchorSpeed, with a
        // 0.2 s floor.
        val naturalReanchorSeconds = if (brakingMidpointDistance > 1e-6) {
            (brakingMidpointDistance * 1.5 / navPoseOwnershipStopMaximumReanchorSpeed).coerceAtLeast(0.2)
        } else 0.0
        val requestedDuration = naturalReanchorSeconds + requestedBraking
        val requestedDurationWasInfeasible = requestedDuration > durationCap + 1e-6
        brakingSeconds = if (
            requestedDurationWasInfeasible &&
            !preserveContinuityWhenMaximumDurationInfeasible
        ) {
            // Example with a cap of 1.0 and 1.5 s of requested braking: 0.08 s is reserved,
            // braking becomes 0.92 s and settling gets at most 0.08 s; sample still reaches zero
            // velocity, only with steeper deceleration.
            val displacementNeedsStandstill =
                hypot(x, y) > 1e-6 || currentSpeed > 0.001
            val reservedReanchor = if (displacementNeedsStandstill) {
                minOf(0.08, durationCap * 0.5)
            } else {
                0.0
            }
            requestedBraking.coerceAtMost((durationCap - reservedReanchor).coerceAtLeast(0.0))
        } else requestedBraking
        // Recompute from the actual (possibly capped) braking duration.
        brakingEndpointX = x + velocityX * 0.5 * brakingSeconds
        brakingEndpointY = y + velocityY * 0.5 * brakingSeconds
        val brakingEndpointDistance =
            hypot(brakingEndpointX, brakingEndpointY)
        val requestedReanchor =
            if (brakingEndpointDistance > 1e-6) {
                (brakingEndpointDistance * 1.5 / navPoseOwnershipStopMaximumReanchorSpeed).coerceAtLeast(0.2)
            } else 0.0
        // With the continuity flag neither phase is shortened, so durationSeconds may exceed the
        // cap.
        reanchorSeconds = if (preserveContinuityWhenMaximumDurationInfeasible) {
            requestedReanchor
        } else {
            requestedReanchor.coerceAtMost(
                (durationCap - brakingSeconds).coerceAtLeast(0.0),
            )
        }
        brakingDurationWasCapped = requestedBraking > brakingSeconds + 1e-6
        reanchorSpeedWasCapped = requestedReanchor > reanchorSeconds + 1e-6
        // This is also true when the request exceeded the cap but the continuity flag kept both
        // phases unchanged.
        finiteDurationWasCapped = requestedDurationWasInfeasible ||
            brakingDurationWasCapped ||
            reanchorSpeedWasCapped
    }

    val durationSeconds: Double
        get() = brakingSeconds + reanchorSeconds
    val maximumExtraTravelMeters: Double
        get() = hypot(velocityX, velocityY) * 0.5 * brakingSeconds
    val maximumReanchorSpeedMetersPerSecond: Double
        get() = if (reanchorSeconds <= 0.0) 0.0 else {
            // Settle peak speed, using the same 1.5 derivative peak as the duration sizing.
            hypot(brakingEndpointX, brakingEndpointY) * 1.5 / reanchorSeconds
        }

    fun isAccuracyReanchor(elapsedSeconds: Double): Boolean = reanchorSeconds > 0.0 &&
        elapsedSeconds >= brakingSeconds

    fun sample(elapsedSeconds: Double): NavPlanarSampleResult {
        val elapsed = elapsedSeconds.coerceAtLeast(0.0)
        // Velocity falls linearly as v·(1−u), and integrating it gives displacement v·B·(u −
        // u²/2), which reaches v·B/2 at u = 1.
        if (brakingSeconds > 0.0 && elapsed < brakingSeconds) {
            val u = elapsed / brakingSeconds
            val oneMinusU = 1.0 - u
            val distanceScale = brakingSeconds * (u - 0.5 * u * u)
            return NavPlanarSampleResult(
                x + velocityX * distanceScale,
                y + velocityY * distanceScale,
                velocityX * oneMinusU,
                velocityY * oneMinusU,
            )
        }
        // With a zero cap both phases are zero, so every sample returns the origin at rest.
        if (reanchorSeconds <= 0.0 || elapsed >= durationSeconds) {
            return NavPlanarSampleResult(0.0, 0.0, 0.0, 0.0)
        }
        val t = ((elapsed - brakingSeconds) / reanchorSeconds).coerceIn(0.0, 1.0)
        val squared = t * t
        val cubic = squared * t
        // Hermite basis going from 1 to 0 with zero slope at both ends, which matches the zero
        // velocity left by braking.
        val value = 2.0 * cubic - 3.0 * squared + 1.0
        val slope = (6.0 * squared - 6.0 * t) / reanchorSeconds
        return NavPlanarSampleResult(
            brakingEndpointX * value,
            brakingEndpointY * value,
            brakingEndpointX * slope,
            brakingEndpointY * slope,
        )
    }
}
