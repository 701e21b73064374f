package com.velvenix.liveev.trip

/**
 * Sans-IO result shapes shared by Android terminal-delivery admission methods.
 */

/** Admission result for native foreground/lifecycle-started termination writes. */
sealed class NavigationTripTerminalSubmission {
    /** A native-started write is terminally accepted. */
    data class Accepted(val commandId: String) : NavigationTripTerminalSubmission()
    /** Equivalent command already pending; native write coalesces with it. */
    data class Coalesced(val commandId: String) : NavigationTripTerminalSubmission()
    /** Admission refused with the given [rejection]. */
    data class Rejected(val rejection: NavigationTripTerminalRejection) : NavigationTripTerminalSubmission()
}
