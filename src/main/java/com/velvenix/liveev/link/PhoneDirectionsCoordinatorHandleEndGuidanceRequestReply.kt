package com.velvenix.liveev.link

import io.flutter.plugin.common.MethodChannel

/** Replies to Flutter's end-guidance request with whether it was accepted. */
internal class PhoneDirectionsCoordinatorHandleEndGuidanceRequestReply(
    private val result: MethodChannel.Result,
    private val accepted: Boolean,
) : Runnable {
    override fun run() {
        // The Flutter result gets one reply here, carrying only the accepted flag.
        result.success(accepted)
    }
}
