/*
 * Smooths a source bearing into a displayed camera heading by driving an unwrapped angle with a
 * critically damped spring, with acceleration and speed capped. Each step call unwraps the new
 * source bearing next to the previous target and computes a desired acceleration from position lag
 * and speed error. It then caps the speed so the body can still brake within the remaining lag,
 * and integrates with the mean of old and new speed. Heading, velocity, unwrapped target and route
 * epoch persist between calls. The first call after construction or reset snaps to the source, and
 * a changed epoch re-anchors the target.
 */
package com.velvenix.liveev.navmap

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Continuous second-order heading display follower.
 *
 * The follower keeps source-normalized bearings flowing through an unwrapped display-heading buffer. A few
 * degrees of internal lag let the heading accelerate/decelerate toward the latest source heading instead of
 * jumping to it. Preference is to hold the display heading within `maximumLagDegrees` of the latest source
 * heading; as the lag approaches that bound, angular acceleration authority is raised toward
 * `recoveryMaximumAcceleration`.
 *
 * Advisory diagnostics intentionally describe the final emitted state, including corrective fallback branches.
 * `decelerationClampedMomentum` means capped acceleration alone could not stop the body, not every frame that
 * has a non-zero stopping distance.
 */
internal class NavDisplayRateCameraHeadingEnvelope {
    /**
     * Null until the first step after construction or reset; step uses null to decide it must snap
     * instead of integrate.
     */
    var unwrappedHeadingDegrees: Double? = null
        private set

    /**
     * Committed each step as either the capped bounded speed or the clamped source rate, so it
     * stays within ±maximumSpeed.
     */
    var angularVelocityDegreesPerSecond: Double = 0.0
        private set

    /**
     * Kept unwrapped so each new source bearing is added as a shortest delta rather than jumping
     * across the wrap.
     */
    private var unwrappedTargetHeadingDegrees: Double? = null
    private var routeEpoch: Int? = null

    internal val unwrappedTargetHeadingDegreesForTest: Double?
        get() = unwrappedTargetHeadingDegrees

    internal val routeEpochForTest: Int?
        get() = routeEpoch

    /**
     * Clears all state, so the next step snaps straight to its source heading with zero velocity.
     */
    fun reset() {
        unwrappedHeadingDegrees = null
        angularVelocityDegreesPerSecond = 0.0
        unwrappedTargetHeadingDegrees = null
        routeEpoch = null
    }

    fun step(
        targetHeadingDegrees: Double,
        targetAngularVelocityDegreesPerSecond: Double,
        routeEpoch: Int,
        deltaSeconds: Double,
        settlingSeconds: Double = 0.18,
        preferredMaximumAcceleration: Double = 120.0,
        recoveryMaximumAcceleration: Double = 240.0,
        maximumSpeed: Double = 60.0,
        maximumLagDegrees: Double = 0.75,
    ): NavDisplayRateCameraHeadingSample {
        // Throws IllegalArgumentException on non-finite input; zero or negative deltaSeconds
        // passes because it is clamped below.
        require(targetHeadingDegrees.isFinite())
        require(targetAngularVelocityDegreesPerSecond.isFinite())
        require(deltaSeconds.isFinite())
        require(settlingSeconds.isFinite() && settlingSeconds > 0.0)
        require(preferredMaximumAcceleration.isFinite() && preferredMaximumAcceleration > 0.0)
        // Recovery must be at least preferred so lag pressure can only raise authority.
        require(recoveryMaximumAcceleration.isFinite() && recoveryMaximumAcceleration >= preferredMaximumAcceleration)
        require(maximumSpeed.isFinite() && maximumSpeed > 0.0)
        require(maximumLagDegrees.isFinite() && maximumLagDegrees > 0.0)

        // A 0.2 s hitch integrates as 0.05 s, and zero or negative time becomes 0.001 s, keeping
        // the later divisions by dt finite.
        val dt = deltaSeconds.coerceIn(0.001, 0.05)
        val headingTarget = navNormalizedBearing(targetHeadingDegrees)
        val speedTarget =
            targetAngularVelocityDegreesPerSecond.coerceIn(-maximumSpeed, maximumSpeed)
        // True when the source rate was clamped, for example 75 deg/s against a 60 deg/s maximum.
        val clampedTargetSpeed =
            kotlin.math.abs(speedTarget - targetAngularVelocityDegreesPerSecond) > 0.000_001

        val currentUnwrapped = unwrappedHeadingDegrees
        // First call: display, target and new target all equal the source, and the sample reports
        // zero motion; only the clamped-rate flag can be set.
        if (currentUnwrapped == null) {
            unwrappedHeadingDegrees = headingTarget
            angularVelocityDegreesPerSecond = 0.0
            unwrappedTargetHeadingDegrees = headingTarget
            this.routeEpoch = routeEpoch
            return NavDisplayRateCameraHeadingSample(
                headingTarget,
                headingTarget,
                headingTarget,
                0.0,
                0.0,
                targetAngularVelocityDegreesPerSecond,
                0.0,
                0.0,
                0.0,
                false,
                false,
                clampedTargetSpeed,
                false,
                false,
                false,
                false,
                false,
                false,
            )
        }

        val currentSpeed = angularVelocityDegreesPerSecond
        // After the first step the target is always set alongside the heading, so the fallback is
        // only a guard.
        val target = unwrappedTargetHeadingDegrees ?: currentUnwrapped
        val epochChanged = this.routeEpoch == null || this.routeEpoch != routeEpoch
        // Re-anchor on route generation so heading history cannot bridge a replacement route.
        val newTargetUnwrapped =
            if (epochChanged) {
                // Unwrapping around the display heading discards turns accumulated on the previous
                // target, leaving the new target at most one shortest delta away.
                currentUnwrapped + navShortestBearingDelta(currentUnwrapped, headingTarget)
            } else {
                target + navShortestBearingDelta(target, headingTarget)
            }

        // Uses last step's target, so the spring chases the previous target while braking below
        // uses the new one.
        val lagSigned = target - currentUnwrapped
        // Lag to the new target after coasting one frame at the current speed.
        val displayTargetLagSigned =
            newTargetUnwrapped - (currentUnwrapped + currentSpeed * dt)
        // Zero until that lag reaches 85% of the bound, then linear to 1: with 0.75°, a lag of
        // 0.69375° gives 0.5 and an acceleration limit of 180 from 120 and 240.
        val lagPressure =
            ((kotlin.math.abs(displayTargetLagSigned) - maximumLagDegrees * 0.85) /
                    max(1e-6, maximumLagDegrees - maximumLagDegrees * 0.85))
                .coerceIn(0.0, 1.0)
        // Interpolate acceleration authority with lag pressure so re-acquisition is corrective but continuous.
        val accelerationLimit =
            preferredMaximumAcceleration +
                (recoveryMaximumAcceleration - preferredMaximumAcceleration) * lagPressure
        // With the default 0.18 s this is about 22.2 per second; settling times under 0.1 s act as
        // 0.1 s.
        val settlingRate = 4.0 / max(0.1, settlingSeconds)
        val speedError = speedTarget - currentSpeed

        // Critically damped law, rate² times lag plus twice rate times speed error: 0.5° of lag
        // and no speed error gives about 246.9, above a 120 limit.
        val desiredAcceleration =
            settlingRate * settlingRate * lagSigned + settlingRate * 2.0 * speedError
        val saturatedAcceleration = kotlin.math.abs(desiredAcceleration) > accelerationLimit
        // Explicit speed update; a 120 limit at dt 0.016 changes speed by at most 1.92 deg/s.
        val unclampedSpeed =
            currentSpeed + desiredAcceleration.coerceIn(-accelerationLimit, accelerationLimit) * dt
        val saturatedSpeed = kotlin.math.abs(unclampedSpeed) > maximumSpeed
        val newSpeed =
            unclampedSpeed.coerceIn(-maximumSpeed, maximumSpeed)

        val displayLagSigned = newTargetUnwrapped - currentUnwrapped
        var boundedSpeed = newSpeed
        var decelerationClampedMomentum = false
        var rolloffNudged = false
        // Braking runs only when the new target is meaningfully away from the current heading.
        if (kotlin.math.abs(displayLagSigned) > 1e-9) {
            val direction = if (displayLagSigned > 0) 1.0 else -1.0
            // Projected so positive means moving toward the target.
            var speedTowardTarget = direction * newSpeed
            val currentSpeedTowardTarget = direction * currentSpeed
            val maximumSpeedChange = accelerationLimit * dt
            // Rate budget to stop within this lag via triangle profile.
            val brakingRateEps = 1e-6
            // A reversal that one frame's acceleration could absorb is turned into a dead stop
            // instead.
            val stopWithinOneFrame =
                speedTowardTarget < 0.0 && kotlin.math.abs(currentSpeedTowardTarget) <= maximumSpeedChange + brakingRateEps
            if (stopWithinOneFrame) {
                speedTowardTarget = 0.0
                boundedSpeed = 0.0
                rolloffNudged = true
            }
            if (speedTowardTarget > 0.0) {
                // Solves v² + a·dt·v = 2a·L − a·dt·c, so stopping distance v²/2a equals the lag
                // left after this frame's mean-speed move. For a=120, dt=0.02, c=10, L=1 this
                // gives about 13.55.
                val brakingDiscriminant =
                    accelerationLimit * accelerationLimit * dt * dt -
                        4.0 * accelerationLimit * dt * currentSpeedTowardTarget +
                        8.0 * accelerationLimit * kotlin.math.abs(displayLagSigned)
                val brakingStopSpeed =
                    ((0.5 * (-accelerationLimit * dt + sqrt(brakingDiscriminant.coerceAtLeast(0.0)))).coerceAtLeast(0.0))
                // The cap cannot push speed below this in one frame; if braking needs less, the
                // body overshoots and the flag records it.
                val lowestReachableSpeed = (currentSpeedTowardTarget - maximumSpeedChange).coerceAtLeast(0.0)
                val allowedSpeed = max(brakingStopSpeed, lowestReachableSpeed)
                if (brakingStopSpeed + 1e-6 < lowestReachableSpeed) {
                    decelerationClampedMomentum = true
                }
                if (speedTowardTarget > allowedSpeed) {
                    boundedSpeed = direction * allowedSpeed
                    rolloffNudged = true
                }
            }
        }

        // Mean-speed integration matches the distance assumed by the braking equation.
        val meanSpeed = (currentSpeed + boundedSpeed) * 0.5
        val nextUnwrapped = currentUnwrapped + meanSpeed * dt
        // Acceleration needed to reach the source rate in one frame, and the heading that move
        // would reach.
        val lookaheadAcceleration = speedError / dt
        val lookaheadUnwrapped = currentUnwrapped + (currentSpeed + speedTarget) * 0.5 * dt

        val sourceChanged =
            kotlin.math.abs(lagSigned) > 0.001 ||
                kotlin.math.abs(speedError) > 0.02
        // Quiescent when the source is nearly still and that one-frame move lands within 0.001° of
        // the new target without exceeding the acceleration limit.
        val quiescent =
            kotlin.math.abs(speedTarget) <= 0.02 &&
                kotlin.math.abs(newTargetUnwrapped - lookaheadUnwrapped) <= 0.001 &&
                kotlin.math.abs(lookaheadAcceleration) <= accelerationLimit + 1e-6 &&
                kotlin.math.abs(speedTarget) <= maximumSpeed + 1e-6
        // Acceleration-sparing quiescence synchronizes position even if a pathological prior state had nonzero body speed.
        val settledExactly = quiescent && sourceChanged
        // Quiescent steps commit the source rate and the exact target, overriding bounded speed
        // and even nonzero body speed.
        val committedSpeed = if (quiescent) speedTarget else boundedSpeed
        val committedUnwrapped = if (quiescent) newTargetUnwrapped else nextUnwrapped
        val committedAcceleration = (committedSpeed - currentSpeed) / dt
        val targetLag = newTargetUnwrapped - committedUnwrapped

        // State is written only after every calculation, because all of them read the previous
        // values.
        unwrappedHeadingDegrees = committedUnwrapped
        angularVelocityDegreesPerSecond = committedSpeed
        unwrappedTargetHeadingDegrees = newTargetUnwrapped
        this.routeEpoch = routeEpoch

        // Only the emitted heading is normalized; the stored heading stays unwrapped for the next
        // delta.
        val displayHeading = navNormalizedBearing(committedUnwrapped)
        val targetDeltaSigned = newTargetUnwrapped - target
        val deltaHeadingSigned = committedUnwrapped - currentUnwrapped
        val recoveryAccelerationActive = lagPressure > 0.0
        // Judged on the committed post-step lag, with 1e-6 tolerance.
        val lagLimitExceeded = kotlin.math.abs(targetLag) > maximumLagDegrees + 1e-6
        // Positional arguments must match the sample's constructor order: headings, deltas, rates,
        // acceleration, lag, then the eight flags.
        return NavDisplayRateCameraHeadingSample(
            displayHeading,
            committedUnwrapped,
            newTargetUnwrapped,
            targetDeltaSigned,
            deltaHeadingSigned,
            targetAngularVelocityDegreesPerSecond,
            committedSpeed,
            committedAcceleration,
            targetLag,
            saturatedAcceleration,
            saturatedSpeed,
            clampedTargetSpeed,
            rolloffNudged,
            decelerationClampedMomentum,
            recoveryAccelerationActive,
            lagLimitExceeded,
            epochChanged,
            settledExactly,
        )
    }
}
