/*
 * Blends the rendered navigation frame into each newly computed render sample, so that a late
 * keyframe, a route-epoch change or a pose-ownership change does not make the map jump. A request
 * waits in pendingRequest until the sample's route epoch and snapped ownership are ready.
 * activateFromRendered then steps bounded integrators one frame from the last rendered sample
 * toward the target and plans finite corrections that start at that activation frame and decay to
 * zero. The plan is stored as the single activeBridge, and on later frames apply samples it by
 * elapsed time and adds the offsets onto the fresh target sample until the effective duration is
 * reached. Both methods mutate the caller's sample in place, and statistics are written only when
 * collectStats is true.
 */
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
 * Owns the one pending request and the one active bridge that the render loop carries from frame
 * to frame. The stats object is exposed so callers can read the counters.
 */
internal class NavContinuityBridgeController(
    val stats: NavContinuityStats = NavContinuityStats(),
    private val collectStats: Boolean = true,
) {
    /**
     * Filled by outside callers and by the moving-target replan in apply. It is consumed and
     * cleared by activateFromRendered, and it is also cleared when follow suspension ends
     * continuity, when a confirmed stop swallows it, or when the target is ready but there is no
     * rendered frame to start from.
     */
    var pendingRequest: NavLateKeyframeBridgeRequest? = null
    /**
     * The correction plan in progress. It holds offsets relative to the target sample rather than
     * absolute poses. activateFromRendered replaces it and reads its epoch, ownership and envelope
     * flags as inherited values. It becomes null once elapsed time reaches the effective duration
     * or when continuity is dropped.
     */
    var activeBridge: NavLateKeyframeContinuityBridge? = null

    /**
     * Drops both the request and the bridge and leaves stats untouched, so counters keep
     * accumulating across clears.
     */
    fun clear() {
        pendingRequest = null
        activeBridge = null
    }

    /**
     * Records how far the output vehicle velocity departs from the target velocity. Below 0.7 m/s
     * target speed, only the creeping frame count and the largest output speed are updated.
     * Otherwise it tracks the min and max of two ratios. One is the speed ratio. The other is the
     * forward ratio, which is the output projected onto the target direction and divided by target
     * speed. Example: target (10, 0) and output (6, 8) give speed ratio 10/10 = 1.0 and forward
     * ratio 6/10 = 0.6, so a sideways swerve shows up in the forward ratio even at matching speed.
     */
    fun recordPoseOwnershipOutputEnvelope(
        targetNorthMetersPerSecond: Double,
        targetEastMetersPerSecond: Double,
        outputNorthMetersPerSecond: Double,
        outputEastMetersPerSecond: Double,
    ) {
        if (!collectStats) return
        val targetSpeed = hypot(targetNorthMetersPerSecond, targetEastMetersPerSecond)
        val outputSpeed = hypot(
            outputNorthMetersPerSecond,
            outputEastMetersPerSecond,
        )
        // This threshold also keeps the divisions below away from a zero or tiny target speed.
        if (targetSpeed < 0.7) {
            stats.poseOwnershipCreepingOutputFrames += 1
            stats.poseOwnershipCreepingOutputSpeedMax = maxOf(
                stats.poseOwnershipCreepingOutputSpeedMax,
                outputSpeed,
            )
            return
        }

        val speedRatio = outputSpeed / targetSpeed
        // Unit vector along the target velocity, used to take the dot product with the output
        // velocity.
        val targetNorth = targetNorthMetersPerSecond / targetSpeed
        val targetEast = targetEastMetersPerSecond / targetSpeed
        val outputForwardRatio = (
            outputNorthMetersPerSecond * targetNorth +
                outputEastMetersPerSecond * targetEast
            ) / targetSpeed
        // Only moving frames feed the ratio extremes, so creeping frames cannot push the ratios
        // toward infinity.
        stats.poseOwnershipMovingOutputFrames += 1
        stats.poseOwnershipOutputSpeedRatioMin = minOf(
            stats.poseOwnershipOutputSpeedRatioMin,
            speedRatio,
        )
        stats.poseOwnershipOutputSpeedRatioMax = maxOf(
            stats.poseOwnershipOutputSpeedRatioMax,
            speedRatio,
        )
        stats.poseOwnershipOutputForwardRatioMin = minOf(
            stats.poseOwnershipOutputForwardRatioMin,
            outputForwardRatio,
        )
        stats.poseOwnershipOutputForwardRatioMax = maxOf(
            stats.poseOwnershipOutputForwardRatioMax,
            outputForwardRatio,
        )
    }

    /**
     * Runs once per render frame on the freshly computed sample and overwrites its pose fields in
     * place. The stages run in order: retained-bridge telemetry, the follow-suspension gate, stop
     * suppression of incidental replans, the moving-target replan check, activation of a ready
     * pending request, and finally advancing and sampling the active bridge. A successful
     * activation returns early, so a brand-new bridge is first advanced on the next call. Each
     * epoch, snapped flag, speed and frame duration is handed through to the readiness and
     * activation helpers.
     */
    fun apply(
        sample: NavMotionRenderSample,
        linkTimestampMs: Double,
        frameDurationMs: Double,
        reportedSpeedMetersPerSecond: Double,
        firstSampleEpoch: Int,
        secondSampleEpoch: Int,
        firstSampleSnapped: Boolean,
        secondSampleSnapped: Boolean,
        followSuspended: Boolean,
        fixedPuckConfigured: Boolean,
        lastRenderedSample: NavMotionRenderSample?,
    ) {
        // Telemetry for a moving pose-ownership bridge whose elapsed time has passed the effective
        // duration seen last frame while its bearing correction would still run longer. The
        // timestamp guard makes this count at most once per new link timestamp.
        if (collectStats) {
            val retainedBridge = activeBridge
            if (
                retainedBridge != null &&
                linkTimestampMs > retainedBridge.lastRetainedTelemetryCheckLinkTimestampMs + 1.0e-6
            ) {
                // Storing the timestamp before the check keeps the recursive re-run below, which
                // reuses the same timestamp, from counting the frame twice.
                retainedBridge.lastRetainedTelemetryCheckLinkTimestampMs = linkTimestampMs
                if (
                    retainedBridge.usesPoseOwnershipEnvelope &&
                    retainedBridge.monotoneStopVehicle == null &&
                    retainedBridge.lastOutputVehicleSpeedMetersPerSecond >= 0.7 &&
                    retainedBridge.vehicleBearingDurationSeconds >
                    retainedBridge.lastEffectiveDurationSeconds + 1.0e-6 &&
                    retainedBridge.elapsedMs + 1.0e-6 >=
                    retainedBridge.lastEffectiveDurationSeconds * 1_000.0
                ) {
                    stats.poseOwnershipMovingVehicleBearingTailRetainedFrames += 1
                }
            }
        }
        // The helper gets the pending and active route epochs. When it says continuity should not
        // be kept, both are discarded and the sample is left exactly as the caller computed it.
        if (
            !navShouldKeepContinuityWhileFollowSuspended(
                followSuspended = followSuspended,
                pendingRouteEpoch = pendingRequest?.requiredRouteEpoch,
                activeBridgeRouteEpoch = activeBridge?.targetRouteEpoch,
            )
        ) {
            pendingRequest = null
            activeBridge = null
            return
        }
        // While follow is suspended, the existing bridge keeps correcting only vehicle position
        // and bearing. The camera, zoom and pitch fields then pass through from the target sample.
        if (followSuspended) {
            activeBridge?.vehicleAndBearingOnly = true
        }

        // A confirmed stop may swallow an incidental replan request.
        val requestBeforeTelemetry = pendingRequest
        val activeBeforeTelemetry = activeBridge
        if (requestBeforeTelemetry != null && activeBeforeTelemetry != null) {
            // Late-keyframe and moving-target requests count as incidental here. Route-epoch and
            // pose-ownership transitions never do, so a stop cannot swallow them.
            val incidentalTrigger = when (requestBeforeTelemetry.trigger) {
                NavContinuityBridgeTrigger.LATE_KEYFRAME,
                NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE -> true
                NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH,
                NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> false
            }
            // The helper sees whether the active bridge is a monotone stop and the sample's
            // vehicle velocity. Dropping the request lets the stop bridge continue untouched
            // further down.
            if (
                navPoseOwnershipMonotoneStopSuppressesIncidentalReplan(
                    activeBeforeTelemetry.monotoneStopVehicle != null,
                    incidentalTrigger,
                    sample.vehicleNorthMetersPerSecond,
                    sample.vehicleEastMetersPerSecond,
                )
            ) {
                pendingRequest = null
            }
        }

        // Replanning is considered only for pose-ownership bridges and only when nothing is
        // already pending, so an outside request is never overwritten.
        val activeForReplan = activeBridge
        if (
            pendingRequest == null &&
            activeForReplan != null &&
            activeForReplan.usesPoseOwnershipEnvelope
        ) {
            // The advance is computed the same way as in the sampling stage below. The helper is
            // told whether the bridge runs against an absolute episode deadline.
            val elapsedAdvanceSeconds = navContinuityBridgeElapsedAdvanceSeconds(
                linkTimestampMs = linkTimestampMs,
                previousLinkTimestampMs = activeForReplan.lastLinkTimestampMs,
                usesAbsolutePoseOwnershipDeadline = activeForReplan.poseOwnershipEpisodeDeadlineMs != null,
            )
            // Predicts where the bridge would be this frame without mutating elapsedMs. Example:
            // elapsedMs 300 with a 0.016 s advance gives 0.316 s, unless the conservative maximum
            // is lower.
            val sampleSeconds = minOf(
                activeForReplan.conservativeMaximumDurationSeconds,
                activeForReplan.elapsedMs / 1_000.0 +
                    elapsedAdvanceSeconds,
            )
            // A monotone stop, when present, takes precedence over the ordinary vehicle
            // correction, matching the sampling order used later.
            val targetState = activeForReplan.monotoneStopVehicle?.sample(sampleSeconds)
                ?: activeForReplan.vehicle.sample(sampleSeconds)
            // The helper compares the sample's target velocity, the correction's offset velocity
            // at the predicted time and the last rendered velocity over the frame advance.
            if (
                navPoseOwnershipActiveCorrectionNeedsReplan(
                    activeUsesMonotoneStop = activeForReplan.monotoneStopVehicle != null,
                    targetNorthMetersPerSecond =
                        sample.vehicleNorthMetersPerSecond,
                    targetEastMetersPerSecond =
                        sample.vehicleEastMetersPerSecond,
                    correctionNorthMetersPerSecond = targetState.velocityX,
                    correctionEastMetersPerSecond = targetState.velocityY,
                    previousOutputNorthMetersPerSecond =
                        lastRenderedSample?.vehicleNorthMetersPerSecond,
                    previousOutputEastMetersPerSecond =
                        lastRenderedSample?.vehicleEastMetersPerSecond,
                    deltaSeconds = elapsedAdvanceSeconds,
                )
            ) {
                // The request copies the active bridge's route epoch and snapped ownership, so the
                // readiness check tests against the same targets the running bridge was built for.
                // No extrapolation is recorded because the request is raised on this frame.
                pendingRequest = NavLateKeyframeBridgeRequest(
                    trigger = NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE,
                    extrapolationMs = 0.0,
                    requiredRouteEpoch = activeForReplan.targetRouteEpoch,
                    requiredSnappedOwnership = activeForReplan.targetSnappedOwnership,
                )
                // Re-run so the replan request activates on this frame.
                apply(
                    sample,
                    linkTimestampMs,
                    frameDurationMs,
                    reportedSpeedMetersPerSecond,
                    firstSampleEpoch,
                    secondSampleEpoch,
                    firstSampleSnapped,
                    secondSampleSnapped,
                    followSuspended,
                    fixedPuckConfigured,
                    lastRenderedSample,
                )
                // The re-run has already written the sample and replaced the bridge, so this call
                // must stop here or it would advance and apply a bridge a second time.
                return
            }
        }

        // The request is read once into a local, so the activation call and the drop below act on
        // the same request.
        val pending = pendingRequest
        if (pending != null) {
            // While the epoch or snapped ownership is not ready, the request is kept and the wait
            // is counted. Control falls through so any active bridge keeps being applied
            // meanwhile.
            if (
                !navContinuityTargetIsReady(
                    pending.requiredRouteEpoch,
                    pending.requiredSnappedOwnership,
                    firstSampleEpoch,
                    secondSampleEpoch,
                    firstSampleSnapped,
                    secondSampleSnapped,
                )
            ) {
                if (collectStats) stats.epochWaitFrames += 1
            } else {
                // Activation starts from the frame actually shown. With no rendered frame the
                // request is dropped, and any existing bridge continues below.
                val rendered = lastRenderedSample
                if (rendered != null) {
                    activateFromRendered(
                        pending = pending,
                        sample = sample,
                        rendered = rendered,
                        linkTimestampMs = linkTimestampMs,
                        frameDurationMs = frameDurationMs,
                        reportedSpeedMetersPerSecond = reportedSpeedMetersPerSecond,
                        followSuspended = followSuspended,
                        fixedPuckConfigured = fixedPuckConfigured,
                    )
                    return
                }
                pendingRequest = null
            }
        }

        // Without a bridge the sample goes out unchanged.
        val active = activeBridge ?: return
        // Keeps the uncorrected target. Every field below is the target value plus the bridge's
        // sampled offset, so the bridge tracks a moving target instead of replaying absolute
        // poses.
        val target = sample.copy()
        val elapsedAdvanceSeconds = navContinuityBridgeElapsedAdvanceSeconds(
            linkTimestampMs = linkTimestampMs,
            previousLinkTimestampMs = active.lastLinkTimestampMs,
            usesAbsolutePoseOwnershipDeadline = active.poseOwnershipEpisodeDeadlineMs != null,
        )
        // Elapsed time is clamped to the conservative maximum. Example: a 1.2 s maximum, elapsedMs
        // 1190 and a 0.02 s advance give min(1200, 1210) = 1200 ms.
        active.lastLinkTimestampMs = linkTimestampMs
        active.elapsedMs = min(
            active.conservativeMaximumDurationSeconds * 1_000.0,
            active.elapsedMs + elapsedAdvanceSeconds * 1_000.0,
        )
        val elapsedSeconds = active.elapsedMs / 1_000.0
        if (collectStats) {
            // The episode start is taken as the deadline minus 4500 ms. Frames after the deadline
            // are counted as drain frames only when the bridge was planned with a continuity
            // drain.
            active.poseOwnershipEpisodeDeadlineMs?.let { deadline ->
                val episodeStart = deadline - 4_500.0
                stats.poseOwnershipEpisodeMaximumElapsedMs = maxOf(
                    stats.poseOwnershipEpisodeMaximumElapsedMs,
                    maxOf(0.0, linkTimestampMs - episodeStart),
                )
                if (
                    active.poseOwnershipRequiresContinuityDrain &&
                    linkTimestampMs > deadline + 1.0e-6
                ) {
                    stats.poseOwnershipContinuityDrainFrames += 1
                    stats.poseOwnershipContinuityDrainMaximumExtensionMs = maxOf(
                        stats.poseOwnershipContinuityDrainMaximumExtensionMs,
                        linkTimestampMs - deadline,
                    )
                }
            }
        }
        // Every channel is sampled at the same elapsed time, so the offsets stay in step with each
        // other.
        val vehicle = active.monotoneStopVehicle?.sample(elapsedSeconds)
            ?: active.vehicle.sample(elapsedSeconds)
        val camera = active.camera.sample(elapsedSeconds)
        val cameraHeading = active.cameraHeading.sample(elapsedSeconds)
        val bearing = active.vehicleBearing.sample(elapsedSeconds)
        val zoom = active.zoom.sample(elapsedSeconds)
        val pitch = active.pitch.sample(elapsedSeconds)

        // The vehicle offset's x is used as north meters and y as east meters, in both position
        // and velocity.
        sample.vehicleCoordinate = navCoordinateFrom(
            start = target.vehicleCoordinate,
            northMeters = vehicle.x,
            eastMeters = vehicle.y,
        )
        sample.vehicleNorthMetersPerSecond =
            target.vehicleNorthMetersPerSecond + vehicle.velocityX
        sample.vehicleEastMetersPerSecond =
            target.vehicleEastMetersPerSecond + vehicle.velocityY
        val outputVehicleSpeedMetersPerSecond = hypot(
            sample.vehicleNorthMetersPerSecond,
            sample.vehicleEastMetersPerSecond,
        )
        // The effective duration depends on the speed just produced, so the completion point can
        // move from frame to frame. It is compared against elapsed time at the end of this method.
        val effectiveDurationSeconds =
            active.effectiveDurationSeconds(outputVehicleSpeedMetersPerSecond)
        // This speed is kept only for the retained-bridge telemetry at the start of the next call.
        if (collectStats) {
            active.lastOutputVehicleSpeedMetersPerSecond =
                outputVehicleSpeedMetersPerSecond
        }
        // Under the pose-ownership envelope, the orientation helper chooses the bearing. It
        // receives the frozen stop bearing, the target's physical speed, the output velocity and
        // the previous rendered bearing, falling back to the offset bearing and rate. Without a
        // rendered frame, the offset bearing stands in as the previous bearing.
        if (active.usesPoseOwnershipEnvelope) {
            val offsetBearing = navNormalizedBearing(
                target.vehicleBearing + bearing.value,
            )
            val normalizedOffsetBearingRate =
                target.vehicleAngularVelocityDegreesPerSecond + bearing.velocity
            val sourceSpeedMetersPerSecond = hypot(
                target.vehicleNorthMetersPerSecond,
                target.vehicleEastMetersPerSecond,
            )
            val poseOwnership = navPoseOwnershipRenderedOrientation(
                frozenStopBearingDegrees =
                    active.monotoneStopFrozenBearing,
                physicalSpeedMetersPerSecond = sourceSpeedMetersPerSecond,
                outputNorthMetersPerSecond = sample.vehicleNorthMetersPerSecond,
                outputEastMetersPerSecond = sample.vehicleEastMetersPerSecond,
                previousBearingDegrees =
                    lastRenderedSample?.vehicleBearing ?: offsetBearing,
                fallbackBearingDegrees = offsetBearing,
                fallbackAngularVelocityDegreesPerSecond = normalizedOffsetBearingRate,
                deltaSeconds = elapsedAdvanceSeconds,
            )
            sample.vehicleBearing = poseOwnership.bearingDegrees
            sample.vehicleAngularVelocityDegreesPerSecond =
                poseOwnership.angularVelocityDegreesPerSecond
        } else {
            // Outside pose ownership, the bearing is the target plus the offset, normalized, and
            // the rate offsets add linearly.
            sample.vehicleBearing = navNormalizedBearing(target.vehicleBearing + bearing.value)
            sample.vehicleAngularVelocityDegreesPerSecond =
                target.vehicleAngularVelocityDegreesPerSecond + bearing.velocity
        }
        // In vehicle-and-bearing-only mode the camera target, camera heading, zoom and pitch keep
        // the target sample's values, even though their corrections were sampled above.
        if (!active.vehicleAndBearingOnly) {
            sample.cameraTargetCoordinate = navCoordinateFrom(
                start = target.cameraTargetCoordinate,
                northMeters = camera.x,
                eastMeters = camera.y,
            )
            sample.cameraNorthMetersPerSecond =
                target.cameraNorthMetersPerSecond + camera.velocityX
            sample.cameraEastMetersPerSecond =
                target.cameraEastMetersPerSecond + camera.velocityY
            if (active.usesPoseOwnershipEnvelope) {
                // Under pose ownership the camera heading follows the output vehicle bearing
                // exactly, so the camera heading correction sampled above is not used in this
                // branch.
                sample.cameraHeading = sample.vehicleBearing
                sample.cameraAngularVelocityDegreesPerSecond =
                    sample.vehicleAngularVelocityDegreesPerSecond
            } else {
                sample.cameraHeading = navNormalizedBearing(target.cameraHeading + cameraHeading.value)
                sample.cameraAngularVelocityDegreesPerSecond =
                    target.cameraAngularVelocityDegreesPerSecond + cameraHeading.velocity
            }
            // Zoom and pitch are added without normalization, unlike the bearings.
            sample.zoom = target.zoom + zoom.value
            sample.zoomVelocityPerSecond = target.zoomVelocityPerSecond + zoom.velocity
            sample.pitch = target.pitch + pitch.value
            sample.pitchVelocityDegreesPerSecond =
                target.pitchVelocityDegreesPerSecond + pitch.velocity
        }

        if (collectStats) {
            // Frames where the stop correction is re-anchoring are counted apart from the output
            // envelope, so their speeds do not skew the envelope ratios.
            if (
                active.monotoneStopVehicle?.isAccuracyReanchor(elapsedSeconds) == true
            ) {
                stats.poseOwnershipStopReanchorFrames += 1
                stats.poseOwnershipStopMaximumReanchorSpeed = maxOf(
                    stats.poseOwnershipStopMaximumReanchorSpeed,
                    outputVehicleSpeedMetersPerSecond,
                )
            } else if (active.usesPoseOwnershipEnvelope) {
                recordPoseOwnershipOutputEnvelope(
                    targetNorthMetersPerSecond = target.vehicleNorthMetersPerSecond,
                    targetEastMetersPerSecond = target.vehicleEastMetersPerSecond,
                    outputNorthMetersPerSecond = sample.vehicleNorthMetersPerSecond,
                    outputEastMetersPerSecond = sample.vehicleEastMetersPerSecond,
                )
            }
        }

        if (collectStats) {
            stats.frames += 1
            stats.maxDurationMs = maxOf(stats.maxDurationMs, active.elapsedMs)
        }
        // Completion test with a 1e-6 ms tolerance. The sample already carries this frame's
        // offsets, so the final frame still shows the last correction before the bridge is
        // released.
        if (active.elapsedMs + 1.0e-6 >= effectiveDurationSeconds * 1_000.0) {
            // Records a moving pose-ownership release that cuts off a longer bearing correction.
            // Example: a 2.0 s bearing correction, a 1.5 s effective duration and 1500 ms elapsed
            // give 500 ms avoided.
            if (
                collectStats &&
                active.usesPoseOwnershipEnvelope &&
                active.monotoneStopVehicle == null &&
                outputVehicleSpeedMetersPerSecond >= 0.7 &&
                active.vehicleBearingDurationSeconds >
                effectiveDurationSeconds + 1.0e-6
            ) {
                stats.poseOwnershipMovingVehicleBearingTailReleaseCount += 1
                stats.poseOwnershipMovingVehicleBearingTailMaxAvoidedMs = maxOf(
                    stats.poseOwnershipMovingVehicleBearingTailMaxAvoidedMs,
                    maxOf(
                        0.0,
                        active.vehicleBearingDurationSeconds -
                            maxOf(
                                effectiveDurationSeconds,
                                active.elapsedMs / 1_000.0,
                            ),
                    ) * 1_000.0,
                )
            }
            if (collectStats) {
                stats.settles += 1
                stats.exactCompletions += 1
            }
            activeBridge = null
            return
        }
        if (collectStats) {
            // Kept for the next call's retained-tail check, which compares against the duration
            // seen on this frame.
            active.lastEffectiveDurationSeconds = effectiveDurationSeconds
        }
        activeBridge = active
    }

    /**
     * Builds a new bridge from the last rendered frame toward the current target and writes the
     * first bridged frame into sample. It first steps bounded integrators from the rendered pose
     * by one clamped frame step to get an activation frame. Then it plans finite corrections whose
     * offsets equal activation minus target and decay to zero, and it collects statistics. The
     * bridge is stored only if the combined visible duration exceeds 1e-6 s. Otherwise the request
     * counts as settled at once.
     */
    private fun activateFromRendered(
        pending: NavLateKeyframeBridgeRequest,
        sample: NavMotionRenderSample,
        rendered: NavMotionRenderSample,
        linkTimestampMs: Double,
        frameDurationMs: Double,
        reportedSpeedMetersPerSecond: Double,
        followSuspended: Boolean,
        fixedPuckConfigured: Boolean,
    ) {
        // The sample is overwritten at the end, so the target is copied before anything else reads
        // it.
        val target = sample.copy()
        val targetVehicleSpeed = hypot(
            target.vehicleNorthMetersPerSecond,
            target.vehicleEastMetersPerSecond,
        )
        // The bridge still active at this point is being replaced. It supplies the inherited
        // epoch, ownership, envelope, deadline and vehicle-only flags.
        val retainedBridge = activeBridge
        val requiredRouteEpoch = navContinuityRouteEpochForReplan(
            requestedRouteEpoch = pending.requiredRouteEpoch,
            activeBridgeRouteEpoch = retainedBridge?.targetRouteEpoch,
        )
        val requiredSnappedOwnership = navContinuitySnappedOwnershipForReplan(
            requestedSnappedOwnership = pending.requiredSnappedOwnership,
            activeBridgeSnappedOwnership =
                retainedBridge?.targetSnappedOwnership,
        )
        // A pose-ownership transition always keeps the envelope. Every other trigger inherits it
        // from the retained bridge, or gets false when no bridge is active.
        val preserveExistingEnvelope = when (pending.trigger) {
            NavContinuityBridgeTrigger.LATE_KEYFRAME,
            NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE,
            NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH ->
                retainedBridge?.usesPoseOwnershipEnvelope ?: false
            NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> true
        }
        // The decision covers three things: whether the envelope applies, whether a new ownership
        // episode starts, and whether a confirmed stop begins. It is based on the trigger, the
        // inherited envelope flag, the reported speed and the target trajectory speed.
        val envelopeDecision = navContinuityStopEnvelopeDecision(
            triggerIsLateKeyframe =
                pending.trigger == NavContinuityBridgeTrigger.LATE_KEYFRAME,
            inheritedUsesPoseOwnershipEnvelope = preserveExistingEnvelope,
            reportedSpeedMetersPerSecond = reportedSpeedMetersPerSecond,
            trajectorySpeedMetersPerSecond = targetVehicleSpeed,
        )
        val usesPoseOwnershipEnvelope =
            envelopeDecision.usesPoseOwnershipEnvelope
        // A preserved route epoch always uses the lateral envelope. Late-keyframe and
        // moving-target triggers inherit it, and a pose-ownership transition asks the helper with
        // the route-epoch trigger set to false.
        val usesRouteEpochLateralEnvelope = when (pending.trigger) {
            NavContinuityBridgeTrigger.LATE_KEYFRAME,
            NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE ->
                retainedBridge?.usesRouteEpochLateralEnvelope ?: false
            NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH -> true
            NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION ->
                navContinuityUsesRouteEpochLateralEnvelope(
                    triggerIsPreservedRouteEpoch = false,
                    activeBridgeUsesRouteEpochLateralEnvelope =
                        retainedBridge?.usesRouteEpochLateralEnvelope ?: false,
                )
        }
        // A deadline exists only under the pose-ownership envelope. Route-epoch and pose-ownership
        // triggers always start a new episode, while the other two follow the envelope decision.
        val poseOwnershipEpisodeDeadlineMs =
            if (usesPoseOwnershipEnvelope) {
                navPoseOwnershipEpisodeDeadlineMs(
                    activeDeadlineMs = retainedBridge?.poseOwnershipEpisodeDeadlineMs,
                    nowMs = linkTimestampMs,
                    startsNewOwnershipEpisode = when (pending.trigger) {
                        NavContinuityBridgeTrigger.LATE_KEYFRAME,
                        NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE ->
                            envelopeDecision.startsNewOwnershipEpisode
                        NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH,
                        NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> true
                    },
                )
            } else {
                null
            }
        // This value is null when there is no deadline. It is passed below as the maximum decay
        // time of every correction and as the stop's maximum duration.
        val poseOwnershipEpisodeRemainingSeconds =
            navPoseOwnershipEpisodeRemainingSeconds(
                deadlineMs = poseOwnershipEpisodeDeadlineMs,
                nowMs = linkTimestampMs,
            )
        if (collectStats && poseOwnershipEpisodeDeadlineMs != null) {
            // Same 4500 ms episode start as in apply, so both stages measure episode age alike.
            val episodeStart = poseOwnershipEpisodeDeadlineMs - 4_500.0
            stats.poseOwnershipEpisodeMaximumElapsedMs = maxOf(
                stats.poseOwnershipEpisodeMaximumElapsedMs,
                maxOf(0.0, linkTimestampMs - episodeStart),
            )
        }
        // Combines the current follow suspension with the retained bridge's vehicle-only flag.
        val vehicleAndBearingOnly = navContinuityUsesVehicleAndBearingOnly(
            followSuspended,
            retainedBridge?.vehicleAndBearingOnly ?: false,
        )
        // The integration step is the frame duration clamped to [0.001, 0.05] s. Example: 16.7 ms
        // gives 0.0167 s, 0 ms gives 0.001 s and 100 ms gives 0.05 s.
        val stepSeconds = min(
            0.05,
            max(1.0e-3, frameDurationMs / 1_000.0),
        )
        // Starts as the rendered frame. Each pose and velocity field is replaced below, so the
        // activation continues from what was on screen.
        val activationFrame = rendered.copy()
        // The gap from the rendered vehicle to the target, in local north and east meters.
        val vehicleError = navLocalMeters(
            start = rendered.vehicleCoordinate,
            end = target.vehicleCoordinate,
        )
        // The integrator works in offsets from the rendered position, starting at zero with the
        // rendered velocity.
        val vehicleActivation = NavBoundedVectorActivationIntegrator(
            x = 0.0,
            y = 0.0,
            velocityX = rendered.vehicleNorthMetersPerSecond,
            velocityY = rendered.vehicleEastMetersPerSecond,
        )
        var vehicleLimits = NavLimitFlags(false, false)
        // On a confirmed stop there is no integration step. The activation keeps the rendered
        // position (offset zero) and velocity, and the limit flags stay false.
        val vehicleBridgeResult = if (envelopeDecision.startsConfirmedStop) {
            NavVectorBearingRateLimitResult(
                northMetersPerSecond = vehicleActivation.velocityX,
                eastMetersPerSecond = vehicleActivation.velocityY,
                wasLimited = false,
            )
        } else {
            // Moves one step toward the target error and velocity. The last bound is never below
            // the rendered speed, so a fast rendered frame is not capped under its own speed.
            vehicleLimits = vehicleActivation.step(
                vehicleError.north,
                vehicleError.east,
                target.vehicleNorthMetersPerSecond,
                target.vehicleEastMetersPerSecond,
                stepSeconds,
                0.7,
                20.0,
                max(
                    70.0,
                    hypot(rendered.vehicleNorthMetersPerSecond, rendered.vehicleEastMetersPerSecond),
                ),
            )
            // The proposed velocity goes through the bearing-rate limiter relative to the rendered
            // velocity. Its result replaces the integrator state only in the pose-ownership branch
            // below.
            navBearingRateLimitedVelocity(
                previousNorthMetersPerSecond = rendered.vehicleNorthMetersPerSecond,
                previousEastMetersPerSecond = rendered.vehicleEastMetersPerSecond,
                proposedNorthMetersPerSecond = vehicleActivation.velocityX,
                proposedEastMetersPerSecond = vehicleActivation.velocityY,
                deltaSeconds = stepSeconds,
            )
        }
        // Re-integrates the position with the trapezoid of rendered and limited velocity over one
        // step. Example: 10 m/s rendered and 12 m/s limited north over 0.02 s give (10 + 12) × 0.5
        // × 0.02 = 0.22 m.
        if (usesPoseOwnershipEnvelope && vehicleBridgeResult.wasLimited) {
            vehicleActivation.x = (
                rendered.vehicleNorthMetersPerSecond +
                    vehicleBridgeResult.northMetersPerSecond
                ) * 0.5 * stepSeconds
            vehicleActivation.y = (
                rendered.vehicleEastMetersPerSecond +
                    vehicleBridgeResult.eastMetersPerSecond
                ) * 0.5 * stepSeconds
            vehicleActivation.velocityX = vehicleBridgeResult.northMetersPerSecond
            vehicleActivation.velocityY = vehicleBridgeResult.eastMetersPerSecond
        }
        activationFrame.vehicleCoordinate = navCoordinateFrom(
            start = rendered.vehicleCoordinate,
            northMeters = vehicleActivation.x,
            eastMeters = vehicleActivation.y,
        )
        activationFrame.vehicleNorthMetersPerSecond = vehicleActivation.velocityX
        activationFrame.vehicleEastMetersPerSecond = vehicleActivation.velocityY

        // The camera target is integrated only when neither a fixed puck nor vehicle-only mode
        // applies. Otherwise it is taken straight from the target, so its incoming error below is
        // zero.
        val streamsCameraTarget = !fixedPuckConfigured && !vehicleAndBearingOnly
        var cameraLimits = NavLimitFlags(false, false)
        if (streamsCameraTarget) {
            val error = navLocalMeters(
                start = rendered.cameraTargetCoordinate,
                end = target.cameraTargetCoordinate,
            )
            // Same scheme as the vehicle, with wider bounds and no bearing-rate limiter.
            val cameraActivation = NavBoundedVectorActivationIntegrator(
                x = 0.0,
                y = 0.0,
                velocityX = rendered.cameraNorthMetersPerSecond,
                velocityY = rendered.cameraEastMetersPerSecond,
            )
            cameraLimits = cameraActivation.step(
                error.north,
                error.east,
                target.cameraNorthMetersPerSecond,
                target.cameraEastMetersPerSecond,
                stepSeconds,
                0.65,
                60.0,
                max(
                    120.0,
                    hypot(rendered.cameraNorthMetersPerSecond, rendered.cameraEastMetersPerSecond),
                ),
            )
            activationFrame.cameraTargetCoordinate = navCoordinateFrom(
                start = rendered.cameraTargetCoordinate,
                northMeters = cameraActivation.x,
                eastMeters = cameraActivation.y,
            )
            activationFrame.cameraNorthMetersPerSecond = cameraActivation.velocityX
            activationFrame.cameraEastMetersPerSecond = cameraActivation.velocityY
        } else {
            activationFrame.cameraTargetCoordinate = target.cameraTargetCoordinate
            activationFrame.cameraNorthMetersPerSecond = target.cameraNorthMetersPerSecond
            activationFrame.cameraEastMetersPerSecond = target.cameraEastMetersPerSecond
        }
        val cameraHeadingActivation = NavBoundedScalarActivationIntegrator(
            rendered.cameraHeading,
            rendered.cameraAngularVelocityDegreesPerSecond,
        )
        // Aims at the rendered heading plus the shortest delta, so the turn crosses north the
        // short way. Example: rendered 350 and target 10 give a goal of 370, normalized to 10
        // afterwards.
        var cameraHeadingLimits = cameraHeadingActivation.step(
            rendered.cameraHeading +
                navShortestBearingDelta(rendered.cameraHeading, target.cameraHeading),
            target.cameraAngularVelocityDegreesPerSecond,
            stepSeconds,
            0.55,
            360.0,
            max(90.0, abs(rendered.cameraAngularVelocityDegreesPerSecond)),
        )
        activationFrame.cameraHeading = navNormalizedBearing(cameraHeadingActivation.value)
        activationFrame.cameraAngularVelocityDegreesPerSecond = cameraHeadingActivation.velocity
        val vehicleHeadingActivation = NavBoundedScalarActivationIntegrator(
            rendered.vehicleBearing,
            rendered.vehicleAngularVelocityDegreesPerSecond,
        )
        // Same unwrapping for the vehicle bearing, with tighter gains and wider rate bounds than
        // the camera heading.
        val vehicleHeadingLimits = vehicleHeadingActivation.step(
            rendered.vehicleBearing +
                navShortestBearingDelta(rendered.vehicleBearing, target.vehicleBearing),
            target.vehicleAngularVelocityDegreesPerSecond,
            stepSeconds,
            0.45,
            720.0,
            max(240.0, abs(rendered.vehicleAngularVelocityDegreesPerSecond)),
        )
        activationFrame.vehicleBearing = navNormalizedBearing(vehicleHeadingActivation.value)
        activationFrame.vehicleAngularVelocityDegreesPerSecond = vehicleHeadingActivation.velocity
        val zoomActivation = NavBoundedScalarActivationIntegrator(
            rendered.zoom,
            rendered.zoomVelocityPerSecond,
        )
        // Zoom and pitch step straight toward the target values, with no wrap handling.
        var zoomLimits = zoomActivation.step(
            target.zoom,
            target.zoomVelocityPerSecond,
            stepSeconds,
            0.65,
            8.0,
            max(2.0, abs(rendered.zoomVelocityPerSecond)),
        )
        activationFrame.zoom = zoomActivation.value
        activationFrame.zoomVelocityPerSecond = zoomActivation.velocity
        val pitchActivation = NavBoundedScalarActivationIntegrator(
            rendered.pitch,
            rendered.pitchVelocityDegreesPerSecond,
        )
        var pitchLimits = pitchActivation.step(
            target.pitch,
            target.pitchVelocityDegreesPerSecond,
            stepSeconds,
            0.65,
            360.0,
            max(90.0, abs(rendered.pitchVelocityDegreesPerSecond)),
        )
        activationFrame.pitch = pitchActivation.value
        activationFrame.pitchVelocityDegreesPerSecond = pitchActivation.velocity
        // In vehicle-only mode, all camera, zoom and pitch values are reset to the target, which
        // zeroes their corrections. Their limit flags are cleared so the integration steps taken
        // above do not reach the stats.
        if (vehicleAndBearingOnly) {
            activationFrame.cameraTargetCoordinate = target.cameraTargetCoordinate
            activationFrame.cameraNorthMetersPerSecond = target.cameraNorthMetersPerSecond
            activationFrame.cameraEastMetersPerSecond = target.cameraEastMetersPerSecond
            activationFrame.cameraHeading = target.cameraHeading
            activationFrame.cameraAngularVelocityDegreesPerSecond =
                target.cameraAngularVelocityDegreesPerSecond
            activationFrame.zoom = target.zoom
            activationFrame.zoomVelocityPerSecond = target.zoomVelocityPerSecond
            activationFrame.pitch = target.pitch
            activationFrame.pitchVelocityDegreesPerSecond = target.pitchVelocityDegreesPerSecond
            cameraHeadingLimits = NavLimitFlags(false, false)
            zoomLimits = NavLimitFlags(false, false)
            pitchLimits = NavLimitFlags(false, false)
        }

        // A confirmed stop freezes the bearing at the rendered vehicle bearing with zero rate. The
        // camera heading matches it unless the mode is vehicle-only.
        if (envelopeDecision.startsConfirmedStop) {
            activationFrame.vehicleBearing = rendered.vehicleBearing
            activationFrame.vehicleAngularVelocityDegreesPerSecond = 0.0
            if (!vehicleAndBearingOnly) {
                activationFrame.cameraHeading = rendered.vehicleBearing
                activationFrame.cameraAngularVelocityDegreesPerSecond = 0.0
            }
        } else if (
            usesPoseOwnershipEnvelope &&
            hypot(
                activationFrame.vehicleNorthMetersPerSecond,
                activationFrame.vehicleEastMetersPerSecond,
            ) >= 0.7
        ) {
            // A moving pose-ownership activation points the bearing along its own velocity, with
            // atan2(east, north) in degrees. Example: north 0 and east 5 give 90. The rate is the
            // shortest delta from the rendered bearing over one step: 80 to 90 in 0.02 s gives 500
            // degrees per second.
            val rendererBearing = navNormalizedBearing(
                atan2(
                    activationFrame.vehicleEastMetersPerSecond,
                    activationFrame.vehicleNorthMetersPerSecond,
                ) * 180.0 / PI,
            )
            val rendererBearingRate = navShortestBearingDelta(
                rendered.vehicleBearing,
                rendererBearing,
            ) / stepSeconds
            activationFrame.vehicleBearing = rendererBearing
            activationFrame.vehicleAngularVelocityDegreesPerSecond = rendererBearingRate
            if (!vehicleAndBearingOnly) {
                activationFrame.cameraHeading = rendererBearing
                activationFrame.cameraAngularVelocityDegreesPerSecond = rendererBearingRate
            }
        }

        // The incoming error is measured from the target to the activation frame. It is the offset
        // the bridge starts with and decays to zero, so the first sampled frame reproduces the
        // activation frame.
        val vehicleIncomingError = navLocalMeters(
            start = sample.vehicleCoordinate,
            end = activationFrame.vehicleCoordinate,
        )
        val vehicleIncomingVelocityNorth =
            activationFrame.vehicleNorthMetersPerSecond -
                sample.vehicleNorthMetersPerSecond
        val vehicleIncomingVelocityEast =
            activationFrame.vehicleEastMetersPerSecond -
                sample.vehicleEastMetersPerSecond
        // Built only on a confirmed stop. With no deadline, the maximum duration passed in is 0.0.
        val monotoneStopVehicle = if (envelopeDecision.startsConfirmedStop) {
            NavPoseOwnershipMonotoneStopCorrection(
                vehicleIncomingError.north,
                vehicleIncomingError.east,
                vehicleIncomingVelocityNorth,
                vehicleIncomingVelocityEast,
                maximumDurationSeconds = poseOwnershipEpisodeRemainingSeconds ?: 0.0,
                preserveContinuityWhenMaximumDurationInfeasible = usesPoseOwnershipEnvelope,
            )
        } else {
            null
        }
        val targetForwardNorth: Double
        val targetForwardEast: Double
        // The forward axis for the correction is the target velocity when speed exceeds 0.01 m/s.
        // Otherwise it is the unit vector of the sample bearing. Example: a bearing of 90 gives
        // (cos, sin) ≈ (0, 1), pointing east.
        if (targetVehicleSpeed > 0.01) {
            targetForwardNorth = sample.vehicleNorthMetersPerSecond
            targetForwardEast = sample.vehicleEastMetersPerSecond
        } else {
            val headingRadians = sample.vehicleBearing * PI / 180.0
            targetForwardNorth = cos(headingRadians)
            targetForwardEast = sin(headingRadians)
        }
        // The absolute deadline uses the remaining episode time only when the pose-ownership
        // envelope is on and a deadline exists. Otherwise it is 4.5 s.
        val vehicleCorrection = NavFiniteVectorCorrection(
            vehicleIncomingError.north,
            vehicleIncomingError.east,
            vehicleIncomingVelocityNorth,
            vehicleIncomingVelocityEast,
            0.45,
            20.0,
            28.0,
            targetForwardNorth,
            targetForwardEast,
            targetVehicleSpeed,
            maximumLateralCorrectionSpeed = if (usesRouteEpochLateralEnvelope) 1.25 else null,
            maximumLateralDecaySeconds = 4.5,
            minimumOutputForwardSpeedFactor = if (usesPoseOwnershipEnvelope) 0.6 else null,
            maximumOutputForwardSpeedFactor = if (usesPoseOwnershipEnvelope) 1.8 else null,
            maximumOutputForwardDecaySeconds =
                if (usesPoseOwnershipEnvelope && poseOwnershipEpisodeRemainingSeconds != null) {
                    poseOwnershipEpisodeRemainingSeconds
                } else {
                    4.5
                },
            maximumOutputBearingSpeedDegreesPerSecond = if (usesPoseOwnershipEnvelope) {
                // The output bearing speed is capped only under the pose-ownership envelope.
                60.0
            } else {
                null
            },
            maximumDecaySeconds = poseOwnershipEpisodeRemainingSeconds,
            preserveContinuityWhenMaximumDurationInfeasible = usesPoseOwnershipEnvelope,
        )
        val cameraIncomingError = navLocalMeters(
            start = sample.cameraTargetCoordinate,
            end = activationFrame.cameraTargetCoordinate,
        )
        // When the camera target is not streamed, the error, the incoming velocity and the fifth
        // argument are all forced to zero for the camera correction.
        val cameraErrorNorth = if (streamsCameraTarget) cameraIncomingError.north else 0.0
        val cameraErrorEast = if (streamsCameraTarget) cameraIncomingError.east else 0.0
        val cameraCorrection = NavFiniteVectorCorrection(
            cameraErrorNorth,
            cameraErrorEast,
            if (streamsCameraTarget) {
                activationFrame.cameraNorthMetersPerSecond - sample.cameraNorthMetersPerSecond
            } else {
                0.0
            },
            if (streamsCameraTarget) {
                activationFrame.cameraEastMetersPerSecond - sample.cameraEastMetersPerSecond
            } else {
                0.0
            },
            if (streamsCameraTarget) 0.45 else 0.0,
            60.0,
            80.0,
            sample.cameraNorthMetersPerSecond,
            sample.cameraEastMetersPerSecond,
            hypot(sample.cameraNorthMetersPerSecond, sample.cameraEastMetersPerSecond),
            maximumDecaySeconds = poseOwnershipEpisodeRemainingSeconds,
            preserveContinuityWhenMaximumDurationInfeasible = usesPoseOwnershipEnvelope,
        )
        // Vehicle-correction flags are counted only without a stop, because apply samples the
        // monotone stop first and this correction then never reaches the output.
        if (collectStats) {
            if (
                monotoneStopVehicle == null &&
                vehicleCorrection.directionalProtectionWasCapped
            ) {
                stats.directionalProtectionCaps += 1
            }
            if (cameraCorrection.directionalProtectionWasCapped) {
                stats.directionalProtectionCaps += 1
            }
            if (cameraCorrection.finiteDecayWasCapped) {
                stats.finiteDecayYields += 1
                if (usesPoseOwnershipEnvelope) {
                    stats.poseOwnershipEpisodeDeadlineYields += 1
                }
            }
            if (monotoneStopVehicle == null && vehicleCorrection.lateralProtectionWasCapped) {
                stats.lateralEnvelopeYields += 1
            }
            if (
                monotoneStopVehicle == null &&
                vehicleCorrection.forwardOutputProtectionWasCapped
            ) {
                stats.forwardEnvelopeYields += 1
            }
            if (monotoneStopVehicle == null && vehicleCorrection.bearingProtectionWasCapped) {
                stats.bearingEnvelopeYields += 1
            }
            // The bearing-rate limiter's intervention counts as a bearing envelope yield only when
            // its result was actually applied above.
            if (usesPoseOwnershipEnvelope && vehicleBridgeResult.wasLimited) {
                stats.bearingEnvelopeYields += 1
            }
            if (monotoneStopVehicle == null && vehicleCorrection.finiteDecayWasCapped) {
                stats.finiteDecayYields += 1
                if (usesPoseOwnershipEnvelope) {
                    stats.poseOwnershipEpisodeDeadlineYields += 1
                }
            }
            // Stop statistics: the largest extra travel, plus yields when the re-anchor speed or
            // the finite duration had to be capped.
            monotoneStopVehicle?.let {
                stats.poseOwnershipStopActivations += 1
                stats.poseOwnershipStopMaximumExtraTravelMeters = maxOf(
                    stats.poseOwnershipStopMaximumExtraTravelMeters,
                    it.maximumExtraTravelMeters,
                )
                if (it.reanchorSpeedWasCapped) {
                    stats.poseOwnershipStopReanchorSpeedYields += 1
                }
                if (it.finiteDurationWasCapped) {
                    stats.poseOwnershipEpisodeDeadlineYields += 1
                }
            }
        }
        // Under pose ownership the camera heading correction is all zero, because apply slaves the
        // camera heading to the vehicle bearing.
        val cameraHeadingCorrection = if (usesPoseOwnershipEnvelope) {
            NavFiniteScalarCorrection(0.0, 0.0, 0.0, 360.0, 120.0)
        } else {
            NavFiniteScalarCorrection(
                navShortestBearingDelta(sample.cameraHeading, activationFrame.cameraHeading),
                activationFrame.cameraAngularVelocityDegreesPerSecond -
                    sample.cameraAngularVelocityDegreesPerSecond,
                0.4,
                360.0,
                120.0,
                sample.cameraAngularVelocityDegreesPerSecond,
                maximumDecaySeconds = poseOwnershipEpisodeRemainingSeconds,
            )
        }
        // Counted only outside pose ownership, since the zero correction above does not report a
        // real cap.
        if (collectStats && !usesPoseOwnershipEnvelope && cameraHeadingCorrection.finiteDecayWasCapped) {
            stats.finiteDecayYields += 1
        }
        // A stop gets a zero bearing correction, because apply draws the stop's bearing from the
        // frozen bearing instead. Otherwise the correction is planned with pose-ownership limits
        // when that envelope is on.
        val vehicleHeadingCorrection = if (monotoneStopVehicle != null) {
            NavFiniteScalarCorrection(0.0, 0.0, 0.0, 720.0, 240.0)
        } else {
            NavFiniteScalarCorrection(
                navShortestBearingDelta(
                    sample.vehicleBearing,
                    activationFrame.vehicleBearing,
                ),
                activationFrame.vehicleAngularVelocityDegreesPerSecond -
                    sample.vehicleAngularVelocityDegreesPerSecond,
                0.35,
                720.0,
                if (usesPoseOwnershipEnvelope) 70.0 else 240.0,
                sample.vehicleAngularVelocityDegreesPerSecond,
                if (usesPoseOwnershipEnvelope) 75.0 else null,
                poseOwnershipEpisodeRemainingSeconds,
                usesPoseOwnershipEnvelope,
            )
        }
        if (
            collectStats &&
            monotoneStopVehicle == null &&
            vehicleHeadingCorrection.finiteDecayWasCapped
        ) {
            stats.finiteDecayYields += 1
            if (usesPoseOwnershipEnvelope) {
                stats.poseOwnershipEpisodeDeadlineYields += 1
            }
        }
        // Zoom and pitch decay linearly from the activation frame to the target, under the same
        // remaining-episode limit.
        val zoomCorrection = NavFiniteScalarCorrection(
            activationFrame.zoom - sample.zoom,
            activationFrame.zoomVelocityPerSecond -
                sample.zoomVelocityPerSecond,
            0.4,
            8.0,
            3.0,
            maximumDecaySeconds = poseOwnershipEpisodeRemainingSeconds,
            preserveContinuityWhenMaximumDurationInfeasible = usesPoseOwnershipEnvelope,
        )
        val pitchCorrection = NavFiniteScalarCorrection(
            activationFrame.pitch - sample.pitch,
            activationFrame.pitchVelocityDegreesPerSecond -
                sample.pitchVelocityDegreesPerSecond,
            0.4,
            360.0,
            120.0,
            maximumDecaySeconds = poseOwnershipEpisodeRemainingSeconds,
            preserveContinuityWhenMaximumDurationInfeasible = usesPoseOwnershipEnvelope,
        )
        if (collectStats && zoomCorrection.finiteDecayWasCapped) {
            stats.finiteDecayYields += 1
            if (usesPoseOwnershipEnvelope) {
                stats.poseOwnershipEpisodeDeadlineYields += 1
            }
        }
        if (collectStats && pitchCorrection.finiteDecayWasCapped) {
            stats.finiteDecayYields += 1
            if (usesPoseOwnershipEnvelope) {
                stats.poseOwnershipEpisodeDeadlineYields += 1
            }
        }
        // A stop's own duration replaces the vehicle correction's duration as the vehicle part of
        // the plan.
        val rawVehicleBridgeSeconds = monotoneStopVehicle?.durationSeconds
            ?: vehicleCorrection.totalDurationSeconds
        val visibleCameraHeadingBridgeSeconds = navContinuityVisibleCameraHeadingDurationSeconds(
            correctionDurationSeconds = cameraHeadingCorrection.totalDurationSeconds,
            usesPoseOwnershipEnvelope = usesPoseOwnershipEnvelope,
        )
        val visibleVehicleBearingBridgeSeconds = vehicleHeadingCorrection
            .totalDurationSeconds
        // Output speed at activation. It feeds the visible duration and, with stats on, the
        // bridge's retained-tail telemetry.
        val outputVehicleSpeedMetersPerSecond = hypot(
            activationFrame.vehicleNorthMetersPerSecond,
            activationFrame.vehicleEastMetersPerSecond,
        )
        // The helper combines every channel's duration into the single length used for completion
        // here and the value stored for the first effective-duration check.
        val correctionDuration = navContinuityVisibleCorrectionTotalDurationSeconds(
            vehicleDurationSeconds = rawVehicleBridgeSeconds,
            cameraDurationSeconds = cameraCorrection.totalDurationSeconds,
            cameraHeadingDurationSeconds = cameraHeadingCorrection.totalDurationSeconds,
            vehicleBearingDurationSeconds = visibleVehicleBearingBridgeSeconds,
            zoomDurationSeconds = zoomCorrection.totalDurationSeconds,
            pitchDurationSeconds = pitchCorrection.totalDurationSeconds,
            usesPoseOwnershipEnvelope = usesPoseOwnershipEnvelope,
            activeUsesMonotoneStop = monotoneStopVehicle != null,
            outputVehicleSpeedMetersPerSecond = outputVehicleSpeedMetersPerSecond,
            vehicleAndBearingOnly = vehicleAndBearingOnly,
        )
        // The drain check recomputes the natural duration with output speed 0.0 and asks how far
        // it overruns the deadline. It runs only with stats on, so without stats the bridge never
        // carries the drain flag and apply never counts drain frames.
        var poseOwnershipContinuityDrainWasApplied = false
        if (collectStats) {
            val poseOwnershipDeadlineYieldMs = navPoseOwnershipDeadlineYieldMs(
                deadlineMs = poseOwnershipEpisodeDeadlineMs,
                planStartMs = linkTimestampMs,
                naturalDurationSeconds = navContinuityVisibleCorrectionTotalDurationSeconds(
                    vehicleDurationSeconds = rawVehicleBridgeSeconds,
                    cameraDurationSeconds = cameraCorrection.totalDurationSeconds,
                    cameraHeadingDurationSeconds = cameraHeadingCorrection.totalDurationSeconds,
                    vehicleBearingDurationSeconds = visibleVehicleBearingBridgeSeconds,
                    zoomDurationSeconds = zoomCorrection.totalDurationSeconds,
                    pitchDurationSeconds = pitchCorrection.totalDurationSeconds,
                    usesPoseOwnershipEnvelope = usesPoseOwnershipEnvelope,
                    activeUsesMonotoneStop = monotoneStopVehicle != null,
                    outputVehicleSpeedMetersPerSecond = 0.0,
                    vehicleAndBearingOnly = vehicleAndBearingOnly,
                ),
            )
            poseOwnershipContinuityDrainWasApplied =
                usesPoseOwnershipEnvelope &&
                    poseOwnershipDeadlineYieldMs > 1.0e-6
            if (poseOwnershipContinuityDrainWasApplied) {
                stats.poseOwnershipContinuityDrainActivations += 1
            }
        }
        // Cleared before the bridge is replaced, so the request cannot be activated twice.
        pendingRequest = null
        if (collectStats) {
            // activeBridge still holds the previous bridge at this point, so a non-null value
            // means the new bridge replaces one mid-flight.
            if (activeBridge != null) stats.reactivations += 1
            stats.activations += 1
            stats.maxTriggerExtrapolationMs = maxOf(
                stats.maxTriggerExtrapolationMs,
                pending.extrapolationMs,
            )
            when (pending.trigger) {
                NavContinuityBridgeTrigger.LATE_KEYFRAME -> stats.lateKeyframeTriggers += 1
                NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH -> stats.routeEpochTriggers += 1
                NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> {
                    stats.poseOwnershipTriggers += 1
                }
                NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE -> {
                    stats.movingTargetReplans += 1
                }
            }
        }
        if (
            collectStats &&
            hypot(
                rendered.vehicleNorthMetersPerSecond,
                rendered.vehicleEastMetersPerSecond,
            ) < 0.1
        ) {
            stats.nearZeroVelocityActivations += 1
        }
        if (collectStats) {
            stats.maxCorrectionMeters = maxOf(
                stats.maxCorrectionMeters,
                maxOf(
                    hypot(vehicleIncomingError.north, vehicleIncomingError.east),
                    if (streamsCameraTarget) hypot(cameraErrorNorth, cameraErrorEast) else 0.0,
                ),
            )
            stats.maxHeadingCorrectionDegrees = maxOf(
                stats.maxHeadingCorrectionDegrees,
                maxOf(
                    abs(navShortestBearingDelta(sample.cameraHeading, activationFrame.cameraHeading)),
                    abs(navShortestBearingDelta(sample.vehicleBearing, activationFrame.vehicleBearing)),
                ),
            )
            stats.maxPlannedDurationMs = maxOf(
                stats.maxPlannedDurationMs,
                correctionDuration * 1_000.0,
            )
            stats.maxVehicleDurationMs = maxOf(
                stats.maxVehicleDurationMs,
                rawVehicleBridgeSeconds * 1_000.0,
            )
            stats.maxCameraDurationMs = maxOf(
                stats.maxCameraDurationMs,
                cameraCorrection.totalDurationSeconds * 1_000.0,
            )
            stats.maxCameraHeadingDurationMs = maxOf(
                stats.maxCameraHeadingDurationMs,
                cameraHeadingCorrection.totalDurationSeconds * 1_000.0,
            )
            stats.maxVehicleBearingDurationMs = maxOf(
                stats.maxVehicleBearingDurationMs,
                vehicleHeadingCorrection.totalDurationSeconds * 1_000.0,
            )
            stats.maxZoomDurationMs = maxOf(
                stats.maxZoomDurationMs,
                zoomCorrection.totalDurationSeconds * 1_000.0,
            )
            stats.maxPitchDurationMs = maxOf(
                stats.maxPitchDurationMs,
                pitchCorrection.totalDurationSeconds * 1_000.0,
            )
        }
        if (collectStats) {
            val accelerationLimited =
                vehicleLimits.accelerationLimited ||
                    cameraLimits.accelerationLimited ||
                    cameraHeadingLimits.accelerationLimited ||
                    vehicleHeadingLimits.accelerationLimited ||
                    zoomLimits.accelerationLimited ||
                    pitchLimits.accelerationLimited
            val speedLimited =
                vehicleLimits.speedLimited ||
                    cameraLimits.speedLimited ||
                    cameraHeadingLimits.speedLimited ||
                    vehicleHeadingLimits.speedLimited ||
                    zoomLimits.speedLimited ||
                    pitchLimits.speedLimited
            // The activation frame counts as a frame, just like frames sampled in apply.
            stats.frames += 1
            if (accelerationLimited) stats.accelerationLimitedFrames += 1
            if (speedLimited) stats.speedLimitedFrames += 1
        }

        if (collectStats && usesPoseOwnershipEnvelope) {
            // The sample still holds the target here, because it is overwritten only afterwards.
            // This compares the activation output against the true target velocity.
            recordPoseOwnershipOutputEnvelope(
                targetNorthMetersPerSecond = sample.vehicleNorthMetersPerSecond,
                targetEastMetersPerSecond = sample.vehicleEastMetersPerSecond,
                outputNorthMetersPerSecond =
                    activationFrame.vehicleNorthMetersPerSecond,
                outputEastMetersPerSecond =
                    activationFrame.vehicleEastMetersPerSecond,
            )
        }

        // Publishes the activation frame. This has to follow every read of the target above, since
        // sample and target share fields from here on.
        sample.vehicleCoordinate = activationFrame.vehicleCoordinate
        sample.vehicleNorthMetersPerSecond = activationFrame.vehicleNorthMetersPerSecond
        sample.vehicleEastMetersPerSecond = activationFrame.vehicleEastMetersPerSecond
        sample.cameraTargetCoordinate = activationFrame.cameraTargetCoordinate
        sample.cameraNorthMetersPerSecond = activationFrame.cameraNorthMetersPerSecond
        sample.cameraEastMetersPerSecond = activationFrame.cameraEastMetersPerSecond
        sample.cameraHeading = activationFrame.cameraHeading
        sample.cameraAngularVelocityDegreesPerSecond =
            activationFrame.cameraAngularVelocityDegreesPerSecond
        sample.vehicleBearing = activationFrame.vehicleBearing
        sample.vehicleAngularVelocityDegreesPerSecond =
            activationFrame.vehicleAngularVelocityDegreesPerSecond
        sample.zoom = activationFrame.zoom
        sample.zoomVelocityPerSecond = activationFrame.zoomVelocityPerSecond
        sample.pitch = activationFrame.pitch
        sample.pitchVelocityDegreesPerSecond = activationFrame.pitchVelocityDegreesPerSecond
        // A plan of 1e-6 s or less is treated as already complete. No bridge is stored, and the
        // sample keeps the activation frame.
        if (correctionDuration > 1.0e-6) {
            val activeTrigger = pending.trigger
            // The frozen bearing is stored only with a stop, and apply passes it to the
            // orientation helper.
            val frozenBearing = if (monotoneStopVehicle != null) {
                activationFrame.vehicleBearing
            } else {
                null
            }
            // The arguments are positional and must follow the bridge constructor's order. The
            // current link timestamp seeds the next frame's elapsed advance. The last three values
            // are telemetry and are stored as 0.0 when stats are off.
            activeBridge = NavLateKeyframeContinuityBridge(
                activeTrigger,
                requiredRouteEpoch,
                requiredSnappedOwnership,
                usesPoseOwnershipEnvelope,
                usesRouteEpochLateralEnvelope,
                poseOwnershipEpisodeDeadlineMs,
                poseOwnershipContinuityDrainWasApplied,
                monotoneStopVehicle,
                frozenBearing,
                vehicleCorrection,
                rawVehicleBridgeSeconds,
                cameraCorrection,
                cameraCorrection.totalDurationSeconds,
                cameraHeadingCorrection,
                visibleCameraHeadingBridgeSeconds,
                vehicleHeadingCorrection,
                visibleVehicleBearingBridgeSeconds,
                zoomCorrection,
                zoomCorrection.totalDurationSeconds,
                pitchCorrection,
                pitchCorrection.totalDurationSeconds,
                vehicleAndBearingOnly,
                linkTimestampMs,
                if (collectStats) outputVehicleSpeedMetersPerSecond else 0.0,
                if (collectStats) correctionDuration else 0.0,
                if (collectStats) linkTimestampMs else 0.0,
            )
        } else {
            // Same tail-release accounting as in apply, for a plan that ends at activation while
            // its bearing correction was longer.
            if (
                collectStats &&
                usesPoseOwnershipEnvelope &&
                monotoneStopVehicle == null &&
                outputVehicleSpeedMetersPerSecond >= 0.7 &&
                visibleVehicleBearingBridgeSeconds >
                correctionDuration + 1.0e-6
            ) {
                stats.poseOwnershipMovingVehicleBearingTailReleaseCount += 1
                stats.poseOwnershipMovingVehicleBearingTailMaxAvoidedMs = maxOf(
                    stats.poseOwnershipMovingVehicleBearingTailMaxAvoidedMs,
                    (
                        visibleVehicleBearingBridgeSeconds -
                            correctionDuration
                        ) * 1_000.0,
                )
            }
            activeBridge = null
            if (collectStats) {
                stats.settles += 1
                stats.exactCompletions += 1
            }
        }
    }
}
