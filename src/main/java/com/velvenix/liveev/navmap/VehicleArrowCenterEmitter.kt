package com.velvenix.liveev.navmap

/**
 * Streams the vehicle puck's on-screen pixel position, converted to DPs (owner-thread only).
 *
 * Each point is sent with its (epoch, seq) pair. The owner bumps the epoch with [setEpoch].
 * seq is never reset, so it keeps increasing across epochs.
 *
 * Throttle-by-latest coalescer with ONE in-flight ack: at most one outstanding push. A newer point
 * that arrives while a push is in flight DISPLACES the pending slot (overwriting the old
 * pendingX/pendingY) rather than queueing behind it, so the most recent position is always sent next.
 *
 * Offers are only sent while [offer]'s followSuspended argument is true. A false value clears the
 * in-flight/pending state and the last sent point. [onFollowResumed] does the same:
 *  - invalidate — advance an internal generation and clear the in-flight/pending coalescer state, so a
 *    stale ack can never promote a pending point — then
 *  - re-hydrate — the first offer afterwards dispatches even when its point equals the previous
 *    lastSent, and dedupes normally after that.
 *
 * Offers made while the epoch is <= 0 or after [dispose] are dropped. Non-finite points are dropped
 * as no-information.
 */
class VehicleArrowCenterEmitter(
    private val density: Float,
    private val dedupeThresholdPx: Float = 1f,
    private val send: (epoch: Int, seq: Int, xDp: Double, yDp: Double, onAck: () -> Unit) -> Unit,
) {
    /**
     * Captured at construction, so the emitter must be created on the thread that calls it; check
     * throws IllegalStateException otherwise, including for an ack delivered on another thread.
     */
    private val ownerThread = Thread.currentThread()

    private var epoch = 0
    private var generation = 0
    private var disposed = false

    private var seq = 0
    private var inFlight = false
    private var pendingX: Float? = null
    private var pendingY: Float? = null
    private var lastSentX: Float? = null
    private var lastSentY: Float? = null

    private fun assertOwnerThread() = check(Thread.currentThread() == ownerThread) {
        "VehicleArrowCenterEmitter must be used from its owner thread"
    }

    /** Sets the epoch sent with every following point.
     *  Invalidates any in-flight ack / pending point by advancing [generation], and clears the last sent
     *  point so the next offer is sent even if it is unchanged. */
    fun setEpoch(newEpoch: Int) {
        assertOwnerThread()
        epoch = newEpoch
        invalidateInFlightAndPending()
    }

    /**
     * The camera re-entered follow mode. invalidate + re-hydrate: advance generation and clear the
     * coalescer state so an in-flight ack and a pending point are dropped, never sent, and clear
     * lastSentX/Y so the first following offer re-sends the position even when it equals the
     * previous last-sent point. Call this BEFORE resuming offers.
     */
    fun onFollowResumed() {
        assertOwnerThread()
        invalidateInFlightAndPending()
    }

    private fun invalidateInFlightAndPending() {
        // Every onAck closure carries the generation it was dispatched under, so bumping it turns
        // all outstanding acks into no-ops.
        generation++
        inFlight = false
        pendingX = null
        pendingY = null
        lastSentX = null
        lastSentY = null
    }

    /**
     * Offer the puck's on-screen pixel position. Points are only sent while followSuspended is true;
     * a false value clears the in-flight, pending and last sent state.
     */
    fun offer(centerXpx: Float, centerYpx: Float, followSuspended: Boolean) {
        assertOwnerThread()
        // Checked first, so after dispose even a false followSuspended changes nothing.
        if (disposed || epoch <= 0) return
        if (!followSuspended) {
            // Drop everything so a stale ack or pending point can't be sent later.
            invalidateInFlightAndPending()
            return
        }
        // A non-finite point is ignored without disturbing the in-flight or pending state.
        if (!centerXpx.isFinite() || !centerYpx.isFinite()) return
        val unchanged = isNear(lastSentX, lastSentY, centerXpx, centerYpx)
        if (inFlight) {
            if (unchanged) {
                // The latest point matches the in-flight one — a no-op. Clear any
                // superseded pending so it isn't sent after the ack.
                pendingX = null
                pendingY = null
                return
            }
            // Coalesce: displace any older pending with the latest.
            pendingX = centerXpx
            pendingY = centerYpx
            return
        }
        if (unchanged) return
        perform(prepareDispatch(centerXpx, centerYpx))
    }

    /** Tear down: drop in-flight/pending and advance generation so a late ack (or any
     *  repeat call) can't re-promote a pending point via onAck; later offers are ignored. */
    fun dispose() {
        assertOwnerThread()
        disposed = true
        invalidateInFlightAndPending()
    }

    private data class Dispatch(
        val epoch: Int,
        val seq: Int,
        val xPx: Float,
        val yPx: Float,
        val generation: Int,
    )

    private fun prepareDispatch(xPx: Float, yPx: Float): Dispatch {
        /**
         * Incremented before capture, so the first point carries seq 1; setEpoch and invalidation
         * never reset it.
         */
        seq++
        inFlight = true
        /**
         * Recorded at dispatch rather than on ack, so later offers dedupe against the in-flight
         * point.
         */
        lastSentX = xPx
        lastSentY = yPx
        return Dispatch(epoch, seq, xPx, yPx, generation)
    }

    private fun perform(d: Dispatch) {
        // Convert px → DPs just before sending. A non-positive density would yield infinite/NaN
        // coordinates, so fall back to 1 (sending the pixel values unchanged) rather than ship a
        // non-finite value.
        val scale = if (density > 0f) density else 1f
        // Example: density 2.5 and pixels (250, 100) give (100.0, 40.0) DPs.
        send(d.epoch, d.seq, (d.xPx / scale).toDouble(), (d.yPx / scale).toDouble()) { onAck(d.generation) }
    }

    private fun onAck(gen: Int) {
        assertOwnerThread()
        if (disposed || gen != generation) return // stale ack from a superseded batch
        // Cleared before promoting the pending point; prepareDispatch sets it again if one is
        // sent.
        inFlight = false
        val px = pendingX
        val py = pendingY
        if (px != null && py != null) {
            pendingX = null
            pendingY = null
            perform(prepareDispatch(px, py))
        }
    }

    private fun isNear(ax: Float?, ay: Float?, bx: Float, by: Float): Boolean {
        if (ax == null || ay == null) return false
        // Both axes must be strictly within the threshold. With threshold 1 and lastSent (100,
        // 200), (100.5, 200.9) counts as unchanged, while (101, 200) is sent.
        return kotlin.math.abs(ax - bx) < dedupeThresholdPx && kotlin.math.abs(ay - by) < dedupeThresholdPx
    }
}
