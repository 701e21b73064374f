package com.velvenix.liveev.link

/** Finishes a still-current preparation when the phone did not reply in time. */
internal class PhoneDirectionsCoordinatorPrepareDirectCarPlayStartTimeout(
    private val coordinator: PhoneDirectionsCoordinator,
    private val serial: Long,
    private val finish: (Boolean, String) -> Unit,
) : Runnable {
    override fun run() {
        // Stale once a newer preparation has started.
        if (coordinator.preparationSerial != serial) return
        // Without a reply, the lease alone decides, as with a missing handler.
        val safe = !coordinator.flutterBrowseLeaseHeld()
        finish(safe, if (safe) "replyTimeoutFlutterCustodyFree" else "replyTimeoutFlutterBrowseOwned")
    }
}
