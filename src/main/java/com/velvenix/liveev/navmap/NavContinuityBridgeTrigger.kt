package com.velvenix.liveev.navmap

/** Reasons a continuity bridge can be triggered. */
internal enum class NavContinuityBridgeTrigger {
    LATE_KEYFRAME,
    PRESERVED_ROUTE_EPOCH,
    POSE_OWNERSHIP_TRANSITION,
    MOVING_TARGET_ENVELOPE
}
