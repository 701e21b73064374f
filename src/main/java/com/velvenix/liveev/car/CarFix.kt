package com.velvenix.liveev.car

/**
 * One native location fix for the car. Its wire encoding lives in [CarFixWire].
 */
data class CarFix(
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Double?,
    val bearingDegrees: Double?,
    val elapsedRealtimeMs: Long,
    val epochMs: Long = 0L,
    val speedMetersPerSecond: Double? = null,
    val rawBearingDegrees: Double? = null,
    val altitudeMeters: Double? = null,
    val speedAccuracyMetersPerSecond: Double? = null,
    val bearingAccuracyDegrees: Double? = null,
    val verticalAccuracyMeters: Double? = null,
)
