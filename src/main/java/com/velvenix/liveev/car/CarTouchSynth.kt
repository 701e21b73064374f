package com.velvenix.liveev.car

import kotlin.math.abs

/**
 * Synthesizes touch event sequences for drags, flings, pinches and taps. Event times are
 * kept strictly increasing, and whatever contact is open is force-closed before a new one
 * of another kind starts.
 */
class CarTouchSynth(
    /** Initial pinch span in px. */
    var startSpanPx: Float = MIN_START_SPAN_PX,
    /** Display density the prime distances are scaled by; a non-positive or non-finite value reads as 1. */
    var densityScale: Float = 1f,
) {
    enum class Gesture { NONE, DRAG, PINCH }

    var gesture: Gesture = Gesture.NONE
        private set

    /** Timestamp of the last emitted event. */
    var lastEventTime: Long? = null
        private set

    /** A pinch held open by holdPinch(), waiting on release(). */
    val held: Boolean get() = holdOpen && gesture == Gesture.PINCH

    private var downTime = 0L
    private var lastMoveTime = 0L
    private var holdOpen = false
    private var dragPrimed = false

    // Current drag finger position and pinch geometry.
    private var fingerX = 0f
    private var fingerY = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var span = 0f

    fun scroll(
        distanceX: Float,
        distanceY: Float,
        startX: Float,
        startY: Float,
        now: Long,
    ): List<CarTouchEvent> {
        if (!distanceX.isFinite() || !distanceY.isFinite()) return emptyList()
        val out = mutableListOf<CarTouchEvent>()
        // A scroll during a pinch cancels it, then a fresh drag starts at startX/startY.
        if (gesture == Gesture.PINCH) out += cancel(now)
        if (gesture == Gesture.NONE) out += beginDrag(startX, startY, now)
        // Zero distance is no motion; the contact stays open.
        if (distanceX == 0f && distanceY == 0f) return out
        // The first move of a drag is preceded by a single prime move and spaced PRIME_SAMPLE_MS after it.
        val wasPrimed = dragPrimed
        if (!wasPrimed) out += primeDrag(-distanceX, -distanceY, now)
        fingerX -= distanceX
        fingerY -= distanceY
        // After a prime move the real move is spaced PRIME_SAMPLE_MS later; later moves need only
        // 1 ms.
        lastMoveTime = stamp(now, if (!wasPrimed) PRIME_SAMPLE_MS else 1L)
        out += event(ACTION_MOVE, 0, lastMoveTime, dragPointers())
        return out
    }

    /**
     * Moves the finger DRAG_PRIME_DP (scaled by density) in the drag's direction before the
     * real move is applied.
     */
    private fun primeDrag(
        dx: Float,
        dy: Float,
        now: Long,
    ): CarTouchEvent {
        // Keep the drag direction, only reduce the magnitude.
        val along = maxOf(abs(dx), abs(dy))
        // along is never zero here, because zero-distance scrolls return earlier. With distance
        // (30, 10) and density 2: along = 30, scale = 12 / 30 = 0.4, so the finger moves (-12,
        // -4).
        val scale = (DRAG_PRIME_DP * density()) / along
        fingerX += dx * scale
        fingerY += dy * scale
        dragPrimed = true
        lastMoveTime = stamp(now, PRIME_SAMPLE_MS)
        return event(ACTION_MOVE, 0, lastMoveTime, dragPointers())
    }

    private fun density(): Float = if (densityScale.isFinite() && densityScale > 0f) densityScale else 1f

    fun fling(
        velocityX: Float,
        velocityY: Float,
        startX: Float,
        startY: Float,
        now: Long,
    ): List<CarTouchEvent> {
        // A non-finite velocity ends any open contact with CANCEL instead of flinging.
        if (!velocityX.isFinite() || !velocityY.isFinite()) return cancel(now)
        val out = mutableListOf<CarTouchEvent>()
        if (gesture == Gesture.PINCH) out += cancel(now)
        if (gesture == Gesture.NONE) out += beginDrag(startX, startY, now)
        // The tail starts at max(now, lastEventTime) and moves at the given velocity
        // for FLING_TAIL_SAMPLES samples, then lifts.
        var lastTime = maxOf(now, lastEventTime ?: now)
        // Per-sample travel: 1000 px/s over 8 ms is 8 px, so 32 px across the tail.
        val stepX = velocityX * FLING_SAMPLE_MS / 1000f
        val stepY = velocityY * FLING_SAMPLE_MS / 1000f
        for (i in 1..FLING_TAIL_SAMPLES) {
            lastTime = lastTime + FLING_SAMPLE_MS
            fingerX += stepX
            fingerY += stepY
            lastEventTime = lastTime
            lastMoveTime = lastTime
            out += event(ACTION_MOVE, 0, lastTime, dragPointers())
        }
        out += event(ACTION_UP, 0, stamp(now), dragPointers())
        gesture = Gesture.NONE
        return out
    }

    private fun beginDrag(
        x: Float,
        y: Float,
        now: Long,
    ): List<CarTouchEvent> {
        // Resetting dragPrimed makes the first move of every new drag prime again.
        val t = stamp(now)
        gesture = Gesture.DRAG
        holdOpen = false
        dragPrimed = false
        downTime = t
        lastMoveTime = t
        fingerX = x
        fingerY = y
        return listOf(event(ACTION_DOWN, 0, t, dragPointers()))
    }

    private fun dragPointers(): List<CarTouchPointer> = listOf(CarTouchPointer(0, fingerX, fingerY))

    /**
     * Applies a scale factor to the open pinch around the given focus, starting a pinch
     * first when none is open.
     */
    fun scale(
        focusX: Float,
        focusY: Float,
        factor: Float,
        now: Long,
    ): List<CarTouchEvent> {
        if (!factor.isFinite() || factor <= 0f || !focusX.isFinite() || !focusY.isFinite()) return emptyList()
        val out = mutableListOf<CarTouchEvent>()
        // A drag is cancelled before a pinch starts, so the two never overlap.
        if (gesture == Gesture.DRAG) out += cancel(now)
        if (gesture == Gesture.NONE) out += beginPinch(focusX, focusY, now)
        // Re-base the pinch once the span leaves [start / SPAN_REBASE_RATIO, start * SPAN_REBASE_RATIO],
        // keeping the hold state.
        var nextSpan = span * factor
        // With startSpanPx 100 the span may range over [25, 400]; 380 × 1.1 = 418 re-bases to the
        // start span, then scales that.
        if (nextSpan < startSpanPx / SPAN_REBASE_RATIO || nextSpan > startSpanPx * SPAN_REBASE_RATIO) {
            val wasHeld = holdOpen
            out += cancel(now)
            out += beginPinch(focusX, focusY, now)
            // cancel() and beginPinch() both clear holdOpen; restoring it keeps a held pinch held
            // across the re-base.
            holdOpen = wasHeld
            nextSpan = span * factor
        }
        // Nothing changed, so no move is emitted.
        if (nextSpan == span && focusX == this.focusX && focusY == this.focusY) return out
        span = nextSpan
        this.focusX = focusX
        this.focusY = focusY
        // A move directly after another move in this batch gets a longer gap.
        val gap = if (out.lastOrNull()?.action == ACTION_MOVE) FLING_SAMPLE_MS else 1L
        lastMoveTime = stamp(now, gap)
        out += event(ACTION_MOVE, 0, lastMoveTime, pinchPointers())
        return out
    }

    private fun beginPinch(
        fx: Float,
        fy: Float,
        now: Long,
    ): List<CarTouchEvent> {
        gesture = Gesture.PINCH
        holdOpen = false
        focusX = fx
        focusY = fy
        span = startSpanPx
        val t = stamp(now)
        downTime = t
        // First finger down, then the second one, then a move at the start span.
        val pa = pinchPointers()
        val out =
            mutableListOf(
                event(ACTION_DOWN, 0, t, listOf(pa[0])),
                event(ACTION_POINTER_DOWN, 1, stamp(now), pa),
            )
        out += event(ACTION_MOVE, 0, stamp(now, PRIME_SAMPLE_MS), pinchPointers())
        // Then widen by PINCH_PRIME_DP (scaled by density) and move again.
        span = startSpanPx + density() * PINCH_PRIME_DP
        lastMoveTime = stamp(now, PRIME_SAMPLE_MS)
        out += event(ACTION_MOVE, 0, lastMoveTime, pinchPointers())
        return out
    }

    private fun pinchPointers(): List<CarTouchPointer> {
        // Fingers sit level, either side of the focus: focus (500, 300) with span 100 gives (450,
        // 300) and (550, 300).
        val half = span / 2f
        return listOf(CarTouchPointer(0, focusX - half, focusY), CarTouchPointer(1, focusX + half, focusY))
    }

    /**
     * A tap is a press and a lift TAP_PRESS_MS apart, emitted together. Anything in flight
     * is force-closed first.
     */
    fun tap(
        x: Float,
        y: Float,
        now: Long,
    ): List<CarTouchEvent> {
        if (!x.isFinite() || !y.isFinite()) return emptyList()
        val out = mutableListOf<CarTouchEvent>()
        if (gesture != Gesture.NONE) out += cancel(now)
        val t = stamp(now)
        val points = listOf(CarTouchPointer(0, x, y))
        // The tap's own time is its down time; downTime and gesture stay as cancel left them.
        out += CarTouchEvent(ACTION_DOWN, 0, t, t, points)
        val upTime = t + TAP_PRESS_MS
        // Setting this pushes the next stamped event past the lift.
        lastEventTime = upTime
        out += CarTouchEvent(ACTION_UP, 0, t, upTime, points)
        return out
    }

    /**
     * Holds an open pinch so the idle timer does not end it; it stays open until release()
     * or cancel(). Returns whether a pinch is now held.
     */
    fun holdPinch(): Boolean {
        // Only a pinch can be held.
        if (gesture == Gesture.PINCH) holdOpen = true
        // False when no pinch is open, since holdOpen is then left unchanged.
        return held
    }

    /** Closes a held pinch, lifting at the current span; empty when nothing is held. */
    fun release(now: Long): List<CarTouchEvent> {
        if (!held) return emptyList()
        holdOpen = false
        return liftPinch(now)
    }

    /** When an open, unheld contact is due to be ended for idleness, or null. */
    val idleEndDue: Long? get() = if (gesture != Gesture.NONE && !held) lastMoveTime + IDLE_END_MS else null

    /**
     * Ends an open contact that has idled past IDLE_END_MS: a drag lifts, a pinch lifts
     * both fingers at the current span.
     */
    fun endIfIdle(now: Long): List<CarTouchEvent> {
        // Null when nothing is open or a pinch is held, so neither is ended here.
        val due = idleEndDue ?: return emptyList()
        if (now < due) return emptyList()
        return when (gesture) {
            Gesture.DRAG -> {
                val t = stamp(now)
                gesture = Gesture.NONE
                listOf(event(ACTION_UP, 0, t, dragPointers()))
            }
            Gesture.PINCH -> liftPinch(now)
            Gesture.NONE -> emptyList()
        }
    }

    private fun liftPinch(now: Long): List<CarTouchEvent> {
        val pa = pinchPointers()
        // Pointer 1 lifts first with both pointers listed, then pointer 0 lifts alone.
        val up = event(ACTION_POINTER_UP, 1, stamp(now), pa)
        val lift = event(ACTION_UP, 0, stamp(now), listOf(pa[0]))
        gesture = Gesture.NONE
        return listOf(up, lift)
    }

    /** The CANCEL event for whatever contact is open, or empty when idle. */
    fun cancel(now: Long): List<CarTouchEvent> {
        // Cleared even when idle, so a stale hold never survives a cancel.
        holdOpen = false
        val pointers =
            when (gesture) {
                Gesture.DRAG -> dragPointers()
                Gesture.PINCH -> pinchPointers()
                Gesture.NONE -> return emptyList()
            }
        val t = stamp(now)
        gesture = Gesture.NONE
        return listOf(event(ACTION_CANCEL, 0, t, pointers))
    }

    private fun event(
        action: Int,
        actionIndex: Int,
        time: Long,
        pointers: List<CarTouchPointer>,
    ): CarTouchEvent = CarTouchEvent(action, actionIndex, downTime, time, pointers)

    /** The pacing clock: now, pushed at least minGapMs past the previous event so event
     * times are strictly increasing. */
    private fun stamp(
        now: Long,
        minGapMs: Long = 1L,
    ): Long {
        // The first event ever keeps now unchanged. Otherwise, with lastEventTime 1000, now 995
        // and gap 8, the result is 1008.
        val t = lastEventTime?.let { maxOf(now, it + minGapMs) } ?: now
        lastEventTime = t
        return t
    }

    companion object {
        // MotionEvent action codes.
        const val ACTION_DOWN = 0x0
        const val ACTION_UP = 0x1
        const val ACTION_MOVE = 0x2
        const val ACTION_CANCEL = 0x3
        const val ACTION_POINTER_DOWN = 0x5
        const val ACTION_POINTER_UP = 0x6
        /**
         * Pointer index 1 with POINTER_DOWN packs to 0x5 | 0x100 = 0x105.
         */
        const val ACTION_POINTER_INDEX_SHIFT = 8

        // Drag prime travel in dp, scaled by the density.
        const val DRAG_PRIME_DP = 6f

        // Minimum gap after a prime move.
        const val PRIME_SAMPLE_MS = 8L

        // An open, unheld contact with no movement for this long is ended.
        const val IDLE_END_MS = 150L

        // Fling tail: sample spacing and sample count.
        const val FLING_SAMPLE_MS = 8L
        const val FLING_TAIL_SAMPLES = 4
        /**
         * A pinch span may move this factor below or above startSpanPx before it is re-based.
         */
        const val SPAN_REBASE_RATIO = 4f

        // Extra pinch span in dp, scaled by the density, added after the first pinch move.
        const val PINCH_PRIME_DP = 12f

        // Share of the short side used as the initial pinch span.
        const val START_SPAN_SHARE = 0.4f

        // Floor for the initial pinch span.
        const val MIN_START_SPAN_PX = 100f

        // Press duration of a tap.
        const val TAP_PRESS_MS = 16L

        /** Initial pinch span for a display: START_SPAN_SHARE of the short side, never below
         * MIN_START_SPAN_PX. */
        fun startSpanFor(shortSidePx: Float): Float = maxOf(MIN_START_SPAN_PX, abs(shortSidePx) * START_SPAN_SHARE)
    }
}
