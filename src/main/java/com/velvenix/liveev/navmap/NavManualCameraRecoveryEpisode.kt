/*
 * Tracks manual camera interaction through inactive, exploring and recovering phases.
 * recordActivity enters exploring and bumps a generation counter, and settle issues a ticket whose
 * deadline falls inactivityMs after the last activity. tryBeginRecovery accepts a ticket only
 * while the generation still matches and the deadline has passed. retry goes back to exploring and
 * complete goes back to inactive, while cancel bumps the generation so that any older tickets
 * fail.
 */
package com.velvenix.liveev.navmap

internal class NavManualCameraRecoveryEpisode(
    private val inactivityMs: Double = 5_000.0,
) {
    var phase = NavManualCameraRecoveryPhase.INACTIVE
        private set
    /**
     * Raised by recordActivity and cancel; a ticket stays usable only while its generation equals
     * this value.
     */
    var activityGeneration = 0L
        private set
    private var lastActivityMs: Double? = null

    /** Returns the new activity generation. */
    fun recordActivity(nowMs: Double): Long {
        require(nowMs.isFinite())
        activityGeneration += 1L
        lastActivityMs = nowMs
        phase = NavManualCameraRecoveryPhase.EXPLORING
        return activityGeneration
    }

    /** Returns a recovery ticket while exploring, or null otherwise. */
    fun settle(nowMs: Double): NavManualCameraRecoveryTicket? {
        if (!nowMs.isFinite() || phase != NavManualCameraRecoveryPhase.EXPLORING) return null
        val lastActivityMs = lastActivityMs ?: return null
        return NavManualCameraRecoveryTicket(
            activityGeneration = activityGeneration,
            deadlineMs = maxOf(nowMs, lastActivityMs + inactivityMs),
        )
    }

    fun tryBeginRecovery(ticket: NavManualCameraRecoveryTicket, nowMs: Double): Boolean {
        if (!nowMs.isFinite() ||
            phase != NavManualCameraRecoveryPhase.EXPLORING ||
            ticket.activityGeneration != activityGeneration ||
            nowMs + 0.5 < ticket.deadlineMs
        ) return false
        phase = NavManualCameraRecoveryPhase.RECOVERING
        return true
    }

    /** Returns to exploring for the same generation so that recovery can be retried. */
    fun retry(ticket: NavManualCameraRecoveryTicket): Boolean {
        if (phase != NavManualCameraRecoveryPhase.RECOVERING) return false
        if (ticket.activityGeneration != activityGeneration) return false
        phase = NavManualCameraRecoveryPhase.EXPLORING
        return true
    }

    fun complete(): Boolean {
        if (phase != NavManualCameraRecoveryPhase.RECOVERING) return false
        phase = NavManualCameraRecoveryPhase.INACTIVE
        lastActivityMs = null
        return true
    }

    /** Ends exploration or recovery and invalidates outstanding tickets. */
    fun cancel() {
        activityGeneration += 1L
        lastActivityMs = null
        phase = NavManualCameraRecoveryPhase.INACTIVE
    }
}
