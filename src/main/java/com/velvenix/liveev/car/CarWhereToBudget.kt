package com.velvenix.liveev.car

/**
 * The Where To sheet's shared section budget: ONE cap across recents + nearby so a full
 * recents tray can never starve the nearby section of rows.
 */
object CarWhereToBudget {
    const val MAX_RECENTS = 6

    data class Split(val recents: Int, val nearby: Int)

    fun split(limit: Int, recentsAvailable: Int, nearbyAvailable: Int): Split {
        val budget = limit.coerceAtLeast(0)
        /**
         * Recents get at most half, capped at 6. For example, limit 10 with 8 recents gives 5
         * recents and 5 nearby.
         */
        val recents = minOf(recentsAvailable.coerceAtLeast(0), minOf(MAX_RECENTS, budget / 2))
        val nearby = minOf(nearbyAvailable.coerceAtLeast(0), budget - recents)
        return Split(recents, nearby)
    }
}
