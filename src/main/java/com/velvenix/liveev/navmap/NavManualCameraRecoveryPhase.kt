package com.velvenix.liveev.navmap

/**
 * Declaration order sets ordinal and compareTo: INACTIVE < EXPLORING < RECOVERING.
 */
internal enum class NavManualCameraRecoveryPhase {
    INACTIVE,
    EXPLORING,
    RECOVERING,
}
