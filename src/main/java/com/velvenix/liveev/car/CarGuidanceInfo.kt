/*
 * Holds one immutable snapshot of route guidance: the current and next instruction and maneuver,
 * distances and timing, arrival and off-route flags, plus optional speed-limit, radar and junction
 * details. Nullable properties mark values that may be absent.
 */
package com.velvenix.liveev.car

/**
 * As a data class, equality and copy() compare and copy every property. The last eight properties
 * default to null or false, so callers may leave them out. overSpeedLimit is stored as given and
 * is not derived from speedLimitKph here.
 */
data class CarGuidanceInfo(
    val instruction: String,
    val instructionVariants: List<String>,
    val maneuver: String?,
    val maneuverGlyphId: String?,
    val roundaboutExit: Int?,
    val roadName: String?,
    val distanceToManeuverMeters: Double?,
    val remainingRouteMeters: Double?,
    val remainingDurationSeconds: Double?,
    val arrivalAtEpochMs: Long?,
    val trafficDelaySeverity: String?,
    val stepIndex: Int?,
    val nextInstruction: String?,
    val nextManeuver: String?,
    val targetName: String?,
    val isDestination: Boolean,
    val currentAlongRouteMeters: Double?,
    val offRoute: Boolean,
    val arrivedAtDestination: Boolean,
    val arrivedAtStop: Boolean,
    val speedLimitKph: Int? = null,
    val overSpeedLimit: Boolean = false,
    val limitSource: String? = null,
    val radarBanner: CarRadarBannerInfo? = null,
    val junction: CarJunctionInfo? = null,
    val maneuverRoundaboutExitTurnDegrees: Double? = null,
    val nextManeuverRoundaboutExitTurnDegrees: Double? = null,
    val maneuverGlyphCodepoint: Int? = null
)
