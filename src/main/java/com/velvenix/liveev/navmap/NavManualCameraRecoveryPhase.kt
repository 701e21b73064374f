package com.velvenix.liveev.navmap

/**
 * Whether camera motion is currently idle, user-owned (exploring) or being recovered.
 * Declaration order sets ordinal and compareTo: INACTIVE < EXPLORING < RECOVERING.
 */
internal enum class NavManualCameraRecoveryPhase {
    INACTIVE,
    EXPLORING,
    RECOVERING,
}
