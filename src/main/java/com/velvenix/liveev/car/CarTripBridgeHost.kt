package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Host of the single Android Auto trip `MethodChannel`.
 *
 * Outbound calls are only made once Dart has sent a valid `bridgeReady`;
 * otherwise they are dropped and the caller gets its failure value.
 */
class CarTripBridgeHost(
    private val onBridgeReady: (Boolean) -> Unit = {},
) : CarTripBridge, CarEngineEndpoint {
    // The Dart side must register its handler under this same literal channel name that `register`
    // opens.
    override val endpointName: String = "liveev/android_auto_trip"

    private var channel: MethodChannel? = null
    private var messenger: BinaryMessenger? = null
    /** Granted by a valid engine `bridgeReady` after the channel was attached. */
    var ready: Boolean = false
        private set

    override fun register(messenger: BinaryMessenger) {
        // Re-register must not leave a silent handler on the old messenger.
        channel?.setMethodCallHandler(null)

        this.messenger = messenger
        // A new messenger starts not ready; Dart must send `bridgeReady` again before any outbound
        // call goes through.
        ready = false
        val ch = MethodChannel(messenger, "liveev/android_auto_trip")
        ch.setMethodCallHandler { call: MethodCall, result ->
            if (call.method == "bridgeReady") {
                val ok = CarAndroidAutoWire.bridgeReadyIsValid(call.arguments)
                // Each `bridgeReady` overwrites readiness, so a later invalid one revokes a
                // previous grant.
                ready = ok
                CarLog.i("[aa] bridgeReady accepted=${if (ok) 1 else 0}")
                result.success(ok)
                onBridgeReady(ok)
            } else result.notImplemented()
        }
        channel = ch
    }

    override fun unregister(messenger: BinaryMessenger) {
        // An unregister for a messenger other than the current one is ignored, so a stale teardown
        // cannot detach a newer registration.
        if (this.messenger === messenger) {
            channel?.setMethodCallHandler(null)
            channel = null
            this.messenger = null
            // Listeners hear `false` only on a real ready-to-not-ready transition, never twice in
            // a row.
            if (ready) {
                ready = false
                onBridgeReady(false)
            }
        }
    }

    // ---- Typed outbound helpers (all route through the single channel) ----

    override fun mapArt(request: Map<String, Any?>, onResult: (ByteArray?) -> Unit) {
        // Reads the channel once so the readiness check and the invoke use the same instance.
        val ch = channel
        if (ch == null || !ready) { onResult(null); return }
        ch.invokeMethod("mapArt", request, object : MethodChannel.Result {
            // A success carrying anything but a `ByteArray`, including null, reaches the caller as
            // null, the same as a failure.
            override fun success(result: Any?) { onResult(result as? ByteArray) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                CarLog.w("[aa] mapArt error=$errorCode kind=${request["kind"]}")
                onResult(null)
            }
            override fun notImplemented() { onResult(null) }
        })
    }

    /**
     * Announces a test-drive start/end to Dart. Fire-and-forget: a call made
     * while the bridge is not ready is logged and dropped, never queued.
     */
    override fun testDrive(active: Boolean) {
        val ch = channel
        if (ch == null || !ready) {
            CarLog.w("[aa] testDrive announce dropped (bridge not ready)")
            return
        }
        ch.invokeMethod(
            "testDrive",
            mapOf("active" to active),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    CarLog.i("[aa] testDrive announced active=${if (active) 1 else 0} " +
                        "ok=${if (result == true) 1 else 0}")
                }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    CarLog.w("[aa] testDrive announce error=$errorCode")
                }
                override fun notImplemented() {
                    CarLog.w("[aa] testDrive announce notImplemented")
                }
            },
        )
    }

    override fun destinationLink(uri: String, onResult: (Map<*, *>?) -> Unit) {
        val ch = channel
        if (ch == null || !ready) { onResult(null); return }
        ch.invokeMethod("destinationLink", mapOf("uri" to uri), object : MethodChannel.Result {
            // Any non-map success value is reported as null.
            override fun success(result: Any?) { onResult(result as? Map<*, *>) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                CarLog.w("[aa] destinationLink error=$errorCode")
                onResult(null)
            }
            override fun notImplemented() { onResult(null) }
        })
    }

    /**
     * Asks Dart to apply the voice-guidance mute state. Reports whether Dart
     * accepted it; every failure or a not-ready bridge reports `false`.
     */
    fun setVoiceMuted(muted: Boolean, onResult: (Boolean) -> Unit) {
        val ch = channel
        if (ch == null || !ready) {
            CarLog.w("[aa] setVoiceMuted dropped (bridge not ready)")
            onResult(false)
            return
        }
        ch.invokeMethod("setVoiceMuted", mapOf("muted" to muted), object : MethodChannel.Result {
            override fun success(result: Any?) {
                CarLog.i("[aa] setVoiceMuted muted=${if (muted) 1 else 0} ok=${if (result == true) 1 else 0}")
                // Only a Boolean `true` reply counts as accepted; null or any other value reports
                // `false`.
                onResult(result == true)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                CarLog.w("[aa] setVoiceMuted muted=${if (muted) 1 else 0} error=$errorCode")
                onResult(false)
            }
            override fun notImplemented() {
                CarLog.w("[aa] setVoiceMuted notImplemented")
                onResult(false)
            }
        })
    }

}
