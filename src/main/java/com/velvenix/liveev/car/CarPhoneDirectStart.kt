/*
 * Forwards the car port's two-step direct start to PhoneDirectionsCoordinator: prepare passes the
 * destination and completion under a request id, then resolve reports, under that same id, whether
 * the start was committed.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.link.PhoneDirectionsCoordinator

/**
 * Bridges the car-facing port to PhoneDirectionsCoordinator.
 */
class CarPhoneDirectStart(
    private val coordinator: PhoneDirectionsCoordinator = PhoneDirectionsCoordinator.shared,
) : CarDirectStartPort {
    /**
     * routeRevision is always sent as null, and the completion goes to the coordinator unchanged.
     */
    override fun prepare(
        requestId: String,
        destination: CarDestination,
        completion: (Boolean) -> Unit,
    ) {
        // Missing coordinates are passed as 0.0.
        coordinator.prepareDirectCarPlayStart(
            requestId = requestId,
            destinationPlaceId = destination.placeId,
            destinationLabel = destination.label,
            routeRevision = null,
            destinationLat = destination.lat ?: 0.0,
            destinationLng = destination.lng ?: 0.0,
            completion = completion,
        )
    }

    override fun resolve(requestId: String, committed: Boolean) {
        coordinator.resolveDirectCarPlayStart(requestId, committed)
    }
}
