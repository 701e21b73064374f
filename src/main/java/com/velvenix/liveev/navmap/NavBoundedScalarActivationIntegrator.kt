/*
 * Moves one scalar toward a possibly moving target, one frame per call, as a critically damped
 * spring. The caller owns the public value and velocity; each step reads and overwrites both and
 * reports which limit clipped that frame.
 */
package com.velvenix.liveev.navmap

import kotlin.math.abs

internal class NavBoundedScalarActivationIntegrator(
    var value: Double,
    var velocity: Double,
) {
    /** Critically damped spring step toward the target, with acceleration and speed limits. */
    fun step(
        target: Double,
        targetVelocity: Double,
        deltaSeconds: Double,
        settlingSeconds: Double,
        maximumAcceleration: Double,
        maximumSpeed: Double,
    ): NavLimitFlags {
        // Clamps frame time to 1–50 ms, so a long stall integrates only 50 ms and a zero delta
        // still advances slightly.
        val dt = deltaSeconds.coerceIn(0.001, 0.05)
        // Makes the spring settle in roughly settlingSeconds; for example, 0.5 s gives omega 8,
        // and anything below 0.1 s acts as 0.1 s (omega 40).
        val omega = 4.0 / maxOf(0.1, settlingSeconds)
        var acceleration =
            omega * omega * (target - value) +
                2.0 * omega * (targetVelocity - velocity)
        var accelerationLimited = false
        if (abs(acceleration) > maximumAcceleration) {
            acceleration = maxOf(-maximumAcceleration, minOf(maximumAcceleration, acceleration))
            accelerationLimited = true
        }
        var nextVelocity = velocity + acceleration * dt
        // Stop rather than reverse direction within a single step.
        if (abs(velocity) > 0.01 && velocity * nextVelocity < 0.0) nextVelocity = 0.0
        var speedLimited = false
        if (abs(nextVelocity) > maximumSpeed) {
            nextVelocity = maxOf(-maximumSpeed, minOf(maximumSpeed, nextVelocity))
            speedLimited = true
        }
        // Trapezoidal update averages old and new velocity.
        value += 0.5 * (velocity + nextVelocity) * dt
        velocity = nextVelocity
        return NavLimitFlags(accelerationLimited, speedLimited)
    }
}
