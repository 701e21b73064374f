/*
 * Owner kinds for an executor registration, each with a wire string.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalExecutorOwner(val wire: String) {
    LEGACY_PHONE("legacyPhone"),
}
