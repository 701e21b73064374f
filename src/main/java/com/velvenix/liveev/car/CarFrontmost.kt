package com.velvenix.liveev.car

/**
 * Guidance is frontmost when the guidance screen is on top and the car
 * session is resumed.
 */
object CarFrontmost {
    /**
     * Both must hold: guidance on top of a paused session is not frontmost.
     */
    fun isFrontmost(topIsGuidance: Boolean, sessionResumed: Boolean): Boolean =
        topIsGuidance && sessionResumed
}
