/*
 * Records a request to dismiss a phone plan offer as the coordinator's pending dismissal, then
 * asks the coordinator to deliver it. Requests with a blank trimmed offer identity or route
 * fingerprint, an empty place id or label, or a non-finite coordinate are logged and dropped
 * without touching the pending dismissal.
 */
package com.velvenix.liveev.link

internal class RequestDismissPhonePlanRunnable(
    private val offerIdentity: String,
    private val routeFingerprint: String,
    private val destinationPlaceId: String,
    private val destinationLabel: String,
    private val destinationLatitude: Double,
    private val destinationLongitude: Double,
    private val coordinator: PhoneDirectionsCoordinator,
    private val routeRevision: Int?,
) : Runnable {
    override fun run() {
        val id = offerIdentity.trim()
        val route = routeFingerprint.trim()
        // Place id and label are checked untrimmed, so whitespace-only values pass.
        val available =
            id.isNotEmpty() &&
                route.isNotEmpty() &&
                destinationPlaceId.isNotEmpty() &&
                destinationLabel.isNotEmpty() &&
                destinationLatitude.isFinite() &&
                destinationLongitude.isFinite()
        if (!available) {
            coordinator.log("dismissPlanRejected", "invalidIdentity")
            return
        }
        // A different offer restarts delivery tracking.
        if (coordinator.pendingPhonePlanDismissal?.offerIdentity != id) {
            coordinator.dismissalInFlightOfferIdentity = null
            coordinator.dismissalDeliverySerial += 1
        }
        coordinator.pendingPhonePlanDismissal = PhoneDirectionsCoordinator.PendingPhonePlanDismissal(
            id,
            route,
            destinationPlaceId,
            destinationLabel,
            routeRevision,
            destinationLatitude,
            destinationLongitude,
        )
        coordinator.log("dismissPlanRetained", if (routeRevision == null) "carOrigin" else "phoneOrigin")
        coordinator.deliverPendingPhonePlanDismissal()
    }
}
