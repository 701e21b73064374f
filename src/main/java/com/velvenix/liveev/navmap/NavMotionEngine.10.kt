package com.velvenix.liveev.navmap

/**
 * Namespace for VectorPlan; the class itself holds no fields or state.
 */
class NavMotionEngine {

    // Data holder that carries a position, a velocity, and the braking and decay
    // durations in seconds.
    data class VectorPlan(
        val x: Double,
        val y: Double,
        val velocityX: Double,
        val velocityY: Double,
        val brakingSeconds: Double,
        val decaySeconds: Double
    )

}
