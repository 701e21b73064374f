package com.velvenix.liveev.navmap

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

internal class NavMotionEngine(
    private val maxRenderExtrapolationMs: Double,
    private val collectStats: Boolean,
) {
    private val keyframeTimeline = NavKeyframeTimeline()
    private val renderClock = NavRenderClock()
    var renderedVehicleCoordinate: NavGeoPoint? = null
        private set
    private var lastLinkTsMs = 0.0
    var greatestMotionEpoch = 0
        private set

    private val bridgeController = NavContinuityBridgeController()
    private var lastRenderedMotionState: NavMotionRenderSample? = null
    private var anchoredWorldTargetBearing: Double? = null
    private var anchoredWorldTargetAtMs: Double? = null
    private var renderedWorldAngularVelocityDegreesPerSecond = 0.0
    // Whether the world-bearing limiter is currently engaged; cleared by the motion resets.
    private var arrowWorldBearingLimiterActive = false
    // Display-rate filter for the camera heading; reset together with the motion state.
    private val cameraHeadingEnvelope = NavDisplayRateCameraHeadingEnvelope()
    private var bearingAnchorAgeMsAtLastFrame: Double? = null
    var statBearingPathAFrames = 0
        private set
    var statBearingPathBFrames = 0
        private set
    var statBearingSaturatedFrames = 0
        private set
    var statBearingHeldFrames = 0
        private set
    var renderedArrowScreenBearing: Double? = null
    private var lastArrowRenderedBearing: Double? = null
    var lastArrowRenderedStep = 0.0
        private set
    private var lastRenderedCameraHeading: Double? = null
    private var lastCameraHeadingStep = 0.0
    private var lastArrowTargetBearing: Double? = null
    private var lastArrowTargetStep = 0.0
    private var lastSetCameraCoordinate: NavGeoPoint? = null
    private var lastCameraLateralStepMeters = 0.0
    var appliedFrames = 0
        private set
    private var lastClockMs = 0.0
    private var statVehicleRebaseFrames = 0
    var lastSplitAlong = 0.0

    private var statKfArrGapSum = 0.0
    private var statKfArrGapMax = 0.0
    private var statKfArrCount = 0
    private var statCornerFilletInvalidInputBypasses = 0
    private var statCornerFilletSpeedBypasses = 0
    private var statCornerFilletReversalBypasses = 0
    private var statCornerFilletAccelerationBypasses = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
    private var statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
    private var lastKfArrivalMs = 0.0

    fun resetKeyframeTimeline() {
        keyframeTimeline.clearAll()
        renderClock.reset()
        lastLinkTsMs = 0.0
        lastSetCameraCoordinate = null
        bridgeController.clear()
        lastRenderedMotionState = null
        anchoredWorldTargetBearing = null
        anchoredWorldTargetAtMs = null
        bearingAnchorAgeMsAtLastFrame = null
        renderedWorldAngularVelocityDegreesPerSecond = 0.0
        arrowWorldBearingLimiterActive = false
        // These fields only feed statistics, so they are reset only when stats are collected.
        if (collectStats) {
            lastClockMs = 0.0
            lastCameraLateralStepMeters = 0.0
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
            statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
        }
        // The envelope must not carry velocity or variance across a reset.
        cameraHeadingEnvelope.reset()
    }

    fun seedStationaryKeyframePair(pair: List<NavKeyframe>) {
        if (pair.isEmpty()) return
        keyframeTimeline.keyframes.addAll(pair)
        // New frames are appended to any buffered ones, and the whole buffer is re-sorted by time.
        if (keyframeTimeline.keyframes.size > 1) {
            keyframeTimeline.keyframes.sortBy { it.atMs }
        }
    }

    // Clears the rendered vehicle pose and its derived motion state; buffered keyframes are kept.
    fun resetRenderedVehicleMotion() {
        renderedVehicleCoordinate = null
        keyframeTimeline.suppressedCornerFilletKnots.clear()
        bridgeController.clear()
        lastRenderedMotionState = null
        anchoredWorldTargetBearing = null
        anchoredWorldTargetAtMs = null
        bearingAnchorAgeMsAtLastFrame = null
        renderedWorldAngularVelocityDegreesPerSecond = 0.0
        arrowWorldBearingLimiterActive = false
        if (collectStats) {
            statOrdinarySnappedHeadingMismatchOver15CurrentFrames = 0
            statOrdinarySnappedHeadingMismatchOver15CurrentMs = 0.0
        }
        // Stale estimator state must not carry over to the next rendered position.
        cameraHeadingEnvelope.reset()
    }

    fun resetArrowAndHeadingFilters() {
        renderedArrowScreenBearing = null
        cameraHeadingEnvelope.reset()
        lastArrowRenderedBearing = null
        lastArrowRenderedStep = 0.0
        if (collectStats) {
            lastRenderedCameraHeading = null
            lastCameraHeadingStep = 0.0
            lastArrowTargetBearing = null
            lastArrowTargetStep = 0.0
        }
    }

    // Returning to the foreground: drops the link timestamp and, when keyframes are
    // buffered, restarts the render clock and the arrow/heading filters.
    fun resetOnForeground() {
        lastLinkTsMs = 0.0
        // With an empty buffer the render clock keeps running, and the arrow bearing is kept.
        if (!keyframeTimeline.keyframes.isEmpty()) {
            renderClock.reset()
            renderedArrowScreenBearing = null
            cameraHeadingEnvelope.reset()
        }
    }

    fun resetMotionEpoch() {
        // All three resets run in sequence: the timeline, the rendered pose, and the arrow/heading
        // filters.
        resetKeyframeTimeline(); resetRenderedVehicleMotion(); resetArrowAndHeadingFilters()
    }

    fun beginRouteEpoch(preserveMotion: Boolean): Boolean {
        // The rollover check reads renderedVehicleCoordinate before the resets below, because
        // resetRenderedVehicleMotion sets it to null.
        val rollover =
            keyframeTimeline.beginRouteEpoch(preserveMotion, renderedVehicleCoordinate != null)
        if (!preserveMotion) {
            resetKeyframeTimeline()
            resetRenderedVehicleMotion()
        }
        // Drop pending requests and active bridges that belong to an older route epoch.
        bridgeController.pendingRequest
            ?.requiredRouteEpoch
            ?.takeIf { it < keyframeTimeline.activeRouteEpoch }
            ?.let { bridgeController.pendingRequest = null }
        bridgeController.activeBridge
            ?.targetRouteEpoch
            ?.takeIf { it < keyframeTimeline.activeRouteEpoch }
            ?.let { bridgeController.activeBridge = null }
        return rollover
    }

    // When the raw GPS point of the given frame lies more than 60 m from the rendered
    // vehicle, the timeline is reset and the vehicle is moved to the snapped point if it
    // is within 48 m of the raw point, otherwise to the raw point itself.
    private fun rebaseRenderedVehicleIfRouteEpochIsDiscontinuous(firstOfPair: NavKeyframe) {
        val previous = renderedVehicleCoordinate ?: return
        val gps = NavGeoPoint(firstOfPair.rawLat, firstOfPair.rawLng)
        // A raw point that is non-finite or outside the latitude/longitude ranges is ignored and
        // no rebase happens.
        if (!(gps.latitude.isFinite() && gps.longitude.isFinite() &&
                abs(gps.latitude) <= 90.0 && abs(gps.longitude) <= 180.0)
        ) return
        val driftMeters = navLocalMeters(previous, gps)
        val drift = hypot(driftMeters.north, driftMeters.east)
        // Drift is the straight-line distance in local metres. A raw fix 60 m away or less, or a
        // non-finite distance, leaves the pose as it is.
        if (!drift.isFinite() || drift <= 60.0) return

        // This clears the keyframe timeline but leaves renderedVehicleCoordinate untouched, so the
        // assignment below becomes the new rendered position.
        resetKeyframeTimeline()
        val snapped = NavGeoPoint(firstOfPair.lat, firstOfPair.lng)
        val snappedMeters = navLocalMeters(gps, snapped)
        val snappedDistance = hypot(snappedMeters.north, snappedMeters.east)
        renderedVehicleCoordinate =
            if (snappedDistance.isFinite() && snappedDistance <= 48.0) snapped else gps
        if (collectStats) statVehicleRebaseFrames++
    }

    // Rejects frames from an older motion epoch; a strictly newer epoch resets all motion state.
    private fun admitMotionEpoch(motionEpoch: Int): Boolean {
        val greatest = greatestMotionEpoch
        // An equal epoch is admitted without a reset. Callers that always use the default 0 never
        // trigger an epoch reset, because greatestMotionEpoch also starts at 0.
        if (motionEpoch < greatest) return false
        if (motionEpoch > greatest) {
            greatestMotionEpoch = motionEpoch
            resetMotionEpoch()
        }
        return true
    }

    fun ingestKeyframe(
        frame: NavKeyframe,
        arrivalWallMs: Double,
        followSuspended: Boolean,
        motionEpoch: Int = 0,
    ) {
        if (!admitMotionEpoch(motionEpoch)) return
        // The first arrival only sets the baseline, since lastKfArrivalMs starts at 0. No reset
        // clears it, so later gaps keep measuring across resets.
        if (collectStats && lastKfArrivalMs > 0.0) {
            val gap = arrivalWallMs - lastKfArrivalMs
            statKfArrGapSum += gap
            statKfArrGapMax = max(statKfArrGapMax, gap)
            statKfArrCount += 1
        }
        if (collectStats) lastKfArrivalMs = arrivalWallMs
        val ingestion = keyframeTimeline.ingest(frame, renderClock.renderClockMs) {
            // Invoked by the timeline with the first frame of a new pair.
            rebaseRenderedVehicleIfRouteEpochIsDiscontinuous(it)
        }
        // A held frame skips both bridge requests. The continuity trigger is evaluated once the
        // timeline completes it.
        if (ingestion.heldPendingContinuity) {
            return
        }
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
                bridgeController.pendingRequest = NavLateKeyframeBridgeRequest(
                    completedTrigger,
                    0.0,
                    ingestion.completedContinuityRouteEpoch,
                    ingestion.completedContinuitySnappedOwnership,
                )
            }
        }

        // A late-keyframe bridge is requested only when no continuity bridge is already pending.
        val previousLatestMs = ingestion.previousLatestMs
        // This fires only when the render clock has already run more than 0.5 ms past the previous
        // latest keyframe, meaning it was extrapolating, and the new frame is later than that
        // keyframe. It also needs no pending request, following not suspended, and a rendered
        // motion state to bridge from.
        if (
            bridgeController.pendingRequest == null &&
            !followSuspended &&
            previousLatestMs != null &&
            frame.atMs > previousLatestMs + 0.5 &&
            renderClock.renderClockMs > previousLatestMs + 0.5 &&
            lastRenderedMotionState != null
        ) {
            // Overshoot is clamped to [0, maxRenderExtrapolationMs]. With the clock at 1120 and
            // the previous latest at 1000, it is 120. With the clock at 1300 and a 250 cap, it is
            // 250.
            val extrapolationMs =
                min(maxRenderExtrapolationMs, max(0.0, renderClock.renderClockMs - previousLatestMs))
            bridgeController.pendingRequest = NavLateKeyframeBridgeRequest(
                NavContinuityBridgeTrigger.LATE_KEYFRAME,
                extrapolationMs,
                null,
                null,
            )
            if (collectStats) {
                bridgeController.stats.maxTriggerExtrapolationMs =
                    max(bridgeController.stats.maxTriggerExtrapolationMs, extrapolationMs)
            }
        }
    }

    private fun recordCornerBypass(status: NavC1CornerStatus) {
        if (!collectStats) return
        // Only the four rejection statuses count as bypasses. Applied, out-of-window and
        // not-needed corners are not recorded.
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

}
