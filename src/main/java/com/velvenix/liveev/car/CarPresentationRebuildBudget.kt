package com.velvenix.liveev.car

/**
 * Rebuild-storm cap: at most [MAX_REBUILDS] rebuilds within any sliding [WINDOW_MS] window.
 */
class CarPresentationRebuildBudget {
    private val recent = ArrayDeque<Long>()

    /** Record an attempt at [nowMs]; false when the budget is exhausted (leave the surface alone). */
    fun tryRebuild(nowMs: Long): Boolean {
        // Assumes nowMs never goes backwards, so the oldest stamp is first. With attempts at 0,
        // 4000 and 9000, a call at 9999 is refused but one at 10000 is allowed.
        while (recent.isNotEmpty() && nowMs - recent.first() >= WINDOW_MS) recent.removeFirst()
        // A refused attempt is not recorded, so it does not push the window further out.
        if (recent.size >= MAX_REBUILDS) return false
        recent.addLast(nowMs)
        return true
    }

    companion object {
        const val MAX_REBUILDS = 3
        const val WINDOW_MS = 10_000L
    }
}
