package com.velvenix.liveev.link

import com.velvenix.liveev.trip.TripMainThread

import io.flutter.plugin.common.MethodChannel

/** Runs [block] at once when already on the main thread, otherwise posts it there. */
private inline fun TripMainThread.onMain(crossinline block: () -> Unit) {
    if (isCurrent) {
        block()
        return
    }
    post(Runnable { block() })
}

/** Turns the phone's reply to a direct-start preparation into a finish call on the main thread. */
internal class PhoneDirectionsCoordinatorPrepareDirectCarPlayStartResult(
    private val coordinator: PhoneDirectionsCoordinator,
    private val finish: (Boolean, String) -> Unit,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        coordinator.main.onMain {
            val acknowledged = result == true
            val browseHeld = coordinator.flutterBrowseLeaseHeld()
            // Accepted only when the phone acknowledged and Flutter no longer holds the browse
            // lease; the reason names which check failed.
            finish(acknowledged && !browseHeld, when {
                !acknowledged -> "phoneRefused"
                !browseHeld -> "acknowledged"
                else -> "flutterBrowseStillOwned"
            })
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Any phone error counts as a refusal, whatever the lease state.
        coordinator.main.onMain { finish(false, "phoneRefused") }
    }

    override fun notImplemented() {
        coordinator.main.onMain {
            // With no phone handler, the lease alone decides: free custody counts as accepted.
            val safe = !coordinator.flutterBrowseLeaseHeld()
            finish(safe, if (safe) "noHandlerFlutterCustodyFree" else "noHandlerFlutterBrowseOwned")
        }
    }
}
