/*
 * Settles a pending resolution with the UI's reply, but only while both the delivery serial and
 * the request id still match the coordinator's current ones.
 */
package com.velvenix.liveev.link

internal class PhoneDirectionsCoordinatorDeliverPendingResolutionSuccess(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val pending: PhoneDirectionsCoordinator.PendingResolution,
    private val result: Any?,
) : Runnable {
    override fun run() {
        if (coordinator.resolutionDeliverySerial != serial || coordinator.pendingResolution?.requestId != pending.requestId) return
        // Any reply that is not a Boolean, including null, leaves the resolution pending.
        if (result !is Boolean) {
            coordinator.log("directStartResolutionRetained", "missingUIReply")
            return
        }
        coordinator.pendingResolution = null
        coordinator.log("directStartResolutionDelivered", if (result) "applied" else "stale")
    }
}
