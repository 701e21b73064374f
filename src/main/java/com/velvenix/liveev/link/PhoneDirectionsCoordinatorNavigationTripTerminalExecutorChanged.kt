package com.velvenix.liveev.link

/** Republishes the current state when the trip's terminal executor changes. */
internal class PhoneDirectionsCoordinatorNavigationTripTerminalExecutorChanged(
    private val coordinator: PhoneDirectionsCoordinator,
) : Runnable {
    override fun run() {
        // Changes no state itself; it only republishes the current state.
        coordinator.publishCurrent()
    }
}
