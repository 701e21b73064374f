package com.velvenix.liveev.car

/**
 * Foreground-service side channel for a trip lifecycle: exactly two calls,
 * start and stop. No default impl.
 */
interface CarTripForegroundPort {
    fun start(door: String)
    fun stop(reason: String)

    companion object {
        /** No-op port, for tests. */
        val NONE: CarTripForegroundPort = object : CarTripForegroundPort {
            // Both calls ignore their arguments, so tests run without a foreground service.
            override fun start(door: String) {}
            override fun stop(reason: String) {}
        }
    }
}
