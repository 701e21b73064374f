package com.velvenix.liveev.link

import io.flutter.plugin.common.MethodChannel

/** Delivers the answer to an add-charging-stop request on the main thread. */
internal class PhoneDirectionsCoordinatorHandleAddChargingStopRequestAnswer(
    private val accepted: Boolean,
    private val code: String,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        // The same answer handleAddChargingStopRequest gives.
        result.success(mapOf("accepted" to accepted, "code" to code))
    }
}
