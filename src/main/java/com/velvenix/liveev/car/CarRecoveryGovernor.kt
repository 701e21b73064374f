package com.velvenix.liveev.car

/**
 * Rate-limits guidance recovery requests: one request in flight, a burst of
 * [BURST_ATTEMPTS] dispatches, then at most one delayed probe per [PROBE_INTERVAL_MS]
 * after the last dispatch. Only a repaired answer (see [onAnswered]) or [reset] restores
 * the burst budget.
 */
class CarRecoveryGovernor(
    private val scheduler: CarScheduler,
    private val dispatch: (reason: String) -> Unit,
) {
    var inFlight = false
        private set
    var attempts = 0
        private set
    private var lastDispatchMs = Long.MIN_VALUE
    private var probeReason: String? = null
    private val probe = Runnable {
        // Null after reset, so an already-posted probe does nothing.
        val reason = probeReason ?: return@Runnable
        probeReason = null
        request(reason)
    }

    fun request(reason: String): Boolean {
        if (inFlight) return false
        val now = scheduler.elapsedMs()
        // Example: a last dispatch at 10_000 ms puts the next probe at 130_000 ms.
        val nextProbeAt = lastDispatchMs + PROBE_INTERVAL_MS
        if (attempts >= BURST_ATTEMPTS && now < nextProbeAt) {
            // At most one probe is posted at a time; reasons arriving while it is pending are
            // dropped.
            if (probeReason == null) {
                probeReason = reason
                scheduler.postDelayed(probe, nextProbeAt - now)
            }
            return false
        }
        attempts += 1
        inFlight = true
        lastDispatchMs = now
        CarLog.i("[aa] guidanceRecover dispatch reason=$reason attempt=$attempts")
        dispatch(reason)
        return true
    }

    /** Settles the in-flight request. [repaired]: the answer repaired the card; only then
     *  is the burst budget reset. */
    fun onAnswered(repaired: Boolean) {
        // A non-repaired answer frees the slot but keeps attempts, so a spent burst stays spent.
        inFlight = false
        if (repaired) reset()
    }

    fun reset() {
        attempts = 0
        probeReason = null
        scheduler.remove(probe)
    }

    companion object {
        const val BURST_ATTEMPTS = 8
        const val PROBE_INTERVAL_MS = 120_000L
    }
}
