/*
 * Carries one keyframe ingest's outcome: nullable fields for a completed continuity bridge, a
 * pending-hold flag, and the earlier latest time.
 */
package com.velvenix.liveev.navmap

internal data class NavKeyframeIngestResult(
    val completedContinuityTrigger: NavContinuityBridgeTrigger?,
    val completedContinuityRouteEpoch: Int?,
    val completedContinuitySnappedOwnership: Boolean?,
    val heldPendingContinuity: Boolean,
    val previousLatestMs: Double?,
)
