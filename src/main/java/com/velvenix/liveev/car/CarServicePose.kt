/*
 * A location fix: coordinates, optional heading, speed and accuracy, capture time, raw map.
 */
package com.velvenix.liveev.car

data class CarServicePose(
    val lat: Double,
    val lng: Double,
    val headingDegrees: Double?,
    val speedMetersPerSecond: Double?,
    val accuracyMeters: Double?,
    val capturedAtMs: Long,
    val raw: Map<*, *>,
)
