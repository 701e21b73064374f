/*
 * Callback told the current terminal latch, which may be null.
 */
package com.velvenix.liveev.trip

interface NavigationTripTerminalLatchObserving {
    fun navigationTripTerminalLatchChanged(latch: NavigationTripTerminalLatch?)
}
