package com.velvenix.liveev.link

/** Settles the pending phone plan dismissal with the phone's reply. */
internal class PhoneDirectionsCoordinatorDeliverPendingPhonePlanDismissalSuccess(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val pending: PhoneDirectionsCoordinator.PendingPhonePlanDismissal,
    private val result: Any?,
) : Runnable {
    override fun run() {
        // The reply goes through unchecked, as Any?, and may itself be null.
        coordinator.settleDismissal(serial, pending, result)
    }
}
