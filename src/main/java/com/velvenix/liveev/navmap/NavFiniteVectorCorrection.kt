/*
 * Plans how a planar correction offset with an initial velocity is driven back to zero in two
 * timed phases, and samples that motion over time. The constructor first picks a braking time in
 * which the velocity ramps linearly to zero. It then picks a decay time in which the offset left
 * after braking eases to zero along a cubic curve with zero speed at both ends. Each time is
 * stretched so that speed, output-bearing, lateral and forward-output limits around a protected
 * travel direction hold, both can be clipped to a total maximum duration, and flags record which
 * limits could not be met. sample reads position and velocity at any elapsed time from these fixed
 * values, and nothing changes after construction.
 */
package com.velvenix.liveev.navmap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Only x, y and the two velocity components are kept for sample; every other parameter only shapes
 * the two durations and the flags in init. The protected direction need not be unit length, and a
 * magnitude of 0.01 or less turns off the direction-based limits.
 */
internal class NavFiniteVectorCorrection(
    val x: Double,
    val y: Double,
    val velocityX: Double,
    val velocityY: Double,
    minimumDecaySeconds: Double,
    maximumAcceleration: Double,
    maximumCorrectionSpeed: Double,
    protectedDirectionX: Double = 0.0,
    protectedDirectionY: Double = 0.0,
    targetForwardSpeed: Double? = null,
    maximumDirectionalDecaySeconds: Double = 4.5,
    maximumLateralCorrectionSpeed: Double? = null,
    maximumLateralDecaySeconds: Double = 4.5,
    minimumOutputForwardSpeedFactor: Double? = null,
    maximumOutputForwardSpeedFactor: Double? = null,
    maximumOutputForwardDecaySeconds: Double = 4.5,
    maximumOutputBearingSpeedDegreesPerSecond: Double? = null,
    maximumDecaySeconds: Double? = null,
    preserveContinuityWhenMaximumDurationInfeasible: Boolean = false,
) {
    val brakingSeconds: Double
    val decaySeconds: Double
    /**
     * Each capped flag is true when its limit needed more time than its ceiling allowed, so the
     * finished plan can exceed that limit; finiteDecayWasCapped covers the total-duration ceiling
     * on either phase.
     */
    val directionalProtectionWasCapped: Boolean
    val lateralProtectionWasCapped: Boolean
    val forwardOutputProtectionWasCapped: Boolean
    val bearingProtectionWasCapped: Boolean
    val finiteDecayWasCapped: Boolean

    init {
        val correctionSpeed = hypot(velocityX, velocityY)
        // Braking takes speed over acceleration, at least 0.08 s; for example 2 m/s at 4 m/s²
        // gives 0.5 s. The acceleration is floored at 0.001 so a zero value cannot divide by zero.
        var minimumBrakingSeconds = if (correctionSpeed > 0.001) {
            max(
                0.08,
                correctionSpeed / max(0.001, maximumAcceleration),
            )
        } else {
            0.0
        }
        var cappedForRearwardOutputRecovery = false
        var cappedForMaximumDuration = false
        val protectedDirectionMagnitude = hypot(protectedDirectionX, protectedDirectionY)
        // During braking the output is the target forward vector plus the shrinking correction
        // velocity, so it moves in a straight line from initialOutput to targetOutput; this block
        // lengthens braking so the output bearing does not turn faster than the given rate.
        if (targetForwardSpeed != null &&
            maximumOutputBearingSpeedDegreesPerSecond != null &&
            targetForwardSpeed.isFinite() &&
            targetForwardSpeed >= 0.7 &&
            maximumOutputBearingSpeedDegreesPerSecond.isFinite() &&
            maximumOutputBearingSpeedDegreesPerSecond > 0.0 &&
            protectedDirectionMagnitude > 0.01
        ) {
            val targetOutputX = targetForwardSpeed * (protectedDirectionX / protectedDirectionMagnitude)
            val targetOutputY = targetForwardSpeed * (protectedDirectionY / protectedDirectionMagnitude)
            val initialOutputX = targetOutputX + velocityX
            val initialOutputY = targetOutputY + velocityY
            val initialOutputSpeed = hypot(initialOutputX, initialOutputY)
            if (initialOutputSpeed >= 0.7) {
                // turnSine is the unsigned cross product of the initial and target outputs, which
                // equals that of initial and segment, and turnCosine is their dot product, so
                // atan2 gives the unsigned turn angle in [0, π].
                val turnSine = abs(initialOutputX * targetOutputY - initialOutputY * targetOutputX)
                val turnCosine = initialOutputX * targetOutputX + initialOutputY * targetOutputY
                val turnAngle = atan2(turnSine, turnCosine)
                if (turnAngle > 0.000001) {
                    val maximumTurnRateRadians =
                        maximumOutputBearingSpeedDegreesPerSecond * PI / 180.0
                    val segmentX = targetOutputX - initialOutputX
                    val segmentY = targetOutputY - initialOutputY
                    val segmentSquared = segmentX * segmentX + segmentY * segmentY
                    // projectionFraction finds the point on the segment closest to the origin,
                    // clamped to its ends; the bearing turns fastest there.
                    val projectionFraction = if (segmentSquared > 0.000000000001) {
                        max(
                            0.0,
                            min(
                                1.0,
                                -(initialOutputX * segmentX + initialOutputY * segmentY) / segmentSquared,
                            ),
                        )
                    } else {
                        0.0
                    }
                    val closestOutputX = initialOutputX + projectionFraction * segmentX
                    val closestOutputY = initialOutputY + projectionFraction * segmentY
                    val closestSpeedSquared =
                        max(0.000001, closestOutputX * closestOutputX + closestOutputY * closestOutputY)
                    // Along a line crossed in T seconds the bearing rate is turnSine / (T·|P|²),
                    // largest where |P| is smallest, so T = turnSine / (closest² · rate). Example:
                    // target (5,0), velocity (0,5) give initial (5,5), closest (5,0), turnSine 25,
                    // and at 45°/s T = 25/25/(π/4) ≈ 1.27 s.
                    val requiredTurnSeconds = turnSine / closestSpeedSquared / maximumTurnRateRadians
                    // A non-finite ceiling counts as zero, which adds no braking time and sets the
                    // flag whenever the required time exceeds 0.000001 s.
                    val maximumTurnSeconds = if (
                        maximumDirectionalDecaySeconds.isFinite()
                    ) {
                        max(0.0, maximumDirectionalDecaySeconds)
                    } else {
                        0.0
                    }
                    cappedForRearwardOutputRecovery =
                        requiredTurnSeconds > maximumTurnSeconds + 0.000001
                    minimumBrakingSeconds = max(
                        minimumBrakingSeconds,
                        min(maximumTurnSeconds, requiredTurnSeconds),
                    )
                }
            }
        }

        // With a usable maximumDecaySeconds, braking gets only what is left after decay time is
        // reserved, so both phases fit. For example, a maximum of 1.0 s with minimumDecaySeconds
        // 0.3 reserves 0.3 s and allows 0.7 s of braking.
        brakingSeconds = if (
            maximumDecaySeconds == null ||
            !maximumDecaySeconds.isFinite() ||
            maximumDecaySeconds < 0.0
        ) {
            minimumBrakingSeconds
        } else {
            // No decay time is reserved when both the offset and the speed are essentially zero.
            val hasCorrectionProgress =
                hypot(x, y) > 0.000001 ||
                    correctionSpeed > 0.001
            val reservedDecaySeconds = if (hasCorrectionProgress) {
                min(
                    maximumDecaySeconds,
                    max(
                        0.08,
                        min(minimumDecaySeconds, maximumDecaySeconds),
                    ),
                )
            } else {
                0.0
            }
            val maximumBrakingSeconds = max(
                0.0,
                maximumDecaySeconds - reservedDecaySeconds,
            )
            if (minimumBrakingSeconds > maximumBrakingSeconds + 0.000001) {
                cappedForMaximumDuration = true
                // The capped flag is set in both cases; the option only decides whether the longer
                // minimum or the ceiling wins.
                if (preserveContinuityWhenMaximumDurationInfeasible) {
                    minimumBrakingSeconds
                } else {
                    maximumBrakingSeconds
                }
            } else {
                minimumBrakingSeconds
            }
        }
        // Braking leaves the offset moved by half of velocity times braking time, the mean of a
        // linear ramp; for example x 1, velocityX 2, braking 0.5 s give 1 + 2·0.5·0.5 = 1.5.
        val finalCorrectionX = x + velocityX * CUBIC_AVERAGE_FACTOR * brakingSeconds
        val finalCorrectionY = y + velocityY * CUBIC_AVERAGE_FACTOR * brakingSeconds
        val finalPositionMagnitude = hypot(finalCorrectionX, finalCorrectionY)
        var requiredDecaySeconds = if (finalPositionMagnitude > 0.000001) {
            navFiniteCorrectionDecayDuration(
                finalPositionMagnitude,
                minimumDecaySeconds,
                maximumAcceleration,
                max(maximumCorrectionSpeed, correctionSpeed),
            )
        } else {
            0.0
        }
        // Decay pulls the offset toward zero, so a forward part of the remaining offset becomes
        // rearward output peaking at 1.5·remaining/T; T is chosen so that peak stays within
        // availableOutbound. With no usable direction and near-zero target speed, the whole
        // distance counts. Example: 3 m remaining at 1 m/s gives availableOutbound 2 and 3·1.5/2 =
        // 2.25 s.
        directionalProtectionWasCapped = if (targetForwardSpeed != null) {
            val protectedSpeed = max(0.0, targetForwardSpeed)
            val directionalRemaining = if (protectedDirectionMagnitude > 0.01) {
                max(
                    0.0,
                    (protectedDirectionX / protectedDirectionMagnitude) * finalCorrectionX +
                        (protectedDirectionY / protectedDirectionMagnitude) * finalCorrectionY,
                )
            } else if (protectedSpeed <= 0.01) {
                finalPositionMagnitude
            } else {
                0.0
            }
            if (directionalRemaining > 0.0) {
                // Use at least 2 m/s as the direction-reversal output allowance.
                val availableOutbound = protectedSpeed +
                    max(0.0, 2.0 - protectedSpeed)
                val directionalDecaySeconds = directionalRemaining *
                    CUBIC_PEAK_DERIVATIVE / max(0.001, availableOutbound)
                requiredDecaySeconds = max(
                    requiredDecaySeconds,
                    min(maximumDirectionalDecaySeconds, directionalDecaySeconds),
                )
                directionalDecaySeconds > maximumDirectionalDecaySeconds + 0.000001
            } else {
                false
            }
        } else {
            false
        }
        // The sideways part of the remaining offset, from the cross product with the unit
        // direction, must not be corrected faster than maximumLateralCorrectionSpeed at the peak;
        // a non-finite lateral ceiling counts as zero.
        lateralProtectionWasCapped = if (
            maximumLateralCorrectionSpeed != null &&
            maximumLateralCorrectionSpeed.isFinite() &&
            maximumLateralCorrectionSpeed > 0.0 &&
            protectedDirectionMagnitude > 0.01
        ) {
            // The cubic correction's derivative peaks at 1.5x its average
            // speed.
            val lateralRemaining = abs(
                -finalCorrectionX * (protectedDirectionY / protectedDirectionMagnitude) +
                    finalCorrectionY * (protectedDirectionX / protectedDirectionMagnitude),
            )
            val lateralDecaySeconds = lateralRemaining * CUBIC_PEAK_DERIVATIVE /
                maximumLateralCorrectionSpeed
            val maximumLateralSeconds = if (maximumLateralDecaySeconds.isFinite()) {
                max(0.0, maximumLateralDecaySeconds)
            } else {
                0.0
            }
            requiredDecaySeconds = max(
                requiredDecaySeconds,
                min(maximumLateralSeconds, lateralDecaySeconds),
            )
            lateralDecaySeconds > maximumLateralSeconds + 0.000001
        } else {
            false
        }
        // During decay the correction velocity is −k·final with k up to 1.5/T, so forward output
        // is target − k·forwardRemaining and total output is |target·dir − k·final|. The first
        // limit keeps forward output at or above minimumForwardSpeed; the second is the larger
        // root of k²R² − 2·target·f·k + target² − max² ≤ 0, keeping the output magnitude within
        // maximumForwardSpeed.
        forwardOutputProtectionWasCapped = if (
            minimumOutputForwardSpeedFactor != null &&
            maximumOutputForwardSpeedFactor != null &&
            targetForwardSpeed != null &&
            targetForwardSpeed.isFinite() &&
            targetForwardSpeed > 0.01 &&
            minimumOutputForwardSpeedFactor.isFinite() &&
            maximumOutputForwardSpeedFactor.isFinite() &&
            minimumOutputForwardSpeedFactor >= 0.0 &&
            minimumOutputForwardSpeedFactor < 1.0 &&
            maximumOutputForwardSpeedFactor > 1.0 &&
            protectedDirectionMagnitude > 0.01
        ) {
            val forwardRemaining =
                (protectedDirectionX / protectedDirectionMagnitude) * finalCorrectionX +
                    (protectedDirectionY / protectedDirectionMagnitude) * finalCorrectionY
            val remainingSquared = finalCorrectionX * finalCorrectionX +
                finalCorrectionY * finalCorrectionY
            val minimumForwardSpeed = targetForwardSpeed * minimumOutputForwardSpeedFactor
            val maximumForwardSpeed = targetForwardSpeed * maximumOutputForwardSpeedFactor
            val minimumSpeedDecayRateLimit = if (forwardRemaining > 0.0) {
                (targetForwardSpeed - minimumForwardSpeed) / forwardRemaining
            } else {
                Double.POSITIVE_INFINITY
            }
            val maximumSpeedDecayRateLimit = if (remainingSquared > 0.000000000001) {
                val discriminant = targetForwardSpeed * targetForwardSpeed * forwardRemaining *
                    forwardRemaining +
                    (
                        maximumForwardSpeed * maximumForwardSpeed -
                            targetForwardSpeed * targetForwardSpeed
                        ) * remainingSquared
                if (discriminant >= 0.0) {
                    (
                        targetForwardSpeed * forwardRemaining +
                            sqrt(discriminant)
                        ) / remainingSquared
                } else {
                    Double.POSITIVE_INFINITY
                }
            } else {
                Double.POSITIVE_INFINITY
            }
            // Example: target 10, factors 0.5 and 1.5, final offset (4,0) along +x give limits
            // 1.25 and (40+60)/16 = 6.25, so T = 1.5/1.25 = 1.2 s and peak forward output is 10 −
            // 1.25·4 = 5.
            val forwardOutputDecaySeconds = CUBIC_PEAK_DERIVATIVE /
                max(
                    0.001,
                    min(minimumSpeedDecayRateLimit, maximumSpeedDecayRateLimit),
                )
            val maximumForwardSeconds = if (maximumOutputForwardDecaySeconds.isFinite()) {
                max(0.0, maximumOutputForwardDecaySeconds)
            } else {
                0.0
            }
            requiredDecaySeconds = max(
                requiredDecaySeconds,
                min(maximumForwardSeconds, forwardOutputDecaySeconds),
            )
            forwardOutputDecaySeconds > maximumForwardSeconds + 0.000001
        } else {
            false
        }
        // This flag comes only from the bearing block, which can lengthen braking, not decay.
        bearingProtectionWasCapped = cappedForRearwardOutputRecovery
        if (
            maximumDecaySeconds != null &&
            maximumDecaySeconds.isFinite() &&
            maximumDecaySeconds >= 0.0
        ) {
            // Decay may use only what braking left of the total; when braking itself was kept
            // above the maximum, this is zero. With the preserve option the full required decay is
            // kept and only the flag is set.
            val maximumContinuousDecaySeconds = max(
                0.0,
                maximumDecaySeconds - brakingSeconds,
            )
            if (requiredDecaySeconds > maximumContinuousDecaySeconds + 0.000001) {
                cappedForMaximumDuration = true
                if (!preserveContinuityWhenMaximumDurationInfeasible) {
                    requiredDecaySeconds = maximumContinuousDecaySeconds
                }
            }
        }
        decaySeconds = requiredDecaySeconds
        finiteDecayWasCapped = cappedForMaximumDuration
    }

    val totalDurationSeconds: Double
        get() = brakingSeconds + decaySeconds

    /**
     * Negative elapsed times are treated as zero; the braking branch runs first, then the decay
     * curve, then zeros from totalDurationSeconds on.
     */
    fun sample(elapsedSeconds: Double): NavPlanarSampleResult {
        val elapsed = max(0.0, elapsedSeconds)
        // Velocity falls linearly to zero, and the displacement T·(p − p²/2) is its integral; at p
        // = 1 it equals half of velocity times braking time, matching the final correction used in
        // init.
        if (brakingSeconds > 0.0 && elapsed < brakingSeconds) {
            val brakingProgress = elapsed / brakingSeconds
            val brakingRemaining = 1.0 - brakingProgress
            val brakingDisplacement = brakingSeconds *
                (brakingProgress - 0.5 * brakingProgress * brakingProgress)
            return NavPlanarSampleResult(
                x + velocityX * brakingDisplacement,
                y + velocityY * brakingDisplacement,
                velocityX * brakingRemaining,
                velocityY * brakingRemaining,
            )
        }
        // With no decay phase, or at or past the total duration, the offset and velocity are
        // reported as zero.
        if (decaySeconds <= 0.0 || elapsed >= totalDurationSeconds) {
            return NavPlanarSampleResult(0.0, 0.0, 0.0, 0.0)
        }
        // This is the same expression as the final correction in init, so decay starts exactly
        // where braking ended, with zero velocity.
        val targetX = x + velocityX * CUBIC_AVERAGE_FACTOR * brakingSeconds
        val targetY = y + velocityY * CUBIC_AVERAGE_FACTOR * brakingSeconds
        val progress = min(
            1.0,
            max(0.0, (elapsed - brakingSeconds) / decaySeconds),
        )
        val progressSquared = progress * progress
        val progressCubed = progressSquared * progress
        // The cubic is 1 at progress 0 and 0 at progress 1 with zero slope at both ends;
        // velocityFactor is its derivative divided by decaySeconds, reaching −1.5/decaySeconds at
        // progress 0.5.
        val positionFactor = 2.0 * progressCubed - 3.0 * progressSquared + 1.0
        val velocityFactor = (6.0 * progressSquared - 6.0 * progress) / decaySeconds
        return NavPlanarSampleResult(
            targetX * positionFactor,
            targetY * positionFactor,
            targetX * velocityFactor,
            targetY * velocityFactor,
        )
    }

    /**
     * 0.5 is the mean of a linear ramp from 1 to 0, used for braking travel; 1.5 is the peak size
     * of the cubic's derivative in progress, used to turn a distance and a speed limit into a
     * decay time.
     */
    private companion object {
        const val CUBIC_AVERAGE_FACTOR = 0.5
        const val CUBIC_PEAK_DERIVATIVE = 1.5
    }
}
