/*
 * Reasons a trip reached its terminal latch, each carrying the wire string stored with it.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalReason(val wire: String) {
    CP_EXIT("cpExit"),
    SYSTEM_CANCEL("systemCancel"),
    ARRIVAL_DONE("arrivalDone"),
    RETRY("retry"),
    PHONE_EXIT("phoneExit"),
    PHONE_COMPANION_CLOSE("phoneCompanionClose"),
}
