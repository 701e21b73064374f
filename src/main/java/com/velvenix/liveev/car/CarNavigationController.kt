package com.velvenix.liveev.car

/** Navigation supervisor: gates trip publishes to at most once per
 *  [MIN_INTERVAL_MS] unless the step key changes or the publish is forced,
 *  reports when a [REPUBLISH_MS] republish is due, drives the host's
 *  started/ended lifecycle, and shows/cancels the optional
 *  [CarNavigationNotifier] notice. */
internal class CarNavigationController<T>(
    private val host: CarNavigationHost<T>,
    private val scheduler: CarScheduler,
    /** Optional notifier; null means no notices are shown. */
    private val notifier: CarNavigationNotifier? = null,
    /** Whether the app is in front; defaults to false. */
    private val appInFront: () -> Boolean = { false },
) {
    companion object {
        /** Minimum interval between publishes of the same step. */
        const val MIN_INTERVAL_MS = 1_000L

        /** Interval after which [republishDue] reports a republish. */
        const val REPUBLISH_MS = 15_000L
    }

    var started = false
        private set
    /** Set by [detachHost]: publishes continue but the host is no longer
     *  driven. */
    var hostDetached = false
        private set
    /** Set by [hostStopped]; cleared by the next [start] or [detachHost].
     *  While set, [update] publishes nothing. */
    var hostStoppedLatch = false
        private set
    // Half of Long.MIN_VALUE keeps `now - lastPublishMs` from overflowing. The first update then
    // always clears the interval gate, and republishDue is true until it runs.
    private var lastPublishMs: Long = Long.MIN_VALUE / 2
    /** The last published step's identity. */
    private var lastStepKey: String? = null

    /** Stop driving the host while keeping the controller active. The host's navigation ends
     *  first: its manager refuses to drop the callback of a session still navigating. */
    fun detachHost() {
        if (started && !hostDetached) host.navigationEnded()
        hostDetached = true; hostStoppedLatch = false; started = true
    }

    /** Clears the stop latch and, on the first start, notifies the host. */
    fun start() {
        hostStoppedLatch = false
        if (started) return
        started = true
        CarLog.i("[aa] navigationStarted")
        if (!hostDetached) host.navigationStarted()
    }

    /** One publish, gated to at most once per [MIN_INTERVAL_MS] unless the
     *  step key changed or [force] is set. Returns whether it published. */
    fun update(
        stepKey: String?,
        force: Boolean = false,
        notice: (() -> CarNavNotice?)? = null,
        build: () -> T,
    ): Boolean {
        if (hostStoppedLatch) return false
        // A publish implicitly starts navigation, unless hostStopped has latched.
        if (!started) start()
        val now = scheduler.elapsedMs()
        // A null key after a null key counts as unchanged. The sentinel still lets the first
        // publish through.
        val stepChanged = stepKey != lastStepKey
        if (!force && !stepChanged &&
            now - lastPublishMs < MIN_INTERVAL_MS) return false
        // The gate state advances even while the host is detached, so the interval still applies.
        lastStepKey = stepKey
        lastPublishMs = now
        if (!hostDetached) host.updateTrip(build())
        // The notice is shown with the alert flag only on a step change
        // while the app is not in front.
        notice?.invoke()?.let { notifier?.show(it, stepChanged && !appInFront()) }
        return true
    }

    /** True once [REPUBLISH_MS] has passed since the last publish while
     *  started. */
    fun republishDue(): Boolean {
        if (!started) return false
        return scheduler.elapsedMs() - lastPublishMs >= REPUBLISH_MS
    }

    /** The host halted navigation: cancel the notice, latch until the next
     *  [start], and reset the publish state without notifying the host. */
    fun hostStopped() {
        notifier?.cancel()
        hostStoppedLatch = true
        // The host is not told navigation ended. Because started is now false, a later end()
        // returns early and skips navigationEnded.
        started = false
        lastStepKey = null
        lastPublishMs = Long.MIN_VALUE / 2
    }

    fun end() {
        notifier?.cancel()
        // The notice is cancelled even when navigation never started.
        if (!started) return
        started = false; lastStepKey = null; lastPublishMs = Long.MIN_VALUE / 2
        CarLog.i("[aa] navigationEnded")
        if (!hostDetached) host.navigationEnded()
    }

    /** Cancels the notice regardless of [started]. */
    fun destroy() {
        notifier?.cancel()
    }
}
