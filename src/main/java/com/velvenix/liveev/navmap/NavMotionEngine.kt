/*
 * Turns a buffered stream of timestamped navigation keyframes into one rendered pose per display
 * frame: vehicle puck, camera target, camera heading, zoom, pitch, arrow bearing and a distance
 * along the route. ingestKeyframe admits each frame by motion epoch, hands it to the shared
 * NavKeyframeTimeline and may queue a request on NavContinuityBridgeController. step then advances
 * NavRenderClock, finds the active keyframe segment and interpolates every channel, with optional
 * corner fillets. The bridge and the camera-heading envelope then reshape the sample, and puck and
 * arrow motion are limited against the previous frame. Results of each step are kept in fields
 * that the next step reads, and the reset methods clear different subsets of that state. When
 * collectRenderStats is set, counters accumulate and are emitted and cleared every 300 followed
 * frames.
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
 * Both constructor values are passed on to collaborators. The extrapolation cap goes to the render
 * clock and also bounds the late-keyframe bridge request built in ingestKeyframe. The stats flag
 * goes to the timeline, clock and bridge, and here it gates every counter update except the
 * statBearing counters, which always count.
 */
internal class NavMotionEngine(
    // Longest render extrapolation, in milliseconds.
    private val maximumRenderExtrapolationMs: Double = 800.0,
    // When true, the engine and its collaborators collect render statistics.
    private val collectRenderStats: Boolean = false,
) {
    /**
     * Shared with the timeline, which increments its counters during ingest; buildRenderStats
     * reports them and resetStatsBucket zeroes them after each bucket.
     */
    val ingestStats = NavKeyframeIngestStats()
    /**
     * Owns the keyframe list that step reads directly, the set of suppressed corner-fillet knots
     * and any pending continuity state. Its list must stay sorted by atMs, because step's segment
     * search and keyframes.last() depend on that order.
     */
    val timeline = NavKeyframeTimeline(
        stats = ingestStats, collectStats = collectRenderStats
    )
    /**
     * Advanced exactly once per successful step. ingestKeyframe reads its renderClockMs to decide
     * whether rendering had already run past the previous latest keyframe.
     */
    val clock = NavRenderClock(maximumRenderExtrapolationMs, collectRenderStats)
    /**
     * Holds at most one pending request and one active bridge. ingestKeyframe and beginRouteEpoch
     * write or drop the request, and step hands the interpolated state to bridge.apply every
     * frame.
     */
    val bridge = NavContinuityBridgeController(collectStats = collectRenderStats)
    /**
     * Stepped once per followed frame and reset on every suspended frame and by all reset paths,
     * so its velocity never spans a gap in following.
     */
    val cameraHeadingEnvelope = NavDisplayRateCameraHeadingEnvelope()

    val activeRouteEpoch: Int
        get() = timeline.activeRouteEpoch

    /**
     * Shared by all four corner-limit sets built in step, so each channel's fillet window follows
     * the timeline's current value.
     */
    val cornerFilletMaximumHalfWindowMs: Double
        get() = timeline.cornerFilletMaximumHalfWindowMs

    /**
     * Updated only while stats are collected, and reported in each stats bucket. It stays at
     * negative infinity until the first frame whose segment touches the active route epoch.
     */
    var lastSplitAlong: Double = Double.NEGATIVE_INFINITY
    /**
     * Camera coordinate committed by the last followed frame. Suspended frames reuse it and do not
     * update it, so the camera holds still while following is off.
     */
    private var lastSetCameraCoordinate: NavGeoPoint? = null

    /**
     * Wall time of the previous keyframe arrival, kept only while stats are collected. The value 0
     * means no earlier arrival, so the first gap is skipped.
     */
    private var lastKfArrivalMs: Double = 0.0
    /**
     * Frame time of the previous successful step. The value 0 makes the next step assume a 16 ms
     * frame, which is why the resets and resetOnForeground zero it.
     */
    private var lastLinkTsMs: Double = 0.0
    /**
     * Render clock value at the previous stats-counted frame, used for the mean clock advance and
     * the stall count.
     */
    private var lastClockMs: Double = 0.0
    /**
     * Counted only when stats are collected and the frame was followed; no code in this class ever
     * resets it.
     */
    var appliedFrames = 0
        private set
    /**
     * Highest motion epoch admitted so far. Frames tagged lower are dropped, and a higher tag
     * wipes all motion state.
     */
    var greatestMotionEpoch = 0
        private set
    /**
     * From here down, most stat fields are per-bucket accumulators that resetStatsBucket clears
     * after every 300 counted frames. Sums are divided by statFrames when the bucket is built.
     */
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
    /**
     * Keyframe arrival gap statistics: count, total and largest wall-clock gap between consecutive
     * admitted keyframes.
     */
    private var statKfArrCount: Int = 0
    private var statKfArrGapSum: Double = 0.0
    private var statKfArrGapMax: Double = 0.0
    private var statClockAdvSum: Double = 0.0
    private var statClockErrSum: Double = 0.0
    private var statClockStall: Int = 0
    private var statAppliedSum: Double = 0.0

    /**
     * Copy of the final sample of the previous step. Its velocities seed the boundary fallback,
     * and bridge.apply and the bearing-rate math compare against it. Null after any motion reset.
     */
    var lastRenderedMotionState: NavMotionRenderSample? = null
        private set
    /**
     * Puck position after the per-frame step limit. It is the base for the next frame's limit, for
     * the discontinuity rebase and for beginRouteEpoch's decision. Only resetRenderedVehicleMotion
     * clears it, and the rebase moves it.
     */
    var renderedVehicleCoordinate: NavGeoPoint? = null
        private set
    /**
     * Internal state of the screen-space arrow filter. Each step feeds it back in and overwrites
     * it, and when the world-rate limiter is used it holds the limited value instead.
     */
    var renderedArrowScreenBearing: Double? = null
    // Whether the world-bearing limiter is currently engaged; cleared by the motion resets.
    private var arrowWorldBearingLimiterActive: Boolean = false
    /**
     * Stats-only state: the previous arrow target bearing and its last step of more than 0.02°,
     * used to count direction reversals.
     */
    private var lastArrowTargetBearing: Double? = null
    private var lastArrowTargetStep: Double = 0.0
    private var lastArrowRenderedBearing: Double? = null
    /**
     * Last rendered arrow step larger than 0.02° in magnitude. It is updated on followed frames
     * whether or not stats are on, because the screen filter takes it as input.
     */
    var lastArrowRenderedStep = 0.0
        private set
    /**
     * Stats-only state for the camera heading step and reversal counts, and for the camera's
     * lateral step reversals.
     */
    private var lastRenderedCameraHeading: Double? = null
    private var lastCameraHeadingStep: Double = 0.0
    private var lastCameraLateralStepMeters: Double = 0.0
    /**
     * World bearing the arrow is anchored to, as returned by navArrowBearingAnchorUpdate. When it
     * is null, the current vehicle bearing stands in as the reference.
     */
    var anchoredWorldTargetBearing: Double? = null
        private set
    /**
     * Render clock time at which the anchor was last refreshed. Step subtracts it from the clock
     * to get the anchor age handed to the starvation check.
     */
    var anchoredWorldTargetAtMs: Double? = null
        private set
    /**
     * Signed world-bearing rate between the last two rendered frames, in degrees per second, with
     * the frame time floored at 1 ms.
     */
    var renderedWorldAngularVelocityDegreesPerSecond: Double = 0.0
        private set
    var bearingAnchorAgeMsAtLastFrame: Double? = null
        private set
    /**
     * These bearing counters are public and are never cleared by resetStatsBucket, so they
     * accumulate for the engine's lifetime.
     */
    var statBearingAnchorFrames = 0
        private set
    var statBearingSaturatedFrames = 0
        private set
    var statBearingHeldFrames = 0
        private set
    var statBearingWorldRateLimiterFrames = 0
        private set
    var statBearingScreenFilterOnlyFrames = 0
        private set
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
    private var statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15LongestFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
    private var statOrdinarySnappedHeadingMismatchOver15LongestMs = 0.0
    /**
     * Unlike the bucket counters, the bucket index and the cumulative frame and camera-set totals
     * are never reset.
     */
    private var statRenderStatsBucketIndex = 0
    private var statRenderStatsCumulativeFrames = 0
    private var statRenderStatsCumulativeCameraSets = 0
    private var statVehicleRebaseFrames = 0

    /**
     * Converts a live bridge correction into an immutable VectorPlan, so motionSnapshot can expose
     * bridge internals as plain data.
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
     * A scalar correction is reported through its vector form, with the same fields as a vector
     * plan.
     */
    private fun NavFiniteScalarCorrection.plan() = vectorForTest.plan()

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
     * Builds a point-in-time view. The keyframe list and the knot set are copied with toList and
     * toSet, so later ingest or prune calls do not change a snapshot already taken. The active
     * bridge, if any, is flattened into ActiveBridgeState.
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
                    monotoneStopVehicle = active.monotoneStopVehicle?.plan(),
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

    /**
     * Discards buffered keyframes, the clock, the link timestamp, the committed camera coordinate,
     * any bridge and the bearing anchor. renderedVehicleCoordinate and the arrow filter state
     * survive, which is what lets the rebase path set a new puck position right after calling
     * this.
     */
    fun resetKeyframeTimeline() {
        timeline.clearAll()
        clock.reset()
        lastLinkTsMs = 0.0
        lastSetCameraCoordinate = null
        bridge.clear()
        lastRenderedMotionState = null
        anchoredWorldTargetBearing = null
        anchoredWorldTargetAtMs = null
        bearingAnchorAgeMsAtLastFrame = null
        renderedWorldAngularVelocityDegreesPerSecond = 0.0
        arrowWorldBearingLimiterActive = false
        // Only the running trackers for stats are rewound here; the bucket totals themselves are
        // left for resetStatsBucket.
        if (collectRenderStats) {
            lastClockMs = 0.0
            lastCameraLateralStepMeters = 0.0
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
            statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
        }
        // The envelope must not carry velocity or variance across a reset.
        cameraHeadingEnvelope.reset()
    }

    /**
     * Appends directly to the timeline without epoch admission or ingest processing. An empty list
     * changes nothing.
     */
    fun seedStationaryKeyframePair(pair: List<NavKeyframe>) {
        if (pair.isEmpty()) return
        timeline.keyframes.addAll(pair)
        // The sort keeps the list ascending by atMs, which step's segment search and its use of
        // keyframes.last() as the latest keyframe require.
        if (timeline.keyframes.size > 1) {
            timeline.keyframes.sortBy { it.atMs }
        }
    }

    // Clears the rendered vehicle pose and its derived motion state; buffered keyframes are kept.
    fun resetRenderedVehicleMotion() {
        // Dropping the puck also disables the next frame's step limit and the rebase check until a
        // position is rendered again.
        renderedVehicleCoordinate = null
        timeline.suppressedCornerFilletKnots.clear()
        bridge.clear()
        lastRenderedMotionState = null
        anchoredWorldTargetBearing = null
        anchoredWorldTargetAtMs = null
        bearingAnchorAgeMsAtLastFrame = null
        renderedWorldAngularVelocityDegreesPerSecond = 0.0
        arrowWorldBearingLimiterActive = false
        if (collectRenderStats) {
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
            statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
        }
        // Stale estimator state must not carry over to the next rendered position.
        cameraHeadingEnvelope.reset()
    }

    /**
     * Clears the screen-space arrow filter and its step memory and resets the camera heading
     * envelope. The heading and arrow stat trackers are cleared only when stats are on.
     */
    fun resetArrowAndHeadingFilters() {
        renderedArrowScreenBearing = null
        cameraHeadingEnvelope.reset()
        lastArrowRenderedBearing = null
        lastArrowRenderedStep = 0.0
        if (collectRenderStats) {
            lastRenderedCameraHeading = null
            lastCameraHeadingStep = 0.0
            lastArrowTargetBearing = null
            lastArrowTargetStep = 0.0
        }
    }

    // Returning to the foreground: drops the link timestamp and, when keyframes are
    // buffered, restarts the render clock and the arrow/heading filters.
    fun resetOnForeground() {
        // Zeroing the link timestamp makes the next step assume a 16 ms frame instead of the whole
        // background gap (which would otherwise be capped at 100 ms).
        lastLinkTsMs = 0.0
        // With an empty buffer the clock and filters are left alone, because step returns early
        // until two keyframes exist.
        if (!timeline.keyframes.isEmpty()) {
            clock.reset()
            renderedArrowScreenBearing = null
            cameraHeadingEnvelope.reset()
        }
    }

    /**
     * Full wipe in a fixed order: timeline first, then the rendered pose, then the arrow filters.
     * All three bridge and envelope resets run as part of it.
     */
    fun resetMotionEpoch() {
        resetKeyframeTimeline(); resetRenderedVehicleMotion(); resetArrowAndHeadingFilters()
    }

    /**
     * The timeline decides the rollover, given whether a puck is currently rendered. Without
     * preserveMotion all buffered and rendered motion is dropped. A pending request or active
     * bridge is discarded only when its epoch is strictly older than the now-active one, so
     * requests without an epoch survive. Returns the timeline's rollover flag.
     */
    fun beginRouteEpoch(preserveMotion: Boolean): Boolean {
        val rollover =
            timeline.beginRouteEpoch(preserveMotion, renderedVehicleCoordinate != null)
        if (!preserveMotion) {
            resetKeyframeTimeline()
            resetRenderedVehicleMotion()
        }
        // Drop pending requests and active bridges that belong to an older route epoch.
        bridge.pendingRequest
            ?.requiredRouteEpoch
            ?.takeIf { it < timeline.activeRouteEpoch }
            ?.let { bridge.pendingRequest = null }
        bridge.activeBridge
            ?.targetRouteEpoch
            ?.takeIf { it < timeline.activeRouteEpoch }
            ?.let { bridge.activeBridge = null }
        return rollover
    }

    // When the raw GPS point of the given frame lies more than 60 m from the rendered
    // vehicle, the timeline is reset and the vehicle is moved to the snapped point if it
    // is within 48 m of the raw point, otherwise to the raw point itself.
    private fun rebaseRenderedVehicleIfRouteEpochIsDiscontinuous(firstOfPair: NavKeyframe) {
        // Does nothing until a puck has been rendered. The raw fix must also be finite and within
        // ±90° latitude and ±180° longitude.
        val previous = renderedVehicleCoordinate ?: return
        val gps = NavGeoPoint(firstOfPair.rawLat, firstOfPair.rawLng)
        if (!(gps.latitude.isFinite() && gps.longitude.isFinite() &&
                abs(gps.latitude) <= 90.0 && abs(gps.longitude) <= 180.0)
        ) return
        val driftMeters = navLocalMeters(previous, gps)
        val drift = hypot(driftMeters.north, driftMeters.east)
        // Example: the puck is 75 m from the raw fix, so it is rebased. If the snapped point is 30
        // m from the raw fix the puck jumps to the snapped point; at 50 m it jumps to the raw fix.
        // At 60 m or less, or with a non-finite distance, nothing happens.
        if (!drift.isFinite() || drift <= 60.0) return

        // The timeline reset leaves renderedVehicleCoordinate alone, so the assignment below is
        // what the next frame's step limit measures from.
        resetKeyframeTimeline()
        val snapped = NavGeoPoint(firstOfPair.lat, firstOfPair.lng)
        val snappedMeters = navLocalMeters(gps, snapped)
        val snappedDistance = hypot(snappedMeters.north, snappedMeters.east)
        renderedVehicleCoordinate =
            if (snappedDistance.isFinite() && snappedDistance <= 48.0) snapped else gps
        if (collectRenderStats) statVehicleRebaseFrames++
    }

    // Rejects frames from an older motion epoch; a strictly newer epoch resets all motion state.
    private fun admitMotionEpoch(motionEpoch: Int): Boolean {
        // Example: with greatest = 3, epoch 2 is rejected, epoch 3 passes untouched, and epoch 4
        // becomes the new greatest and wipes all motion state before the frame is ingested.
        val greatest = greatestMotionEpoch
        if (motionEpoch < greatest) return false
        if (motionEpoch > greatest) {
            greatestMotionEpoch = motionEpoch
            resetMotionEpoch()
        }
        return true
    }

    /**
     * Each frame is admitted by motion epoch and then passed to the timeline. Depending on the
     * result, it either waits, arms a continuity bridge, or arms a late-keyframe bridge. Nothing
     * is rendered here; step consumes the effects.
     */
    fun ingestKeyframe(
        frame: NavKeyframe,
        arrivalWallMs: Double,
        followSuspended: Boolean,
        motionEpoch: Int = 0,
    ) {
        if (!admitMotionEpoch(motionEpoch)) return
        // Gap statistics skip the first arrival, because lastKfArrivalMs stays 0 until an arrival
        // has been recorded.
        if (collectRenderStats && lastKfArrivalMs > 0.0) {
            val gap = arrivalWallMs - lastKfArrivalMs
            statKfArrGapSum += gap
            statKfArrGapMax = max(statKfArrGapMax, gap)
            statKfArrCount += 1
        }
        if (collectRenderStats) lastKfArrivalMs = arrivalWallMs
        // The timeline gets the current render clock and a callback. The callback may move the
        // rendered puck before the new pair is merged.
        val ingestion = timeline.ingest(frame, clock.renderClockMs) {
            // Invoked by the timeline with the first frame of a new pair.
            rebaseRenderedVehicleIfRouteEpochIsDiscontinuous(it)
        }
        // When the timeline holds the frame for pending continuity, no bridge request of any kind
        // is made for it.
        if (ingestion.heldPendingContinuity) {
            return
        }
        // Only pose-ownership and preserved-route completions may arm a bridge, and each also
        // depends on whether anything has been rendered yet. Late-keyframe and moving-target
        // completions never arm one here. The request carries zero extrapolation plus the
        // completed epoch and ownership.
        ingestion.completedContinuityTrigger?.let { completedTrigger ->
            val bridgeAllowed = when (completedTrigger) {
                NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION ->
                    navShouldArmPoseOwnershipBridge(true, lastRenderedMotionState != null)
                NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH ->
                    navShouldArmPreservedRouteBridge(true, lastRenderedMotionState != null)
                NavContinuityBridgeTrigger.LATE_KEYFRAME,
                NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE -> false
            }
            if (bridgeAllowed) {
                bridge.pendingRequest = NavLateKeyframeBridgeRequest(
                    completedTrigger,
                    0.0,
                    ingestion.completedContinuityRouteEpoch,
                    ingestion.completedContinuitySnappedOwnership,
                )
            }
        }

        // A late-keyframe bridge is requested only when no continuity bridge is already pending.
        val previousLatestMs = ingestion.previousLatestMs
        // A late-keyframe request needs four things. Following must be active and a frame must
        // already have been rendered. The new frame must be more than 0.5 ms newer than the
        // previous latest keyframe. And the render clock must already have run more than 0.5 ms
        // past that keyframe, meaning rendering was extrapolating when this frame arrived.
        if (
            bridge.pendingRequest == null &&
            !followSuspended &&
            previousLatestMs != null &&
            frame.atMs > previousLatestMs + 0.5 &&
            clock.renderClockMs > previousLatestMs + 0.5 &&
            lastRenderedMotionState != null
        ) {
            // Overshoot is clamped to [0, maximumRenderExtrapolationMs]. With the clock at 1120 and
            // the previous latest at 1000, it is 120. With the clock at 1300 and a 250 cap, it is
            // 250.
            val extrapolationMs =
                min(maximumRenderExtrapolationMs, max(0.0, clock.renderClockMs - previousLatestMs))
            bridge.pendingRequest = NavLateKeyframeBridgeRequest(
                NavContinuityBridgeTrigger.LATE_KEYFRAME,
                extrapolationMs,
                null,
                null,
            )
            // Records the largest extrapolation that ever armed a late-keyframe bridge in this
            // bucket.
            if (collectRenderStats) {
                bridge.stats.maxTriggerExtrapolationMs =
                    max(bridge.stats.maxTriggerExtrapolationMs, extrapolationMs)
            }
        }
    }

    /**
     * Counts why a corner fillet was skipped. Applied, out-of-window and not-needed results are
     * not bypasses and are ignored.
     */
    private fun recordCornerBypass(status: NavC1CornerStatus) {
        if (!collectRenderStats) return
        when (status) {
            NavC1CornerStatus.INVALID_INPUT -> statCornerFilletInvalidInputBypasses++
            NavC1CornerStatus.EXCESSIVE_SPEED -> statCornerFilletSpeedBypasses++
            NavC1CornerStatus.REVERSAL -> statCornerFilletReversalBypasses++
            NavC1CornerStatus.ACCELERATION_INFEASIBLE -> statCornerFilletAccelerationBypasses++
            NavC1CornerStatus.APPLIED,
            NavC1CornerStatus.OUTSIDE_WINDOW,
            NavC1CornerStatus.NOT_NEEDED -> Unit
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Frame step
    // ════════════════════════════════════════════════════════════════════════

    fun step(
        frameTimeMs: Double,
        followSuspended: Boolean,
        fixedPuckConfigured: Boolean,
        suspendedMapHeadingDegrees: Double,
    ): NavFrameOutput? {
        // With fewer than two keyframes the frame returns null before lastLinkTsMs is updated. The
        // next real frame therefore measures its delta from the last successful step, capped at
        // 100 ms.
        val keyframes = timeline.keyframes
        var renderStats: Map<String, Any>? = null
        if (keyframes.size < 2) return null

        val latestKeyframeAtMs = keyframes.last().atMs
        val prevLinkTs = lastLinkTsMs
        // Example: previous link at 1000 ms and this frame at 1033 ms give 33 ms; a 250 ms gap is
        // capped to 100 ms; the first frame after a reset uses 16 ms.
        val frameDeltaMs = if (prevLinkTs == 0.0) 16.0 else min(100.0, frameTimeMs - prevLinkTs)
        lastLinkTsMs = frameTimeMs

        val firstPublishedMotionAtMs = keyframes[0].atMs
        // The clock is advanced using the span of buffered keyframes. Everything below samples at
        // the returned time, not at the wall frame time.
        val renderClockAtMs = clock.advance(firstPublishedMotionAtMs, latestKeyframeAtMs, frameDeltaMs)

        // Exact active segment from the clock time.
        var seg = keyframes.size - 2
        // The search picks the first segment containing the clock, with inclusive start and
        // exclusive end. Example: keyframes at 0, 100 and 200 with the clock at 150 pick segment
        // 1. If the clock is past the last keyframe, or before the first, no segment matches and
        // the last segment is used.
        for (i in 0 until keyframes.size - 1) {
            if (keyframes[i].atMs <= renderClockAtMs && renderClockAtMs < keyframes[i + 1].atMs) {
                seg = i; break
            }
        }
        val s0 = keyframes[seg]
        val s1 = keyframes[seg + 1]
        // Neighbours are clamped to the list ends, so at the edges prevKey can be s0 itself and
        // nextKey can be s1. The corner code skips such triples through its 0.5 ms time check.
        val prevKey = keyframes[max(0, seg - 1)]
        val nextKey = keyframes[min(keyframes.size - 1, seg + 2)]
        // The 20 ms floor keeps the divisions below finite when two keyframes share a timestamp.
        val segDur = max(20.0, s1.atMs - s0.atMs)
        // Segment parameter may run at most 400 ms past the segment end.
        val segmentT = min(max(0.0, (renderClockAtMs - s0.atMs) / segDur), 400.0 / segDur + 1.0)
        // Example: s0 at 1000 ms, s1 at 1200 ms and the clock at 1250 ms give segmentT 1.25 and
        // clampedSegmentT 1.0. At 1700 ms segmentT stops at 3.0, which is 400 ms past the end.
        // Angle, zoom, pitch and along-distance interpolation use the clamped value; positions use
        // the unclamped one.
        val clampedSegmentT = min(1.0, segmentT)
        // Positive only after the render clock has passed the latest segment end.
        val extrapolationMs = max(0.0, renderClockAtMs - s1.atMs)
        // Unlike extrapolationMs, this amount is bounded by the 400 ms cap. In the 1700 ms example
        // extrapolationMs is 500 and this is 400.
        val extrapolationBeyondSegmentMs = max(0.0, (segmentT - 1.0) * segDur)
        if (collectRenderStats && extrapolationMs > 0.0) {
            statExtrapolatedFrames++
            statExtrapolationMaxMs = max(statExtrapolationMaxMs, extrapolationMs)
        }

        // Each interpolated channel gets its own corner-fillet limits. All four share the
        // timeline's maximum half window.
        val vehicleCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.2, 20.0, 70.0, 100.0)
        val cameraCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.35, 60.0, 120.0, 100.0)
        val headingCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.15, 360.0, 60.0, 100.0)
        val arrowCorner = NavC1CornerLimits(cornerFilletMaximumHalfWindowMs, 8.0, 0.25, 720.0, 240.0, 100.0)

        // Vehicle corners are always allowed. Camera-target corners are turned off with a fixed
        // puck, because the camera is later placed on the rendered vehicle anyway.
        val vehicleSample = c1CoordinateSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segmentT,
            { keyframe -> NavGeoPoint(keyframe.lat, keyframe.lng) }, vehicleCorner, true,
        )
        val cameraSample = c1CoordinateSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segmentT,
            { keyframe -> NavGeoPoint(keyframe.camLat, keyframe.camLng) }, cameraCorner, !fixedPuckConfigured,
        )
        // Headings use the clamped parameter and the floored segment duration. Past the segment
        // end they turn at a bounded rate instead of following the position parameter.
        val cameraHeadingSample = c1AngleSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segDur, clampedSegmentT,
            { keyframe -> keyframe.camBearing }, headingCorner,
        )
        val vehicleHeadingSample = c1AngleSample(
            s0, s1, extrapolationMs, prevKey, nextKey, renderClockAtMs, segDur, clampedSegmentT,
            { keyframe -> keyframe.bearing }, arrowCorner,
        )
        // Fillet statistics track per-channel frame counts, the deepest cut and the widest half
        // window seen in the bucket.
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

        // Zoom and pitch use monotone Hermite through the four surrounding keyframes at the
        // clamped parameter, so they never extrapolate. Pitch is then clamped to 0–60°.
        val zoomSample = monotoneHermiteSample(prevKey, s0, s1, nextKey, clampedSegmentT, prevKey.camZoom, s0.camZoom, s1.camZoom, nextKey.camZoom)
        val pitchSample = monotoneHermiteSample(prevKey, s0, s1, nextKey, clampedSegmentT, prevKey.camPitch, s0.camPitch, s1.camPitch, nextKey.camPitch)
        val renderedPitch = min(60.0, max(0.0, pitchSample.value))
        val replaySpeedMetersPerSecond = s1.speedMetersPerSecond

        // During extrapolation the zoom and pitch velocities are reported as zero because their
        // values are held. Pitch velocity is also zero whenever the 0–60° clamp changed the value.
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
        // The epoch that counts as a route boundary is the pending request's required epoch, else
        // the active bridge's target epoch, else the active route epoch.
        val boundaryRouteEpoch = bridge.pendingRequest?.requiredRouteEpoch
            ?: bridge.activeBridge?.targetRouteEpoch
            ?: activeRouteEpoch
        // This is null when neither the request nor the bridge names an ownership. That makes
        // ownershipMatchesRequirement false, so a pose-ownership boundary is recognised only while
        // a bridge asks for it.
        val requiredSnappedOwnership = bridge.pendingRequest?.requiredSnappedOwnership
            ?: bridge.activeBridge?.targetSnappedOwnership
        // A non-negative alongMeters is treated as the keyframe owning the current pose. Negative
        // values mark keyframes that do not.
        val startOwnsCurrentPose = s0.alongMeters >= 0.0
        val endOwnsCurrentPose = s1.alongMeters >= 0.0
        // Example: s0 in epoch 4 and s1 in epoch 5, with 5 as the boundary epoch, is a route
        // boundary. Epochs 4 and 4, or s1 in an epoch other than the boundary, are not.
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
            // The next keyframe supplies an outgoing velocity only if it meets three conditions:
            // same epoch as s1, same ownership as s1, and more than 0.5 ms later. Otherwise
            // velocities come from replay speed and the previous frame.
            val usableFuture = nextKey.routeEpoch == s1.routeEpoch &&
                (nextKey.alongMeters >= 0.0) == endOwnsCurrentPose &&
                nextKey.atMs > s1.atMs + 0.5
            val futureDuration = if (usableFuture) (nextKey.atMs - s1.atMs) / 1000.0 else 0.0
            val vehicleVelocityN: Double; val vehicleVelocityE: Double
            val cameraVelocityN: Double; val cameraVelocityE: Double
            val vehicleAngularRate: Double; val cameraAngularRate: Double
            val zoomVelocityPerSecond: Double; val pitchVelocityPerSecond: Double
            // Finite-difference velocities from s1 to the next keyframe. Example: the next vehicle
            // point 20 m north, 0.5 s later, gives 40 m/s north and 0 east.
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
                // The speed is the replay speed when it is finite, floored at 0. The abs <=
                // MAX_VALUE test fails for NaN and infinities, and then the previous frame's speed
                // is used, or 0 if nothing was rendered. The speed is then pointed along s1's
                // bearing: 90° puts it all east.
                val previous = lastRenderedMotionState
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
                val heading = s1.bearing * PI / 180
                vehicleVelocityN = cos(heading) * speed; vehicleVelocityE = speed * sin(heading)
                // Camera, angular, zoom and pitch rates carry over from the previous frame.
                // Without one, the camera follows the vehicle velocity and the other rates are 0.
                cameraVelocityN = previous?.cameraNorthMetersPerSecond ?: vehicleVelocityN
                cameraVelocityE = previous?.cameraEastMetersPerSecond ?: vehicleVelocityE
                vehicleAngularRate = previous?.vehicleAngularVelocityDegreesPerSecond ?: 0.0
                cameraAngularRate = previous?.cameraAngularVelocityDegreesPerSecond ?: 0.0
                zoomVelocityPerSecond = previous?.zoomVelocityPerSecond ?: 0.0
                pitchVelocityPerSecond = previous?.pitchVelocityDegreesPerSecond ?: 0.0
            }
            // Before s1 the time offset is negative, so the pose sits behind the end keyframe
            // along its velocity. Example: 0.2 s before s1 at 10 m/s north puts the vehicle 2 m
            // south of s1; after s1 it runs ahead.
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
            // Pitch velocity survives only when the 0–60° clamp left the value unchanged.
            state.pitchVelocityDegreesPerSecond = if (state.pitch == unclampedPitch) pitchVelocityPerSecond else 0.0
        }

        // True when the active bridge uses the lateral envelope, or when a preserved-route-epoch
        // request is pending. For other pending triggers this branch is reached only after the
        // active-bridge test already failed, so it yields false.
        val usesRouteEpochLateralEnvelope =
            if (bridge.activeBridge?.usesRouteEpochLateralEnvelope == true) {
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
        // Same structure for the pose-ownership envelope: true for an active bridge that uses it,
        // or for a pending pose-ownership-transition request. Other pending triggers yield false
        // here.
        val usesPoseOwnershipEnvelope =
            if (bridge.activeBridge?.usesPoseOwnershipEnvelope == true) {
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
        // Evaluated before bridge.apply, so it reflects the request and bridge as they stood at
        // the start of the frame.
        val sameRouteLateKeyframeContinuity = navIsSameRouteLateKeyframeContinuity(
            bridge.pendingRequest?.trigger,
            bridge.pendingRequest?.requiredRouteEpoch,
            bridge.activeBridge?.trigger,
            bridge.activeBridge?.targetRouteEpoch,
            activeRouteEpoch,
        )
        // The bridge adjusts the state in place. It sees the segment's epochs and ownership and
        // compares against the previous frame's final sample, which has not been overwritten yet.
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
        // The heading envelope smooths the camera heading only while following. Any suspended
        // frame resets it, so following restarts from the raw heading.
        if (!followSuspended) {
            val output = envelope.step(
                state.cameraHeading,
                state.cameraAngularVelocityDegreesPerSecond,
                s1.routeEpoch,
                frameDeltaMs / 1000.0,
            )
            state.cameraHeading = output.headingDegrees
            state.cameraAngularVelocityDegreesPerSecond = output.angularVelocityDegreesPerSecond
            // Envelope statistics sum signed and absolute unwrapped deltas, mean and max rates,
            // lag, acceleration, and a count for each limiting flag the envelope reports.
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
        val finalPitch = min(60.0, max(0.0, state.pitch))
        val rawCameraHeading = state.cameraHeading
        // The puck's displacement per frame is bounded by 120 m/s times the frame time, clamped to
        // 8–500 ms, plus 3 m. Example: a 16 ms frame allows 0.016 × 120 + 3 = 4.92 m, so a 10 m
        // jump is scaled by 0.492 along the same direction.
        var renderedVehicle = state.vehicleCoordinate
        // Bound the puck's displacement per frame relative to the previously rendered position.
        val previousVehicle = renderedVehicleCoordinate
        if (previousVehicle != null) {
            val frameLimitS = max(0.008, min(0.5, frameDeltaMs / 1000.0))
            val stepDelta = navLocalMeters(previousVehicle, renderedVehicle)
            val stepLen = hypot(stepDelta.north, stepDelta.east)
            val maxStep = frameLimitS * 120.0 + 3.0
            if (!(stepLen <= maxStep)) {
                val r = maxStep / stepLen
                // Meters per degree of longitude at the previous latitude, floored at 1 so the
                // division stays finite near the poles.
                val mLonLocal = max(1.0, cos(previousVehicle.latitude * PI / 180) * 111_320.0)
                renderedVehicle = NavGeoPoint(
                    previousVehicle.latitude + stepDelta.north * r / 111_320.0,
                    previousVehicle.longitude + stepDelta.east * r / mLonLocal,
                )
            }
        }

        val renderedVehicleNorth = state.vehicleNorthMetersPerSecond
        val renderedVehicleEast = state.vehicleEastMetersPerSecond
        // Target speed is taken from the state velocity after the bridge has adjusted it, not from
        // the raw interpolation.
        val targetVehicleSpeed = hypot(renderedVehicleNorth, renderedVehicleEast)
        if (collectRenderStats) {
            statVehicleTargetSpeedMax =
                max(statVehicleTargetSpeedMax, targetVehicleSpeed)
            // The linearly tracked raw fix is compared with the rendered puck to measure target
            // error for stats. The argument order of linearSample is end first, then start.
            val trackedRawLatitude = linearSample(s1, s0, segmentT, s0.rawLat, s1.rawLat).value
            val trackedRawLongitude = linearSample(s1, s0, segmentT, s0.rawLng, s1.rawLng).value
            val targetDelta = navLocalMeters(
                NavGeoPoint(trackedRawLatitude, trackedRawLongitude),
                renderedVehicle,
            )
            val targetError = hypot(targetDelta.north, targetDelta.east)
            statVehicleTargetErrorSum += targetError
            statVehicleTargetErrorMax = max(statVehicleTargetErrorMax, targetError)
        }
        var physicalTrajectorySpeed =
            if (collectRenderStats) targetVehicleSpeed
            else 0.0
        var physicalTrajectoryBearing: Double? = null
        // A direction is taken only for speeds from 0.7 to 70 m/s. atan2(east, north) gives a
        // compass bearing: pure east velocity yields 90°, pure south yields 180°.
        if (targetVehicleSpeed in 0.7..70.0) {
            physicalTrajectoryBearing = navNormalizedBearing(
                atan2(renderedVehicleEast, renderedVehicleNorth) * 180 / PI,
            )
        }
        val previousRenderedVehicle = renderedVehicleCoordinate
        if (previousRenderedVehicle != null) {
            val renderedDelta =
                navLocalMeters(previousRenderedVehicle, renderedVehicle)
            // Rendered speed is the actual puck displacement divided by the frame time, floored at
            // 1 ms. Example: 0.5 m in 16 ms is 31.25 m/s.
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
        // The new puck is stored only after the step limit and both speed measurements have used
        // the previous value.
        renderedVehicleCoordinate = renderedVehicle

        val anyNegativePose = s0.alongMeters < 0.0 || s1.alongMeters < 0.0
        val poseOwnershipEnvelopeActive =
            usesPoseOwnershipEnvelope || bridge.activeBridge?.usesPoseOwnershipEnvelope == true
        val lateralEnvelopeActive =
            usesRouteEpochLateralEnvelope || bridge.activeBridge?.usesRouteEpochLateralEnvelope == true
        val limiterWasActive = arrowWorldBearingLimiterActive
        // The physical trajectory bearing may steer the arrow in only three cases: either keyframe
        // lacks pose ownership, the pose-ownership envelope is on, or the limiter was engaged last
        // frame. In any other case the bearing is discarded below.
        val worldBearingTrajectoryApplies =
            anyNegativePose ||
                poseOwnershipEnvelopeActive ||
                limiterWasActive
        val cameraHeadingDegrees = navNormalizedBearing(rawCameraHeading)
        val currentVehicleBearing = navNormalizedBearing(state.vehicleBearing)
        if (!worldBearingTrajectoryApplies) physicalTrajectoryBearing = null
        // The trajectory bearing can also be vetoed by comparing it with the anchored or current
        // bearing and with s1's bearing and speed.
        if (physicalTrajectoryBearing != null) {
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

        // The plan chooses the arrow's world bearing source and target, and says whether the
        // ownership world-rate limiter and the fast screen filter apply. The anchor or current
        // vehicle bearing is its reference.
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
        // The anchor timestamp is refreshed when the anchor changed, when the source is externally
        // anchored, or when a trajectory bearing exists this frame. The age computed below is
        // therefore the time since the last such refresh.
        if (anchoredWorldTargetBearing != previousAnchor ||
            navArrowBearingSourceIsExternallyAnchored(plan.source) ||
            physicalTrajectoryBearing != null
        ) {
            anchoredWorldTargetAtMs = renderClockAtMs
            // This counter, and the bearing-filter and saturation counters further down, are incremented
            // even when collectRenderStats is false.
            statBearingAnchorFrames++
        }
        // The age is null until the first anchor refresh after a reset. The starvation check
        // decides whether to count a held frame from the source and this age.
        val anchorAgeMs = anchoredWorldTargetAtMs?.let { renderClockAtMs - it }
        bearingAnchorAgeMsAtLastFrame = anchorAgeMs
        if (navArrowBearingHoldsStarvedAnchor(plan.source, anchorAgeMs)) {
            statBearingHeldFrames++
        }
        if (plan.usesOwnershipWorldBearingRateLimiter) {
            statBearingWorldRateLimiterFrames++
        } else {
            statBearingScreenFilterOnlyFrames++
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
                // The camera target is kept within 600 m of the puck by scaling the raw latitude
                // and longitude differences. Example: a target 900 m away is pulled in by 600/900,
                // to about 600 m along the same direction.
                val offset = navLocalMeters(renderedVehicle, target)
                val distance = hypot(offset.north, offset.east)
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
            // While suspended, the camera stays at the last committed coordinate, or uses the
            // interpolated target if none has been committed since a reset.
            cameraCoordinate = lastSetCameraCoordinate ?: state.cameraTargetCoordinate
        }

        // There are three cases. With both keyframes in the active epoch and owning the pose,
        // splitAlong is a route distance. With both outside the active epoch it is null. In any
        // mixed case it is -1.
        val splitAlong: Double?
        if (s0.routeEpoch == activeRouteEpoch && s1.routeEpoch == activeRouteEpoch &&
            s0.alongMeters >= 0.0 && s1.alongMeters >= 0.0
        ) {
            // Past the segment end the distance grows at the segment's along rate, floored at 0 so
            // it never runs backwards, for at most 400 ms. Example: along 100 → 150 m over 500 ms
            // is 0.1 m/ms; 200 ms beyond gives 170 m.
            splitAlong = if (extrapolationMs > 0.0) {
                val alongRate = max(0.0, (s1.alongMeters - s0.alongMeters) / segDur)
                s1.alongMeters + alongRate * extrapolationBeyondSegmentMs
            } else {
                // Neighbours without pose ownership are replaced by the segment ends, so negative
                // along values never enter the spline.
                monotoneHermite(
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

        // When following, the map turns with the camera heading; when suspended, the caller's map
        // heading is used to place the arrow.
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
        // The screen filter advances from its previous output toward the target, using the last
        // significant rendered step and the frame time. The plan picks the fast filter variant.
        val arrowAdvance = navArrowScreenBearingFilterStep(
            renderedArrowScreenBearing,
            arrowTargetScreenBearing,
            lastArrowRenderedStep,
            dtSeconds,
            plan.usesFastTrajectoryScreenFilter,
        )
        renderedArrowScreenBearing = arrowAdvance.bearingDegrees
        val filteredScreenBearing = arrowAdvance.bearingDegrees
        // The world-rate-limited bearing is always computed, so its wasLimited flag can update the
        // limiter state. It replaces the filtered value only when the plan asks for the ownership
        // limiter.
        val worldRateLimit = navWorldBearingRateLimitedScreenBearing(
            lastRenderedMotionState?.vehicleBearing,
            filteredScreenBearing,
            mapHeadingDegrees,
            dtSeconds,
        )
        val renderedHeading =
            if (plan.usesOwnershipWorldBearingRateLimiter) worldRateLimit.screenBearingDegrees else filteredScreenBearing
        if (plan.usesOwnershipWorldBearingRateLimiter) {
            // Writing the limited value back makes the next frame's screen filter start from what
            // was actually drawn.
            renderedArrowScreenBearing = renderedHeading
            if (collectRenderStats && worldRateLimit.wasLimited) {
                statArrowWorldRateLimitedFrames++
            }
        }
        // Decides whether the limiter stays engaged next frame from its prior state, the envelope,
        // ownership and whether limiting happened now. That value feeds
        // worldBearingTrajectoryApplies and the plan.
        arrowWorldBearingLimiterActive = navPoseOwnershipArrowLimiterRemainsActive(
            limiterWasActive,
            poseOwnershipEnvelopeActive,
            anyNegativePose,
            worldRateLimit.wasLimited,
        )
        // Screen bearing plus map heading gives the drawn world bearing: 60° on a map turned 30°
        // is 90°.
        val finalWorldHeading = renderedHeading + mapHeadingDegrees
        val vehicleBearing = navNormalizedBearing(finalWorldHeading)
        if (collectRenderStats) {
            if (anyNegativePose && physicalTrajectoryBearing != null) {
                val mismatch = abs(navShortestBearingDelta(vehicleBearing, physicalTrajectoryBearing))
                statPhysicalHeadingMismatchSum += mismatch
                statPhysicalHeadingMismatchMax =
                    max(statPhysicalHeadingMismatchMax, mismatch)
                // Lateral slip is the speed component across the drawn heading. Example: a 30°
                // mismatch at 10 m/s gives 5 m/s.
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
                // Tracks runs of consecutive frames where the drawn bearing is more than 15° off
                // the snapped trajectory target. Both the frame count and summed time of the
                // longest run are kept; any other frame ends the run.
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

        // Rendered-step memory updates only on followed frames and only for steps larger than
        // 0.02°, so tiny jitter does not change the filter's step input.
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
                if (abs(step) > 0.02) lastArrowRenderedStep = step
            }
        }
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
            // Signed rate between the last two drawn world bearings. Example: 350° to 5° over 0.05
            // s is +300 °/s, because the shortest delta is used.
            renderedWorldAngularVelocityDegreesPerSecond =
                navShortestBearingDelta(previousMotion.vehicleBearing, vehicleBearing) / max(0.001, dtSeconds)
        }
        if (worldRateLimit.wasLimited && plan.usesOwnershipWorldBearingRateLimiter) {
            statBearingSaturatedFrames++
        }
        // The final clamp can change pitch once more after the bridge; if it does, pitch velocity
        // is zeroed to match.
        state.vehicleBearing = vehicleBearing
        if (state.pitch != finalPitch) state.pitchVelocityDegreesPerSecond = 0.0
        state.pitch = finalPitch
        // A copy is stored, so later edits to this frame's state object do not change what the
        // next frame reads as history.
        lastRenderedMotionState = state.copy()

        // The camera coordinate is committed only on followed frames. Suspended frames keep the
        // earlier one for reuse.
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
                    // Lateral step is the camera move perpendicular to its heading. With heading
                    // 0° a 1 m east step is 1 m lateral and a north step is 0; with heading 90° a
                    // north step is -1 m.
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
                // Counts frames where the segment endpoints differ noticeably (over 1 m of
                // latitude, or 1 unit after multiplying the longitude difference by 85 000) yet
                // the camera moved less than 0.5 mm.
                if ((abs(s1.lat - s0.lat) * 111_320.0 > 1.0 || abs(s1.lng - s0.lng) * 85_000.0 > 1.0) &&
                    appliedMeters < 0.0005
                ) statStillWhileMoving++

                if (statFrames >= 300) {
                    // After 300 counted frames the bucket is emitted and cleared, so renderStats
                    // is non-null only on that frame.
                    renderStats = buildRenderStats()
                }
            }
        }
        // The output carries the drawn puck, camera coordinate, camera heading, zoom, pitch, arrow
        // screen bearing, split distance, the late-keyframe continuity flag, whether the camera is
        // driven, and stats if due.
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

    /**
     * Adapts keyframes and values to the shared monotone Hermite helper by passing each keyframe's
     * atMs as its knot time.
     */
    private fun monotoneHermiteSample(
        before: NavKeyframe,
        from: NavKeyframe,
        to: NavKeyframe,
        after: NavKeyframe,
        t: Double,
        beforeValue: Double,
        fromValue: Double,
        toValue: Double,
        afterValue: Double
    ): NavScalarSlopeSample {
        return navMonotoneHermiteSample(
            p0 = beforeValue,
            p1 = fromValue,
            p2 = toValue,
            p3 = afterValue,
            k0AtMs = before.atMs,
            k1AtMs = from.atMs,
            k2AtMs = to.atMs,
            k3AtMs = after.atMs,
            t = t
        )
    }

    private fun monotoneHermite(
        before: NavKeyframe,
        from: NavKeyframe,
        to: NavKeyframe,
        after: NavKeyframe,
        t: Double,
        beforeValue: Double,
        fromValue: Double,
        toValue: Double,
        afterValue: Double
    ): Double {
        return monotoneHermiteSample(before, from, to, after, t, beforeValue, fromValue, toValue, afterValue).value
    }

    /**
     * Note the argument order: end keyframe first, then start. The duration is floored at 20 ms
     * and the slope is per ms. Example: 0 → 10 over 500 ms at t = 0.5 gives 5 with slope 0.02; t
     * above 1 extrapolates on the same line.
     */
    private fun linearSample(
        end: NavKeyframe,
        start: NavKeyframe,
        t: Double,
        a: Double,
        b: Double
    ): NavScalarSlopeSample {
        val duration = max(20.0, end.atMs - start.atMs)
        val delta = b - a
        return NavScalarSlopeSample(
            value = a + t * delta,
            slopePerMs = delta / duration
        )
    }

    /**
     * Returns the normalized bearing and its rate in degrees per second. Within the segment it
     * interpolates along the shortest arc. Past the end it keeps turning from the end bearing at
     * the segment rate, bounded to ±0.06 °/ms. Example: 350° → 10° over 200 ms is 0.1 °/ms,
     * bounded to 0.06; 100 ms beyond gives 16°.
     */
    private fun angleSample(
        extrapolationMs: Double,
        durationMs: Double,
        t: Double,
        from: Double,
        to: Double
    ): Pair<Double, Double> {
        val delta = navShortestBearingDelta(from, to)
        val degreesPerMs = if (extrapolationMs > 0.0) {
            (delta / durationMs).coerceIn(-0.06, 0.06)
        } else {
            delta / durationMs
        }
        // Past the end keyframe the bearing keeps turning at the clamped rate.
        val degrees = if (extrapolationMs > 0.0) {
            to + extrapolationMs * degreesPerMs
        } else {
            navLerpAngle(from, to, t)
        }
        return Pair(navNormalizedBearing(degrees), degreesPerMs * 1000)
    }

    /**
     * Eligibility depends on the three keyframes' epochs and along distances, and on whether the
     * middle knot, keyed by epoch and time, was suppressed during ingest.
     */
    private fun cornerIsEligible(
        previous: NavKeyframe,
        middle: NavKeyframe,
        next: NavKeyframe
    ): Boolean {
        return navC1CornerIsEligible(
            previousRouteEpoch = previous.routeEpoch,
            knotRouteEpoch = middle.routeEpoch,
            nextRouteEpoch = next.routeEpoch,
            previousAlongMeters = previous.alongMeters,
            knotAlongMeters = middle.alongMeters,
            nextAlongMeters = next.alongMeters,
            isSuppressed = NavC1CornerKnotKey(
                routeEpoch = middle.routeEpoch,
                atMs = middle.atMs
            ) in timeline.suppressedCornerFilletKnots
        )
    }

    /**
     * Linear position with velocity in m/s: the latitude slope is multiplied by 111 320 m per
     * degree, and the longitude slope also by the cosine of the sampled latitude. Example:
     * 0.00001° per ms of latitude is about 1113 m/s.
     */
    private fun coordinateSample(
        end: NavKeyframe,
        start: NavKeyframe,
        t: Double,
        a: NavGeoPoint,
        b: NavGeoPoint
    ): CoordinateSample {
        val latSample = linearSample(end, start, t, a.latitude, b.latitude)
        val lngSample = linearSample(end, start, t, a.longitude, b.longitude)
        val point = NavGeoPoint(
            latitude = latSample.value,
            longitude = lngSample.value
        )
        val perSecond = 1000.0
        // Degrees per ms converted to meters per second (about 111 320 m per degree).
        return CoordinateSample(
            point,
            latSample.slopePerMs * 111_320.0 * perSecond,
            lngSample.slopePerMs *
                111_320.0 *
                cos(point.latitude * PI / 180) *
                perSecond,
            null
        )
    }

    /**
     * The plain linear sample is the fallback. When corners are allowed and the clock is not past
     * s1, the corner at s0 is tried first, then the corner at s1. Times must rise by more than 0.5
     * ms and the corner must be eligible. The first fillet that yields a sample wins, and its
     * presence marks the frame as filleted.
     */
    private fun c1CoordinateSample(
        from: NavKeyframe,
        to: NavKeyframe,
        extrapolationMs: Double,
        before: NavKeyframe,
        after: NavKeyframe,
        atMs: Double,
        t: Double,
        pointOf: (NavKeyframe) -> NavGeoPoint,
        limits: NavC1CornerLimits,
        allowCorners: Boolean
    ): CoordinateSample {
        val linear = coordinateSample(to, from, t, pointOf(from), pointOf(to))
        if (allowCorners && !(extrapolationMs > 0.0)) {
            for ((previous, middle, next) in listOf(
                Triple(before, from, to),
                Triple(from, to, after)
            )) {
                if (previous.atMs + 0.5 >= middle.atMs ||
                    middle.atMs + 0.5 >= next.atMs ||
                    !cornerIsEligible(previous, middle, next)
                ) continue
                // The corner is solved in local meters with the middle knot at the origin and each
                // point given as north then east. The result is then mapped back from that same
                // knot.
                val reference = pointOf(middle)
                val beforeMeters = navLocalMeters(reference, pointOf(previous))
                val afterMeters = navLocalMeters(reference, pointOf(next))
                val evaluation = navC1CornerFilletSample(
                    NavTimedPlanarPoint(previous.atMs, beforeMeters.north, beforeMeters.east),
                    NavTimedPlanarPoint(middle.atMs, 0.0, 0.0),
                    NavTimedPlanarPoint(next.atMs, afterMeters.north, afterMeters.east),
                    atMs,
                    limits
                )
                recordCornerBypass(evaluation.status)
                // A status with no sample still counts as a bypass above and moves on to the other
                // corner.
                val sample = evaluation.sample ?: continue
                return CoordinateSample(
                    navCoordinateFrom(reference, sample.x, sample.y),
                    sample.velocityX,
                    sample.velocityY,
                    sample
                )
            }
        }
        return linear
    }

    /**
     * Same two-corner search for bearings, but with no per-channel switch, and with unnormalized
     * angles handed to the angular fillet. Extrapolating frames always use the plain angle sample.
     * A fillet result is normalized before return.
     */
    private fun c1AngleSample(
        from: NavKeyframe,
        to: NavKeyframe,
        extrapolationMs: Double,
        before: NavKeyframe,
        after: NavKeyframe,
        atMs: Double,
        durationMs: Double,
        t: Double,
        valueOf: (NavKeyframe) -> Double,
        limits: NavC1CornerLimits
    ): AngleSample {
        val linear = angleSample(extrapolationMs, durationMs, t, valueOf(from), valueOf(to))
        if (extrapolationMs > 0.0) {
            return AngleSample(linear.first, linear.second, null)
        }
        for ((previous, middle, next) in listOf(
            Triple(before, from, to),
            Triple(from, to, after)
        )) {
            if (previous.atMs + 0.5 >= middle.atMs ||
                middle.atMs + 0.5 >= next.atMs ||
                !cornerIsEligible(previous, middle, next)
            ) continue
            val evaluation = navC1AngularCornerFilletSample(
                valueOf(previous),
                previous.atMs,
                valueOf(middle),
                middle.atMs,
                valueOf(next),
                next.atMs,
                atMs,
                limits
            )
            recordCornerBypass(evaluation.status)
            val sample = evaluation.sample ?: continue
            return AngleSample(
                navNormalizedBearing(sample.x),
                sample.velocityX,
                sample
            )
        }
        return AngleSample(linear.first, linear.second, null)
    }

    private val latLngOf: (NavKeyframe) -> NavGeoPoint = { frame -> NavGeoPoint(frame.lat, frame.lng) }
    private val camLatLngOf: (NavKeyframe) -> NavGeoPoint = { frame -> NavGeoPoint(frame.camLat, frame.camLng) }
    private val bearingOf: (NavKeyframe) -> Double = { frame -> frame.bearing }
    private val camBearingOf: (NavKeyframe) -> Double = { frame -> frame.camBearing }

    /**
     * Advances the bucket index and cumulative totals before building the map, so the first bucket
     * is reported as index 1. Means divide by statFrames, which is at least 300 when step calls
     * this. Several anchor keys are fixed at zero.
     */
    private fun buildRenderStats(): Map<String, Any> {
        val bridgeStats = bridge.stats
        statRenderStatsBucketIndex += 1
        statRenderStatsCumulativeFrames += statFrames
        statRenderStatsCumulativeCameraSets += statCameraSets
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
        // The map already holds this bucket's values, so clearing the counters afterwards does not
        // change what is returned.
        resetStatsBucket()
        return out
    }

    // Clears the per-bucket counters; an over-15° mismatch streak still running
    // carries over as the new bucket's longest streak.
    private fun resetStatsBucket() {
        // The ingest and bridge counters and the clock rebase count are cleared here too. The
        // cumulative totals, the statBearing counters, appliedFrames and the running trackers such
        // as lastClockMs are not.
        statFrames = 0; statStillWhileMoving = 0; statAppliedSum = 0.0
        statNoopFrames = 0; statClockAdvSum = 0.0; statClockStall = 0; statKfArrGapSum = 0.0; statKfArrCount = 0
        statKfArrGapMax = 0.0; statExtrapolatedFrames = 0; statExtrapolationMaxMs = 0.0
        statContinuityBridgeRouteBoundaryFrames = 0; statContinuityBridgePoseOwnershipBoundaryFrames = 0
        statContinuityBridgeDiscardedVehicleSpeedMax = 0.0
        statContinuityBridgeDiscardedCameraSpeedMax = 0.0
        ingestStats.continuityBridgeObsoleteEpochFramesPruned = 0
        ingestStats.cornerFilletDuplicateCoalesces = 0
        ingestStats.cornerFilletDuplicateSuppressionTransfers = 0
        ingestStats.cornerFilletLateDuplicateDiscards = 0
        ingestStats.cornerFilletLateSuccessorSuppressions = 0
        bridge.stats.resetBucket()
        statArrowWorldRateLimitedFrames = 0; statArrowWorldRenderedRateMax = 0.0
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
        // An over-15° run still going at bucket end seeds the new bucket's longest run, so a run
        // spanning buckets is not under-reported.
        statOrdinarySnappedHeadingMismatchOver15LongestFrames =
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames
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
        statCornerFilletMaxVehicleCutMeters = 0.0
        statCornerFilletMaxCameraCutMeters = 0.0
        statCornerFilletMaxHeadingCutDegrees = 0.0
        statCornerFilletMaxVehicleBearingCutDegrees = 0.0
        statCornerFilletMaxHalfWindowMs = 0.0
    }

    /**
     * Flat, immutable mirror of the active bridge used only in MotionSnapshot. Each correction is
     * converted to a plan, and the monotone-stop plan is null when the bridge has none.
     */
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

    /**
     * Bearing and rate in degrees per second. The fillet is non-null only when a corner fillet
     * produced the value.
     */
    private data class AngleSample(
        val value: Double,
        val velocityDegreesPerSecond: Double,
        val fillet: NavC1PlanarSample?
    )

    /**
     * Position with north and east velocity in m/s. The fillet is non-null only when a corner
     * fillet produced it, which step uses for its fillet statistics.
     */
    private data class CoordinateSample(
        val coordinate: NavGeoPoint,
        val northMetersPerSecond: Double,
        val eastMetersPerSecond: Double,
        val fillet: NavC1PlanarSample?
    )

    /**
     * Snapshot form of a monotone-stop correction: position, velocity, braking endpoint, and the
     * braking and reanchor durations in seconds.
     */
    data class MonotoneStopPlan(
        val x: Double,
        val y: Double,
        val velocityX: Double,
        val velocityY: Double,
        val brakingSeconds: Double,
        val reanchorSeconds: Double,
        val brakingEndpointX: Double,
        val brakingEndpointY: Double
    )

    // Immutable copy of the engine's motion and arrow-rendering state.
    internal data class MotionSnapshot(
        val activeRouteEpoch: Int,
        val renderClockMs: Double,
        val retainedKeyframes: List<NavKeyframe>,
        val suppressedCornerFilletKnots: Set<NavC1CornerKnotKey>,
        val pendingContinuityTrigger: String?,
        val pendingContinuityRouteEpoch: Int?,
        val pendingContinuitySnappedOwnership: Boolean?,
        val pendingContinuityKeyframes: List<NavKeyframe>,
        val pendingBridgeRequest: NavLateKeyframeBridgeRequest?,
        val activeBridge: ActiveBridgeState?,
        val renderedVehicleCoordinate: NavGeoPoint?,
        val lastRenderedMotionState: NavMotionRenderSample?,
        val renderedArrowScreenBearing: Double?,
        val lastArrowRenderedBearing: Double?,
        val lastArrowRenderedStep: Double,
        val arrowWorldBearingLimiterActive: Boolean,
        val lastSetCameraCoordinate: NavGeoPoint?,
        val lastLinkTsMs: Double,
        val cameraHeadingUnwrappedDegrees: Double?,
        val cameraHeadingAngularVelocityDegreesPerSecond: Double,
        val cameraHeadingUnwrappedTargetDegrees: Double?,
        val cameraHeadingRouteEpoch: Int?,
    )

    // Data holder that carries a position, a velocity, and the braking and decay
    // durations in seconds.
    data class VectorPlan(
        val x: Double,
        val y: Double,
        val velocityX: Double,
        val velocityY: Double,
        val brakingSeconds: Double,
        val decaySeconds: Double
    )
}
