package com.velvenix.liveev.trip

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Lifetime token for one Flutter engine attached to the trip bridge; reports detach.
 *
 * @param registration Registration of this engine; handed to the detach callback.
 * @param onDetach Invoked on detach with [registration]; idempotency is the caller's.
 */
class TripEngineLifetimeObserver(
    val registration: TripEngineRegistration,
    private val onDetach: (TripEngineRegistration) -> Unit,
) : FlutterPlugin {

    /**
     * Nothing happens on attach because the registration is fixed at construction.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Nothing to do on attach; the registration is handed to the constructor.
    }

    /**
     * Every detach reaches onDetach with no filtering here, so onDetach must tolerate being called
     * more than once.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detach()
    }

    /** Idempotency lives in the caller's onDetach. */
    internal fun detach() = onDetach(registration)
}
