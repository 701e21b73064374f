package com.velvenix.liveev.link

import kotlin.jvm.internal.Ref

/** Settles a direct-start preparation once, if it is still current and its UI engine is still bound. */
internal class PhoneDirectionsCoordinatorPrepareDirectCarPlayStartFinish(
    private val settled: Ref.BooleanRef,
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val registration: PhoneDirectionsCoordinator.UiRegistration,
    private val completion: (Boolean) -> Unit,
    private val requestId: String,
) : (Boolean, String) -> Unit {
    /**
     * The shared settled flag lets only the first of reply or timeout count, and a newer
     * preparation serial discards this one.
     */
    override fun invoke(accepted: Boolean, reason: String) {
        if (settled.element || coordinator.preparationSerial != serial) return
        settled.element = true
        // If the registration that sent the request is no longer bound, the preparation is
        // rejected whatever the reply was.
        if (coordinator.bound !== registration) {
            coordinator.directStartUiRequestId = null
            coordinator.log("directStartPrepareRejected", "retiredUIEngine")
            completion(false)
            return
        }
        // The request id is kept only on acceptance, and a rejection clears any earlier one.
        coordinator.directStartUiRequestId = if (accepted) requestId else null
        coordinator.log(
            if (accepted) "directStartPrepareAccepted" else "directStartPrepareRejected",
            reason,
        )
        completion(accepted)
    }
}
