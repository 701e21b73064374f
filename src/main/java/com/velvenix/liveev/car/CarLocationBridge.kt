package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * `liveev/android_auto_location` — the car location channel for Flutter:
 * `current` (fresh fix or timeout error), `lastKnown`,
 * `startStream`/`stopStream` + pushed `fix` events, and `serviceStatus`
 * (enabled/permission).
 */
class CarLocationBridge(
    private val scheduler: CarScheduler,
    private val status: () -> CarLocationStatus,
    private val lastFix: () -> CarFix?,
) : CarEngineEndpoint {
    companion object {
        /** Bounded wait for `current` before falling back to the last fix. */
        const val CURRENT_TIMEOUT_MS = 5_000L

        /** On timeout, a last fix older than this is not returned. */
        const val FRESH_MS = 10_000L
    }

    private var channel: MethodChannel? = null
    private var messenger: BinaryMessenger? = null
    private val waiters = mutableListOf<(CarFix?) -> Unit>()

    /** True while Flutter has subscribed to the fix stream. */
    var streaming = false
        private set

    override val endpointName: String = "liveev/android_auto_location"

    override fun register(messenger: BinaryMessenger) {
        // Detach any previous channel so a re-register leaves only one live handler.
        channel?.setMethodCallHandler(null)
        this.messenger = messenger
        val control = MethodChannel(messenger, endpointName)
        control.setMethodCallHandler { invocation: MethodCall, result: MethodChannel.Result ->
            when (invocation.method) {
                "serviceStatus" -> {
                    val s = status()
                    result.success(mapOf("enabled" to s.enabled, "permission" to s.permission))
                }
                "lastKnown" -> result.success(lastFix()?.let { CarFixWire.encode(it) })
                "startStream" -> {
                    streaming = true
                    CarLog.i("[aa] locBridge stream start")
                    result.success(true)
                }
                "stopStream" -> {
                    streaming = false
                    CarLog.i("[aa] locBridge stream stop")
                    result.success(true)
                }
                "current" -> current { fix ->
                    if (fix == null) {
                        result.error("timeout", "no car fix within $CURRENT_TIMEOUT_MS ms", null)
                    } else {
                        result.success(CarFixWire.encode(fix))
                    }
                }
                else -> result.notImplemented()
            }
        }
        channel = control
    }

    override fun unregister(messenger: BinaryMessenger) {
        // An unregister for a messenger other than the current one is ignored, so a stale engine
        // cannot tear down the active channel.
        if (this.messenger !== messenger) return
        channel?.setMethodCallHandler(null)
        channel = null
        this.messenger = null
        streaming = false
        // Parked waiters get null, so their pending `current` calls answer with the timeout error
        // instead of hanging. The list is copied and cleared before the callbacks run.
        val parked = waiters.toList()
        waiters.clear()
        parked.forEach { it(null) }
    }

    /** Publish a fix: answers waiting `current` calls and pushes the `fix`
     *  event only while the stream is subscribed. */
    fun onFix(fix: CarFix) {
        if (waiters.isNotEmpty()) {
            // Copy and clear before calling, so a waiter added during dispatch waits for the next
            // fix.
            val parked = waiters.toList()
            waiters.clear()
            parked.forEach { it(fix) }
        }
        if (streaming) channel?.invokeMethod("fix", CarFixWire.encode(fix))
    }

    private fun current(callback: (CarFix?) -> Unit) {
        // settled makes the callback run once, whichever of fix or timeout comes first. A
        // timed-out waiter stays parked until the next fix or unregister, then does nothing.
        var settled = false
        // lateinit because the waiter refers to timeout before it is assigned.
        lateinit var timeout: Runnable
        val waiter: (CarFix?) -> Unit = { fix ->
            if (!settled) { settled = true; scheduler.remove(timeout); callback(fix) }
        }
        timeout = Runnable {
            if (!settled) {
                settled = true
                val stale = lastFix()
                // Example: a last fix at 100000 ms is returned at 108000 ms but not at 111000 ms,
                // more than FRESH_MS later.
                callback(if (stale != null && scheduler.elapsedMs() - stale.elapsedRealtimeMs <= FRESH_MS) stale else null)
            }
        }
        waiters += waiter
        scheduler.postDelayed(timeout, CURRENT_TIMEOUT_MS)
    }

    /** Service location status snapshot. */
    data class CarLocationStatus(val enabled: Boolean, val permission: String)
}
