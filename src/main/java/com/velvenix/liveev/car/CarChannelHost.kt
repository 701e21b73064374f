package com.velvenix.liveev.car

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Registry + contract over Flutter's [MethodChannel] `liveev/carplay` shared with the Dart side.
 *
 * JSON shape of `carPlayViewportStations`'s `arguments`:
 *   `{ south: Double, west: Double, north: Double, east: Double, zoom: Double,
 *      stationRequestSerial: Int, navigationUnderway: Boolean }`
 * where `zoom` is passed straight through without further scaling.
 */
object CarChannelHost {
    const val CHANNEL = "liveev/carplay"
    const val METHOD_VIEWPORT_STATIONS = "carPlayViewportStations"
    const val METHOD_MARKERS_READY = "markersReady"
    const val METHOD_BROWSE_RADAR_UX = "browseRadarUx"
    const val METHOD_GUIDANCE_EVENT = "guidanceEvent"
    const val METHOD_GUIDANCE_EVENT_RECONCILE = "guidanceEventReconcile"
    const val METHOD_TRIP_SERVICE_READY = "tripServiceReady"

    /** Dispatches availability notifications; defaults to the main looper. */
    internal var poster: (Runnable) -> Unit = { main.post(it) }

    /** One observer for engine availability changes. */
    fun interface AvailabilityListener {
        fun onEngineAvailabilityChanged(available: Boolean)
    }

    /** Handles guidance events from the channel. */
    fun interface GuidanceSink {
        fun onGuidance(method: String, arguments: Any?): Map<String, Any?>
    }

    /** Receives guidance events; null answers them as not guiding. */
    @Volatile
    var guidanceSink: GuidanceSink? = null

    /** Receives `browseRadarUx` commands from the car browse. */
    var browseRadarUxSink: ((Map<*, *>) -> Unit)? = null

    /**
     * "Still there?" present/dismiss handler. Returns true when it handled the call;
     * an unhandled present is answered "refused".
     */
    var stillThereSink: ((String, Map<*, *>?, (String, String) -> Unit) -> Boolean)? = null

    /** Whether the trip-service handshake is complete. */
    val tripServiceReady: Boolean
        get() = handshake.ready

    /** True while a channel is registered and the handshake reports the engine available. */
    val engineAvailable: Boolean get() = channel != null && handshake.available

    /**
     * Lazy, so no main looper is looked up until the default [poster] first runs.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var channel: MethodChannel? = null
    private var messenger: BinaryMessenger? = null

    /** Icon union that `markersReady` payloads are merged into. */
    private var icons: CarIconUnion? = null

    private val handshake = CarEngineHandshake()

    /** Notified of every `markersReady` payload. */
    fun interface Listener {
        fun onMarkersReady(payload: Any?)
    }

    /**
     * Sets, so adding the same listener twice still notifies it once.
     */
    private val listeners = mutableSetOf<Listener>()
    private val availabilityListeners = mutableSetOf<AvailabilityListener>()

    /** Idempotent for the same messenger while a channel is registered. */
    fun register(
        binaryMessenger: BinaryMessenger,
        iconUnion: CarIconUnion,
        bootstrapGrant: () -> Map<String, Boolean>,
    ) {
        // Re-registering the same messenger while a channel is live returns here, so the handshake
        // is not reset and no availability change is re-posted.
        if (messenger === binaryMessenger && channel != null) return
        // Detaches the previous channel's handler before it is replaced, so the old messenger
        // stops dispatching into this object.
        channel?.setMethodCallHandler(null)
        messenger = binaryMessenger
        icons = iconUnion
        // The pending availability change is held and posted only after `channel` is assigned
        // below, so listeners reading [engineAvailable] see the new channel.
        val pending = handshake.onRegistered()
        val methodChannel = MethodChannel(binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_MARKERS_READY -> {
                    icons?.merge((call.arguments as? Map<*, *>)?.get("icons"))
                    // Iterates a copy, so a listener may remove itself during the callback without
                    // a concurrent-modification failure.
                    listeners.toList().forEach { it.onMarkersReady(call.arguments) }
                    result.success(true)
                }

                METHOD_BROWSE_RADAR_UX -> {
                    val handler = browseRadarUxSink
                    // Non-map arguments become an empty map, so the sink always receives a map.
                    handler?.invoke(call.arguments as? Map<*, *> ?: emptyMap<Any, Any>())
                    // The reply tells Dart whether any sink was attached, not whether the command
                    // took effect.
                    result.success(handler != null)
                }

                "setCarReportMenu" -> {
                    val handler = reportMenuSink
                    handler?.invoke(call.arguments as? Map<*, *>)
                    result.success(handler != null)
                }

                "presentStillThere", "dismissStillThere" -> {
                    val args = call.arguments as? Map<*, *>
                    val id = args?.get("id") as? String
                    // Answers go back over this same channel, so a sink may keep the callback and
                    // answer later.
                    val answerStillThere: (String, String) -> Unit = { answeredId, answer ->
                        methodChannel.invokeMethod(
                            "stillThereAnswered",
                            mapOf(
                                "id" to answeredId,
                                "answer" to answer,
                                "presentation" to "android_auto_alert",
                            ),
                        )
                    }
                    // No sink counts as unhandled.
                    val handled = stillThereSink?.invoke(call.method, args, answerStillThere) ?: false
                    // A present nobody handled is answered "refused" back to Dart.
                    if (call.method == "presentStillThere" && !handled) {
                        CarLog.i(
                            "[aa] stillThere refused id=${id.orEmpty()} " +
                                "source=carEngine",
                        )
                        // A missing or non-string id is answered with an empty id.
                        answerStillThere(id.orEmpty(), "refused")
                    }
                    result.success(handled)
                }

                "setRoadReports", "clearRoadReports" -> {
                    result.success(roadReportsSink?.invoke(call.method, call.arguments) ?: false)
                }

                METHOD_GUIDANCE_EVENT, METHOD_GUIDANCE_EVENT_RECONCILE -> {
                    val sink = guidanceSink
                    if (sink == null) result.success(mapOf("ok" to false, "status" to "not_guiding"))
                    else result.success(sink.onGuidance(call.method, call.arguments))
                }

                METHOD_TRIP_SERVICE_READY -> {
                    val accepted = CarTripServiceReadyContract.isValid(call.arguments)
                    // `changed` is null when the handshake's availability did not flip, so
                    // repeated handshakes post nothing.
                    val changed = handshake.onHandshake(accepted)
                    CarLog.i("[aa] $METHOD_TRIP_SERVICE_READY accepted=${if (accepted) 1 else 0}")
                    // The reply goes out before the availability change is posted.
                    result.success(accepted)
                    changed?.let { notifyAvailability(it) }
                }

                "nativeBootstrap" -> {
                    if (!CarNativeBootstrap.requestIsValid(call.arguments)) {
                        CarLog.w(
                            "[aa] nativeBootstrap " +
                                "refused reason=malformedRequest",
                        )
                        // Replies with a channel error rather than a success payload, so Dart sees
                        // a failure instead of a "not ready" answer.
                        result.error("malformedRequest", "nativeBootstrap request did not match schema 1", null)
                    } else {
                        // The grant is read on every request, so the payload reflects the grants
                        // at call time.
                        val payload = CarNativeBootstrap.readyPayload(bootstrapGrant())
                        CarLog.i("[aa] nativeBootstrap ready=${if (payload["ready"] == true) 1 else 0}")
                        result.success(payload)
                    }
                }

                else -> result.notImplemented()
            }
        }
        // Assigned only after the handler is installed; from here on [engineAvailable] can be true
        // and outgoing calls can use this channel.
        channel = methodChannel
        pending?.let(::notifyAvailability)
    }

    /** Guarded so a stale engine's teardown cannot unregister the live one's handler. */
    fun unregister(binaryMessenger: BinaryMessenger) {
        // Only the messenger that registered may tear down; any other messenger leaves all state
        // untouched.
        if (messenger !== binaryMessenger) return
        channel?.setMethodCallHandler(null)
        channel = null
        messenger = null
        icons = null
        // Navigation state does not outlive the engine that reported it.
        navigationUnderway = false
        val changed = handshake.onUnregistered()
        if (changed != null) notifyAvailability(changed)
    }

    /**
     * Issue one trip-management call. Returns false WITHOUT touching the reply when the
     * gate is closed or no channel is registered.
     */
    fun invokeTrip(
        method: String,
        arguments: Map<String, Any?>,
        reply: (CarTripReply) -> Unit,
    ): Boolean {
        // Both checks come before `invokeMethod`, so on false the reply is never called.
        if (!handshake.available) return false
        val methodChannel = channel ?: return false
        methodChannel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply(CarTripReply.Success(result))
            }

            override fun error(code: String, message: String?, details: Any?) {
                reply(CarTripReply.Error(code, message))
            }

            override fun notImplemented() {
                reply(CarTripReply.NotImplemented)
            }
        })
        return true
    }

    /** Android→Dart `reportFromCar` request; the reply gets null on error or notImplemented. */
    fun invokeReportFromCar(arguments: Map<String, Any?>, reply: (Map<*, *>?) -> Unit): Boolean {
        val methodChannel = channel ?: return false
        if (!handshake.available) return false
        methodChannel.invokeMethod(
            "reportFromCar",
            arguments,
            object : MethodChannel.Result {
                // A non-map success result also reaches the reply as null, the same as an error.
                override fun success(result: Any?) = reply(result as? Map<*, *>)
                override fun error(code: String, message: String?, details: Any?) = reply(null)
                override fun notImplemented() = reply(null)
            },
        )
        return true
    }

    var reportMenuSink: ((Map<*, *>?) -> Unit)? = null
    var roadReportsSink: ((String, Any?) -> Boolean)? = null

    /** Reset to false on unregister. */
    @Volatile
    var navigationUnderway: Boolean = false

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun addAvailabilityListener(listener: AvailabilityListener) {
        availabilityListeners.add(listener)
    }

    fun removeAvailabilityListener(listener: AvailabilityListener) {
        availabilityListeners.remove(listener)
    }

    /**
     * Returns `false` when the gate is closed or no channel is registered; [onFailed]
     * receives the request serial on error or notImplemented.
     */
    fun requestViewportStations(
        bounds: CarBounds,
        /** Raw MapLibre zoom, passed through unscaled. */
        mapLibreZoom: Double,
        requestSerial: Int,
        navigationUnderway: Boolean = false,
        onFailed: ((Int) -> Unit)? = null,
    ): Boolean {
        // On false nothing is sent and [onFailed] is not called; only a sent request can fail
        // through [onFailed].
        if (!handshake.available) return false
        val methodChannel = channel ?: return false
        methodChannel.invokeMethod(
            METHOD_VIEWPORT_STATIONS,
            mapOf(
                "south" to bounds.south,
                "west" to bounds.west,
                "north" to bounds.north,
                "east" to bounds.east,
                "zoom" to mapLibreZoom,
                "stationRequestSerial" to requestSerial,
                "navigationUnderway" to navigationUnderway,
            ),
            object : MethodChannel.Result {
                // A successful reply carries nothing used here.
                override fun success(result: Any?) = Unit
                override fun error(code: String, message: String?, details: Any?) {
                    CarLog.w("[aa] stations request serial=$requestSerial error=$code")
                    // The serial is echoed so the caller can match the failure to the request it
                    // issued.
                    onFailed?.invoke(requestSerial)
                }

                override fun notImplemented() {
                    CarLog.w("[aa] stations request serial=$requestSerial notImplemented")
                    onFailed?.invoke(requestSerial)
                }
            },
        )
        return true
    }

    private fun notifyAvailability(available: Boolean) {
        // Listeners are snapshotted when the change happens; one added before the posted runnable
        // runs is not notified of it.
        val observers = availabilityListeners.toList()
        // Observers are called on whatever thread [poster] runs on, the main thread by default.
        poster(Runnable { observers.forEach { it.onEngineAvailabilityChanged(available) } })
    }
}
