package com.velvenix.liveev.car

/**
 * Tracks pan mode; the content strip is hidden while pan mode is active.
 */
class CarPanMode {
    var active: Boolean = false
        private set

    /** Returns true when the value actually changed (caller redraws only then). */
    fun onPanModeChanged(isInPanMode: Boolean): Boolean {
        // A repeated state returns false and logs nothing.
        if (active == isInPanMode) return false
        active = isInPanMode
        CarLog.i("[aa] panMode=${if (isInPanMode) 1 else 0}")
        return true
    }

    /** True only when the content strip should draw. */
    val contentStripVisible: Boolean get() = !active

    /**
     * Leaving the screen ends pan mode. Returns true when it was active.
     */
    fun onScreenChanged(): Boolean {
        if (!active) return false
        active = false
        CarLog.i("[aa] panMode=0 reason=screenChanged")
        return true
    }

    /**
     * Unlike onScreenChanged, this neither logs nor reports a change.
     */
    fun reset() {
        active = false
    }
}
