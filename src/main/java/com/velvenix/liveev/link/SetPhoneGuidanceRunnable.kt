/*
 * Applies a phone guidance payload to the coordinator, then publishes the result. A null payload
 * clears the phone source and its unavailable projection. Otherwise the payload is decoded with
 * the next event sequence and its semantic fingerprint. Success installs the decoded source.
 * Failure clears the source and records an unavailable projection under the payload's trip id.
 */
package com.velvenix.liveev.link

internal class SetPhoneGuidanceRunnable(
    private val payload: Map<String, Any?>?,
    private val coordinator: PhoneDirectionsCoordinator,
) : Runnable {
    override fun run() {
        val raw = payload
        if (raw == null) {
            coordinator.phone = null
            coordinator.unavailablePhoneProjection = null
            coordinator.log("phoneCleared", "explicitClear")
            coordinator.publishCurrent()
            return
        }
        val nextSequence = coordinator.eventSequence + 1
        val semantics = PhoneDirectionsCoordinator.semanticFingerprint(raw)
        val decoded = coordinator.decodeSource(raw, nextSequence, semantics)
        if (decoded != null) {
            coordinator.phone = decoded
            coordinator.unavailablePhoneProjection = null
            // A live service lease or unavailable service projection is only logged here; the
            // decoded phone source is still stored.
            if (coordinator.serviceLease != null || coordinator.unavailableServiceProjection != null) {
                coordinator.log("phoneDeferred", "serviceLeaseLive")
            }
        } else {
            val tripId = with(coordinator) { raw.cleanToken("tripId", maximumLength = 8_192) }
            coordinator.phone = null
            coordinator.unavailablePhoneProjection = PhoneDirectionsCoordinator.UnavailablePhoneProjection(
                tripId ?: "phone-projection-unavailable",
                tripId,
                nextSequence,
                semantics,
            )
            coordinator.log("phoneRejected", "decode:${coordinator.lastDecodeFailure}")
        }
        coordinator.publishCurrent()
    }
}
