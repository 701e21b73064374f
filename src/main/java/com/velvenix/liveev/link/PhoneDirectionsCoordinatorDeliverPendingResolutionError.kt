package com.velvenix.liveev.link

/** Logs that the pending resolution is kept after a UI error, if the delivery is still current. */
internal class PhoneDirectionsCoordinatorDeliverPendingResolutionError(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
) : Runnable {
    override fun run() {
        // Logs only if no newer delivery replaced this one; the pending resolution stays set.
        if (coordinator.resolutionDeliverySerial == serial) coordinator.log("directStartResolutionRetained", "uiError")
    }
}
