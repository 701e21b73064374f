package com.velvenix.liveev.navmap

/**
 * An inactivity ticket bound to one activity generation. The deadline is based on caller-supplied time.
 * Data-class equality compares both fields, so tickets match only when generation and deadline
 * agree.
 */
internal data class NavManualCameraRecoveryTicket(
    val activityGeneration: Long,
    val deadlineMs: Double,
)
