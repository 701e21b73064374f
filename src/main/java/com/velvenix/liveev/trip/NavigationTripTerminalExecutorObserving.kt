package com.velvenix.liveev.trip

interface NavigationTripTerminalExecutorObserving {
    /**
     * Receives the current registration, or null once the executor is cleared.
     */
    fun navigationTripTerminalExecutorChanged(
        registration: NavigationTripTerminalExecutorRegistration?,
    )
}
