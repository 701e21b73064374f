package com.velvenix.liveev.navmap

/**
 * Consumes arbitrarily paced route progress and camera keyframes plus irregular
 * frame times, renders them at a smooth fixed offset using the Hermite spline
 * whose tangents are vehicle velocities. The camera pose is always taken
 * verbatim from the *current* keyframe (its own position/bearing/zoom/pitch);
 * heading continuity across keyframes comes from the vehicle spline's
 * C1-continuous tangents. Held-confidence frames never enter the timeline, so
 * they keep the smooth motion instead of discarding its time origin.
 */
internal class NavMotionEngine {

    /**
     * Per-bucket counters and sums. Means are formed only when the report is built, by dividing a
     * sum by a frame count, so each sum and its count must cover the same frames. For example, a
     * lateral step sum of 1.2 m over 60 frames reports a mean of 0.02 m.
     */
    private var statAppliedSum: Double = 0.0
    private var statArrowRenderedReversals: Int = 0
    /**
     * Max fields start at 0.0, so a reported maximum of 0.0 cannot be told apart from a bucket
     * that recorded nothing larger.
     */
    private var statArrowRenderedStepMax: Double = 0.0
    private var statArrowRenderedStepSum: Double = 0.0
    private var statArrowTargetReversals: Int = 0
    private var statArrowTargetStepMax: Double = 0.0
    private var statArrowTargetStepSum: Double = 0.0
    private var statArrowWorldRateLimitedFrames: Int = 0
    private var statArrowWorldRenderedRateMax: Double = 0.0
    private var statCameraHeadingEnvelopeAccelerationLimitedFrames: Int = 0
    private var statCameraHeadingEnvelopeAccelerationMax: Double = 0.0
    private var statCameraHeadingEnvelopeEpochTransitions: Int = 0
    private var statCameraHeadingEnvelopeExactSettles: Int = 0
    private var statCameraHeadingEnvelopeFrames: Int = 0
    private var statCameraHeadingEnvelopeLagLimitBreaches: Int = 0
    /**
     * This is reported as a maximum, while statCameraHeadingEnvelopeLastLag is passed through as
     * the latest value and is not averaged.
     */
    private var statCameraHeadingEnvelopeLagMax: Double = 0.0
    private var statCameraHeadingEnvelopeLagRecoveryFrames: Int = 0
    private var statCameraHeadingEnvelopeLastLag: Double = 0.0
    private var statCameraHeadingEnvelopeOutputSpeedLimitedFrames: Int = 0
    private var statCameraHeadingEnvelopeRenderedDeltaSum: Double = 0.0
    private var statCameraHeadingEnvelopeRenderedRateMax: Double = 0.0
    /**
     * The envelope rate sums are divided by statCameraHeadingEnvelopeFrames, not statFrames, and
     * report 0.0 when that count is zero.
     */
    private var statCameraHeadingEnvelopeRenderedRateSum: Double = 0.0
    private var statCameraHeadingEnvelopeRenderedTravelSum: Double = 0.0
    private var statCameraHeadingEnvelopeRequestedDeltaSum: Double = 0.0
    private var statCameraHeadingEnvelopeRequestedRateMax: Double = 0.0
    private var statCameraHeadingEnvelopeRequestedRateSum: Double = 0.0
    private var statCameraHeadingEnvelopeRequestedTravelSum: Double = 0.0
    private var statCameraHeadingEnvelopeStoppingProtectionFrames: Int = 0
    private var statCameraHeadingEnvelopeStoppingProtectionYields: Int = 0
    private var statCameraHeadingEnvelopeTargetSpeedLimitedFrames: Int = 0
    private var statCameraHeadingReversals: Int = 0
    private var statCameraHeadingStepSum: Double = 0.0
    private var statCameraLateralReversals: Int = 0
    private var statCameraLateralStepMax: Double = 0.0
    private var statCameraLateralStepSum: Double = 0.0
    private var statCameraSets: Int = 0
    private var statClockAdvSum: Double = 0.0
    private var statClockErrSum: Double = 0.0
    private var statClockStall: Int = 0
    private var statContinuityBridgeDiscardedCameraSpeedMax: Double = 0.0
    private var statContinuityBridgeDiscardedVehicleSpeedMax: Double = 0.0
    private var statContinuityBridgePoseOwnershipBoundaryFrames: Int = 0
    private var statContinuityBridgeRouteBoundaryFrames: Int = 0
    private var statCornerFilletAccelerationBypasses: Int = 0
    private var statCornerFilletCameraHeadingFrames: Int = 0
    private var statCornerFilletCameraTargetFrames: Int = 0
    private var statCornerFilletInvalidInputBypasses: Int = 0
    private var statCornerFilletMaxCameraCutMeters: Double = 0.0
    private var statCornerFilletMaxHalfWindowMs: Double = 0.0
    private var statCornerFilletMaxHeadingCutDegrees: Double = 0.0
    private var statCornerFilletMaxVehicleBearingCutDegrees: Double = 0.0
    private var statCornerFilletMaxVehicleCutMeters: Double = 0.0
    private var statCornerFilletReversalBypasses: Int = 0
    private var statCornerFilletSpeedBypasses: Int = 0
    private var statCornerFilletVehicleBearingFrames: Int = 0
    private var statCornerFilletVehicleFrames: Int = 0
    private var statExtrapolatedFrames: Int = 0
    private var statExtrapolationMaxMs: Double = 0.0
    private var statFrames: Int = 0
    /**
     * meanKfGapMs divides the gap sum by this arrival count and falls back to 0.0 when no keyframe
     * arrived. For example, 500 ms of gaps over 5 arrivals gives 100 ms.
     */
    private var statKfArrCount: Int = 0
    private var statKfArrGapMax: Double = 0.0
    private var statKfArrGapSum: Double = 0.0
    private var statNoopFrames: Int = 0
    /**
     * The ordinary-snapped mismatch means divide by statOrdinarySnappedTrajectoryBearingFrames, so
     * frames without a bearing never dilute them. For example, a 30.0 degree sum over 12 bearing
     * frames gives 2.5 degrees.
     */
    private var statOrdinarySnappedHeadingMismatchMax: Double = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15Frames: Int = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestFrames: Int = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestMs: Double = 0.0
    private var statOrdinarySnappedHeadingMismatchSum: Double = 0.0
    private var statOrdinarySnappedTrajectoryBearingFrames: Int = 0
    private var statOrdinarySnappedTrajectoryEligibleFrames: Int = 0
    private var statOrdinarySnappedTrajectoryValidDerivativeFrames: Int = 0
    /**
     * The physical heading and slip means likewise divide by statPhysicalTrajectoryBearingFrames
     * and report 0.0 when it is zero.
     */
    private var statPhysicalHeadingMismatchMax: Double = 0.0
    private var statPhysicalHeadingMismatchSum: Double = 0.0
    private var statPhysicalLateralSlipMax: Double = 0.0
    private var statPhysicalLateralSlipSum: Double = 0.0
    private var statPhysicalTrajectoryBearingFrames: Int = 0
    private var statPhysicalTrajectoryFallbackFrames: Int = 0
    private var statPhysicalTrajectoryFrames: Int = 0
    /**
     * These three are advanced only inside buildRenderStats, once per report, and not once per
     * frame.
     */
    private var statRenderStatsBucketIndex: Int = 0
    /**
     * Each report adds the current bucket's camera sets and frames into these totals. For example,
     * reports with statFrames 60 and then 58 leave the cumulative frame count at 118.
     */
    private var statRenderStatsCumulativeCameraSets: Int = 0
    private var statRenderStatsCumulativeFrames: Int = 0
    private var statStillWhileMoving: Int = 0
    private var statVehicleRebaseFrames: Int = 0
    private var statVehicleRenderedSpeedMax: Double = 0.0
    private var statVehicleTargetErrorMax: Double = 0.0
    private var statVehicleTargetErrorSum: Double = 0.0
    private var statVehicleTargetSpeedMax: Double = 0.0
    /**
     * This single instance is handed to the timeline below and also read directly in the report,
     * so ingest counters written by the timeline appear without being copied. It must be declared
     * before timeline, because Kotlin initializes properties in declaration order.
     */
    private val ingestStats = NavKeyframeIngestStats()
    private val timeline = NavKeyframeTimeline(NavTransportContract.KEYFRAME_CONTRACT, ingestStats)
    private val clock = NavRenderClock()
    private val bridge = NavContinuityBridgeController()
    /**
     * This starts at negative infinity, so a report produced before any split is assigned shows
     * -Infinity instead of a value that could be mistaken for a real distance of 0.
     */
    private var lastSplitAlong: Double = Double.NEGATIVE_INFINITY

    /**
     * Each call snapshots the current bucket into a new map and then closes the bucket. Calling it
     * only to inspect values still advances the bucket index and the cumulative totals.
     */
    private fun buildRenderStats(): Map<String, Any> {
        // The bridge stats are read once here and reused for every bridge and pose-ownership entry
        // below.
        val bridgeStats = bridge.stats
        // The index is incremented before the snapshot, so the first report carries index 1.
        statRenderStatsBucketIndex += 1
        // The cumulative totals are updated before the map is built, so the reported cumulative
        // values already include this bucket.
        statRenderStatsCumulativeFrames += statFrames
        statRenderStatsCumulativeCameraSets += statCameraSets
        // Int and Double entries are stored as values, so later changes to the fields do not alter
        // this map after it is built.
        val out = mutableMapOf<String, Any>(
            "renderStatsBucketIndex" to statRenderStatsBucketIndex,
            "renderStatsCumulativeFrames" to statRenderStatsCumulativeFrames,
            "renderStatsCumulativeCameraSets" to statRenderStatsCumulativeCameraSets,
            "renderStatsCumulativeAnchorRefinements" to 0,
            "frames" to statFrames,
            "cameraSets" to statCameraSets,
            "anchorRefinements" to 0,
            "anchorHardRecalibrationsAfterReady" to 0,
            "anchorProjectionSolves" to statCameraSets,
            "anchorProjectionFailures" to 0,
            "anchorProjectionIterations" to 0,
            "anchorProjectionReinitializations" to 0,
            "anchorProjectionValidationMeanResidualPt" to 0.0,
            "anchorProjectionValidationMaxResidualPt" to 0.0,
            "anchorFeedbackCorrections" to 0,
            "anchorFeedbackRejectedCorrections" to 0,
            "anchorFeedbackPrecisionNoops" to 0,
            "anchorFeedbackMaxRequestedStepPt" to 0.0,
            "anchorFeedbackMaxRequestedStepPhysicalPx" to 0.0,
            "anchorResidualGateTriggers" to 0,
            "anchorResidualGatePendingFrames" to 0,
            "cameraHeadingMeanStepDeg" to statCameraHeadingStepSum / statFrames,
            "cameraHeadingReversals" to statCameraHeadingReversals,
            "cameraHeadingEnvelopeFrames" to statCameraHeadingEnvelopeFrames,
            "cameraHeadingEnvelopeRequestedUnwrappedDeltaDeg" to statCameraHeadingEnvelopeRequestedDeltaSum,
            "cameraHeadingEnvelopeRenderedUnwrappedDeltaDeg" to statCameraHeadingEnvelopeRenderedDeltaSum,
            "cameraHeadingEnvelopeRequestedTravelDeg" to statCameraHeadingEnvelopeRequestedTravelSum,
            "cameraHeadingEnvelopeRenderedTravelDeg" to statCameraHeadingEnvelopeRenderedTravelSum,
            "cameraHeadingEnvelopeRequestedRateMeanDegPerSec" to
                if (statCameraHeadingEnvelopeFrames > 0) statCameraHeadingEnvelopeRequestedRateSum / statCameraHeadingEnvelopeFrames else 0.0,
            "cameraHeadingEnvelopeRequestedRateMaxDegPerSec" to statCameraHeadingEnvelopeRequestedRateMax,
            "cameraHeadingEnvelopeRenderedRateMeanDegPerSec" to
                if (statCameraHeadingEnvelopeFrames > 0) statCameraHeadingEnvelopeRenderedRateSum / statCameraHeadingEnvelopeFrames else 0.0,
            "cameraHeadingEnvelopeRenderedRateMaxDegPerSec" to statCameraHeadingEnvelopeRenderedRateMax,
            "cameraHeadingEnvelopeLastLagDeg" to statCameraHeadingEnvelopeLastLag,
            "cameraHeadingEnvelopeMaxLagDeg" to statCameraHeadingEnvelopeLagMax,
            "cameraHeadingEnvelopeMaxAccelerationDegPerSec2" to statCameraHeadingEnvelopeAccelerationMax,
            "cameraHeadingEnvelopeAccelerationLimitedFrames" to statCameraHeadingEnvelopeAccelerationLimitedFrames,
            "cameraHeadingEnvelopeOutputSpeedLimitedFrames" to statCameraHeadingEnvelopeOutputSpeedLimitedFrames,
            "cameraHeadingEnvelopeTargetSpeedLimitedFrames" to statCameraHeadingEnvelopeTargetSpeedLimitedFrames,
            "cameraHeadingEnvelopeStoppingProtectionFrames" to statCameraHeadingEnvelopeStoppingProtectionFrames,
            "cameraHeadingEnvelopeStoppingProtectionYields" to statCameraHeadingEnvelopeStoppingProtectionYields,
            "cameraHeadingEnvelopeLagRecoveryFrames" to statCameraHeadingEnvelopeLagRecoveryFrames,
            "cameraHeadingEnvelopeLagLimitBreaches" to statCameraHeadingEnvelopeLagLimitBreaches,
            "cameraHeadingEnvelopeEpochTransitions" to statCameraHeadingEnvelopeEpochTransitions,
            "cameraHeadingEnvelopeExactSettles" to statCameraHeadingEnvelopeExactSettles,
            "cameraLateralMeanStepM" to statCameraLateralStepSum / statFrames,
            "cameraLateralMaxStepM" to statCameraLateralStepMax,
            "cameraLateralReversals" to statCameraLateralReversals,
            "arrowTargetMeanStepDeg" to statArrowTargetStepSum / statFrames,
            "arrowTargetMaxStepDeg" to statArrowTargetStepMax,
            "arrowTargetReversals" to statArrowTargetReversals,
            "arrowRenderedMeanStepDeg" to statArrowRenderedStepSum / statFrames,
            "arrowRenderedMaxStepDeg" to statArrowRenderedStepMax,
            "arrowRenderedReversals" to statArrowRenderedReversals,
            "physicalTrajectoryFrames" to statPhysicalTrajectoryFrames,
            "physicalTrajectoryFallbackFrames" to statPhysicalTrajectoryFallbackFrames,
            "physicalHeadingMeanMismatchDeg" to
                if (statPhysicalTrajectoryBearingFrames > 0) statPhysicalHeadingMismatchSum / statPhysicalTrajectoryBearingFrames else 0.0,
            "physicalHeadingMaxMismatchDeg" to statPhysicalHeadingMismatchMax,
            "physicalLateralSlipMeanMps" to
                if (statPhysicalTrajectoryBearingFrames > 0) statPhysicalLateralSlipSum / statPhysicalTrajectoryBearingFrames else 0.0,
            "physicalLateralSlipMaxMps" to statPhysicalLateralSlipMax,
            "ordinarySnappedTrajectoryEligibleFrames" to statOrdinarySnappedTrajectoryEligibleFrames,
            "ordinarySnappedTrajectoryValidDerivativeFrames" to statOrdinarySnappedTrajectoryValidDerivativeFrames,
            "ordinarySnappedTrajectoryBearingFrames" to statOrdinarySnappedTrajectoryBearingFrames,
            "ordinarySnappedHeadingMeanMismatchDeg" to
                if (statOrdinarySnappedTrajectoryBearingFrames > 0) statOrdinarySnappedHeadingMismatchSum / statOrdinarySnappedTrajectoryBearingFrames else 0.0,
            "ordinarySnappedHeadingMaxMismatchDeg" to statOrdinarySnappedHeadingMismatchMax,
            "ordinarySnappedHeadingMismatchOver15Frames" to statOrdinarySnappedHeadingMismatchOver15Frames,
            "ordinarySnappedHeadingMismatchOver15LongestFrames" to statOrdinarySnappedHeadingMismatchOver15LongestFrames,
            "ordinarySnappedHeadingMismatchOver15LongestMs" to statOrdinarySnappedHeadingMismatchOver15LongestMs,
            "vehicleTargetSpeedMaxMps" to statVehicleTargetSpeedMax,
            "vehicleRenderedSpeedMaxMps" to statVehicleRenderedSpeedMax,
            "vehicleTargetErrorMeanM" to statVehicleTargetErrorSum / statFrames,
            "vehicleTargetErrorMaxM" to statVehicleTargetErrorMax,
            "vehicleSpeedClampFrames" to 0,
            "vehicleRebaseFrames" to statVehicleRebaseFrames,
            "stillWhileMoving" to statStillWhileMoving,
            "splitAlong" to lastSplitAlong,
            "meanClockErrMs" to statClockErrSum / statFrames,
            "clockRebases" to clock.rebases,
            "meanAppliedM" to statAppliedSum / statFrames,
            "noopFrames" to statNoopFrames,
            "meanClockAdvMs" to statClockAdvSum / statFrames,
            "clockStalls" to statClockStall,
            "extrapolatedFrames" to statExtrapolatedFrames,
            "maxExtrapolationMs" to statExtrapolationMaxMs,
            "continuityBridgeActive" to (bridge.activeBridge != null),
            "continuityBridgeActivations" to bridgeStats.activations,
            "continuityBridgeLateKeyframeTriggers" to bridgeStats.lateKeyframeTriggers,
            "continuityBridgeRouteEpochTriggers" to bridgeStats.routeEpochTriggers,
            "continuityBridgePoseOwnershipTriggers" to bridgeStats.poseOwnershipTriggers,
            "continuityBridgeMovingTargetReplans" to bridgeStats.movingTargetReplans,
            "continuityBridgeRouteBoundaryFrames" to statContinuityBridgeRouteBoundaryFrames,
            "continuityBridgePoseOwnershipBoundaryFrames" to statContinuityBridgePoseOwnershipBoundaryFrames,
            "continuityBridgeDiscardedVehicleSpeedMaxMps" to statContinuityBridgeDiscardedVehicleSpeedMax,
            "continuityBridgeDiscardedCameraSpeedMaxMps" to statContinuityBridgeDiscardedCameraSpeedMax,
            "continuityBridgeObsoleteEpochFramesPruned" to ingestStats.continuityBridgeObsoleteEpochFramesPruned,
            "continuityBridgeNearZeroVelocityActivations" to bridgeStats.nearZeroVelocityActivations,
            "continuityBridgeReactivations" to bridgeStats.reactivations,
            "continuityBridgeSettles" to bridgeStats.settles,
            "continuityBridgeEpochWaitFrames" to bridgeStats.epochWaitFrames,
            "continuityBridgeExactCompletions" to bridgeStats.exactCompletions,
            "continuityBridgeFrames" to bridgeStats.frames,
            "continuityBridgeAccelerationLimitedFrames" to bridgeStats.accelerationLimitedFrames,
            "continuityBridgeSpeedLimitedFrames" to bridgeStats.speedLimitedFrames,
            "continuityBridgeDirectionalProtectionCaps" to bridgeStats.directionalProtectionCaps,
            "continuityBridgeLateralEnvelopeYields" to bridgeStats.lateralEnvelopeYields,
            "continuityBridgeForwardEnvelopeYields" to bridgeStats.forwardEnvelopeYields,
            "continuityBridgeBearingEnvelopeYields" to bridgeStats.bearingEnvelopeYields,
            "continuityBridgeFiniteDecayYields" to bridgeStats.finiteDecayYields,
            "poseOwnershipStopActivations" to bridgeStats.poseOwnershipStopActivations,
            "poseOwnershipStopReanchorSpeedYields" to bridgeStats.poseOwnershipStopReanchorSpeedYields,
            "poseOwnershipStopMaximumExtraTravelM" to bridgeStats.poseOwnershipStopMaximumExtraTravelMeters,
            "poseOwnershipStopReanchorFrames" to bridgeStats.poseOwnershipStopReanchorFrames,
            "poseOwnershipStopMaximumReanchorSpeedMps" to bridgeStats.poseOwnershipStopMaximumReanchorSpeed,
            "poseOwnershipEpisodeDeadlineYields" to bridgeStats.poseOwnershipEpisodeDeadlineYields,
            "poseOwnershipEpisodeMaximumElapsedMs" to bridgeStats.poseOwnershipEpisodeMaximumElapsedMs,
            "poseOwnershipContinuityDrainActivations" to bridgeStats.poseOwnershipContinuityDrainActivations,
            "poseOwnershipContinuityDrainFrames" to bridgeStats.poseOwnershipContinuityDrainFrames,
            "poseOwnershipContinuityDrainMaximumExtensionMs" to bridgeStats.poseOwnershipContinuityDrainMaximumExtensionMs,
            "poseOwnershipMovingVehicleBearingTailReleaseCount" to bridgeStats.poseOwnershipMovingVehicleBearingTailReleaseCount,
            "poseOwnershipMovingVehicleBearingTailMaxAvoidedMs" to bridgeStats.poseOwnershipMovingVehicleBearingTailMaxAvoidedMs,
            "poseOwnershipMovingVehicleBearingTailRetainedFrames" to bridgeStats.poseOwnershipMovingVehicleBearingTailRetainedFrames,
            "arrowWorldRateLimitedFrames" to statArrowWorldRateLimitedFrames,
            "arrowWorldRenderedRateMaxDegPerSec" to statArrowWorldRenderedRateMax,
            "poseOwnershipMovingOutputFrames" to bridgeStats.poseOwnershipMovingOutputFrames,
            "poseOwnershipCreepingOutputFrames" to bridgeStats.poseOwnershipCreepingOutputFrames,
            "poseOwnershipOutputSpeedRatioMin" to if (bridgeStats.poseOwnershipMovingOutputFrames > 0) bridgeStats.poseOwnershipOutputSpeedRatioMin else 0.0,
            "poseOwnershipOutputSpeedRatioMax" to bridgeStats.poseOwnershipOutputSpeedRatioMax,
            "poseOwnershipOutputForwardRatioMin" to if (bridgeStats.poseOwnershipMovingOutputFrames > 0) bridgeStats.poseOwnershipOutputForwardRatioMin else 0.0,
            "poseOwnershipOutputForwardRatioMax" to bridgeStats.poseOwnershipOutputForwardRatioMax,
            "poseOwnershipCreepingOutputSpeedMaxMps" to bridgeStats.poseOwnershipCreepingOutputSpeedMax,
            "continuityBridgeMaxCorrectionM" to bridgeStats.maxCorrectionMeters,
            "continuityBridgeMaxHeadingCorrectionDeg" to bridgeStats.maxHeadingCorrectionDegrees,
            "continuityBridgeMaxDurationMs" to bridgeStats.maxDurationMs,
            "continuityBridgeMaxPlannedDurationMs" to bridgeStats.maxPlannedDurationMs,
            "continuityBridgeMaxVehicleDurationMs" to bridgeStats.maxVehicleDurationMs,
            "continuityBridgeMaxCameraDurationMs" to bridgeStats.maxCameraDurationMs,
            "continuityBridgeMaxCameraHeadingDurationMs" to bridgeStats.maxCameraHeadingDurationMs,
            "continuityBridgeMaxVehicleBearingDurationMs" to bridgeStats.maxVehicleBearingDurationMs,
            "continuityBridgeMaxZoomDurationMs" to bridgeStats.maxZoomDurationMs,
            "continuityBridgeMaxPitchDurationMs" to bridgeStats.maxPitchDurationMs,
            "continuityBridgeMaxTriggerExtrapolationMs" to bridgeStats.maxTriggerExtrapolationMs,
            "cornerFilletVehicleFrames" to statCornerFilletVehicleFrames,
            "cornerFilletCameraTargetFrames" to statCornerFilletCameraTargetFrames,
            "cornerFilletCameraHeadingFrames" to statCornerFilletCameraHeadingFrames,
            "cornerFilletVehicleBearingFrames" to statCornerFilletVehicleBearingFrames,
            "cornerFilletInvalidInputBypasses" to statCornerFilletInvalidInputBypasses,
            "cornerFilletSpeedBypasses" to statCornerFilletSpeedBypasses,
            "cornerFilletReversalBypasses" to statCornerFilletReversalBypasses,
            "cornerFilletAccelerationBypasses" to statCornerFilletAccelerationBypasses,
            "cornerFilletDuplicateCoalesces" to ingestStats.cornerFilletDuplicateCoalesces,
            "cornerFilletDuplicateSuppressionTransfers" to ingestStats.cornerFilletDuplicateSuppressionTransfers,
            "cornerFilletLateDuplicateDiscards" to ingestStats.cornerFilletLateDuplicateDiscards,
            "cornerFilletLateSuccessorSuppressions" to ingestStats.cornerFilletLateSuccessorSuppressions,
            "cornerFilletSuppressedKnotCount" to timeline.suppressedCornerFilletKnots.size,
            "cornerFilletMaxVehicleCutM" to statCornerFilletMaxVehicleCutMeters,
            "cornerFilletMaxCameraCutM" to statCornerFilletMaxCameraCutMeters,
            "cornerFilletMaxHeadingCutDeg" to statCornerFilletMaxHeadingCutDegrees,
            "cornerFilletMaxVehicleBearingCutDeg" to statCornerFilletMaxVehicleBearingCutDegrees,
            "cornerFilletMaxHalfWindowMs" to statCornerFilletMaxHalfWindowMs,
            "meanKfGapMs" to if (statKfArrCount > 0) statKfArrGapSum / statKfArrCount else 0.0,
            "maxKfGapMs" to statKfArrGapMax,
            "kfCount" to statKfArrCount,
        )
        // This runs only after every entry has been captured, so each value in the returned map
        // reflects the bucket as it stood before this call.
        resetStatsBucket()
        return out
    }
}
