package com.velvenix.liveev.navmap

/**
 * Data-class equality compares both fields, so tickets match only when generation and deadline
 * agree.
 */
internal data class NavManualCameraRecoveryTicket(
    val activityGeneration: Long,
    val deadlineMs: Double,
)
