/*
 * Wire names for a terminal executor command's phase: recording, then accepted.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalExecutorCommandPhase(val wire: String) {
    RECORDING("recording"),

    ACCEPTED("accepted"),
}
