package com.velvenix.liveev.car

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** [CarScheduler] backed by the main-thread [Handler], which is created lazily on first use. */
class CarMainScheduler : CarScheduler {
    /**
     * Lazy, so constructing a scheduler does not touch the main Looper.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun post(task: Runnable) {
        handler.post(task)
    }

    override fun postDelayed(task: Runnable, delayMs: Long) {
        handler.postDelayed(task, delayMs)
    }

    override fun remove(task: Runnable) {
        handler.removeCallbacks(task)
    }

    /**
     * Uptime stops during deep sleep; elapsed realtime keeps counting through it.
     */
    override fun uptimeMs(): Long = SystemClock.uptimeMillis()

    /** Elapsed realtime, the clock location fixes are stamped with. */
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
}
