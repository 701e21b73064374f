package com.velvenix.liveev.navmap

import kotlin.math.abs
import kotlin.math.max

/**
 * Finite-duration scalar adapter over [NavFiniteVectorCorrection]. When a finite positive
 * [maximumOutputSpeed] is given, the decay is lengthened so that the remaining correction,
 * including the distance covered while braking the initial [velocity], fits within the output
 * speed left after [targetVelocity]. The decay never drops below [minimumDecaySeconds].
 */
internal class NavFiniteScalarCorrection(
    value: Double,
    velocity: Double,
    minimumDecaySeconds: Double,
    maximumAcceleration: Double,
    maximumCorrectionSpeed: Double,
    targetVelocity: Double = 0.0,
    maximumOutputSpeed: Double? = null,
    maximumDecaySeconds: Double? = null,
    preserveContinuityWhenMaximumDurationInfeasible: Boolean = false,
) {
    private val vector: NavFiniteVectorCorrection

    init {
        // Below speed 1e-3 no braking offset is added, otherwise braking lasts at least 0.08 s.
        // E.g. value 2, velocity 10, acceleration 50: braking 0.2 s adds 1.0, projecting 3.
        val speed = abs(velocity)
        // Offset left once the initial velocity has been braked at the maximum acceleration.
        val projectedValue =
            value +
                0.5 * velocity *
                (if (speed > 1e-3) max(0.08, speed / max(1e-3, maximumAcceleration)) else 0.0)
        var outputSpeedDecaySeconds = 0.0
        if (maximumOutputSpeed != null &&
            maximumOutputSpeed.isFinite() &&
            maximumOutputSpeed > 0.0 &&
            targetVelocity.isFinite() &&
            abs(projectedValue) > 1e-6
        ) {
            // Speed left for the correction once the target velocity is added to it.
            val correctionDirection = if (projectedValue > 0.0) -1.0 else 1.0
            // Target velocity along the correction direction uses up output speed; the 1e-3 floor
            // keeps the divisor positive. E.g. max 20, projected 3, target -5 gives 15.
            val availableSpeed = max(1e-3, maximumOutputSpeed - correctionDirection * targetVelocity)
            // Average correction speed is two thirds of the available speed: 3 * 1.5 / 15 = 0.3 s.
            outputSpeedDecaySeconds = abs(projectedValue) * 1.5 / availableSpeed
        }
        // The y axis stays zero, so only x components matter.
        vector =
            NavFiniteVectorCorrection(
                x = value,
                y = 0.0,
                velocityX = velocity,
                velocityY = 0.0,
                minimumDecaySeconds = maxOf(minimumDecaySeconds, outputSpeedDecaySeconds),
                maximumAcceleration,
                maximumCorrectionSpeed,
                maximumDecaySeconds = maximumDecaySeconds,
                preserveContinuityWhenMaximumDurationInfeasible = preserveContinuityWhenMaximumDurationInfeasible,
            )
    }

    val totalDurationSeconds: Double
        get() = vector.totalDurationSeconds

    val finiteDecayWasCapped: Boolean
        get() = vector.finiteDecayWasCapped

    internal val vectorForTest: NavFiniteVectorCorrection
        get() = vector

    fun sample(elapsedSeconds: Double): NavScalarSampleResult {
        val sample = vector.sample(elapsedSeconds)
        return NavScalarSampleResult(sample.x, sample.velocityX)
    }
}
