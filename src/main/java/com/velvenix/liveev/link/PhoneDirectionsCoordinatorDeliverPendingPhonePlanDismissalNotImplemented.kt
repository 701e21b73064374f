package com.velvenix.liveev.link

/** Settles the pending phone plan dismissal without a result when the phone has no handler. */
internal class PhoneDirectionsCoordinatorDeliverPendingPhonePlanDismissalNotImplemented(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val pending: PhoneDirectionsCoordinator.PendingPhonePlanDismissal,
) : Runnable {
    override fun run() {
        // Passes null as the result, exactly like the error path.
        coordinator.settleDismissal(serial, pending, null)
    }
}
