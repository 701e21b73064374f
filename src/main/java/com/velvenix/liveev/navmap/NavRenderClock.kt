package com.velvenix.liveev.navmap

/**
 * Render clock that trails the latest observation by a fixed delay, nudging
 * its tempo toward that target and rebasing when it falls too far behind.
 * It may advance up to [maximumRenderExtrapolationMs] beyond the latest
 * observation.
 */
internal class NavRenderClock(
    val maximumRenderExtrapolationMs: Double = 800.0,
    private val collectStats: Boolean = true,
) {
    var renderClockMs: Double = 0.0
        private set
    var rebases: Int = 0

    fun reset() {
        renderClockMs = 0.0
    }

    fun advance(
        oldestMs: Double,
        latestMs: Double,
        frameDtMs: Double,
    ): Double {
        // The target trails the latest observation by 120 ms.
        val targetTime = latestMs - 120.0
        val maximum = latestMs + maximumRenderExtrapolationMs
        // Zero also means unset, so after reset() the clock re-seeds here, clamped into [oldest,
        // latest].
        if (renderClockMs == 0.0) renderClockMs = minOf(latestMs, maxOf(oldestMs, targetTime))
        val drift = targetTime - renderClockMs
        // Rebase when the clock is behind the oldest observation or more than 900 ms behind the
        // target.
        if (renderClockMs < oldestMs || drift > 900.0) {
            renderClockMs = minOf(latestMs, maxOf(oldestMs, targetTime))
            if (collectStats) rebases += 1
        } else {
            // Tempo changes by at most ±15%; 100 ms behind runs at 1.1×, 300 ms at 1.15×.
            renderClockMs = (renderClockMs + frameDtMs * (1.0 + (drift / 1000.0).coerceIn(-0.15, 0.15))).coerceAtMost(maximum)
        }
        return minOf(maximum, maxOf(oldestMs, renderClockMs))
    }
}
