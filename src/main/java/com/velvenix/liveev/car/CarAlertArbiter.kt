package com.velvenix.liveev.car

/**
 * Shows requested car alerts one at a time through a [CarAlertHost].
 *
 * An injected [CarScheduler] is the only clock, and the [CarAlertHost] does the
 * actual showing and dismissing.
 *
 * The contract:
 * - ONE slot: show the head only when nothing is showing, the host can show, and
 *   the host accepts. Otherwise the head WAITS.
 * - A spec resolves through `onEnd` on a host cancel or dismiss callback, on
 *   preemption, on reset, or via the WATCHDOG.
 * - Watchdog: `durationMs + 5s` of scheduler time after a show without a host
 *   callback, the alert is treated as cancelled by timeout.
 * - A HELD spec that timed out is re-shown ([reshows]) while
 *   [CarAlertSpec.stillHolds], up to [CarAlertSpec.maxReshows] times.
 */
class CarAlertArbiter(
    private val host: CarAlertHost,
    private val scheduler: CarScheduler,
) {
    private val queue = ArrayDeque<CarAlertSpec>()
    private var showing: CarAlertSpec? = null
    private var showingId: Int? = null
    // The id the watchdog was armed at; it is matched against the showing id so a
    // stale watchdog does not resolve the current slot.
    private var watchdogId: Int? = null
    /**
     * Pre-incremented, so the first show gets id 1001. Every show takes a fresh id, which makes
     * host callbacks for an earlier alert fail the showingId checks.
     */
    private var nextId = 1000
    // Reshow count per key.
    private val reshows = HashMap<String, Int>()

    private val watchdog = Runnable { onWatchdog() }

    val showingKey: String?
        get() = showing?.key

    val queuedKeys: List<String>
        get() = queue.map { it.key }

    fun request(spec: CarAlertSpec) {
        require(spec.durationMs > 0) { "a car Alert needs a positive duration" }
        // A concurrent duplicate collapses onto what's visible / already waiting.
        if (showing?.key == spec.key || queue.any { it.key == spec.key }) return
        // Any request that is not itself a stillthere:* prompt preempts a showing
        // stillthere:* prompt.
        if (!spec.key.startsWith(STILL_THERE_PREFIX)) {
            val live = showing?.key
            // The preempted prompt ends before the new spec is queued. Its dismiss may already
            // show a queued spec, so the new one can land behind it.
            if (live != null && live.startsWith(STILL_THERE_PREFIX)) end(live, "preempted")
        }
        // reshows resets only on a FRESH request — a held re-show must not clear the
        // count it reads and increments.
        reshows[spec.key] = 0
        if (showing != null) {
            CarLog.i("[aa] alert queued key=${spec.key} behind=${showing?.key}")
            queue.addLast(spec)
        } else {
            queue.addLast(spec)
            showNext()
        }
    }

    /**
     * Shows [spec] right away only when nothing is showing or queued and the host
     * can show. Returns true when it is now showing, false when skipped.
     */
    fun requestNow(spec: CarAlertSpec): Boolean {
        require(spec.durationMs > 0) { "a car Alert needs a positive duration" }
        if (showing != null || queue.isNotEmpty() || !host.canShow()) return false
        reshows[spec.key] = 0
        queue.addLast(spec)
        showNext()
        // Also false when the spec no longer holds or host.show rejects it. A rejected held spec
        // stays queued.
        return showing?.key == spec.key
    }

    // Resolves the spec with [key] through its onEnd: the live slot or a queued spec.
    private fun end(key: String, reason: String) {
        val spec = showing?.takeIf { it.key == key } ?: queue.firstOrNull { it.key == key }
        // The slot is freed before onEnd runs, so the callback sees no showing alert and may
        // request another.
        dismiss(key)
        spec?.onEnd?.invoke(reason)
    }

    /** Removes the alert for [key] from the queue and hides it if showing. Not an end. */
    fun dismiss(key: String) {
        queue.removeAll { it.key == key }
        if (showing?.key != key) return
        val id = showingId
        clearSlot()
        CarLog.i("[aa] alert dismissed key=$key")
        if (id != null) host.dismiss(id)
        showNext()
    }

    /** Dismiss every queued/showing alert whose key starts with [prefix]. */
    fun dismissAll(prefix: String) {
        queue.removeAll { it.key.startsWith(prefix) }
        if (showing?.key?.startsWith(prefix) == true) dismiss(showing!!.key)
    }

    /** The host reports that the alert [alertId] was cancelled for [reason]. */
    fun onCancel(alertId: Int, reason: Int) {
        if (alertId != showingId) return
        val spec = showing ?: return
        clearSlot()
        val shown = reshows[spec.key] ?: 0
        // Re-show a held alert that timed out while it still holds.
        if (reason == REASON_TIMEOUT && spec.held && spec.stillHolds() && shown < spec.maxReshows) {
            reshows[spec.key] = shown + 1
            CarLog.i("[aa] alert reshown key=${spec.key} reason=timeout")
            // Goes to the head so the re-show comes before anything queued in the meantime.
            queue.addFirst(spec)
        } else if (reason == REASON_TIMEOUT && spec.held && spec.stillHolds()) {
            // Held alert whose reshows are spent: it stays open without onEnd until
            // it is requested again.
            CarLog.i("[aa] alert expired key=${spec.key} reshows=$shown (held; not shown again until requested again)")
        } else {
            CarLog.i("[aa] alert cancelled key=${spec.key} reason=$reason")
            // Every non-timeout reason ends as "dismissed". A timeout ends as "timeout" only for a
            // spec that is not held or no longer holds.
            spec.onEnd?.invoke(if (reason == REASON_TIMEOUT) "timeout" else "dismissed")
        }
        showNext()
    }

    /** The host reports that the alert [alertId] was dismissed. */
    fun onDismiss(alertId: Int) {
        if (alertId != showingId) return
        val spec = showing
        val key = spec?.key
        clearSlot()
        spec?.onEnd?.invoke("dismissed")
        CarLog.i("[aa] alert done key=$key")
        showNext()
    }

    /** Re-evaluate after the host's ability to show may have changed. */
    fun onPresentationChanged() {
        if (showing == null) showNext()
    }

    /** Ends the showing alert with `reset` and forgets the queue and slot. */
    fun reset() {
        // Only the showing spec gets onEnd. Queued specs are dropped without one.
        val spec = showing
        queue.clear()
        reshows.clear()
        clearSlot()
        spec?.onEnd?.invoke("reset")
    }

    private fun clearSlot() {
        showing = null
        showingId = null
        watchdogId = null
        scheduler.remove(watchdog)
    }

    private fun onWatchdog() {
        // One-shot: the runnable is spent this firing.
        val armedId = watchdogId ?: return
        watchdogId = null
        // The showing alert never called back: treat it as timed out.
        if (armedId != showingId) return // the slot moved on; this is an OLD id
        val spec = showing
        CarLog.w("[aa] alert watchdog key=${spec?.key} id=$armedId (no host callback)")
        // Routed through onCancel so a watchdog timeout follows the same held re-show rules as a
        // host timeout.
        onCancel(armedId, REASON_TIMEOUT)
    }

    private fun showNext() {
        if (showing != null) return
        while (queue.isNotEmpty()) {
            val spec = queue.first()
            // A spec that no longer holds is dropped silently.
            if (!spec.stillHolds()) {
                queue.removeFirst()
                continue
            }
            // The head stays in place and is retried once the host can show.
            if (!host.canShow()) return // wait for onPresentationChanged
            queue.removeFirst()
            val id = ++nextId
            showing = spec
            showingId = id
            if (host.show(id, spec)) {
                watchdogId = id
                // Cleared first so at most one watchdog is ever pending.
                scheduler.remove(watchdog)
                // For example, durationMs 8000 arms the watchdog at 13000 ms, and HELD_DURATION_MS
                // arms it at 35000 ms.
                scheduler.postDelayed(watchdog, spec.durationMs + WATCHDOG_GRACE_MS)
                return
            } else {
                // A failed non-held spec is dropped without onEnd, and the loop moves on to the
                // next head.
                clearSlot()
                CarLog.w("[aa] alert show failed key=${spec.key}${if (spec.held) " (kept for retry)" else ""}")
                // A held spec survives a failed show: head-requeue it for a later retry.
                if (spec.held) {
                    queue.addFirst(spec)
                    // Returns instead of looping so the same held spec is not retried right away.
                    return
                }
            }
        }
    }

    companion object {
        /** Cancel reasons passed to [onCancel]. */
        const val REASON_TIMEOUT = 1

        const val REASON_USER_ACTION = 2

        const val REASON_NOT_SUPPORTED = 3

        /** durationMs + this = the no-callback watchdog window. */
        const val WATCHDOG_GRACE_MS = 5_000L

        const val MAX_ACTIONS = 2

        /** A showing alert with this key prefix is preempted by any other request. */
        const val STILL_THERE_PREFIX = "stillthere:"

        const val HELD_DURATION_MS = 30_000L
    }
}
