package com.velvenix.liveev.navmap

class NavMotionEngine(
    vehicleHeadingDegrees: Double = 0.0,
    armed: Boolean = false,
) {
    /**
     * Current counts the ongoing run of consecutive over-15° frames. resetStatsBucket never clears
     * it, so a run survives bucket boundaries, while Longest is per bucket and seeded from Current
     * at each reset.
     */
    private var statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestFrames = 0

    /**
     * Millisecond twin of the frame streak above, with the same carry-over rule.
     */
    private var statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15LongestMs = 0.0


    private var statFrames = 0
    private var statStillWhileMoving = 0
    private var statAppliedSum = 0.0
    private var statNoopFrames = 0
    private var statClockAdvSum = 0.0
    private var statClockStall = 0
    private var statKfArrGapSum = 0.0
    private var statKfArrCount = 0
    private var statKfArrGapMax = 0.0
    private var statExtrapolatedFrames = 0
    private var statExtrapolationMaxMs = 0.0
    private var statContinuityBridgeRouteBoundaryFrames = 0
    private var statContinuityBridgePoseOwnershipBoundaryFrames = 0
    private var statContinuityBridgeDiscardedVehicleSpeedMax = 0.0
    private var statContinuityBridgeDiscardedCameraSpeedMax = 0.0
    private var statClockErrSum = 0.0
    private var statCameraSets = 0
    private var statCameraHeadingStepSum = 0.0
    private var statCameraHeadingReversals = 0
    private var statCameraHeadingEnvelopeFrames = 0
    private var statCameraHeadingEnvelopeRequestedDeltaSum = 0.0
    private var statCameraHeadingEnvelopeRenderedDeltaSum = 0.0
    private var statCameraHeadingEnvelopeRequestedTravelSum = 0.0
    private var statCameraHeadingEnvelopeRenderedTravelSum = 0.0
    private var statCameraHeadingEnvelopeRequestedRateSum = 0.0
    private var statCameraHeadingEnvelopeRequestedRateMax = 0.0
    private var statCameraHeadingEnvelopeRenderedRateSum = 0.0
    private var statCameraHeadingEnvelopeRenderedRateMax = 0.0
    private var statCameraHeadingEnvelopeLastLag = 0.0
    private var statCameraHeadingEnvelopeLagMax = 0.0
    private var statCameraHeadingEnvelopeAccelerationLimitedFrames = 0
    private var statCameraHeadingEnvelopeOutputSpeedLimitedFrames = 0
    private var statCameraHeadingEnvelopeTargetSpeedLimitedFrames = 0
    private var statCameraHeadingEnvelopeStoppingProtectionFrames = 0
    private var statCameraHeadingEnvelopeStoppingProtectionYields = 0
    private var statCameraHeadingEnvelopeAccelerationMax = 0.0
    private var statCameraHeadingEnvelopeLagRecoveryFrames = 0
    private var statCameraHeadingEnvelopeLagLimitBreaches = 0
    private var statCameraHeadingEnvelopeEpochTransitions = 0
    private var statCameraHeadingEnvelopeExactSettles = 0
    private var statCameraLateralStepSum = 0.0
    private var statCameraLateralStepMax = 0.0
    private var statCameraLateralReversals = 0
    private var statArrowTargetStepSum = 0.0
    private var statArrowTargetStepMax = 0.0
    private var statArrowTargetReversals = 0
    private var statArrowRenderedStepSum = 0.0
    private var statArrowRenderedStepMax = 0.0
    private var statArrowRenderedReversals = 0
    private var statArrowWorldRenderedRateMax = 0.0
    private var statArrowWorldRateLimitedFrames = 0
    private var statPhysicalTrajectoryFrames = 0
    private var statPhysicalTrajectoryBearingFrames = 0
    private var statPhysicalTrajectoryFallbackFrames = 0
    private var statPhysicalHeadingMismatchSum = 0.0
    private var statPhysicalHeadingMismatchMax = 0.0
    private var statPhysicalLateralSlipSum = 0.0
    private var statPhysicalLateralSlipMax = 0.0
    private var statOrdinarySnappedTrajectoryEligibleFrames = 0
    private var statOrdinarySnappedTrajectoryValidDerivativeFrames = 0
    private var statOrdinarySnappedTrajectoryBearingFrames = 0
    private var statOrdinarySnappedHeadingMismatchSum = 0.0
    private var statOrdinarySnappedHeadingMismatchMax = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15Frames = 0
    private var statVehicleTargetSpeedMax = 0.0
    private var statVehicleRenderedSpeedMax = 0.0
    private var statVehicleTargetErrorSum = 0.0
    private var statVehicleTargetErrorMax = 0.0
    private var statVehicleRebaseFrames = 0
    private var statCornerFilletVehicleFrames = 0
    private var statCornerFilletCameraTargetFrames = 0
    private var statCornerFilletCameraHeadingFrames = 0
    private var statCornerFilletVehicleBearingFrames = 0
    private var statCornerFilletInvalidInputBypasses = 0
    private var statCornerFilletSpeedBypasses = 0
    private var statCornerFilletReversalBypasses = 0
    private var statCornerFilletAccelerationBypasses = 0
    private var statCornerFilletMaxVehicleCutMeters = 0.0
    private var statCornerFilletMaxCameraCutMeters = 0.0
    private var statCornerFilletMaxHeadingCutDegrees = 0.0
    private var statCornerFilletMaxVehicleBearingCutDegrees = 0.0
    private var statCornerFilletMaxHalfWindowMs = 0.0
    /**
     * These helpers are vals created once per engine. Only their bucket counters are cleared, from
     * resetStatsBucket.
     */
    private val ingestStats = NavKeyframeIngestStats()
    private val clock = NavRenderClock()
    private val bridge = NavContinuityBridgeController()

    // Clears the per-bucket counters; an over-15° mismatch streak still running
    // carries over as the new bucket's longest streak.
    private fun resetStatsBucket() {
        // Every per-bucket counter has to be zeroed in this method, because a field left out keeps
        // accumulating across buckets.
        statFrames = 0; statStillWhileMoving = 0; statAppliedSum = 0.0
        statNoopFrames = 0; statClockAdvSum = 0.0; statClockStall = 0; statKfArrGapSum = 0.0; statKfArrCount = 0
        statKfArrGapMax = 0.0; statExtrapolatedFrames = 0; statExtrapolationMaxMs = 0.0
        statContinuityBridgeRouteBoundaryFrames = 0; statContinuityBridgePoseOwnershipBoundaryFrames = 0
        statContinuityBridgeDiscardedVehicleSpeedMax = 0.0
        statContinuityBridgeDiscardedCameraSpeedMax = 0.0
        // Counters held by ingestStats, bridge and clock are zeroed here alongside the local
        // fields, so every value reported for a bucket covers the same span. A new bucket counter
        // added to those helpers also needs resetting here.
        ingestStats.continuityBridgeObsoleteEpochFramesPruned = 0
        ingestStats.cornerFilletDuplicateCoalesces = 0
        ingestStats.cornerFilletDuplicateSuppressionTransfers = 0
        ingestStats.cornerFilletLateDuplicateDiscards = 0
        ingestStats.cornerFilletLateSuccessorSuppressions = 0
        bridge.stats.resetBucket()
        statArrowWorldRateLimitedFrames = 0; statArrowWorldRenderedRateMax = 0.0
        // clock.rebases restarts together with the clock error sum, so both describe the same
        // bucket.
        statClockErrSum = 0.0; clock.rebases = 0
        statCameraSets = 0; statCameraHeadingStepSum = 0.0; statCameraHeadingReversals = 0
        statCameraHeadingEnvelopeFrames = 0
        statCameraHeadingEnvelopeRequestedDeltaSum = 0.0
        statCameraHeadingEnvelopeRenderedDeltaSum = 0.0
        statCameraHeadingEnvelopeRequestedTravelSum = 0.0
        statCameraHeadingEnvelopeRenderedTravelSum = 0.0
        statCameraHeadingEnvelopeRequestedRateSum = 0.0
        statCameraHeadingEnvelopeRequestedRateMax = 0.0
        statCameraHeadingEnvelopeRenderedRateSum = 0.0
        statCameraHeadingEnvelopeRenderedRateMax = 0.0
        statCameraHeadingEnvelopeLastLag = 0.0
        statCameraHeadingEnvelopeLagMax = 0.0
        statCameraHeadingEnvelopeAccelerationLimitedFrames = 0
        statCameraHeadingEnvelopeOutputSpeedLimitedFrames = 0
        statCameraHeadingEnvelopeTargetSpeedLimitedFrames = 0
        statCameraHeadingEnvelopeStoppingProtectionFrames = 0
        statCameraHeadingEnvelopeStoppingProtectionYields = 0
        statCameraHeadingEnvelopeAccelerationMax = 0.0
        statCameraHeadingEnvelopeLagRecoveryFrames = 0
        statCameraHeadingEnvelopeLagLimitBreaches = 0
        statCameraHeadingEnvelopeEpochTransitions = 0
        statCameraHeadingEnvelopeExactSettles = 0
        statCameraLateralStepSum = 0.0; statCameraLateralStepMax = 0.0; statCameraLateralReversals = 0
        statArrowTargetStepSum = 0.0; statArrowTargetStepMax = 0.0; statArrowTargetReversals = 0
        statArrowRenderedStepSum = 0.0; statArrowRenderedStepMax = 0.0; statArrowRenderedReversals = 0
        statPhysicalTrajectoryFrames = 0; statPhysicalTrajectoryBearingFrames = 0; statPhysicalTrajectoryFallbackFrames = 0
        statPhysicalHeadingMismatchSum = 0.0; statPhysicalHeadingMismatchMax = 0.0
        statPhysicalLateralSlipSum = 0.0; statPhysicalLateralSlipMax = 0.0
        statOrdinarySnappedTrajectoryEligibleFrames = 0
        statOrdinarySnappedTrajectoryValidDerivativeFrames = 0
        statOrdinarySnappedTrajectoryBearingFrames = 0
        statOrdinarySnappedHeadingMismatchSum = 0.0
        statOrdinarySnappedHeadingMismatchMax = 0.0
        statOrdinarySnappedHeadingMismatchOver15Frames = 0
        // Longest is seeded with the streak still in progress, not zero, so a run that began in
        // the previous bucket is counted in full when it ends in this one instead of being cut at
        // the boundary.
        statOrdinarySnappedHeadingMismatchOver15LongestFrames =
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames
        // Same carry-over in milliseconds. Keep it next to the frame assignment so both longest
        // values describe the same streak.
        statOrdinarySnappedHeadingMismatchOver15LongestMs =
            statOrdinarySnappedHeadingMismatchOver15CurrentMs
        statVehicleTargetSpeedMax = 0.0; statVehicleRenderedSpeedMax = 0.0
        statVehicleTargetErrorSum = 0.0; statVehicleTargetErrorMax = 0.0; statVehicleRebaseFrames = 0
        statCornerFilletVehicleFrames = 0
        statCornerFilletCameraTargetFrames = 0
        statCornerFilletCameraHeadingFrames = 0
        statCornerFilletVehicleBearingFrames = 0
        statCornerFilletInvalidInputBypasses = 0
        statCornerFilletSpeedBypasses = 0
        statCornerFilletReversalBypasses = 0
        statCornerFilletAccelerationBypasses = 0
        // Max fields restart at 0.0, so a bucket with no samples reports 0 rather than the
        // previous bucket's peak.
        statCornerFilletMaxVehicleCutMeters = 0.0
        statCornerFilletMaxCameraCutMeters = 0.0
        statCornerFilletMaxHeadingCutDegrees = 0.0
        statCornerFilletMaxVehicleBearingCutDegrees = 0.0
        statCornerFilletMaxHalfWindowMs = 0.0
    }

}
