package com.velvenix.liveev.car

/**
 * State machine for a single bounded map-reattach retry.
 */
class CarPresentationRetry {
    var pending: Boolean = false
        private set

    /** A reattach was lost; true means the (single) retry should be scheduled now. */
    fun onMapLost(destroyed: Boolean, hasDisplay: Boolean, surfaceAttached: Boolean): Boolean {
        // At most one retry is outstanding. Nothing is scheduled once destroyed, without a display
        // or surface, or while a retry is already pending.
        if (destroyed || !hasDisplay || !surfaceAttached || pending) return false
        pending = true
        return true
    }

    /** The retry fired. */
    fun onFired() {
        // Clearing pending lets a later map loss schedule a new retry.
        pending = false
    }

    /** Drops any pending retry. */
    fun cancel() {
        pending = false
    }
}
