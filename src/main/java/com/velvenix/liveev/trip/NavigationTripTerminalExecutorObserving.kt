package com.velvenix.liveev.trip

interface NavigationTripTerminalExecutorObserving {
    /**
     * Receives a non-null registration, so cleared executor state is never reported here.
     */
    fun navigationTripTerminalExecutorChanged(
        registration: NavigationTripTerminalExecutorRegistration,
    )
}
