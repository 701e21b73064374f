package com.velvenix.liveev.navmap

import io.flutter.plugin.common.MethodChannel

/** Wraps a tap's method-channel result: a successful `true` is recorded and
 *  forwarded through the hub, and the caller is answered at most once. */
internal class NavCarMirrorHubTapResult(
    private val rawResult: MethodChannel.Result,
    private val hub: NavCarMirrorHub,
    private val method: String,
    private val view: NavCarMirrorSurface,
    private val args: Any?,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // Only a literal true is recorded and forwarded. Any other result goes straight to the
        // caller.
        if (result != true) {
            rawResult.success(result)
            return
        }
        // The hub callback and the fallback below share this flag, so each success call answers at
        // most once.
        var delivered = false
        val deliver: (Boolean) -> Unit = { recordedApplied ->
            // Answer the caller only once.
            if (!delivered) {
                delivered = true
                rawResult.success(recordedApplied)
            }
        }
        // A RuntimeException from the hub is logged, not rethrown, and the caller is answered
        // true, as the hub may not have answered before it threw.
        try {
            hub.recordAndForward(view, method, args, deliver)
        } catch (error: RuntimeException) {
            hub.log(
                "recordAndForward crash barrier method=$method " +
                    "${error.javaClass.simpleName}: ${error.message}",
            )
            deliver(true)
        }
        // Without a mirror nothing else answers, so report success locally.
        if (!delivered && hub.mirror == null) deliver(true)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        rawResult.error(errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() {
        rawResult.notImplemented()
    }
}
