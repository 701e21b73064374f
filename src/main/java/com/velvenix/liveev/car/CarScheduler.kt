package com.velvenix.liveev.car

// The session's view of time: a posted-callback queue plus two clocks.
interface CarScheduler {
    // Milliseconds since boot, awake time only.
    fun uptimeMs(): Long

    // Monotonic milliseconds including sleep.
    fun elapsedMs(): Long

    fun post(task: Runnable)
    fun postDelayed(task: Runnable, delayMs: Long)
    /**
     * Cancellation goes by the posted Runnable, so callers must keep that reference.
     */
    fun remove(task: Runnable)
}
