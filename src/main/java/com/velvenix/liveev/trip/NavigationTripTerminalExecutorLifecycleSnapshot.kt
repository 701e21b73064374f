/*
 * Point-in-time view of an executor registration and its command.
 */
package com.velvenix.liveev.trip

data class NavigationTripTerminalExecutorLifecycleSnapshot(
    val registration: NavigationTripTerminalExecutorRegistration?,
    val commandId: String?,
    val commandPhase: NavigationTripTerminalExecutorCommandPhase?,
    val invokedCommandId: String?,
) {
    /**
     * Derived, not stored: 0 without an invoked command, else 1.
     */
    val invocationCount: Int get() = if (invokedCommandId == null) 0 else 1
}
