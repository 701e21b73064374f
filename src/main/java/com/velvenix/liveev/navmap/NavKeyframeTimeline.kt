/*
 * Keeps a short time-ordered history of navigation keyframes, capped at 16, and decides how each
 * incoming frame enters it. A call to ingest first checks for a pending continuity bridge. The
 * bridge is armed either by beginRouteEpoch or by a change in snapped ownership (the sign of
 * alongMeters). While armed, frames wait in a pending buffer until a coherent pair forms, and the
 * pair is then inserted as one batch. Each batch frame goes through late-duplicate discard,
 * same-epoch duplicate coalescing and C1 corner-knot suppression bookkeeping before it is appended
 * and sorted. Separate free functions build two stationary seed keyframes and sample a monotone
 * cubic Hermite segment clamped between its inner values.
 */
package com.velvenix.liveev.navmap

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Holds the history together with its suppression and bridge state. The
 * cornerFilletMaximumHalfWindowMs value is passed to every late-sample check, and stats are only
 * written when collectStats is true.
 */
internal class NavKeyframeTimeline(
    val cornerFilletMaximumHalfWindowMs: Double = 25.0,
    private val stats: NavKeyframeIngestStats = NavKeyframeIngestStats(),
    private val collectStats: Boolean = true,
) {
    /**
     * Sorted by atMs at the end of each ingest; when more than 16 frames remain, the earliest are
     * dropped.
     */
    val keyframes = mutableListOf<NavKeyframe>()
    /**
     * Null means incoming frames go straight into history as a batch of one.
     */
    var pendingContinuityTrigger: NavContinuityBridgeTrigger? = null
        private set
    internal val pendingContinuityRouteEpochForTest: Int?
        get() = pendingContinuityRouteEpoch
    internal val pendingContinuitySnappedOwnershipForTest: Boolean?
        get() = pendingContinuitySnappedOwnership
    internal val pendingContinuityKeyframesForTest: List<NavKeyframe>
        get() = pendingContinuityKeyframes.toList()
    /**
     * Frames held while a bridge is armed; a new frame replaces any held frame within 0.5 ms of
     * it.
     */
    private val pendingContinuityKeyframes = mutableListOf<NavKeyframe>()
    /**
     * Passed to the pair search as the epoch the pair must satisfy.
     */
    private var pendingContinuityRouteEpoch: Int? = null
    /**
     * The ownership the pair must share, where ownership is whether alongMeters is at least 0.
     * When null, the next frame seen while a bridge is armed sets it.
     */
    private var pendingContinuitySnappedOwnership: Boolean? = null
    /**
     * Knots whose corner fillet is suppressed, keyed by route epoch and timestamp; at the end of
     * every ingest this is narrowed to keys still present in keyframes.
     */
    val suppressedCornerFilletKnots = mutableSetOf<NavC1CornerKnotKey>()

    /**
     * Only beginRouteEpoch increments this; ingest uses it to find the predecessor kept when a
     * preserved-epoch pair is published.
     */
    var activeRouteEpoch: Int = 0
        private set

    /**
     * Starts a new route epoch. Without preserved motion all history is cleared; with a rendered
     * vehicle a continuity bridge is armed for the new epoch and true is returned.
     */
    fun beginRouteEpoch(
        preserveMotion: Boolean,
        hasRenderedVehicle: Boolean,
    ): Boolean {
        // All pending bridge state is reset before deciding anything, so a bridge armed in the
        // previous epoch never carries over into the new one.
        activeRouteEpoch += 1
        pendingContinuityKeyframes.clear()
        pendingContinuityTrigger = null
        pendingContinuityRouteEpoch = null
        pendingContinuitySnappedOwnership = null
        // clearAll also empties keyframes and the suppressed knots; activeRouteEpoch keeps its new
        // value.
        if (!preserveMotion) {
            clearAll()
            return false
        }
        // Ownership is left null here so that the first frame of the new epoch decides it; without
        // a rendered vehicle, history is kept but no bridge is armed.
        if (hasRenderedVehicle) {
            pendingContinuityTrigger = NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH
            pendingContinuityRouteEpoch = activeRouteEpoch
            return true
        }
        return false
    }

    fun ingest(
        frame: NavKeyframe,
        renderClockMs: Double,
        onPreservedRoutePairReady: ((NavKeyframe) -> Unit)? = null,
    ): NavKeyframeIngestResult {
        var batch = listOf(frame)
        val snappedOwnership = frame.alongMeters >= 0.0
        val previousBeforeFrame = keyframes.lastOrNull()
        // Arms only when no bridge is already pending and a previous frame exists; the helper
        // compares epochs and alongMeters of the last stored frame and the new one.
        if (
            pendingContinuityTrigger == null &&
            previousBeforeFrame != null &&
            navCrossedSameRoutePoseOwnership(
                previousBeforeFrame.routeEpoch,
                frame.routeEpoch,
                previousBeforeFrame.alongMeters,
                frame.alongMeters,
            )
        ) {
            pendingContinuityTrigger = NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION
            pendingContinuityRouteEpoch = frame.routeEpoch
            pendingContinuitySnappedOwnership = snappedOwnership
            // Only frames from after the transition can form the pair.
            pendingContinuityKeyframes.clear()
        }
        val trigger = pendingContinuityTrigger
        val bridgeTriggerToPublish: NavContinuityBridgeTrigger?
        val bridgeRouteEpochToPublish: Int?
        val bridgeSnappedOwnershipToPublish: Boolean?
        if (trigger != null) {
            // The first frame sets the ownership and a matching frame continues; a differing frame
            // is handled according to the trigger.
            when (pendingContinuitySnappedOwnership) {
                null -> pendingContinuitySnappedOwnership = snappedOwnership
                snappedOwnership -> Unit
                else -> {
                    when (trigger) {
                        NavContinuityBridgeTrigger.POSE_OWNERSHIP_TRANSITION -> {
                            // Ownership changed again before a pair formed; abandon the bridge.
                            pendingContinuityKeyframes.clear()
                            pendingContinuityTrigger = null
                            pendingContinuityRouteEpoch = null
                            pendingContinuitySnappedOwnership = null
                        }
                        // A preserved-epoch bridge stays armed but restarts collecting under the
                        // new ownership.
                        NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH -> {
                            pendingContinuityKeyframes.clear()
                            pendingContinuitySnappedOwnership = snappedOwnership
                        }
                        // These triggers keep the recorded ownership, and the frame is still
                        // buffered below.
                        NavContinuityBridgeTrigger.LATE_KEYFRAME,
                        NavContinuityBridgeTrigger.MOVING_TARGET_ENVELOPE -> Unit
                    }
                }
            }
            // Null after an abandoned ownership bridge, in which case the frame passes through as
            // an ordinary batch of one.
            if (pendingContinuityTrigger != null) {
                // For example, held frames at 100.0 and 100.4 ms are treated as the same instant,
                // so the newer one replaces the older.
                pendingContinuityKeyframes.removeAll { abs(it.atMs - frame.atMs) <= 0.5 }
                pendingContinuityKeyframes += frame
                // With no pair yet, the method returns early with history untouched and the frame
                // kept only in the buffer.
                val indices = navCoherentContinuityPairIndices(
                    timestamps = pendingContinuityKeyframes.map { it.atMs },
                    routeEpochs = pendingContinuityKeyframes.map { it.routeEpoch },
                    snappedOwnerships = pendingContinuityKeyframes.map { it.alongMeters >= 0.0 },
                    requiredRouteEpoch = pendingContinuityRouteEpoch,
                    requiredSnappedOwnership = pendingContinuitySnappedOwnership,
                ) ?: return NavKeyframeIngestResult(
                    completedContinuityTrigger = null,
                    completedContinuityRouteEpoch = null,
                    completedContinuitySnappedOwnership = null,
                    heldPendingContinuity = true,
                    previousLatestMs = keyframes.lastOrNull()?.atMs,
                )
                // The pair becomes the batch in index order, and bridge state is cleared so the
                // next frame ingests normally.
                batch = indices.map { pendingContinuityKeyframes[it] }
                bridgeTriggerToPublish = pendingContinuityTrigger
                bridgeRouteEpochToPublish = pendingContinuityRouteEpoch
                bridgeSnappedOwnershipToPublish = pendingContinuitySnappedOwnership
                pendingContinuityKeyframes.clear()
                pendingContinuityTrigger = null
                pendingContinuityRouteEpoch = null
                pendingContinuitySnappedOwnership = null
            } else {
                bridgeTriggerToPublish = null
                bridgeRouteEpochToPublish = null
                bridgeSnappedOwnershipToPublish = null
            }
        } else {
            bridgeTriggerToPublish = null
            bridgeRouteEpochToPublish = null
            bridgeSnappedOwnershipToPublish = null
        }
        // The callback sees the first pair frame before history is pruned.
        if (bridgeTriggerToPublish == NavContinuityBridgeTrigger.PRESERVED_ROUTE_EPOCH) {
            onPreservedRoutePairReady?.invoke(batch[0])
            val historyCountBeforePrune = keyframes.size
            // Searches the current history for the latest frame that precedes batch[0].atMs
            // relative to activeRouteEpoch.
            val predecessorIndex = navLatestRoutePredecessorIndex(
                keyframes.map { it.atMs },
                keyframes.map { it.routeEpoch },
                activeRouteEpoch,
                batch[0].atMs,
            )
            // Keep at most the latest route predecessor of the bridged pair; drop the rest.
            val predecessor = if (predecessorIndex != null) keyframes[predecessorIndex] else null
            // For example, six stored frames and a found predecessor give five pruned frames
            // counted in stats.
            keyframes.clear()
            if (predecessor != null) keyframes += predecessor
            if (collectStats) {
                stats.continuityBridgeObsoleteEpochFramesPruned +=
                    historyCountBeforePrune - (if (predecessor == null) 0 else 1)
            }
        }
        // Read after any pruning, so previousLatestMs reports the kept predecessor, or null if
        // nothing was kept.
        val continuityLatestBeforeAppend = keyframes.lastOrNull()
        val continuityLatestBeforeAppendMs = continuityLatestBeforeAppend?.atMs
        // A late neighbour does not reprice a C1 knot that the camera already left behind. Bridge
        // publications are excluded.
        if (
            bridgeTriggerToPublish == null &&
            continuityLatestBeforeAppend != null &&
            navShouldSuppressNewlyAvailableC1Knot(
                knotTimestamp = continuityLatestBeforeAppend.atMs,
                knotRouteEpoch = continuityLatestBeforeAppend.routeEpoch,
                successorTimestamp = batch.first().atMs,
                successorRouteEpoch = batch.first().routeEpoch,
                renderClockMs = renderClockMs,
                maximumHalfWindowMs = cornerFilletMaximumHalfWindowMs,
            ) &&
            suppressedCornerFilletKnots.add(
                NavC1CornerKnotKey(
                    routeEpoch = continuityLatestBeforeAppend.routeEpoch,
                    atMs = continuityLatestBeforeAppend.atMs,
                ),
            ) &&
            collectStats
        ) {
            // Count the stable identity once, not every subsequent tick while the stale sample waits.
            stats.cornerFilletLateSuccessorSuppressions += 1
        }
        // Times and epochs are re-read for each incoming frame because the previous iteration may
        // have removed or appended keyframes.
        for (incoming in batch) {
            val timesMs = keyframes.map { it.atMs }
            val routeEpochs = keyframes.map { it.routeEpoch }
            val discardLateReplacement = navShouldDiscardLateSameEpochDuplicateReplacement(
                timestamps = timesMs,
                routeEpochs = routeEpochs,
                incomingTimestamp = incoming.atMs,
                incomingRouteEpoch = incoming.routeEpoch,
                renderClockMs = renderClockMs,
                maximumHalfWindowMs = cornerFilletMaximumHalfWindowMs,
            )
            // A discarded frame is neither appended nor allowed to touch the duplicates or the
            // suppression set.
            if (discardLateReplacement) {
                if (collectStats) stats.cornerFilletLateDuplicateDiscards += 1
                continue
            }
            val duplicateIndices = navSameEpochDuplicateIndices(
                timestamps = timesMs,
                routeEpochs = routeEpochs,
                incomingTimestamp = incoming.atMs,
                incomingRouteEpoch = incoming.routeEpoch,
            )
            // Computed before the duplicates are removed, since it reads the pre-removal
            // timestamps and the current suppression set.
            val inheritedDuplicateSuppression =
                navC1DuplicateReplacementInheritsSuppression(
                    timestamps = timesMs,
                    routeEpochs = routeEpochs,
                    suppressedKnots = suppressedCornerFilletKnots,
                    incomingTimestamp = incoming.atMs,
                    incomingRouteEpoch = incoming.routeEpoch,
                )
            // A duplicate identifies one replacement sample, not every knot that this C1 blend touched.
            duplicateIndices.forEach { duplicateIndex ->
                suppressedCornerFilletKnots.remove(
                    NavC1CornerKnotKey(
                        routeEpoch = routeEpochs[duplicateIndex],
                        atMs = timesMs[duplicateIndex],
                    ),
                )
            }
            // Removal runs from the last index to the first, so for an ascending list each removal
            // leaves the earlier indices pointing at the same frames.
            duplicateIndices.asReversed().forEach(keyframes::removeAt)
            // The replaced duplicate's suppression moves to the key at the incoming frame's
            // timestamp.
            if (inheritedDuplicateSuppression) {
                suppressedCornerFilletKnots += NavC1CornerKnotKey(
                    routeEpoch = incoming.routeEpoch,
                    atMs = incoming.atMs,
                )
                if (collectStats) stats.cornerFilletDuplicateSuppressionTransfers += 1
            }
            if (collectStats) stats.cornerFilletDuplicateCoalesces += duplicateIndices.size
            keyframes += incoming
        }
        // Bridged pairs and late frames can be older than the stored tail, so order is restored;
        // sortBy is stable, so equal times keep insertion order.
        if (keyframes.size > 1) keyframes.sortBy { it.atMs }
        while (keyframes.size > 16) keyframes.removeAt(0)
        // Forget suppression for knots that are no longer in the timeline.
        suppressedCornerFilletKnots.retainAll(
            keyframes
                .map { NavC1CornerKnotKey(it.routeEpoch, it.atMs) }
                .toSet(),
        )
        return NavKeyframeIngestResult(
            completedContinuityTrigger = bridgeTriggerToPublish,
            completedContinuityRouteEpoch = bridgeRouteEpochToPublish,
            completedContinuitySnappedOwnership = bridgeSnappedOwnershipToPublish,
            heldPendingContinuity = false,
            previousLatestMs = continuityLatestBeforeAppendMs,
        )
    }

    /**
     * Clears keyframes, C1 suppression memory, and the pending bridge.
     */
    fun clearAll() {
        // Pending bridge state is reset as well, and activeRouteEpoch is left unchanged.
        keyframes.clear()
        pendingContinuityKeyframes.clear()
        pendingContinuityTrigger = null
        pendingContinuityRouteEpoch = null
        pendingContinuitySnappedOwnership = null
        suppressedCornerFilletKnots.clear()
    }
}

internal const val NAV_STATIONARY_GUIDANCE_SEED_ZOOM = 17.1
/**
 * Spacing between the two seed frames; for example, a baseMs of 1000 gives frames at 1000 and
 * 1080.
 */
internal const val NAV_STATIONARY_GUIDANCE_SEED_SPACING_MS = 80.0
internal const val NAV_STATIONARY_GUIDANCE_SEED_PITCH = 54.0

/**
 * Builds a motionless frame: speed and accuracy are 0 and the raw fix equals the vehicle position
 * at atMs.
 */
private fun stationarySeed(
    routeEpoch: Int,
    vehicleLatitude: Double,
    vehicleLongitude: Double,
    vehicleBearingDegrees: Double,
    alongMeters: Double,
    cameraLatitude: Double,
    cameraLongitude: Double,
    cameraZoom: Double,
    cameraPitchDegrees: Double,
    cameraBearingDegrees: Double,
    atMs: Double,
): NavKeyframe {
    // The raw fix is placed on the vehicle at the frame's own time, standing still.
    return NavKeyframe(
        routeEpoch = routeEpoch,
        atMs = atMs,
        lat = vehicleLatitude,
        lng = vehicleLongitude,
        bearing = vehicleBearingDegrees,
        bearingOwnsPhysicalOverride = false,
        alongMeters = alongMeters,
        rawLat = vehicleLatitude,
        rawLng = vehicleLongitude,
        rawAtMs = atMs,
        speedMetersPerSecond = 0.0,
        accuracyMeters = 0.0,
        camLat = cameraLatitude,
        camLng = cameraLongitude,
        camZoom = cameraZoom,
        camPitch = cameraPitchDegrees,
        camBearing = cameraBearingDegrees,
    )
}

/**
 * Two identical stationary frames a fixed spacing apart give interpolation a non-zero interval
 * with no motion across it.
 */
internal fun navStationaryGuidanceSeedKeyframes(
    routeEpoch: Int,
    baseMs: Double,
    vehicleLatitude: Double,
    vehicleLongitude: Double,
    vehicleBearingDegrees: Double,
    alongMeters: Double,
    cameraLatitude: Double,
    cameraLongitude: Double,
    cameraZoom: Double,
    cameraPitchDegrees: Double,
    cameraBearingDegrees: Double,
): List<NavKeyframe> = listOf(
    stationarySeed(
        routeEpoch,
        vehicleLatitude,
        vehicleLongitude,
        vehicleBearingDegrees,
        alongMeters,
        cameraLatitude,
        cameraLongitude,
        cameraZoom,
        cameraPitchDegrees,
        cameraBearingDegrees,
        baseMs,
    ),
    stationarySeed(
        routeEpoch,
        vehicleLatitude,
        vehicleLongitude,
        vehicleBearingDegrees,
        alongMeters,
        cameraLatitude,
        cameraLongitude,
        cameraZoom,
        cameraPitchDegrees,
        cameraBearingDegrees,
        baseMs + NAV_STATIONARY_GUIDANCE_SEED_SPACING_MS,
    ),
)

/**
 * Samples the segment from p1 to p2 at fraction t of the k1-to-k2 interval, using p0 and p3 only
 * to shape the tangents. It returns the value and its slope per millisecond.
 */
internal fun navMonotoneHermiteSample(
    p0: Double,
    p1: Double,
    p2: Double,
    p3: Double,
    k0AtMs: Double,
    k1AtMs: Double,
    k2AtMs: Double,
    k3AtMs: Double,
    t: Double,
): NavScalarSlopeSample {
    // The interval is floored at 1 ms, so equal k1 and k2 divide by 1, not 0.
    val interval = max(1.0, k2AtMs - k1AtMs)
    val secant = (p2 - p1) / interval
    // On a flat segment the result is p1 with zero slope for every t.
    if (abs(secant) < 1.0e-12) return NavScalarSlopeSample(p1, 0.0)

    // Tangents are differences across the neighbouring spans, each span also floored at 1 ms.
    var m1 = (p2 - p0) / max(1.0, k2AtMs - k0AtMs)
    var m2 = (p3 - p1) / max(1.0, k3AtMs - k1AtMs)
    // A tangent that points against the secant or is zero is set to 0, which keeps the curve from
    // reversing inside the segment.
    if (m1 * secant <= 0.0) m1 = 0.0
    if (m2 * secant <= 0.0) m2 = 0.0

    // This is the Fritsch–Carlson bound. With secant 1 and both tangents 3, the radius is about
    // 4.243, the scale about 0.707, and each tangent becomes about 2.121.
    val projectionRadius = sqrt(((m1 / secant) * (m1 / secant)) + ((m2 / secant) * (m2 / secant)))
    if (projectionRadius > 3.0) {
        val scale = 3.0 / projectionRadius
        m1 *= scale
        m2 *= scale
    }

    // These are the cubic Hermite basis terms; tangents are multiplied by interval to convert
    // per-millisecond slopes to per-unit-t.
    val t2 = t * t
    val t3 = t2 * t
    val value = ((2.0 * t3 - 3.0 * t2 + 1.0) * p1) +
        ((t3 - 2.0 * t2 + t) * interval * m1) +
        ((-2.0 * t3 + 3.0 * t2) * p2) +
        ((t3 - t2) * interval * m2)
    // This is the derivative with respect to t, divided by interval to give a per-millisecond
    // slope; at t = 0 it reduces to m1.
    val slope =
        (
            ((6.0 * t2 - 6.0 * t) * p1) +
                ((3.0 * t2 - 4.0 * t + 1.0) * interval * m1) +
                ((-6.0 * t2 + 6.0 * t) * p2) +
                ((3.0 * t2 - 2.0 * t) * interval * m2)
            ) / interval
    // Only the value is clamped between p1 and p2; the slope is returned unclamped.
    val lower = min(p1, p2)
    val upper = max(p1, p2)
    return NavScalarSlopeSample(min(upper, max(lower, value)), slope)
}
