/*
 * Holds one late-keyframe bridge: vehicle, camera, heading, bearing, zoom and pitch corrections,
 * each with its own duration, plus mutable tracking fields. The total visible duration is computed
 * by navContinuityVisibleCorrectionTotalDurationSeconds from the channel durations, the
 * pose-ownership envelope flag, whether a monotone stop correction exists, the output speed and
 * the vehicleAndBearingOnly mode.
 */
package com.velvenix.liveev.navmap

internal class NavLateKeyframeContinuityBridge(
    val trigger: NavContinuityBridgeTrigger,
    val targetRouteEpoch: Int?,
    val targetSnappedOwnership: Boolean?,
    val usesPoseOwnershipEnvelope: Boolean,
    val usesRouteEpochLateralEnvelope: Boolean,
    val poseOwnershipEpisodeDeadlineMs: Double?,
    val poseOwnershipRequiresContinuityDrain: Boolean,
    val monotoneStopVehicle: NavPoseOwnershipMonotoneStopCorrection?,
    val monotoneStopFrozenBearing: Double?,
    val vehicle: NavFiniteVectorCorrection,
    val vehicleDurationSeconds: Double,
    val camera: NavFiniteVectorCorrection,
    val cameraDurationSeconds: Double,
    val cameraHeading: NavFiniteScalarCorrection,
    val cameraHeadingDurationSeconds: Double,
    val vehicleBearing: NavFiniteScalarCorrection,
    val vehicleBearingDurationSeconds: Double,
    val zoom: NavFiniteScalarCorrection,
    val zoomDurationSeconds: Double,
    val pitch: NavFiniteScalarCorrection,
    val pitchDurationSeconds: Double,
    var vehicleAndBearingOnly: Boolean,
    var lastLinkTimestampMs: Double,
    var lastOutputVehicleSpeedMetersPerSecond: Double,
    var lastEffectiveDurationSeconds: Double,
    var lastRetainedTelemetryCheckLinkTimestampMs: Double,
) {
    /**
     * Starts at zero, and nothing in this class advances it.
     */
    var elapsedMs: Double = 0.0

    /**
     * Recomputed on every call, so a change to vehicleAndBearingOnly takes effect at once; only
     * the presence of monotoneStopVehicle is passed.
     */
    fun effectiveDurationSeconds(outputVehicleSpeedMetersPerSecond: Double): Double =
        navContinuityVisibleCorrectionTotalDurationSeconds(
            vehicleDurationSeconds,
            cameraDurationSeconds,
            cameraHeadingDurationSeconds,
            vehicleBearingDurationSeconds,
            zoomDurationSeconds,
            pitchDurationSeconds,
            usesPoseOwnershipEnvelope,
            monotoneStopVehicle != null,
            outputVehicleSpeedMetersPerSecond,
            vehicleAndBearingOnly,
        )

    /**
     * The same calculation with the output speed fixed at zero, so the result does not depend on
     * current motion.
     */
    val conservativeMaximumDurationSeconds: Double
        get() = effectiveDurationSeconds(outputVehicleSpeedMetersPerSecond = 0.0)
}
