/*
 * Connects a NavigationTripAuthority to Flutter engines over one named MethodChannel per engine.
 * Each engine's endpoint carries a random incarnation id, so calls and executor callbacks tied to
 * a replaced channel are turned away. Engines call in to register or unregister a guidance
 * executor, hold or resume guidance, or read the phase, and get plain maps built by the companion
 * encode functions. When the authority runs a command, it calls back into invokeExecutor, which
 * sends the command to the exact endpoint that registered and tracks the completion in
 * OutstandingInvocations until a reply arrives or the engine is retired. Changes to shared state
 * run as TripMainThread actions, inline on the main thread or posted from elsewhere, and phase
 * changes are broadcast to every endpoint.
 */
package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Owns one Flutter guidance executor channel per engine registration token and relays guidance
 * commands and phase changes to the endpoint that holds the live executor registration.
 */
class NavigationTripGuidanceExecutorChannel(
    private val main: TripMainThread,
) : NavigationTripGuidancePhaseObserving {
    /**
     * Pairs a channel with the incarnation id minted when it was built; registering the same token
     * again replaces it with a fresh id, so closures holding the old id see themselves as stale.
     */
    private class Endpoint(
        val incarnationId: String,
        val channel: MethodChannel,
    )

    /**
     * Keyed by registration token, in registration order, which is also the order of phase
     * broadcasts; changed only inside main-thread actions.
     */
    private val endpoints = LinkedHashMap<String, Endpoint>()
    /**
     * Completions still waiting on an engine reply, grouped by token so one engine's can all be
     * failed at once.
     */
    private val outstanding = OutstandingInvocations()

    /**
     * Set on register and cleared once the last endpoint is removed; it is read outside
     * main-thread actions by liveGuidanceRuntimeToken and navigationTripGuidancePhaseChanged.
     */
    @Volatile
    private var service: NavigationTripAuthority? = null
    /**
     * Token of the endpoint whose executor the authority admitted; every write path sets or clears
     * it together with liveAdmission.
     */
    private var liveRegistrationToken: String? = null
    private var liveAdmission: NavigationTripGuidanceExecutorRegistration? = null

    /**
     * Invoked right after a Registered outcome is recorded and before the phase snapshot is read.
     */
    @Volatile
    internal var afterRegistrationForTesting: (() -> Unit)? = null

    /**
     * Yields the token only while the authority still reports a live executor, so a recorded token
     * whose executor the authority has dropped gives null.
     */
    fun liveGuidanceRuntimeToken(): String? {
        val token = liveRegistrationToken ?: return null
        val live = service ?: return null
        return if (live.hasLiveGuidanceExecutor) token else null
    }

    fun register(
        messenger: BinaryMessenger,
        registrationToken: String,
        service: NavigationTripAuthority = NavigationTripAuthority.shared,
    ) {
        val action = Runnable {
            require(registrationToken.isNotEmpty())
            // All endpoints must share one authority: while any authority is bound, registering
            // with a different instance fails this check.
            check(this.service == null || this.service === service)
            // Re-registering a token detaches the old channel's handler before the new endpoint
            // replaces it in the map, so the old channel stops dispatching.
            endpoints[registrationToken]?.channel?.setMethodCallHandler(null)
            this.service = service

            val incarnationId = UUID.randomUUID().toString()
            val channel = MethodChannel(messenger, CHANNEL)
            // The first check drops stale calls: if token "a" was registered with id X and then
            // with Y, the handler holding X answers notImplemented.
            channel.setMethodCallHandler { call, result ->
                if (!isCurrentEndpoint(registrationToken, incarnationId)) {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                when (call.method) {
                    "registerGuidanceExecutor" ->
                        handleRegister(call.arguments, registrationToken, incarnationId, result)
                    "unregisterGuidanceExecutor" ->
                        handleUnregister(call.arguments, registrationToken, result)
                    "holdGuidanceKeepingRoute" -> handleHold(call.arguments, result)
                    "resumeGuidance" -> handleResume(call.arguments, result)
                    "guidancePhase" -> handlePhaseQuery(result)
                    else -> result.notImplemented()
                }
            }
            endpoints[registrationToken] = Endpoint(incarnationId, channel)
            // Called on every register, including re-registration of an existing token.
            service.addGuidancePhaseObserver(this)
            TripLog.i("[trip-guidance] decision=channelRegistered reason=engine token=$registrationToken")
        }
        // From a background thread the action is posted, so register returns before the endpoint
        // exists.
        if (main.isCurrent) action.run() else main.post(action)
    }

    fun unregister(registrationToken: String) = retireEngine(registrationToken)

    /**
     * Unregisters the executor at the authority only when this token holds the live admission,
     * using the stored trip id and runtime generation, then drops the endpoint.
     */
    fun retireEngine(registrationToken: String) {
        val action = Runnable {
            service?.let { live ->
                val registration = liveAdmission
                if (liveRegistrationToken == registrationToken && registration != null) {
                    live.unregisterGuidanceExecutor(
                        registration.tripId,
                        registration.runtimeGeneration,
                    )
                }
            }
            unregisterEndpoint(registrationToken)
        }
        if (main.isCurrent) action.run() else main.post(action)
    }

    private fun unregisterEndpoint(registrationToken: String) {
        // An unknown token changes nothing and logs nothing.
        val endpoint = endpoints.remove(registrationToken) ?: return
        // Fails every completion still awaiting this engine, so the authority is not left waiting
        // on a channel that no longer answers; returns how many were settled.
        val settled = outstanding.failAll(registrationToken)
        if (settled > 0) {
            TripLog.i("[trip-guidance] decision=invokeFailed reason=engineRetired outstanding=$settled")
        }
        if (liveRegistrationToken == registrationToken) {
            liveRegistrationToken = null
            liveAdmission = null
        }
        endpoint.channel.setMethodCallHandler(null)
        // Unbinding the authority with the last endpoint lets a later register bind a different
        // one without failing the check in register.
        if (endpoints.isEmpty()) {
            service = null
        }
        TripLog.i("[trip-guidance] decision=channelRetired reason=exactEngine token=$registrationToken")
    }

    /**
     * Validates the request, refuses a second engine for a trip owned elsewhere, asks the
     * authority to admit the executor, then confirms that the authority's current phase belongs to
     * the admitted trip and epoch.
     */
    private fun handleRegister(
        arguments: Any?,
        registrationToken: String,
        incarnationId: String,
        result: MethodChannel.Result,
    ) {
        val service = service
        val request = arguments as? Map<*, *>
        val tripId = cleanToken(request?.get("tripId"))
        val runtimeGeneration = unsignedInteger(request?.get("runtimeGeneration"))
        val runtimeOwner = request?.get("runtimeOwner") as? String
        // runtimeOwner is optional, but if the key is present its value must be in RUNTIME_OWNERS:
        // a null or unknown value is malformed, while a missing key passes with a null owner.
        val malformedOwner = request != null &&
            request.containsKey("runtimeOwner") &&
            runtimeOwner !in RUNTIME_OWNERS
        if (service == null || request == null || tripId == null || runtimeGeneration == null || malformedOwner) {
            result.success(linkedMapOf("registered" to false, "refusal" to "malformedRequest"))
            return
        }

        // Refuse a second engine while another live endpoint already owns this trip.
        val previousToken = liveRegistrationToken
        val previousAdmission = liveAdmission
        // Refuses only when all four hold: engine "b" registering trip T while "a" holds T and
        // still has an endpoint. The same token re-registering, a different trip, or a holder
        // whose endpoint is gone all go on to the authority.
        if (previousToken != null &&
            previousToken != registrationToken &&
            previousAdmission?.tripId == tripId &&
            endpoints.containsKey(previousToken)
        ) {
            result.success(linkedMapOf("registered" to false, "refusal" to "duplicateExecutor"))
            return
        }

        // The executor callback captures this endpoint's token and incarnation id, so commands can
        // reach only this channel instance.
        val admission = service.registerGuidanceExecutor(
            tripId = tripId,
            runtimeGeneration = runtimeGeneration,
            ownerKind = NavigationTripGuidanceExecutorOwner.LEGACY_PHONE,
            runtimeOwner = runtimeOwner,
        ) { command, completion ->
            invokeExecutor(command, registrationToken, incarnationId, completion)
        }
        when (admission) {
            is NavigationTripGuidanceExecutorRegistrationOutcome.Registered -> {
                val registration = admission.registration
                // Recorded before the phase check so the test hook sees the admitted state.
                liveRegistrationToken = registrationToken
                liveAdmission = registration
                afterRegistrationForTesting?.invoke()
                val snapshot = service.guidancePhaseEnvelope
                val phase = snapshot.target
                // Admission stands only for a Guidance or RouteKept phase on the same trip and
                // service epoch; NoTrip, Indeterminate, Terminal or any mismatch leads to
                // rollback.
                val sameAuthority = when (phase) {
                    is NavigationTripGuidanceTarget.Guidance ->
                        phase.tripId == registration.tripId &&
                            phase.serviceEpoch == registration.serviceEpoch
                    is NavigationTripGuidanceTarget.RouteKept ->
                        phase.tripId == registration.tripId &&
                            phase.serviceEpoch == registration.serviceEpoch
                    else -> false
                }
                if (!sameAuthority) {
                    // Rolls the admission back both at the authority and locally, and reports it
                    // as duplicateExecutor.
                    service.unregisterGuidanceExecutor(
                        registration.tripId,
                        registration.runtimeGeneration,
                    )
                    liveRegistrationToken = null
                    liveAdmission = null
                    result.success(linkedMapOf("registered" to false, "refusal" to "duplicateExecutor"))
                    return
                }
                result.success(
                    linkedMapOf<String, Any?>(
                        "registered" to true,
                        "tripId" to registration.tripId,
                        "serviceEpoch" to registration.serviceEpoch,
                        "runtimeGeneration" to registration.runtimeGeneration,
                        "executorGeneration" to registration.executorGeneration,
                        "ownerKind" to registration.ownerKind.wire,
                    ).apply {
                        // Adds "phase", "phaseGeneration" and the phase's tripId and serviceEpoch;
                        // the check above makes the last two equal the registration's values.
                        putAll(encode(snapshot))
                    },
                )
            }
            is NavigationTripGuidanceExecutorRegistrationOutcome.Refused ->
                result.success(linkedMapOf("registered" to false, "refusal" to admission.refusal.wire))
        }
    }

    /**
     * Replies with a bare boolean, false for malformed input or a non-holding endpoint.
     */
    private fun handleUnregister(arguments: Any?, registrationToken: String, result: MethodChannel.Result) {
        val service = service
        val request = arguments as? Map<*, *>
        val tripId = cleanToken(request?.get("tripId"))
        val runtimeGeneration = unsignedInteger(request?.get("runtimeGeneration"))
        if (service == null || request == null || tripId == null || runtimeGeneration == null) {
            result.success(false)
            return
        }
        // Only the endpoint holding the live registration may unregister it.
        if (liveRegistrationToken != null && liveRegistrationToken != registrationToken) {
            result.success(false)
            return
        }
        val removed = service.unregisterGuidanceExecutor(
            tripId = tripId,
            runtimeGeneration = runtimeGeneration,
        )
        // Local state is cleared only if the authority reports a removal and this endpoint was the
        // holder.
        if (removed && liveRegistrationToken == registrationToken) {
            liveRegistrationToken = null
            liveAdmission = null
        }
        result.success(removed)
    }

    /**
     * The Flutter result stays open until the authority's callback delivers the hold outcome.
     */
    private fun handleHold(arguments: Any?, result: MethodChannel.Result) {
        val service = service
        val request = arguments as? Map<*, *>
        val tripId = cleanToken(request?.get("tripId"))
        if (service == null || tripId == null) {
            result.success(linkedMapOf("ok" to false, "refusal" to "malformedRequest"))
            return
        }
        service.holdGuidanceKeepingRoute(
            tripId,
            NavigationTripGuidanceHoldReason.PHONE_HOLD,
        ) { outcome ->
            result.success(encode(outcome))
        }
    }

    /**
     * Resume mirrors hold: validate the trip id, then reply from the authority's callback.
     */
    private fun handleResume(arguments: Any?, result: MethodChannel.Result) {
        val service = service
        val request = arguments as? Map<*, *>
        val tripId = cleanToken(request?.get("tripId"))
        if (service == null || tripId == null) {
            result.success(linkedMapOf("ok" to false, "refusal" to "malformedRequest"))
            return
        }
        service.resumeGuidance(tripId) { outcome ->
            result.success(encode(outcome))
        }
    }

    /**
     * Reports "unavailable" when no authority is bound, before the first register or after the
     * last endpoint retires.
     */
    private fun handlePhaseQuery(result: MethodChannel.Result) {
        val service = service
        if (service == null) {
            result.success(linkedMapOf("phase" to "unavailable"))
            return
        }
        result.success(encode(service.guidancePhaseEnvelope))
    }

    /**
     * The endpoint is looked up again at send time, because it may have been retired or replaced
     * since admission; either case completes with false at once.
     */
    private fun invokeExecutor(
        command: NavigationTripGuidanceCommand,
        registrationToken: String,
        incarnationId: String,
        completion: (Boolean) -> Unit,
    ) {
        val action = Runnable {
            val endpoint = endpoints[registrationToken]
            if (endpoint == null || endpoint.incarnationId != incarnationId) {
                TripLog.i("[trip-guidance] decision=invokeFailed reason=noExactChannel token=$registrationToken")
                completion(false)
                return@Runnable
            }
            val arguments = linkedMapOf<String, Any?>(
                "tripId" to command.tripId,
                "serviceEpoch" to command.expectedServiceEpoch,
                "commandId" to command.commandId,
                "intent" to command.intent.wire,
                "reason" to command.reason.wire,
            )
            // phaseGeneration is read at send time and added only while an authority is bound.
            service?.guidancePhaseEnvelope?.generation?.let { arguments["phaseGeneration"] = it }
            // The wrapper is tracked under the token so unregisterEndpoint can fail it. The reply
            // path removes it from tracking before completing with the reply's result.
            val once = OnceCompletion(completion)
            outstanding.track(registrationToken, once)
            endpoint.channel.invokeMethod(
                INVOKE_METHOD,
                arguments,
                ReplyResult { reply ->
                    val ran = ranReply(reply)
                    TripLog.i("[trip-guidance] decision=${if (ran) "invokeSucceeded" else "invokeFailed"} reason=${command.intent.wire}")
                    outstanding.settle(registrationToken, once)
                    once.complete(ran)
                },
            )
        }
        if (main.isCurrent) action.run() else main.post(action)
    }

    private fun isCurrentEndpoint(registrationToken: String, incarnationId: String): Boolean =
        endpoints[registrationToken]?.incarnationId == incarnationId

    /**
     * Encodes the authority's current envelope rather than the passed target, so the payload
     * carries phaseGeneration; off the main thread the payload is built now and the broadcast is
     * posted.
     */
    override fun navigationTripGuidancePhaseChanged(target: NavigationTripGuidanceTarget) {
        service?.let { live ->
            val payload = encode(live.guidancePhaseEnvelope)
            if (!main.isCurrent) {
                main.post {
                    endpoints.values.forEach { endpoint ->
                        endpoint.channel.invokeMethod(PHASE_CHANGED_METHOD, payload)
                    }
                }
            } else {
                endpoints.values.forEach { endpoint ->
                    endpoint.channel.invokeMethod(PHASE_CHANGED_METHOD, payload)
                }
            }
        }
    }

    companion object {
        /**
         * Every endpoint uses this name; each engine's messenger keeps its channel separate.
         */
        const val CHANNEL = "liveev/navigation_guidance_executor"
        const val INVOKE_METHOD = "invokeGuidanceExecutor"
        const val PHASE_CHANGED_METHOD = "guidancePhaseChanged"

        /**
         * Accepted values for the optional runtimeOwner argument.
         */
        val RUNTIME_OWNERS = setOf("phoneDrive", "carPlayGuidance")

        /**
         * Process-wide instance bound to AndroidTripMainThread, created on first use.
         */
        val shared: NavigationTripGuidanceExecutorChannel by lazy {
            NavigationTripGuidanceExecutorChannel(AndroidTripMainThread)
        }

        /**
         * The target's map plus the envelope's generation under "phaseGeneration".
         */
        fun encode(envelope: NavigationTripGuidanceEnvelope): LinkedHashMap<String, Any?> =
            encode(envelope.target).apply {
                put("phaseGeneration", envelope.generation)
            }

        /**
         * NoTrip and Indeterminate carry only "phase"; Guidance, RouteKept and Terminal add tripId
         * and serviceEpoch.
         */
        fun encode(target: NavigationTripGuidanceTarget): LinkedHashMap<String, Any?> =
            when (target) {
                NavigationTripGuidanceTarget.NoTrip -> linkedMapOf("phase" to "noTrip")
                NavigationTripGuidanceTarget.Indeterminate -> linkedMapOf("phase" to "indeterminate")
                is NavigationTripGuidanceTarget.Guidance -> linkedMapOf(
                    "phase" to "guidance",
                    "tripId" to target.tripId,
                    "serviceEpoch" to target.serviceEpoch,
                )
                is NavigationTripGuidanceTarget.RouteKept -> linkedMapOf(
                    "phase" to "routeKept",
                    "tripId" to target.tripId,
                    "serviceEpoch" to target.serviceEpoch,
                )
                is NavigationTripGuidanceTarget.Terminal -> linkedMapOf(
                    "phase" to "terminal",
                    "tripId" to target.tripId,
                    "serviceEpoch" to target.serviceEpoch,
                )
            }

        /**
         * Held, AlreadyHeld and Resumed give ok true; Refused gives ok false with the refusal's
         * wire name, the same shape as the malformedRequest replies.
         */
        fun encode(outcome: NavigationTripGuidanceOutcome): LinkedHashMap<String, Any?> =
            when (outcome) {
                is NavigationTripGuidanceOutcome.Held -> linkedMapOf(
                    "ok" to true,
                    "result" to "held",
                    "commandId" to outcome.commandId,
                    "actuation" to outcome.actuation.wire,
                )
                is NavigationTripGuidanceOutcome.AlreadyHeld -> linkedMapOf(
                    "ok" to true,
                    "result" to "alreadyHeld",
                    "tripId" to outcome.tripId,
                )
                is NavigationTripGuidanceOutcome.Resumed -> linkedMapOf(
                    "ok" to true,
                    "result" to "resumed",
                    "commandId" to outcome.commandId,
                    "actuation" to outcome.actuation.wire,
                )
                is NavigationTripGuidanceOutcome.Refused -> linkedMapOf(
                    "ok" to false,
                    "refusal" to outcome.refusal.wire,
                )
            }
    }
}
