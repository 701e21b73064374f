package com.velvenix.liveev.navmap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * This class turns the keyframe timeline into one rendered vehicle, camera and arrow pose per
 * frame. It keeps the previous frame's rendered values as state between calls to step.
 */
internal class NavMotionEngine {

    // ── Render-quality statistics ─────────────────────────────────
    private var renderedVehicleCoordinate: NavGeoPoint? = null
    /**
     * These fields hold frame-to-frame rendering state as well as statistics, and step reads
     * several of them back.
     */
    private var anchoredWorldTargetBearing: Double? = null
    private var anchoredWorldTargetAtMs: Double? = null
    private var bearingAnchorAgeMsAtLastFrame: Double? = null
    private var lastArrowTargetBearing: Double? = null
    private var lastArrowRenderedBearing: Double? = null
    private var lastArrowTargetStep = 0.0
    private var lastArrowRenderedStep = 0.0
    private var lastCameraHeadingStep = 0.0
    private var lastCameraLateralStepMeters = 0.0
    private var lastClockMs = 0.0
    private var lastLinkTsMs = 0.0
    private var lastRenderedCameraHeading: Double? = null
    private var lastRenderedMotionState: NavMotionRenderSample? = null
    private var lastSetCameraCoordinate: NavGeoPoint? = null
    private var renderedArrowScreenBearing: Double? = null
    private var renderedWorldAngularVelocityDegreesPerSecond = 0.0
    private var arrowWorldBearingLimiterActive = false
    private var appliedFrames = 0
    private var statFrames = 0
    private var statCameraSets = 0
    private var statExtrapolatedFrames = 0
    private var statExtrapolationMaxMs = 0.0
    private var statClockErrSum = 0.0
    private var statClockAdvSum = 0.0
    private var statClockStall = 0
    private var statAppliedSum = 0.0
    private var statNoopFrames = 0
    private var statStillWhileMoving = 0
    private var statArrowRenderedReversals = 0
    private var statArrowRenderedStepMax = 0.0
    private var statArrowRenderedStepSum = 0.0
    private var statArrowTargetReversals = 0
    private var statArrowTargetStepMax = 0.0
    private var statArrowTargetStepSum = 0.0
    private var statArrowWorldRateLimitedFrames = 0
    private var statArrowWorldRenderedRateMax = 0.0
    private var statBearingAnchorFrames = 0
    private var statBearingHeldFrames = 0
    private var statBearingPathAFrames = 0
    private var statBearingPathBFrames = 0
    private var statBearingSaturatedFrames = 0
    private var statCameraHeadingEnvelopeAccelerationLimitedFrames = 0
    private var statCameraHeadingEnvelopeAccelerationMax = 0.0
    private var statCameraHeadingEnvelopeEpochTransitions = 0
    private var statCameraHeadingEnvelopeExactSettles = 0
    private var statCameraHeadingEnvelopeFrames = 0
    private var statCameraHeadingEnvelopeLagLimitBreaches = 0
    private var statCameraHeadingEnvelopeLagMax = 0.0
    private var statCameraHeadingEnvelopeLagRecoveryFrames = 0
    private var statCameraHeadingEnvelopeLastLag = 0.0
    private var statCameraHeadingEnvelopeOutputSpeedLimitedFrames = 0
    private var statCameraHeadingEnvelopeRenderedDeltaSum = 0.0
    private var statCameraHeadingEnvelopeRenderedRateMax = 0.0
    private var statCameraHeadingEnvelopeRenderedRateSum = 0.0
    private var statCameraHeadingEnvelopeRenderedTravelSum = 0.0
    private var statCameraHeadingEnvelopeRequestedDeltaSum = 0.0
    private var statCameraHeadingEnvelopeRequestedRateMax = 0.0
    private var statCameraHeadingEnvelopeRequestedRateSum = 0.0
    private var statCameraHeadingEnvelopeRequestedTravelSum = 0.0
    private var statCameraHeadingEnvelopeStoppingProtectionFrames = 0
    private var statCameraHeadingEnvelopeStoppingProtectionYields = 0
    private var statCameraHeadingEnvelopeTargetSpeedLimitedFrames = 0
    private var statCameraHeadingReversals = 0
    private var statCameraHeadingStepSum = 0.0
    private var statCameraLateralReversals = 0
    private var statCameraLateralStepMax = 0.0
    private var statCameraLateralStepSum = 0.0
    private var statContinuityBridgeDiscardedCameraSpeedMax = 0.0
    private var statContinuityBridgeDiscardedVehicleSpeedMax = 0.0
    private var statContinuityBridgePoseOwnershipBoundaryFrames = 0
    private var statContinuityBridgeRouteBoundaryFrames = 0
    private var statCornerFilletCameraHeadingFrames = 0
    private var statCornerFilletCameraTargetFrames = 0
    private var statCornerFilletMaxCameraCutMeters = 0.0
    private var statCornerFilletMaxHalfWindowMs = 0.0
    private var statCornerFilletMaxHeadingCutDegrees = 0.0
    private var statCornerFilletMaxVehicleBearingCutDegrees = 0.0
    private var statCornerFilletMaxVehicleCutMeters = 0.0
    private var statCornerFilletVehicleBearingFrames = 0
    private var statCornerFilletVehicleFrames = 0
    private var statOrdinarySnappedTrajectoryEligibleFrames = 0
    private var statOrdinarySnappedTrajectoryValidDerivativeFrames = 0
    private var statOrdinarySnappedTrajectoryBearingFrames = 0
    private var statOrdinarySnappedHeadingMismatchSum = 0.0
    private var statOrdinarySnappedHeadingMismatchMax = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15Frames = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15LongestMs = 0.0
    private var statPhysicalHeadingMismatchMax = 0.0

    // ════════════════════════════════════════════════════════════════════════
    // Frame step
    // ════════════════════════════════════════════════════════════════════════

    fun step(
        frameTimeMs: Double,
        followSuspended: Boolean,
        fixedPuckConfigured: Boolean,
        suspendedMapHeadingDegrees: Double,
    ): NavFrameOutput? {
        val keyframes = timeline.keyframes
        var renderStats: Map<String, Any>? = null
        // Returning here leaves lastLinkTsMs untouched. The next frame that does run therefore
        // measures its gap from the last frame that ran, which the 100 ms cap then bounds.
        if (keyframes.size < 2) return null

        val latestKeyframeAtMs = keyframes.last().atMs
        val prevLinkTs = lastLinkTsMs
        // The first frame assumes 16 ms. Later frames cap the gap at 100 ms, so a stalled frame
        // cannot push the clock or the limits by more than that.
        val frameDeltaMs = if (prevLinkTs == 0.0) 16.0 else min(100.0, frameTimeMs - prevLinkTs)
        lastLinkTsMs = frameTimeMs

        val firstPublishedMotionAtMs = keyframes[0].atMs
        val renderClockAtMs = clock.advance(firstPublishedMotionAtMs, latestKeyframeAtMs, frameDeltaMs)

        // Exact active segment from the clock time.
        var seg = keyframes.size - 2
        for (i in 0 until keyframes.size - 1) {
            if (keyframes[i].atMs <= renderClockAtMs && renderClockAtMs < keyframes[i + 1].atMs) {
                seg = i; break
            }
        }
        val s0 = keyframes[seg]
        val s1 = keyframes[seg + 1]
        val prevKey = keyframes[max(0, seg - 1)]
        val nextKey = keyframes[min(keyframes.size - 1, seg + 2)]
        // The 20 ms floor keeps segmentT and the along rate finite when two keyframes share, or
        // nearly share, a time.
        val segDur = max(20.0, s1.atMs - s0.atMs)
        // Segment parameter may run at most 400 ms past the segment end.
        val segmentT = min(max(0.0, (renderClockAtMs - s0.atMs) / segDur), 400.0 / segDur + 1.0)
        val clampedSegmentT = min(1.0, segmentT)
        // Positive only after the render clock has passed the latest segment end.
        val extrapolationMs = max(0.0, renderClockAtMs - s1.atMs)
        // This differs from extrapolationMs in following the 400 ms cap on segmentT. For example,
        // with the clock 600 ms past s1, extrapolationMs is 600 but this value is 400.
        val extrapolationBeyondSegmentMs = max(0.0, (segmentT - 1.0) * segDur)
        if (collectRenderStats && extrapolationMs > 0.0) {
            statExtrapolatedFrames++
            statExtrapolationMaxMs = max(statExtrapolationMaxMs, extrapolationMs)
        }

        val vehicleCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.2, 20.0, 70.0, 100.0)
        val cameraCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.35, 60.0, 120.0, 100.0)
        val headingCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.15, 360.0, 60.0, 100.0)
        val arrowCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.25, 720.0, 240.0, 100.0)

        val vehicleSample = stepC1CoordinateSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segmentT,
            { keyframe -> NavGeoPoint(keyframe.lat, keyframe.lng) }, vehicleCorner, true,
        )
        val cameraSample = stepC1CoordinateSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segmentT,
            { keyframe -> NavGeoPoint(keyframe.camLat, keyframe.camLng) }, cameraCorner, !fixedPuckConfigured,
        )
        val cameraHeadingSample = stepC1AngleSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segDur, clampedSegmentT,
            { keyframe -> keyframe.camBearing }, headingCorner,
        )
        val vehicleHeadingSample = stepC1AngleSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segDur, clampedSegmentT,
            { keyframe -> keyframe.bearing }, arrowCorner,
        )
        val vehicleFillet = vehicleSample.fillet
        if (collectRenderStats && vehicleFillet != null) {
            statCornerFilletVehicleFrames++
            statCornerFilletMaxVehicleCutMeters = max(statCornerFilletMaxVehicleCutMeters, vehicleFillet.maximumCut)
            statCornerFilletMaxHalfWindowMs = max(statCornerFilletMaxHalfWindowMs, vehicleFillet.halfWindowMs)
        }
        val cameraFillet = cameraSample.fillet
        if (collectRenderStats && cameraFillet != null) {
            statCornerFilletCameraTargetFrames++
            statCornerFilletMaxCameraCutMeters = max(statCornerFilletMaxCameraCutMeters, cameraFillet.maximumCut)
            statCornerFilletMaxHalfWindowMs = max(statCornerFilletMaxHalfWindowMs, cameraFillet.halfWindowMs)
        }
        val cameraHeadingFillet = cameraHeadingSample.fillet
        if (collectRenderStats && cameraHeadingFillet != null) {
            statCornerFilletCameraHeadingFrames++
            statCornerFilletMaxHeadingCutDegrees = max(statCornerFilletMaxHeadingCutDegrees, cameraHeadingFillet.maximumCut)
            statCornerFilletMaxHalfWindowMs = max(statCornerFilletMaxHalfWindowMs, cameraHeadingFillet.halfWindowMs)
        }
        val vehicleHeadingFillet = vehicleHeadingSample.fillet
        if (collectRenderStats && vehicleHeadingFillet != null) {
            statCornerFilletVehicleBearingFrames++
            statCornerFilletMaxVehicleBearingCutDegrees = max(statCornerFilletMaxVehicleBearingCutDegrees, vehicleHeadingFillet.maximumCut)
            statCornerFilletMaxHalfWindowMs = max(statCornerFilletMaxHalfWindowMs, vehicleHeadingFillet.halfWindowMs)
        }

        val zoomSample = stepMhSample(prevKey, s0, s1, nextKey, clampedSegmentT, prevKey.camZoom, s0.camZoom, s1.camZoom, nextKey.camZoom)
        val pitchSample = stepMhSample(prevKey, s0, s1, nextKey, clampedSegmentT, prevKey.camPitch, s0.camPitch, s1.camPitch, nextKey.camPitch)
        val renderedPitch = min(60.0, max(0.0, pitchSample.value))
        val replaySpeedMetersPerSecond = s1.speedMetersPerSecond

        // Zoom and pitch rates are zeroed while extrapolating. The pitch rate is also zeroed when
        // the 0–60° clamp changed the pitch.
        val state = NavMotionRenderSample(
            vehicleSample.coordinate,
            vehicleSample.northMetersPerSecond,
            vehicleSample.eastMetersPerSecond,
            cameraSample.coordinate,
            cameraSample.northMetersPerSecond,
            cameraSample.eastMetersPerSecond,
            cameraHeadingSample.value,
            cameraHeadingSample.velocityDegreesPerSecond,
            vehicleHeadingSample.value,
            vehicleHeadingSample.velocityDegreesPerSecond,
            zoomSample.value,
            if (extrapolationMs > 0.0) 0.0 else zoomSample.slopePerMs * 1000.0,
            renderedPitch,
            if (extrapolationMs > 0.0 || pitchSample.value != renderedPitch) 0.0 else pitchSample.slopePerMs * 1000.0,
        )
        // The route epoch the bridge expects. It comes from the pending request, then the active
        // bridge, then activeRouteEpoch.
        val boundaryRouteEpoch = bridge.pendingRequest?.requiredRouteEpoch
            ?: bridge.activeBridge?.targetRouteEpoch
            ?: activeRouteEpoch
        val requiredSnappedOwnership = bridge.pendingRequest?.requiredSnappedOwnership
            ?: bridge.activeBridge?.targetSnappedOwnership
        // A non-negative along distance marks a keyframe that owns the current pose. A negative
        // value marks one that does not.
        val startOwnsCurrentPose = s0.alongMeters >= 0.0
        val endOwnsCurrentPose = s1.alongMeters >= 0.0
        // A route boundary requires the epoch to change within the segment and the new epoch to be
        // the one the bridge expects. That expected epoch comes from the pending request first,
        // then the active bridge, then activeRouteEpoch.
        val routeBoundary = s0.routeEpoch != s1.routeEpoch && s1.routeEpoch == boundaryRouteEpoch
        val ownershipMatchesRequirement =
            requiredSnappedOwnership != null && endOwnsCurrentPose == requiredSnappedOwnership
        val poseOwnershipBoundary =
            navCrossedSameRoutePoseOwnership(
                s0.routeEpoch,
                s1.routeEpoch,
                s0.alongMeters,
                s1.alongMeters,
            ) && ownershipMatchesRequirement
        // At a route or pose-ownership boundary the interpolated motion is discarded and the
        // sample restarts from the segment end, moving with the velocity towards the next keyframe.
        if (routeBoundary || poseOwnershipBoundary) {
            if (collectRenderStats) {
                if (routeBoundary) statContinuityBridgeRouteBoundaryFrames++
                if (poseOwnershipBoundary) statContinuityBridgePoseOwnershipBoundaryFrames++
                statContinuityBridgeDiscardedVehicleSpeedMax = max(
                    statContinuityBridgeDiscardedVehicleSpeedMax,
                    hypot(state.vehicleNorthMetersPerSecond, state.vehicleEastMetersPerSecond),
                )
                statContinuityBridgeDiscardedCameraSpeedMax = max(
                    statContinuityBridgeDiscardedCameraSpeedMax,
                    hypot(state.cameraNorthMetersPerSecond, state.cameraEastMetersPerSecond),
                )
            }
            val endPosition = NavGeoPoint(s1.lat, s1.lng)
            val endCameraPosition = NavGeoPoint(s1.camLat, s1.camLng)
            // The extrapolation only follows the next keyframe if it is on the same route epoch,
            // has the same pose ownership as s1 and is at least 0.5 ms later. The time gap keeps
            // the velocity divisions away from a near-zero duration.
            val usableFuture = nextKey.routeEpoch == s1.routeEpoch &&
                (nextKey.alongMeters >= 0.0) == endOwnsCurrentPose &&
                nextKey.atMs > s1.atMs + 0.5
            val futureDuration = if (usableFuture) (nextKey.atMs - s1.atMs) / 1000.0 else 0.0
            val vehicleVelocityN: Double; val vehicleVelocityE: Double
            val cameraVelocityN: Double; val cameraVelocityE: Double
            val vehicleAngularRate: Double; val cameraAngularRate: Double
            val zoomVelocityPerSecond: Double; val pitchVelocityPerSecond: Double
            if (usableFuture) {
                val delta = navLocalMeters(endPosition, NavGeoPoint(nextKey.lat, nextKey.lng))
                vehicleVelocityN = delta.north / futureDuration; vehicleVelocityE = delta.east / futureDuration
                val cameraDelta = navLocalMeters(endCameraPosition, NavGeoPoint(nextKey.camLat, nextKey.camLng))
                cameraVelocityN = cameraDelta.north / futureDuration; cameraVelocityE = cameraDelta.east / futureDuration
                vehicleAngularRate = navShortestBearingDelta(s1.bearing, nextKey.bearing) / futureDuration
                cameraAngularRate = navShortestBearingDelta(s1.camBearing, nextKey.camBearing) / futureDuration
                zoomVelocityPerSecond = (nextKey.camZoom - s1.camZoom) / futureDuration
                pitchVelocityPerSecond = (nextKey.camPitch - s1.camPitch) / futureDuration
            } else {
                // With no usable next keyframe, the vehicle moves straight along s1.bearing at the
                // replay speed. The camera velocity and the angular, zoom and pitch rates carry
                // over from the previous rendered frame. Without a previous frame, the camera
                // takes the vehicle velocity and the rates are 0.
                val previous = lastRenderedMotionState
                // The test is true only for a finite speed, since NaN and both infinities fail it.
                // A non-finite replay speed falls back to the previous frame's vehicle speed, or 0
                // when there is no previous frame. Either way the speed is floored at 0.
                val speed = if (abs(replaySpeedMetersPerSecond) <= Double.MAX_VALUE) {
                    max(0.0, replaySpeedMetersPerSecond)
                } else {
                    max(
                        0.0,
                        if (previous != null) {
                            hypot(previous.vehicleNorthMetersPerSecond, previous.vehicleEastMetersPerSecond)
                        } else 0.0,
                    )
                }
                // The bearing is a compass bearing, so north uses cos and east uses sin. For
                // example, 10 m/s at 90° gives N = 0 and E = 10.
                val heading = s1.bearing * PI / 180
                vehicleVelocityN = cos(heading) * speed; vehicleVelocityE = speed * sin(heading)
                cameraVelocityN = previous?.cameraNorthMetersPerSecond ?: vehicleVelocityN
                cameraVelocityE = previous?.cameraEastMetersPerSecond ?: vehicleVelocityE
                vehicleAngularRate = previous?.vehicleAngularVelocityDegreesPerSecond ?: 0.0
                cameraAngularRate = previous?.cameraAngularVelocityDegreesPerSecond ?: 0.0
                zoomVelocityPerSecond = previous?.zoomVelocityPerSecond ?: 0.0
                pitchVelocityPerSecond = previous?.pitchVelocityDegreesPerSecond ?: 0.0
            }
            // dtS is negative while the clock is still inside the segment. That places the
            // restarted pose behind the segment end, along the same velocity. It becomes positive
            // only once the clock has passed s1.
            val dtS = (renderClockAtMs - s1.atMs) / 1000.0
            state.vehicleCoordinate = navCoordinateFrom(endPosition, vehicleVelocityN * dtS, vehicleVelocityE * dtS)
            state.vehicleNorthMetersPerSecond = vehicleVelocityN
            state.vehicleEastMetersPerSecond = vehicleVelocityE
            state.cameraTargetCoordinate = navCoordinateFrom(endCameraPosition, cameraVelocityN * dtS, cameraVelocityE * dtS)
            state.cameraNorthMetersPerSecond = cameraVelocityN
            state.cameraEastMetersPerSecond = cameraVelocityE
            state.vehicleBearing = navNormalizedBearing(s1.bearing + vehicleAngularRate * dtS)
            state.vehicleAngularVelocityDegreesPerSecond = vehicleAngularRate
            state.cameraHeading = navNormalizedBearing(s1.camBearing + cameraAngularRate * dtS)
            state.cameraAngularVelocityDegreesPerSecond = cameraAngularRate
            state.zoom = s1.camZoom + zoomVelocityPerSecond * dtS
            state.zoomVelocityPerSecond = zoomVelocityPerSecond
            val unclampedPitch = s1.camPitch + dtS * pitchVelocityPerSecond
            state.pitch = min(60.0, max(0.0, unclampedPitch))
            // The pitch rate is kept only when the clamp left the pitch unchanged.
            state.pitchVelocityDegreesPerSecond = if (state.pitch == unclampedPitch) pitchVelocityPerSecond else 0.0
        }

        val usesRouteEpochLateralEnvelope =
            if (bridge.activeBridge?.usesRouteEpochLateralEnvelope == true) {
                // The active bridge's flag wins. With no active flag, only a pending
                // PRESERVED_ROUTE_EPOCH request turns this envelope on by itself, and the other
                // triggers follow the active bridge.
                true
            } else {
                val pendingRequest = bridge.pendingRequest
                if (pendingRequest != null) {
                    when (pendingRequest.trigger) {
                        NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH -> true
                        NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION,
                        NavContinuityBridgeTrigger.LATE_KEYFRAME,
                        NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE ->
                            bridge.activeBridge?.usesRouteEpochLateralEnvelope == true
                    }
                } else false
            }
        val usesPoseOwnershipEnvelope =
            if (bridge.activeBridge?.usesPoseOwnershipEnvelope == true) {
                // This mirrors the lateral envelope choice, except that a pending
                // POSE_OWNERSHIP_TRANSITION request is the trigger that turns it on by itself.
                true
            } else {
                val pendingRequest = bridge.pendingRequest
                if (pendingRequest != null) {
                    when (pendingRequest.trigger) {
                        NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH,
                        NavContinuityBridgeTrigger.LATE_KEYFRAME,
                        NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE ->
                            bridge.activeBridge?.usesPoseOwnershipEnvelope == true
                        NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> true
                    }
                } else false
            }
        val sameRouteLateKeyframeContinuity = navIsSameRouteLateKeyframeContinuity(
            bridge.pendingRequest?.trigger,
            bridge.pendingRequest?.requiredRouteEpoch,
            bridge.activeBridge?.trigger,
            bridge.activeBridge?.targetRouteEpoch,
            activeRouteEpoch,
        )
        // The bridge receives the state after any boundary restart above. The heading envelope
        // below then reads state.cameraHeading from the bridged result.
        bridge.apply(
            state,
            frameTimeMs,
            frameDeltaMs,
            replaySpeedMetersPerSecond,
            s0.routeEpoch,
            s1.routeEpoch,
            startOwnsCurrentPose,
            endOwnsCurrentPose,
            followSuspended,
            fixedPuckConfigured,
            lastRenderedMotionState,
        )

        val envelope = cameraHeadingEnvelope
        // Only followed frames step the envelope and gather its statistics. Suspended frames reset
        // it instead.
        if (!followSuspended) {
            val output = envelope.step(
                state.cameraHeading,
                state.cameraAngularVelocityDegreesPerSecond,
                s1.routeEpoch,
                frameDeltaMs / 1000.0,
            )
            state.cameraHeading = output.headingDegrees
            state.cameraAngularVelocityDegreesPerSecond = output.angularVelocityDegreesPerSecond
            if (collectRenderStats) {
                statCameraHeadingEnvelopeFrames++
                statCameraHeadingEnvelopeRequestedDeltaSum += output.requestedUnwrappedDeltaDegrees
                statCameraHeadingEnvelopeRenderedDeltaSum += output.renderedUnwrappedDeltaDegrees
                statCameraHeadingEnvelopeRequestedTravelSum +=
                    abs(output.requestedUnwrappedDeltaDegrees)
                statCameraHeadingEnvelopeRenderedTravelSum +=
                    abs(output.renderedUnwrappedDeltaDegrees)
                val requestedRate = abs(output.requestedAngularVelocityDegreesPerSecond)
                val renderedRate = abs(output.angularVelocityDegreesPerSecond)
                statCameraHeadingEnvelopeRequestedRateSum += requestedRate
                statCameraHeadingEnvelopeRequestedRateMax =
                    max(statCameraHeadingEnvelopeRequestedRateMax, requestedRate)
                statCameraHeadingEnvelopeRenderedRateSum += renderedRate
                statCameraHeadingEnvelopeRenderedRateMax =
                    max(statCameraHeadingEnvelopeRenderedRateMax, renderedRate)
                statCameraHeadingEnvelopeLastLag = output.lagDegrees
                statCameraHeadingEnvelopeLagMax = max(
                    statCameraHeadingEnvelopeLagMax,
                    abs(output.lagDegrees),
                )
                statCameraHeadingEnvelopeAccelerationMax = max(
                    statCameraHeadingEnvelopeAccelerationMax,
                    abs(output.appliedAccelerationDegreesPerSecondSquared),
                )
                if (output.accelerationLimited) {
                    statCameraHeadingEnvelopeAccelerationLimitedFrames++
                }
                if (output.speedLimited) {
                    statCameraHeadingEnvelopeOutputSpeedLimitedFrames++
                }
                if (output.targetVelocityLimited) {
                    statCameraHeadingEnvelopeTargetSpeedLimitedFrames++
                }
                if (output.stoppingProtectionActive) {
                    statCameraHeadingEnvelopeStoppingProtectionFrames++
                }
                if (output.stoppingProtectionInfeasible) {
                    statCameraHeadingEnvelopeStoppingProtectionYields++
                }
                if (output.lagRecoveryActive) {
                    statCameraHeadingEnvelopeLagRecoveryFrames++
                }
                if (output.lagLimitExceeded) {
                    statCameraHeadingEnvelopeLagLimitBreaches++
                }
                if (output.routeEpochChanged) {
                    statCameraHeadingEnvelopeEpochTransitions++
                }
                if (output.settledExactly) {
                    statCameraHeadingEnvelopeExactSettles++
                }
            }
        } else {
            envelope.reset()
        }

        val renderedZoom = state.zoom
        // Pitch is clamped again because the bridge runs after the earlier clamps. Zoom is not
        // clamped here.
        val finalPitch = min(60.0, max(0.0, state.pitch))
        val rawCameraHeading = state.cameraHeading
        var renderedVehicle = state.vehicleCoordinate
        // Bound the puck's displacement per frame relative to the previously rendered position.
        val previousVehicle = renderedVehicleCoordinate
        if (previousVehicle != null) {
            val frameLimitS = max(0.008, min(0.5, frameDeltaMs / 1000.0))
            val stepDelta = navLocalMeters(previousVehicle, renderedVehicle)
            val stepLen = hypot(stepDelta.north, stepDelta.east)
            val maxStep = frameLimitS * 120.0 + 3.0
            // The negated form also sends a NaN length into this branch. At a 16 ms frame the
            // bound is 0.016 × 120 + 3 = 4.92 m. Because the frame time is clamped to 8–500 ms,
            // the bound always lies between 3.96 m and 63 m.
            if (!(stepLen <= maxStep)) {
                val r = maxStep / stepLen
                // A degree of latitude is taken as 111,320 m, and a degree of longitude scales
                // that by cos(latitude), floored at 1 m near the poles. At 60° a degree of
                // longitude is about 55,660 m.
                val mLonLocal = max(1.0, cos(previousVehicle.latitude * PI / 180) * 111_320.0)
                renderedVehicle = NavGeoPoint(
                    previousVehicle.latitude + stepDelta.north * r / 111_320.0,
                    previousVehicle.longitude + stepDelta.east * r / mLonLocal,
                )
            }
        }

        val renderedVehicleNorth = state.vehicleNorthMetersPerSecond
        val renderedVehicleEast = state.vehicleEastMetersPerSecond
        val targetVehicleSpeed = hypot(renderedVehicleNorth, renderedVehicleEast)
        if (collectRenderStats) {
            statVehicleTargetSpeedMax =
                max(statVehicleTargetSpeedMax, targetVehicleSpeed)
            val trackedRawLatitude = stepLinearSample(s1, s0, segmentT, s0.rawLat, s1.rawLat).value
            val trackedRawLongitude = stepLinearSample(s1, s0, segmentT, s0.rawLng, s1.rawLng).value
            val targetDelta = navLocalMeters(
                NavGeoPoint(trackedRawLatitude, trackedRawLongitude),
                renderedVehicle,
            )
            val targetError = hypot(targetDelta.north, targetDelta.east)
            statVehicleTargetErrorSum += targetError
            statVehicleTargetErrorMax = max(statVehicleTargetErrorMax, targetError)
        }
        // This speed is only used for the slip statistic, so it stays 0 when statistics are off.
        var physicalTrajectorySpeed =
            if (collectRenderStats) targetVehicleSpeed
            else 0.0
        var physicalTrajectoryBearing: Double? = null
        // Only speeds from 0.7 to 70 m/s give a trajectory bearing. Outside that range the bearing
        // stays null, and the rendered displacement gets a chance below.
        if (targetVehicleSpeed in 0.7..70.0) {
            physicalTrajectoryBearing = navNormalizedBearing(
                atan2(renderedVehicleEast, renderedVehicleNorth) * 180 / PI,
            )
        }
        val previousRenderedVehicle = renderedVehicleCoordinate
        if (previousRenderedVehicle != null) {
            val renderedDelta =
                navLocalMeters(previousRenderedVehicle, renderedVehicle)
            val renderedSpeed =
                hypot(renderedDelta.north, renderedDelta.east) /
                    max(0.001, frameDeltaMs / 1000.0)
            if (collectRenderStats)
                statVehicleRenderedSpeedMax =
                    max(statVehicleRenderedSpeedMax, renderedSpeed)
            // Fall back to the rendered displacement when the target velocity gives no direction.
            if (
                physicalTrajectoryBearing == null &&
                    renderedSpeed in 0.7..70.0
            ) {
                if (collectRenderStats) physicalTrajectorySpeed = renderedSpeed
                physicalTrajectoryBearing = navNormalizedBearing(
                    atan2(renderedDelta.east, renderedDelta.north) * 180 / PI,
                )
            }
        }
        renderedVehicleCoordinate = renderedVehicle

        val anyNegativePose = s0.alongMeters < 0.0 || s1.alongMeters < 0.0
        val poseOwnershipEnvelopeActive =
            usesPoseOwnershipEnvelope || bridge.activeBridge?.usesPoseOwnershipEnvelope == true
        val lateralEnvelopeActive =
            usesRouteEpochLateralEnvelope || bridge.activeBridge?.usesRouteEpochLateralEnvelope == true
        val limiterWasActive = arrowWorldBearingLimiterActive
        // The world trajectory bearing is only considered while a keyframe pose is negative, while
        // a pose-ownership envelope is active, or while the limiter stayed active from the
        // previous frame.
        val worldBearingTrajectoryApplies =
            anyNegativePose ||
                poseOwnershipEnvelopeActive ||
                limiterWasActive
        val cameraHeadingDegrees = navNormalizedBearing(rawCameraHeading)
        val currentVehicleBearing = navNormalizedBearing(state.vehicleBearing)
        if (!worldBearingTrajectoryApplies) physicalTrajectoryBearing = null
        if (physicalTrajectoryBearing != null) {
            // A trajectory bearing that may not turn the detached arrow is dropped. It then
            // neither refreshes the anchor nor feeds the mismatch statistics.
            if (!navTrajectoryMayTurnDetachedArrow(
                    physicalTrajectoryBearing,
                    anchoredWorldTargetBearing ?: currentVehicleBearing,
                    s1.bearing,
                    s1.speedMetersPerSecond,
                )
            ) {
                physicalTrajectoryBearing = null
            }
        }

        val plan = navArrowBearingPlan(
            s0.routeEpoch,
            s1.routeEpoch,
            activeRouteEpoch,
            s0.alongMeters,
            s1.alongMeters,
            anyNegativePose,
            lateralEnvelopeActive,
            poseOwnershipEnvelopeActive || arrowWorldBearingLimiterActive,
            s0.bearingOwnsPhysicalOverride || s1.bearingOwnsPhysicalOverride,
            anchoredWorldTargetBearing ?: currentVehicleBearing,
            renderedVehicleNorth,
            renderedVehicleEast,
        )
        val previousAnchor = anchoredWorldTargetBearing
        anchoredWorldTargetBearing = navArrowBearingAnchorUpdate(
            plan.source,
            plan.worldTargetBearingDegrees,
            physicalTrajectoryBearing,
            anchoredWorldTargetBearing,
        )
        // The anchor time is refreshed when the anchored bearing changes, when the source is
        // externally anchored, or whenever a trajectory bearing survived. anchorAgeMs measures the
        // render-clock time since then.
        if (anchoredWorldTargetBearing != previousAnchor ||
            navArrowBearingSourceIsExternallyAnchored(plan.source) ||
            physicalTrajectoryBearing != null
        ) {
            anchoredWorldTargetAtMs = renderClockAtMs
            // This counter, and the path and saturation counters further down, are incremented
            // even when collectRenderStats is false.
            statBearingAnchorFrames++
        }
        val anchorAgeMs = anchoredWorldTargetAtMs?.let { renderClockAtMs - it }
        bearingAnchorAgeMsAtLastFrame = anchorAgeMs
        if (navArrowBearingHoldsStarvedAnchor(plan.source, anchorAgeMs)) {
            statBearingHeldFrames++
        }
        if (plan.usesOwnershipWorldBearingRateLimiter) {
            statBearingPathAFrames++
        } else {
            statBearingPathBFrames++
        }
        if (collectRenderStats && anyNegativePose) {
            statPhysicalTrajectoryFrames++
            if (physicalTrajectoryBearing != null) {
                statPhysicalTrajectoryBearingFrames++
            } else {
                statPhysicalTrajectoryFallbackFrames++
            }
        }

        val cameraCoordinate: NavGeoPoint
        if (!followSuspended) {
            if (collectRenderStats) {
                val previousHeading = lastRenderedCameraHeading
                if (previousHeading != null) {
                    val step = navShortestBearingDelta(previousHeading, cameraHeadingDegrees)
                    statCameraHeadingStepSum += abs(step)
                    // A reversal is a step over 0.02° whose sign is opposite to the last step over
                    // 0.02°. Smaller steps neither count nor reset the direction.
                    if (abs(step) > 0.02 && abs(lastCameraHeadingStep) > 0.02 &&
                        lastCameraHeadingStep * step < 0.0
                    ) statCameraHeadingReversals++
                    if (abs(step) > 0.02) lastCameraHeadingStep = step
                }
                lastRenderedCameraHeading = cameraHeadingDegrees
            }
            if (fixedPuckConfigured) {
                cameraCoordinate = renderedVehicle
            } else {
                // Keep the camera target within 600 m of the rendered vehicle.
                var target = state.cameraTargetCoordinate
                val offset = navLocalMeters(renderedVehicle, target)
                val distance = hypot(offset.north, offset.east)
                // The offset is scaled in degrees rather than metres. For example, a target 900 m
                // away is pulled to 600 m along the same direction (r = 2/3).
                if (distance > 600.0) {
                    val r = 600.0 / distance
                    target = NavGeoPoint(
                        renderedVehicle.latitude + (target.latitude - renderedVehicle.latitude) * r,
                        renderedVehicle.longitude + (target.longitude - renderedVehicle.longitude) * r,
                    )
                }
                cameraCoordinate = target
            }
            if (collectRenderStats) {
                statCameraSets++
                appliedFrames++
            }
        } else {
            // While follow is suspended, the camera stays where it was last set. The state target
            // is used only if it was never set.
            cameraCoordinate = lastSetCameraCoordinate ?: state.cameraTargetCoordinate
        }

        // There are three outcomes. When both keyframes are on the active epoch and own the pose,
        // this is a distance along the route. When neither is on the active epoch, it is null. Any
        // mixed case gives -1.
        val splitAlong: Double?
        if (s0.routeEpoch == activeRouteEpoch && s1.routeEpoch == activeRouteEpoch &&
            s0.alongMeters >= 0.0 && s1.alongMeters >= 0.0
        ) {
            splitAlong = if (extrapolationMs > 0.0) {
                // The along rate is floored at 0, so extrapolation never moves backwards. It uses
                // the 400 ms-capped overrun.
                val alongRate = max(0.0, (s1.alongMeters - s0.alongMeters) / segDur)
                s1.alongMeters + alongRate * extrapolationBeyondSegmentMs
            } else {
                // A neighbour with a negative along distance is replaced by the adjacent segment
                // end, so the spline only sees owned distances.
                stepMh(
                    prevKey, s0, s1, nextKey, clampedSegmentT,
                    if (prevKey.alongMeters >= 0.0) prevKey.alongMeters else s0.alongMeters,
                    s0.alongMeters,
                    s1.alongMeters,
                    if (nextKey.alongMeters >= 0.0) nextKey.alongMeters else s1.alongMeters,
                )
            }
            if (collectRenderStats) lastSplitAlong = splitAlong
        } else if (s0.routeEpoch != activeRouteEpoch && s1.routeEpoch != activeRouteEpoch) {
            splitAlong = null
        } else {
            splitAlong = -1.0
            if (collectRenderStats) lastSplitAlong = -1.0
        }

        var mapHeadingDegrees = suspendedMapHeadingDegrees
        if (!followSuspended) mapHeadingDegrees = cameraHeadingDegrees
        // Arrow target in screen space: world target bearing relative to the map heading.
        val arrowTargetScreenBearing = navNormalizedBearing(
            navArrowBearingTargetWorldDegrees(
                anchoredWorldTargetBearing,
                plan.source,
                plan.worldTargetBearingDegrees,
                lastRenderedMotionState?.vehicleBearing,
            ) - mapHeadingDegrees,
        )
        if (collectRenderStats && !followSuspended) {
            val previous = lastArrowTargetBearing
            if (previous != null) {
                val step = navShortestBearingDelta(previous, arrowTargetScreenBearing)
                val magnitude = abs(step)
                statArrowTargetStepSum += magnitude
                statArrowTargetStepMax = max(statArrowTargetStepMax, magnitude)
                if (magnitude > 0.02 &&
                    abs(lastArrowTargetStep) > 0.02 &&
                    lastArrowTargetStep * step < 0.0
                ) statArrowTargetReversals++
                if (magnitude > 0.02) {
                    lastArrowTargetStep = step
                }
            }
        }
        if (collectRenderStats) lastArrowTargetBearing = arrowTargetScreenBearing
        val dtSeconds = frameDeltaMs / 1000.0
        val arrowAdvance = navArrowScreenBearingFilterStep(
            renderedArrowScreenBearing,
            arrowTargetScreenBearing,
            lastArrowRenderedStep,
            dtSeconds,
            plan.usesFastTrajectoryScreenFilter,
        )
        renderedArrowScreenBearing = arrowAdvance.bearingDegrees
        val filteredScreenBearing = arrowAdvance.bearingDegrees
        val worldRateLimit = navWorldBearingRateLimitedScreenBearing(
            lastRenderedMotionState?.vehicleBearing,
            filteredScreenBearing,
            mapHeadingDegrees,
            dtSeconds,
        )
        val renderedHeading =
            if (plan.usesOwnershipWorldBearingRateLimiter) worldRateLimit.screenBearingDegrees else filteredScreenBearing
        // The filter state is overwritten with the limited value, so the next frame filters from
        // what was actually drawn and not from the unlimited filter output.
        if (plan.usesOwnershipWorldBearingRateLimiter) {
            renderedArrowScreenBearing = renderedHeading
            if (collectRenderStats && worldRateLimit.wasLimited) {
                statArrowWorldRateLimitedFrames++
            }
        }
        // The result becomes limiterWasActive on the next frame, where it can keep the world
        // trajectory bearing in play after the envelope has ended.
        arrowWorldBearingLimiterActive = navPoseOwnershipArrowLimiterRemainsActive(
            limiterWasActive,
            poseOwnershipEnvelopeActive,
            anyNegativePose,
            worldRateLimit.wasLimited,
        )
        // This returns to world space. A screen bearing of 60° on a 30° map heading gives 90°.
        val finalWorldHeading = renderedHeading + mapHeadingDegrees
        val vehicleBearing = navNormalizedBearing(finalWorldHeading)
        if (collectRenderStats) {
            if (anyNegativePose && physicalTrajectoryBearing != null) {
                val mismatch = abs(navShortestBearingDelta(vehicleBearing, physicalTrajectoryBearing))
                statPhysicalHeadingMismatchSum += mismatch
                statPhysicalHeadingMismatchMax =
                    max(statPhysicalHeadingMismatchMax, mismatch)
                // Lateral slip is the speed times the sine of the angle between the arrow and the
                // direction of travel. For example, 10° at 10 m/s gives about 1.74 m/s.
                val slip =
                    abs(sin(mismatch * PI / 180)) * physicalTrajectorySpeed
                statPhysicalLateralSlipSum += slip
                statPhysicalLateralSlipMax = max(statPhysicalLateralSlipMax, slip)
            }
            if (plan.ordinarySnappedEligible) {
                statOrdinarySnappedTrajectoryEligibleFrames++
            }
            if (plan.ordinarySnappedDerivativeIsValid) {
                statOrdinarySnappedTrajectoryValidDerivativeFrames++
            }
            if (plan.source == NavArrowWorldBearingSource.ORDINARY_SNAPPED_TRAJECTORY) {
                statOrdinarySnappedTrajectoryBearingFrames++
                val mismatch = abs(
                    navShortestBearingDelta(vehicleBearing, plan.worldTargetBearingDegrees),
                )
                statOrdinarySnappedHeadingMismatchSum += mismatch
                statOrdinarySnappedHeadingMismatchMax =
                    max(statOrdinarySnappedHeadingMismatchMax, mismatch)
                // A run counts consecutive frames over 15°. A frame at or under 15°, or a frame
                // from another source, ends the current run. The longest run is kept in both
                // frames and milliseconds.
                if (mismatch > 15.0) {
                    statOrdinarySnappedHeadingMismatchOver15Frames++
                    statOrdinarySnappedHeadingMismatchOver15CurrentFrames++
                    statOrdinarySnappedHeadingMismatchOver15CurrentMs +=
                        max(0.0, frameDeltaMs)
                    statOrdinarySnappedHeadingMismatchOver15LongestFrames =
                        max(
                            statOrdinarySnappedHeadingMismatchOver15LongestFrames,
                            statOrdinarySnappedHeadingMismatchOver15CurrentFrames,
                        )
                    statOrdinarySnappedHeadingMismatchOver15LongestMs =
                        max(
                            statOrdinarySnappedHeadingMismatchOver15LongestMs,
                            statOrdinarySnappedHeadingMismatchOver15CurrentMs,
                        )
                } else {
                    statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
                    statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
                }
            } else {
                statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
                statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
            }
        }

        if (!followSuspended) {
            val previousDrawn = lastArrowRenderedBearing
            if (previousDrawn != null) {
                val step = navShortestBearingDelta(previousDrawn, renderedHeading)
                if (collectRenderStats) {
                    val magnitude = abs(step)
                    statArrowRenderedStepSum += magnitude
                    statArrowRenderedStepMax = max(statArrowRenderedStepMax, magnitude)
                    if (abs(step) > 0.02 &&
                        abs(lastArrowRenderedStep) > 0.02 &&
                        lastArrowRenderedStep * step < 0.0
                    ) statArrowRenderedReversals++
                }
                // This is updated even when statistics are off, because the arrow filter reads it
                // as its previous step on the next frame. Only steps above 0.02° replace it, so a
                // still arrow keeps the last real turning direction.
                if (abs(step) > 0.02) lastArrowRenderedStep = step
            }
        }
        // This is written on suspended frames too, so the first step after resuming is measured
        // from the last drawn bearing.
        lastArrowRenderedBearing = renderedHeading
        val previousMotion = lastRenderedMotionState
        if (previousMotion != null) {
            if (collectRenderStats) {
                val observedRate =
                    abs(navShortestBearingDelta(previousMotion.vehicleBearing, vehicleBearing)) / max(0.001, dtSeconds)
                if (worldBearingTrajectoryApplies) {
                    statArrowWorldRenderedRateMax = max(statArrowWorldRenderedRateMax, observedRate)
                }
            }
            renderedWorldAngularVelocityDegreesPerSecond =
                navShortestBearingDelta(previousMotion.vehicleBearing, vehicleBearing) / max(0.001, dtSeconds)
        }
        if (worldRateLimit.wasLimited && plan.usesOwnershipWorldBearingRateLimiter) {
            statBearingSaturatedFrames++
        }
        state.vehicleBearing = vehicleBearing
        // If this last clamp moved the pitch, its rate is zeroed to match the zeroing above.
        if (state.pitch != finalPitch) state.pitchVelocityDegreesPerSecond = 0.0
        state.pitch = finalPitch
        // The state is stored as a copy, so the previous-frame values are the ones rendered this
        // frame.
        lastRenderedMotionState = state.copy()

        if (!followSuspended) {
            val previousCamera = lastSetCameraCoordinate
            lastSetCameraCoordinate = cameraCoordinate
            if (collectRenderStats) {
                statFrames++
                statClockErrSum += abs(latestKeyframeAtMs - 120.0 - clock.renderClockMs)
                val appliedMeters: Double
                if (previousCamera != null) {
                    val delta = navLocalMeters(previousCamera, cameraCoordinate)
                    appliedMeters = hypot(delta.north, delta.east)
                    // Camera step component perpendicular to the camera heading.
                    val headingRadians = cameraHeadingDegrees * PI / 180
                    // This is the component perpendicular to the camera heading, positive to the
                    // right of it. For example, with the heading north, a 1 m step east gives +1.
                    val lateral = delta.east * cos(headingRadians) - delta.north * sin(headingRadians)
                    val lateralMagnitude = abs(lateral)
                    statCameraLateralStepSum += lateralMagnitude
                    statCameraLateralStepMax = max(statCameraLateralStepMax, lateralMagnitude)
                    if (lateralMagnitude > 0.005 && abs(lastCameraLateralStepMeters) > 0.005 &&
                        lastCameraLateralStepMeters * lateral < 0.0
                    ) statCameraLateralReversals++
                    if (lateralMagnitude > 0.005) lastCameraLateralStepMeters = lateral
                } else {
                    appliedMeters = 0.0
                }
                statAppliedSum += appliedMeters
                if (appliedMeters < 0.02) statNoopFrames++
                statClockAdvSum += clock.renderClockMs - lastClockMs
                if (clock.renderClockMs - lastClockMs < 1.0) statClockStall++
                lastClockMs = clock.renderClockMs
                // This counts frames where the segment spans more than about 1 m, with longitude
                // taken as a fixed 85,000 m per degree, while the camera moved under 0.5 mm.
                if ((abs(s1.lat - s0.lat) * 111_320.0 > 1.0 || abs(s1.lng - s0.lng) * 85_000.0 > 1.0) &&
                    appliedMeters < 0.0005
                ) statStillWhileMoving++

                if (statFrames >= 300) {
                    renderStats = buildRenderStats()
                }
            }
        }
        return NavFrameOutput(
            renderedVehicle,
            cameraCoordinate,
            cameraHeadingDegrees,
            renderedZoom,
            finalPitch,
            renderedHeading,
            splitAlong,
            sameRouteLateKeyframeContinuity,
            !followSuspended,
            renderStats,
        )
    }
}
