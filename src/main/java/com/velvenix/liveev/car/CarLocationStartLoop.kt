package com.velvenix.liveev.car

/**
 * Drives [register] to success: while started and not running, a failed attempt is retried
 * after [RECHECK_MS] until it succeeds or [stop] lands. The provider wiring stays in
 * [CarLocationSource], behind [register].
 */
class CarLocationStartLoop(
    private val scheduler: CarScheduler,
    private val register: () -> Boolean,
) {
    private val recheck = Runnable {
        // Runs only if still wanted and not yet running.
        if (wanted && !running) start()
    }

    /** Desired state: true between [start] and [stop]. */
    var wanted = false
        private set

    /** True once [register] has succeeded, until [stop]. */
    var running = false
        private set

    fun start(): Boolean {
        wanted = true
        // drop any pending recheck; a new one is posted only if this attempt fails
        scheduler.remove(recheck)
        // Already running: does not register a second time.
        if (running) return true
        running = register()
        if (!running) {
            scheduler.postDelayed(recheck, RECHECK_MS)
        }
        return running
    }

    fun stop(): Boolean {
        wanted = false
        // a recheck still in the queue would otherwise start again on its own
        scheduler.remove(recheck)
        val wasRunning = running
        // Cleared so the next start() calls register again.
        running = false
        return wasRunning
    }

    companion object {
        const val RECHECK_MS = 5_000L
    }
}
