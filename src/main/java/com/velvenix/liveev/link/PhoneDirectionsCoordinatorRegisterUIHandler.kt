package com.velvenix.liveev.link

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Forwards UI method calls to the coordinator together with the registration they came from. */
internal class PhoneDirectionsCoordinatorRegisterUIHandler(
    private val coordinator: PhoneDirectionsCoordinator,
    private val registration: PhoneDirectionsCoordinator.UiRegistration,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each handler carries its own registration, so calls stay tied to the engine that
        // registered them.
        coordinator.receiveUIRequest(registration, call, result)
    }
}
