package com.velvenix.liveev.navmap

class NavMotionEngine(
) {
    private data class AngleSample(
        val value: Double,
        val velocityDegreesPerSecond: Double,
        val fillet: NavC1PlanarSample?
    )

    private data class CoordinateSample(
        val coordinate: NavGeoPoint,
        val northMetersPerSecond: Double,
        val eastMetersPerSecond: Double,
        val fillet: NavC1PlanarSample?
    )

    /**
     * Unlike the private sample types, this plan is public, so code outside the engine can read
     * its braking and reanchor values.
     */
    data class MonotoneStopPlan(
        val x: Double,
        val y: Double,
        val velocityX: Double,
        val velocityY: Double,
        val brakingSeconds: Double,
        val reanchorSeconds: Double,
        val brakingEndpointX: Double,
        val brakingEndpointY: Double
    )
}
