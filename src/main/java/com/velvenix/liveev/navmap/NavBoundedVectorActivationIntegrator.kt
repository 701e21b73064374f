/*
 * Moves a 2D point toward a possibly moving target as a critically damped spring, one frame per
 * call, like the scalar integrator but with vector limits. The caller owns the public position and
 * velocity; each step overwrites them and reports which limits clipped that frame.
 */
package com.velvenix.liveev.navmap

import kotlin.math.hypot

internal class NavBoundedVectorActivationIntegrator(
    var x: Double,
    var y: Double,
    var velocityX: Double,
    var velocityY: Double,
) {
    /** Critically damped spring step toward the target, with acceleration and speed limits. */
    fun step(
        targetX: Double,
        targetY: Double,
        targetVelocityX: Double,
        targetVelocityY: Double,
        deltaSeconds: Double,
        settlingSeconds: Double,
        maximumAcceleration: Double,
        maximumSpeed: Double,
    ): NavLimitFlags {
        val dt = deltaSeconds.coerceIn(0.001, 0.05)
        val omega = 4.0 / maxOf(0.1, settlingSeconds)
        var accelerationX = omega * omega * (targetX - x) + 2.0 * omega * (targetVelocityX - velocityX)
        var accelerationY = omega * omega * (targetY - y) + 2.0 * omega * (targetVelocityY - velocityY)
        var accelerationLimited = false
        var accelerationNorm = hypot(accelerationX, accelerationY)
        // Scales both components by the same factor to keep direction; for example, (6, 8) has
        // norm 10, and with a limit of 5 it becomes (3, 4).
        if (accelerationNorm > maximumAcceleration && accelerationNorm > 0.0) {
            val scale = maximumAcceleration / accelerationNorm
            accelerationX *= scale
            accelerationY *= scale
            accelerationLimited = true
        }
        // Kept so the old velocity can feed the reversal test and be averaged with the new
        // velocity in the position update.
        val previousVelocityX = velocityX
        val previousVelocityY = velocityY
        var nextVelocityX = velocityX + accelerationX * dt
        var nextVelocityY = velocityY + accelerationY * dt
        val previousSpeed = hypot(previousVelocityX, previousVelocityY)
        // Stop rather than reverse direction within a single step.
        if (
            previousSpeed > 0.05 &&
            previousVelocityX * nextVelocityX + previousVelocityY * nextVelocityY < 0.0
        ) {
            // A negative dot product means the new velocity turns more than 90 degrees from an old
            // speed above 0.05, so motion halts instead.
            nextVelocityX = 0.0
            nextVelocityY = 0.0
        }
        var speedLimited = false
        var speed = hypot(nextVelocityX, nextVelocityY)
        // Caps speed by uniform scaling, keeping direction; for example, velocity (3, 4) with a
        // limit of 2.5 becomes (1.5, 2).
        if (speed > maximumSpeed && speed > 0.0) {
            val scale = maximumSpeed / speed
            nextVelocityX *= scale
            nextVelocityY *= scale
            speedLimited = true
        }
        // Trapezoidal position update using the clipped new velocity.
        x += 0.5 * (previousVelocityX + nextVelocityX) * dt
        y += 0.5 * (previousVelocityY + nextVelocityY) * dt
        velocityX = nextVelocityX
        velocityY = nextVelocityY
        return NavLimitFlags(accelerationLimited, speedLimited)
    }

}
