package com.velvenix.liveev.trip

/**
 * Guards the start→stop race: a `stopService` issued before the matching
 * `startForegroundService` is processed by the service is deferred until the pending
 * starts have been handled.
 */
class TripForegroundLedger {
    var pendingStarts = 0
        private set
    var stopDeferred = false
        private set
    /** Bumped on every new deferral — the backstop checks this to avoid misfiring on a later deferral. */
    var deferralGeneration = 0
        private set

    /** A plugin start was accepted and submitted natively to the service. Clears any
     *  pending deferred stop — a start issued after the stop supersedes it. */
    fun startAccepted() {
        pendingStarts += 1
        stopDeferred = false
    }

    /** A plugin stop was requested. Returns true when it can issue immediately; false when the
     *  stopService must be deferred until the service has processed the pending start intent. */
    fun stopRequested(): Boolean {
        if (pendingStarts > 0) {
            stopDeferred = true
            // Bumping the generation disarms any backstop armed earlier: one armed at 1 returns
            // false after this raises it to 2.
            deferralGeneration += 1
            return false
        }
        stopDeferred = false
        return true
    }

    /** The service consumed one start intent. Returns true when the caller must now issue
     *  the deferred stopService now that all queued starts have been processed. */
    fun startHandled(): Boolean {
        // The guard keeps the count from going negative when a start is reported after a backstop
        // reset it to zero.
        if (pendingStarts > 0) pendingStarts -= 1
        // With two queued starts and a deferred stop, the first call returns false and the second
        // returns true.
        if (pendingStarts == 0 && stopDeferred) {
            stopDeferred = false
            return true
        }
        return false
    }

    /** Backstop timer for a start intent that may never be handled. Returns true only for a
     *  deferred stop from the current [deferralGeneration], clearing the deferral and any
     *  still-queued starts. */
    fun backstopFired(generation: Int): Boolean {
        if (stopDeferred && generation == deferralGeneration) {
            stopDeferred = false
            // Zeroing the count lets the next stopRequested issue at once, even if some start
            // intents were never reported handled.
            pendingStarts = 0
            return true
        }
        return false
    }
}
