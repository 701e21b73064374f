package com.velvenix.liveev.car

import com.velvenix.liveev.link.PhoneDirectionsCoordinator

/**
 * The car service's window onto the phone-direction pipe. The service forwards its
 * navigation bundle through [PhoneDirectionsCoordinator], and registers the handlers
 * the phone uses to end guidance or add a charging stop.
 *
 * Every publish and clear is gated on a live guidance lease: without one, nothing is
 * forwarded. The lease is injected per call rather than read here, so this object can
 * be exercised without a real lease source.
 */
class CarPhoneDirections(
    /** The current guidance lease, or null when there is none. */
    private val lease: () -> Long?,
    /** Ends guidance when the phone asks for it; the callback reports whether it ended. */
    private val endFromPhone: ((Boolean) -> Unit) -> Unit,
    /** Adds a charging stop when the phone asks for it; unavailable by default. */
    private val addChargingStopFromPhone: (String, String, (Boolean, String?) -> Unit) -> Unit =
        { _, _, completion -> completion(false, "bridgeUnavailable") },
    private val coordinator: PhoneDirectionsCoordinator = PhoneDirectionsCoordinator.shared,
) : CarPhoneDirectionsPort {

    override fun publishService(tripId: String, eventSequence: Long,
                                activeTrip: Map<*, *>, guidance: Map<*, *>) {
        // With no lease, nothing is forwarded and no handler is registered, so the coordinator
        // keeps whatever it already held.
        val l = lease() ?: return
        // Both request handlers are set before the guidance, so they are already in place when the
        // bundle is set.
        coordinator.setServiceEndGuidanceRequestHandler(l) { completion ->
            endFromPhone(completion)
        }
        // Unlike the end-guidance handler, the charging-stop handler is registered without the
        // lease.
        coordinator.serviceAddChargingStopRequestHandler = addChargingStopFromPhone
        coordinator.setServiceGuidance(l, tripId, eventSequence, activeTrip, guidance)
    }

    override fun clearService(tripId: String?) {
        // Without a lease the clear is skipped as well, so handlers from an earlier publish stay
        // registered.
        val l = lease() ?: return
        coordinator.clearServiceEndGuidanceRequestHandler(l, tripId)
        coordinator.serviceAddChargingStopRequestHandler = null
        coordinator.clearServiceGuidance(l, tripId)
    }

    // Reroute state is forwarded with no lease check.
    override fun rerouteState(state: String, retryInSeconds: Int?) {
        coordinator.setRerouteState(state, retryInSeconds)
    }
}
