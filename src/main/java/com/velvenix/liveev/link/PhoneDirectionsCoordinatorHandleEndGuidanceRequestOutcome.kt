/*
 * Maps a terminal-executor outcome to Flutter's end-guidance reply: executed, coalesced and
 * already-terminal outcomes all report true, while a refusal is logged with its wire code and
 * reports false.
 */
package com.velvenix.liveev.link

import com.velvenix.liveev.trip.NavigationTripExecutorTerminalOutcome

import io.flutter.plugin.common.MethodChannel

internal class PhoneDirectionsCoordinatorHandleEndGuidanceRequestOutcome(
    private val outcome: NavigationTripExecutorTerminalOutcome,
    private val result: MethodChannel.Result,
    private val coordinator: PhoneDirectionsCoordinator,
) : Runnable {
    override fun run() {
        when (outcome) {
            is NavigationTripExecutorTerminalOutcome.Executed,
            is NavigationTripExecutorTerminalOutcome.Coalesced,
            is NavigationTripExecutorTerminalOutcome.AlreadyTerminal,
            -> result.success(true)
            is NavigationTripExecutorTerminalOutcome.Refused -> {
                // Only a refusal is logged, and Flutter still gets success(false) rather than an
                // error.
                coordinator.log("uiEndRefused", outcome.refusal.wire)
                result.success(false)
            }
        }
    }
}
