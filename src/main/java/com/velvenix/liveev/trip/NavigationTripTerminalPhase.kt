/*
 * Phases of a trip's terminal latch, each with a wire string.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalPhase(val wire: String) {
    ENDING("ending"),
    TOMBSTONED("tombstoned"),
}
