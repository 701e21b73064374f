/*
 * Builds, starts and tears down one headless Flutter engine for the car side, wiring the car
 * channel, the trip journal, any extra endpoints and navigation voice onto its messenger before
 * running the Dart entrypoint. The engine field guards both start and stop, so repeated calls do
 * nothing. Flags are set as each registration completes and are read back by bootstrapGrant when
 * the car channel asks for capabilities. Every capability reports false while no engine is held.
 */
package com.velvenix.liveev.car

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.velvenix.liveev.NavVoiceSpeaker
import com.velvenix.liveev.trip.LiveEvTripHost
import com.velvenix.liveev.trip.TripEngineRegistration
import com.velvenix.liveev.trip.TripEngineRole
import com.baseflow.geolocator.GeolocatorPlugin
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Owns one headless Flutter engine whose entrypoint is [ENTRYPOINT].
 */
class CarFlutterEngineHost(
    private val context: Context,
    private val icons: CarIconUnion,
    private val endpoints: List<CarEngineEndpoint> = emptyList(),
    private val voiceLoopback: CarChannelLoopback? = null,
) {
    private var engine: FlutterEngine? = null

    // Per-engine registration state reported by the bootstrap grant.
    private var pluginsRegistered = false
    private var voiceRegistered = false
    private var tripHost: TripEngineRegistration? = null
    private var endpointsRegistered = false

    /**
     * Create + start the headless engine (idempotent).
     */
    fun start() {
        // A second start while an engine exists returns here without creating another engine or
        // repeating any registration.
        if (engine != null) return
        val t0 = SystemClock.elapsedRealtime()
        val loader = FlutterInjector.instance().flutterLoader()
        val created = FlutterEngine(context.applicationContext)
        // Plugins whose lifecycle the phone owns are removed from the car engine.
        removePhoneSharedPlugins(created)
        pluginsRegistered = true
        val messenger = created.dartExecutor.binaryMessenger
        CarChannelHost.register(messenger, icons, ::bootstrapGrant)
        // Trip journal on this engine.
        LiveEvTripHost.ensureStarted(context.applicationContext)
        // The returned registration is kept so that bootstrapGrant can check whether the trip
        // journal has been retired.
        tripHost = LiveEvTripHost.registerEngine(created, TripEngineRole.HEADLESS)
        for (endpoint in endpoints) endpoint.register(messenger)
        endpointsRegistered = true
        // Navigation voice goes through the loopback when one is given,
        // otherwise through this engine's messenger.
        if (voiceLoopback != null) {
            NavVoiceSpeaker.register(context.applicationContext, voiceLoopback)
        } else {
            NavVoiceSpeaker.register(context.applicationContext, messenger)
        }
        voiceRegistered = true
        // Assigned only after every registration, so a bootstrapGrant call made before this point
        // reports all capabilities false. The entrypoint below runs after it, so Dart sees a live
        // engine.
        engine = created
        created.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(loader.findAppBundlePath(), ENTRYPOINT),
        )
        val wallMs = SystemClock.elapsedRealtime() - t0
        Log.i(TAG, "[aa] engine create owner=car entrypoint=$ENTRYPOINT ms=$wallMs pid=${Process.myPid()}")
    }

    /** Tear the headless engine down. Idempotent. */
    fun stop() {
        val current = engine ?: return
        // Cleared first so a second stop returns early and bootstrapGrant reports false during the
        // teardown below.
        engine = null
        val messenger = current.dartExecutor.binaryMessenger
        CarChannelHost.unregister(messenger)
        for (endpoint in endpoints) endpoint.unregister(messenger)
        endpointsRegistered = false
        tripHost = null
        voiceLoopback?.clear()
        pluginsRegistered = false
        voiceRegistered = false
        // Destroyed only after the channel and endpoints have been unregistered from its
        // messenger.
        current.destroy()
        Log.i(TAG, "[aa] engine destroy owner=car")
    }

    private fun removePhoneSharedPlugins(engine: FlutterEngine) {
        engine.plugins.remove(GeolocatorPlugin::class.java)
    }

    /**
     * Capabilities this engine reports to the car channel.
     */
    private fun bootstrapGrant(): Map<String, Boolean> {
        // Every capability is ANDed with this, so all of them read false after stop.
        val live = engine != null
        val endpointNames = if (endpointsRegistered) {
            endpoints.map { it.endpointName }.toSet()
        } else {
            emptySet()
        }
        // For activeTripJournal, a null tripHost gives null == false, which is false.
        // backgroundLocation is true with no endpoints configured. With endpoints, it is true only
        // if one is named "liveev/android_auto_location" and endpointsRegistered is set.
        return mapOf(
            "activeTripJournal" to (live && tripHost?.isRetired == false),
            "backgroundLocation" to (
                live && (endpoints.isEmpty() ||
                    endpointNames.contains("liveev/android_auto_location"))
            ),
            "generatedPlugins" to (live && pluginsRegistered),
            "navVoice" to (live && voiceRegistered),
            "lifetimeObserver" to (live && tripHost != null),
        )
    }

    val running: Boolean get() = engine != null

    companion object {
        /** Dart entrypoint run by the headless engine. */
        const val ENTRYPOINT = "androidAutoHeadlessMain"
        private const val TAG = "LiveEVCar"
    }
}
