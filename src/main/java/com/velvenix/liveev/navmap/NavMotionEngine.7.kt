package com.velvenix.liveev.navmap

/**
 * ActiveBridgeState holds only vals, so advancing elapsedMs or replacing a plan means building a
 * new value with copy(). Its generated equality compares every field, including the Double timing
 * values and the nullable ownership flags.
 */
class NavMotionEngine {
    // Snapshot of an active continuity bridge: the trigger, the route and pose ownership flags,
    // and the planned vehicle, camera, heading, bearing, zoom and pitch motion.
    data class ActiveBridgeState(
        val trigger: NavContinuityBridgeTrigger,
        val targetRouteEpoch: Int?,
        val targetSnappedOwnership: Boolean?,
        val usesPoseOwnershipEnvelope: Boolean,
        val usesRouteEpochLateralEnvelope: Boolean,
        val poseOwnershipEpisodeDeadlineMs: Double?,
        val monotoneStopFrozenBearing: Double?,
        val lastLinkTimestampMs: Double,
        val elapsedMs: Double,
        val vehicleAndBearingOnly: Boolean,
        val vehicle: VectorPlan,
        val vehicleDurationSeconds: Double,
        val camera: VectorPlan,
        val cameraDurationSeconds: Double,
        val cameraHeading: VectorPlan,
        val cameraHeadingDurationSeconds: Double,
        val vehicleBearing: VectorPlan,
        val vehicleBearingDurationSeconds: Double,
        val zoom: VectorPlan,
        val zoomDurationSeconds: Double,
        val pitch: VectorPlan,
        val pitchDurationSeconds: Double,
        val monotoneStopVehicle: MonotoneStopPlan?,
    )

}
