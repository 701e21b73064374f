/*
 * When the delivery serial is still current, logs that the resolution is kept because the UI gave
 * no reply.
 */
package com.velvenix.liveev.link

internal class PhoneDirectionsCoordinatorDeliverPendingResolutionNotImplemented(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
) : Runnable {
    override fun run() {
        if (coordinator.resolutionDeliverySerial == serial) coordinator.log("directStartResolutionRetained", "missingUIReply")
    }
}
