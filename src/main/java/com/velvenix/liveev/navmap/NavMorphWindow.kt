package com.velvenix.liveev.navmap

import kotlin.math.max

/**
 * A time window over which a value eases from `from` to `to`. `value(nowMs)` is a pure
 * function of the supplied clock.
 */
data class NavMorphWindow(
    val from: Double,
    val to: Double,
    val startMs: Double,
    val durationMs: Double,
) {
    /** `from` at/before start, `to` at/after end, smooth-step eased in between; degenerate windows settle to `to`. */
    fun value(nowMs: Double): Double {
        if (durationMs <= 0) return to
        val linear = (nowMs - startMs) / durationMs
        // A non-finite ratio, such as from a NaN or infinite clock, settles to `to`.
        if (!linear.isFinite()) return to
        if (linear <= 0) return from
        if (linear >= 1) return to
        return from + (to - from) * navMorphSmoothstep(linear)
    }

    /** True when the window has a positive duration and has not yet ended. */
    fun isActive(nowMs: Double): Boolean =
        durationMs > 0 && nowMs < startMs + durationMs

    /**
     * Capture the current value as `from` and start a fresh window towards `target` after
     * `startDelayMs` (never negative), or settle immediately when there is nothing to morph.
     */
    fun retargeted(
        target: Double,
        nowMs: Double,
        durationMs: Double,
        startDelayMs: Double = 0.0,
    ): NavMorphWindow {
        // Starting from the current eased value keeps a mid-morph retarget free of jumps.
        val current = value(nowMs)
        // Nothing meaningfully to morph: settle immediately at `target`.
        if (durationMs <= 0 || kotlin.math.abs(current - target) <= 1e-12) {
            return settled(target)
        }
        // During the delay `value` returns `from`, so the current value holds until the new start.
        val delay = max(0.0, startDelayMs)
        return NavMorphWindow(current, target, nowMs + delay, durationMs)
    }

    companion object {
        /** A degenerate window already settled at `value` (no motion to track). */
        fun settled(value: Double): NavMorphWindow = NavMorphWindow(value, value, 0.0, 0.0)
    }
}

/** A morph duration from a payload: a finite, non-negative number, else [default]. */
internal fun navMorphDurationMs(raw: Any?, default: Double): Double =
    (raw as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 } ?: default

/** Smooth-step easing of `t` in 0..1: t²(3 − 2t). */
internal fun navMorphSmoothstep(t: Double): Double = t * t * (3.0 - 2.0 * t)
