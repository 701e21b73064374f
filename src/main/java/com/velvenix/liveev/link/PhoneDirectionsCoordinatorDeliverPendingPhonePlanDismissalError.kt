package com.velvenix.liveev.link

/** Settles the pending phone plan dismissal without a result after the phone reported an error. */
internal class PhoneDirectionsCoordinatorDeliverPendingPhonePlanDismissalError(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val pending: PhoneDirectionsCoordinator.PendingPhonePlanDismissal,
) : Runnable {
    /**
     * An error reply settles the dismissal the same way as a missing handler: with no result.
     */
    override fun run() {
        coordinator.settleDismissal(serial, pending, null)
    }
}
