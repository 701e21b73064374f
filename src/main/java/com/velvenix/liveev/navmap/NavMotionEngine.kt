package com.velvenix.liveev.navmap

/**
 * Owns the keyframe timeline, render clock, continuity bridge and camera heading envelope, and
 * reports their combined state through motionSnapshot.
 */
internal class NavMotionEngine(
    // Longest render extrapolation, in milliseconds.
    private val maximumRenderExtrapolationMs: Double = 800.0,
    // When true, the engine and its collaborators collect render statistics.
    private val collectRenderStats: Boolean = false,
) {
    /**
     * Declared before timeline because Kotlin runs property initializers in order, and timeline
     * needs this instance. The timeline writes its ingest counts into the same object the engine
     * exposes.
     */
    val ingestStats = NavKeyframeIngestStats()
    /**
     * The timeline, clock and bridge all receive the same collectRenderStats flag, so they agree
     * on whether statistics are gathered.
     */
    val timeline = NavKeyframeTimeline(
        ingestStats = ingestStats, collectRenderStats = collectRenderStats
    )
    /**
     * The clock is the only collaborator given maximumRenderExtrapolationMs. With the default,
     * extrapolation past the last keyframe is capped at 800 ms.
     */
    val clock = NavRenderClock(maximumRenderExtrapolationMs, collectRenderStats)
    val bridge = NavContinuityBridgeController(collectRenderStats = collectRenderStats)
    /**
     * Unlike the other collaborators, the envelope takes no collectRenderStats flag. The snapshot
     * reads its unwrapped heading, velocity, target and route epoch directly.
     */
    val cameraHeadingEnvelope = NavDisplayRateCameraHeadingEnvelope()

    /**
     * Reads through to the timeline on every access rather than keeping a copy, so it cannot fall
     * out of step with the timeline's epoch.
     */
    val activeRouteEpoch: Int
        get() = timeline.activeRouteEpoch

    /**
     * Also delegated to the timeline, so it reflects the timeline's current half-window with no
     * cached value here.
     */
    val cornerFilletMaximumHalfWindowMs: Double
        get() = timeline.cornerFilletMaximumHalfWindowMs

    private var lastSplitAlong: Double = -1.0
    private var lastSetCameraCoordinate: NavGeoPoint? = null

    private var lastKfArrivalMs: Double = 0.0
    private var lastLinkTsMs: Double = 0.0
    private var lastClockMs: Double = 0.0
    private var appliedFrames: Int = 0
    private var greatestMotionEpoch: Int = 0
    private var statFrames: Int = 0
    private var statNoopFrames: Int = 0
    private var statCameraSets: Int = 0
    private var statCornerFilletSpeedBypasses: Int = 0
    private var statCornerFilletAccelerationBypasses: Int = 0
    private var statCornerFilletReversalBypasses: Int = 0
    private var statCornerFilletInvalidInputBypasses: Int = 0
    private var statCornerFilletCameraTargetFrames: Int = 0
    private var statCornerFilletVehicleFrames: Int = 0
    private var statCornerFilletCameraHeadingFrames: Int = 0
    private var statCornerFilletVehicleBearingFrames: Int = 0
    private var statCornerFilletMaxCameraCutMeters: Double = 0.0
    private var statCornerFilletMaxVehicleCutMeters: Double = 0.0
    private var statCornerFilletMaxHeadingCutDegrees: Double = 0.0
    private var statCornerFilletMaxVehicleBearingCutDegrees: Double = 0.0
    private var statCornerFilletMaxHalfWindowMs: Double = 0.0
    private var statContinuityBridgeRouteBoundaryFrames: Int = 0
    private var statContinuityBridgePoseOwnershipBoundaryFrames: Int = 0
    private var statContinuityBridgeDiscardedVehicleSpeedMax: Double = 0.0
    private var statContinuityBridgeDiscardedCameraSpeedMax: Double = 0.0
    private var statExtrapolatedFrames: Int = 0
    private var statExtrapolationMaxMs: Double = 0.0
    private var statKfArrCount: Int = 0
    private var statKfArrGapSum: Double = 0.0
    private var statKfArrGapMax: Double = 0.0
    private var statClockAdvSum: Double = 0.0
    private var statClockErrSum: Double = 0.0
    private var statClockStall: Int = 0
    private var statAppliedSum: Double = 0.0

    /**
     * Readable from outside, but only the engine assigns it through the private setter.
     */
    var lastRenderedMotionState: NavMotionRenderSample? = null
        private set
    private var renderedVehicleCoordinate: NavGeoPoint? = null
    private var renderedArrowScreenBearing: Double? = null
    private var arrowWorldBearingLimiterActive: Boolean = false
    private var lastArrowTargetBearing: Double? = null
    private var lastArrowTargetStep: Double = 0.0
    private var lastArrowRenderedBearing: Double? = null
    private var lastArrowRenderedStep: Double = 0.0
    private var lastRenderedCameraHeading: Double? = null
    private var lastCameraHeadingStep: Double = 0.0
    private var lastCameraLateralStepMeters: Double = 0.0
    /**
     * The anchored bearing, its anchor time, the angular velocity and the anchor age are public to
     * read and assigned only inside the engine.
     */
    var anchoredWorldTargetBearing: Double? = null
        private set
    var anchoredWorldTargetAtMs: Double? = null
        private set
    var renderedWorldAngularVelocityDegreesPerSecond: Double = 0.0
        private set
    var bearingAnchorAgeMsAtLastFrame: Double? = null
        private set
    var statBearingAnchorFrames = 0
        private set
    private var statBearingSaturatedFrames = 0
    private var statBearingHeldFrames = 0
    private var statBearingPathAFrames = 0
    private var statBearingPathBFrames = 0
    private var statStillWhileMoving = 0
    private var statCameraLateralStepSum = 0.0
    private var statCameraLateralStepMax = 0.0
    private var statCameraLateralReversals = 0
    private var statCameraHeadingStepSum = 0.0
    private var statCameraHeadingReversals = 0
    private var statArrowTargetStepSum = 0.0
    private var statArrowTargetStepMax = 0.0
    private var statArrowTargetReversals = 0
    private var statArrowRenderedStepSum = 0.0
    private var statArrowRenderedStepMax = 0.0
    private var statArrowRenderedReversals = 0
    private var statArrowWorldRenderedRateMax = 0.0
    private var statArrowWorldRateLimitedFrames = 0
    private var statCameraHeadingEnvelopeFrames = 0
    private var statCameraHeadingEnvelopeTargetSpeedLimitedFrames = 0
    private var statCameraHeadingEnvelopeOutputSpeedLimitedFrames = 0
    private var statCameraHeadingEnvelopeAccelerationLimitedFrames = 0
    private var statCameraHeadingEnvelopeAccelerationMax = 0.0
    private var statCameraHeadingEnvelopeLagLimitBreaches = 0
    private var statCameraHeadingEnvelopeLagRecoveryFrames = 0
    private var statCameraHeadingEnvelopeEpochTransitions = 0
    private var statCameraHeadingEnvelopeExactSettles = 0
    private var statCameraHeadingEnvelopeStoppingProtectionFrames = 0
    private var statCameraHeadingEnvelopeStoppingProtectionYields = 0
    private var statCameraHeadingEnvelopeLagMax = 0.0
    private var statCameraHeadingEnvelopeLastLag = 0.0
    private var statCameraHeadingEnvelopeRequestedRateSum = 0.0
    private var statCameraHeadingEnvelopeRequestedRateMax = 0.0
    private var statCameraHeadingEnvelopeRenderedRateSum = 0.0
    private var statCameraHeadingEnvelopeRenderedRateMax = 0.0
    private var statCameraHeadingEnvelopeRequestedTravelSum = 0.0
    private var statCameraHeadingEnvelopeRenderedTravelSum = 0.0
    private var statCameraHeadingEnvelopeRequestedDeltaSum = 0.0
    private var statCameraHeadingEnvelopeRenderedDeltaSum = 0.0
    private var statVehicleTargetErrorSum = 0.0
    private var statVehicleTargetErrorMax = 0.0
    private var statVehicleRenderedSpeedMax = 0.0
    private var statVehicleTargetSpeedMax = 0.0
    private var statPhysicalTrajectoryFrames = 0
    private var statPhysicalTrajectoryBearingFrames = 0
    private var statPhysicalTrajectoryFallbackFrames = 0
    private var statPhysicalLateralSlipMax = 0.0
    private var statPhysicalLateralSlipSum = 0.0
    private var statPhysicalHeadingMismatchMax = 0.0
    private var statPhysicalHeadingMismatchSum = 0.0
    private var statOrdinarySnappedTrajectoryEligibleFrames = 0
    private var statOrdinarySnappedTrajectoryValidDerivativeFrames = 0
    private var statOrdinarySnappedTrajectoryBearingFrames = 0
    private var statOrdinarySnappedHeadingMismatchMax = 0.0
    private var statOrdinarySnappedHeadingMismatchSum = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15Frames = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestMs = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15LongestFrames = 0
    private var statRenderStatsBucketIndex = 0
    private var statRenderStatsCumulativeFrames = 0
    private var statRenderStatsCumulativeCameraSets = 0
    private var statVehicleRebaseFrames = 0

    /**
     * Copies each correction's current fields into a VectorPlan. The snapshot therefore holds
     * plain values read at snapshot time.
     */
    private fun NavFiniteVectorCorrection.plan() =
        VectorPlan(
            x = x,
            y = y,
            velocityX = velocityX,
            velocityY = velocityY,
            brakingSeconds = brakingSeconds,
            decaySeconds = decaySeconds,
        )

    /**
     * A scalar correction is described by the VectorPlan of its underlying vector correction, so
     * scalar and vector tracks share one plan shape.
     */
    private fun NavFiniteScalarCorrection.plan() = vectorForTest.plan()

    /**
     * Unlike VectorPlan, this plan records a braking endpoint and reanchorSeconds, and it has no
     * decaySeconds.
     */
    private fun NavPoseOwnershipMonotoneStopCorrection.plan() =
        MonotoneStopPlan(
            brakingEndpointX = brakingEndpointX,
            brakingEndpointY = brakingEndpointY,
            x = x,
            y = y,
            velocityX = velocityX,
            velocityY = velocityY,
            brakingSeconds = brakingSeconds,
            reanchorSeconds = reanchorSeconds,
        )

    /**
     * Keyframes and suppressed knots are copied into new collections with toList and toSet. Later
     * timeline changes do not alter those two fields of a snapshot already taken. The pending
     * trigger is stored by name and is null when no trigger is pending. activeBridge is null when
     * the bridge has no active episode. Inside it, vehicleMonotoneStop is null unless a monotone
     * stop correction is present. Every other track is always converted to a plan.
     */
    internal fun motionSnapshot() =
        MotionSnapshot(
            activeRouteEpoch = activeRouteEpoch,
            renderClockMs = clock.renderClockMs,
            retainedKeyframes = timeline.keyframes.toList(),
            suppressedCornerFilletKnots = timeline.suppressedCornerFilletKnots.toSet(),
            pendingContinuityTrigger = timeline.pendingContinuityTrigger?.name,
            pendingContinuityRouteEpoch = timeline.pendingContinuityRouteEpochForTest,
            pendingContinuitySnappedOwnership = timeline.pendingContinuitySnappedOwnershipForTest,
            pendingContinuityKeyframes = timeline.pendingContinuityKeyframesForTest,
            pendingBridgeRequest = bridge.pendingRequest,
            activeBridge = bridge.activeBridge?.let { active ->
                ActiveBridgeState(
                    trigger = active.trigger,
                    targetRouteEpoch = active.targetRouteEpoch,
                    targetSnappedOwnership = active.targetSnappedOwnership,
                    usesPoseOwnershipEnvelope = active.usesPoseOwnershipEnvelope,
                    usesRouteEpochLateralEnvelope = active.usesRouteEpochLateralEnvelope,
                    poseOwnershipEpisodeDeadlineMs = active.poseOwnershipEpisodeDeadlineMs,
                    monotoneStopFrozenBearing = active.monotoneStopFrozenBearing,
                    lastLinkTimestampMs = active.lastLinkTimestampMs,
                    elapsedMs = active.elapsedMs,
                    vehicleAndBearingOnly = active.vehicleAndBearingOnly,
                    vehicle = active.vehicle.plan(),
                    vehicleDurationSeconds = active.vehicleDurationSeconds,
                    camera = active.camera.plan(),
                    cameraDurationSeconds = active.cameraDurationSeconds,
                    cameraHeading = active.cameraHeading.plan(),
                    cameraHeadingDurationSeconds = active.cameraHeadingDurationSeconds,
                    vehicleBearing = active.vehicleBearing.plan(),
                    vehicleBearingDurationSeconds = active.vehicleBearingDurationSeconds,
                    zoom = active.zoom.plan(),
                    zoomDurationSeconds = active.zoomDurationSeconds,
                    pitch = active.pitch.plan(),
                    pitchDurationSeconds = active.pitchDurationSeconds,
                    vehicleMonotoneStop = active.monotoneStopVehicle?.plan(),
                )
            },
            renderedVehicleCoordinate = renderedVehicleCoordinate,
            lastRenderedMotionState = lastRenderedMotionState,
            renderedArrowScreenBearing = renderedArrowScreenBearing,
            lastArrowRenderedBearing = lastArrowRenderedBearing,
            lastArrowRenderedStep = lastArrowRenderedStep,
            arrowWorldBearingLimiterActive = arrowWorldBearingLimiterActive,
            lastSetCameraCoordinate = lastSetCameraCoordinate,
            lastLinkTsMs = lastLinkTsMs,
            cameraHeadingUnwrappedDegrees = cameraHeadingEnvelope.unwrappedHeadingDegrees,
            cameraHeadingAngularVelocityDegreesPerSecond = cameraHeadingEnvelope.angularVelocityDegreesPerSecond,
            cameraHeadingUnwrappedTargetDegrees = cameraHeadingEnvelope.unwrappedTargetHeadingDegreesForTest,
            cameraHeadingRouteEpoch = cameraHeadingEnvelope.routeEpochForTest,
        )
}
