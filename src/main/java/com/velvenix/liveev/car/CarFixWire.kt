package com.velvenix.liveev.car

/**
 * Wire encoding of a [CarFix] as a map. Missing values are sent as sentinels:
 * heading and speed -1, the other optional values 0.
 */
object CarFixWire {
    /**
     * Heading and speed use -1 because 0 is a valid north bearing or standstill. Heading comes
     * from rawBearingDegrees, not bearingDegrees.
     */
    fun encode(fix: CarFix): Map<String, Any> = linkedMapOf(
        "lat" to fix.lat,
        "lng" to fix.lng,
        "accuracy" to (fix.accuracyMeters ?: 0.0),
        "altitude" to (fix.altitudeMeters ?: 0.0),
        "altitudeAccuracy" to (fix.verticalAccuracyMeters ?: 0.0),
        "heading" to (fix.rawBearingDegrees ?: -1.0),
        "headingAccuracy" to (fix.bearingAccuracyDegrees ?: 0.0),
        "speed" to (fix.speedMetersPerSecond ?: -1.0),
        "speedAccuracy" to (fix.speedAccuracyMetersPerSecond ?: 0.0),
        "timestamp" to fix.epochMs,
    )
}
