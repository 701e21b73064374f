/*
 * Bridges a trip authority and Dart-side terminal executors over a method channel, keeping one
 * MethodChannel endpoint per registration token. The handler installed by register routes register
 * and unregister calls to the authority. A successful registration hands the authority a callback
 * which, when it issues a terminal command, invokes the executor over that token's channel and
 * reports whether it ran. State changes happen on the main thread: register, retireEngine and
 * invokeExecutor re-post themselves there when called from elsewhere. retireEngine tears down one
 * token's endpoint, its admitted registration and its pending invocations.
 */
package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Method channel that registers, invokes and settles legacy phone terminal
 * executors, one endpoint per registration token.
 */
class NavigationTripTerminalExecutorChannel internal constructor(private val main: TripMainThread) {

    /**
     * The registration most recently admitted, paired with the token that admitted it on the next
     * line; retireEngine and handleUnregister use the pair so that only the matching engine drops
     * it.
     */
    private var admitted: NavigationTripTerminalExecutorRegistration? = null
    private var admittedToken: String? = null
    /**
     * Set by register and cleared when the last endpoint is retired; the handlers copy it into a
     * local once, so their null check holds for the whole call.
     */
    @Volatile
    private var service: NavigationTripAuthority? = null
    private val endpoints = HashMap<String, Endpoint>()
    /**
     * Invocations still waiting for a reply, grouped by token so retirement can fail them.
     */
    private val outstanding = OutstandingInvocations()

    fun register(
        messenger: BinaryMessenger,
        registrationToken: String,
        service: NavigationTripAuthority = NavigationTripAuthority.shared,
    ) {
        if (!main.isCurrent) {
            main.post { register(messenger, registrationToken, service) }
            return
        }
        // Registering the same token again detaches the previous channel's handler before its
        // endpoint is replaced, so only the newest channel answers.
        endpoints[registrationToken]?.channel?.setMethodCallHandler(null)
        this.service = service
        val channel = MethodChannel(messenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "registerTerminalExecutor" -> handleRegister(call.arguments, registrationToken, result)
                "unregisterTerminalExecutor" -> handleUnregister(call.arguments, registrationToken, result)
                else -> result.notImplemented()
            }
        }
        endpoints[registrationToken] = Endpoint(channel)
        TripLog.i("[trip-executor] decision=channelRegistered reason=phone")
    }

    fun retireEngine(registrationToken: String) {
        if (!main.isCurrent) {
            main.post { retireEngine(registrationToken) }
            return
        }
        val authority = service
        // Only the engine that holds the admission unregisters it from the authority; retiring any
        // other token leaves it in place.
        if (admittedToken == registrationToken) {
            val current = admitted
            admittedToken = null
            admitted = null
            if (current != null && authority != null) {
                authority.unregisterTerminalExecutor(current.tripId, current.runtimeGeneration)
            }
        }
        // Unknown or already retired tokens stop here, after the admission check has run.
        val endpoint = endpoints.remove(registrationToken) ?: return
        // Pending invocations on this token are failed, because their replies can no longer arrive
        // once the handler is detached.
        val cancelled = outstanding.failAll(registrationToken)
        if (cancelled > 0) {
            TripLog.i("[trip-executor] decision=invokeFailed reason=engineRetired outstanding=$cancelled")
        }
        endpoint.channel.setMethodCallHandler(null)
        // With no engine left, handleRegister sees a null service and refuses as malformedRequest
        // until register runs again.
        if (endpoints.isEmpty()) service = null
        TripLog.i("[trip-executor] decision=channelRetired reason=exactEngine")
    }

    internal fun handleRegister(
        arguments: Any?,
        registrationToken: String,
        result: MethodChannel.Result,
    ) {
        val currentService = service
        val map = arguments as? Map<*, *>
        val tripId = cleanToken(map?.get("tripId"))
        val runtimeGeneration = unsignedInteger(map?.get("runtimeGeneration"))
        // A non-map argument, or tripId or runtimeGeneration that the helpers reduce to null, all
        // produce the same malformedRequest refusal.
        if (currentService == null || map == null || tripId == null || runtimeGeneration == null) {
            result.success(
                linkedMapOf(
                    "registered" to false,
                    "refusal" to "malformedRequest",
                ),
            )
            return
        }
        when (val outcome = currentService.registerTerminalExecutor(
            tripId,
            runtimeGeneration,
            NavigationTripTerminalExecutorOwner.LEGACY_PHONE,
            { command, completion ->
                invokeExecutor(command, registrationToken, completion)
            },
        )) {
            is NavigationTripTerminalExecutorRegistrationOutcome.Registered -> {
                val value = outcome.registration
                // Admission moves only when the executor generation changes. For example, if token
                // A holds generation 3 and token B's registration comes back as generation 3, A
                // keeps it; if B gets generation 4, B becomes admitted.
                if (admitted?.executorGeneration != value.executorGeneration) {
                    admittedToken = registrationToken
                    admitted = value
                }
                result.success(
                    linkedMapOf(
                        "registered" to true,
                        "tripId" to value.tripId,
                        "serviceEpoch" to value.serviceEpoch,
                        "runtimeGeneration" to value.runtimeGeneration,
                        "executorGeneration" to value.executorGeneration,
                        "ownerKind" to value.ownerKind.wire,
                    ),
                )
            }

            is NavigationTripTerminalExecutorRegistrationOutcome.Refused -> {
                result.success(
                    linkedMapOf(
                        "registered" to false,
                        "refusal" to outcome.refusal.wire,
                    ),
                )
            }
        }
    }

    internal fun handleUnregister(
        arguments: Any?,
        registrationToken: String,
        result: MethodChannel.Result,
    ) {
        val currentService = service
        val map = arguments as? Map<*, *>
        val tripId = cleanToken(map?.get("tripId"))
        val runtimeGeneration = unsignedInteger(map?.get("runtimeGeneration"))
        if (currentService == null || map == null || tripId == null || runtimeGeneration == null) {
            result.success(false)
            return
        }
        // While one engine holds the admission, an unregister from any other token answers false
        // without reaching the authority.
        if (admittedToken != null && admittedToken != registrationToken) {
            result.success(false)
            return
        }
        val removed = currentService.unregisterTerminalExecutor(tripId, runtimeGeneration)
        val current = admitted
        // The local admission is cleared only when the authority removed the executor and both
        // tripId and runtimeGeneration match it.
        if (
            removed &&
            current != null &&
            current.tripId == tripId &&
            current.runtimeGeneration == runtimeGeneration
        ) {
            admittedToken = null
            admitted = null
        }
        result.success(removed)
    }

    private fun invokeExecutor(
        command: NavigationTripTerminalCommand,
        registrationToken: String,
        completion: (Boolean) -> Unit,
    ) {
        if (!main.isCurrent) {
            main.post { invokeExecutor(command, registrationToken, completion) }
            return
        }
        val endpoint = endpoints[registrationToken]
        if (endpoint == null) {
            TripLog.i("[trip-executor] decision=invokeFailed reason=noChannel")
            completion(false)
            return
        }
        // The wrapped completion is tracked under the token, so retireEngine can fail it if the
        // engine goes away before replying.
        val completed = OnceCompletion(completion)
        outstanding.track(registrationToken, completed)
        endpoint.channel.invokeMethod(
            INVOKE_METHOD,
            linkedMapOf(
                "tripId" to command.tripId,
                "serviceEpoch" to command.expectedServiceEpoch,
                "commandId" to command.commandId,
                "reason" to command.reason.wire,
            ),
            ReplyResult { reply ->
                val ran = ranReply(reply)
                TripLog.i(
                    "[trip-executor] decision=${if (ran) "invokeSucceeded" else "invokeFailed"} " +
                        "reason=${command.reason.wire}",
                )
                // The invocation is settled before it is completed, so it has left the outstanding
                // set before the authority's callback runs.
                outstanding.settle(registrationToken, completed)
                completed.complete(ran)
            },
        )
    }

    private class Endpoint(val channel: MethodChannel)

    companion object {
        const val CHANNEL: String = "liveev/navigation_terminal_executor"
        const val INVOKE_METHOD: String = "invokeTerminalExecutor"
        /**
         * A process-wide instance bound to the Android main thread, created on first use.
         */
        val shared: NavigationTripTerminalExecutorChannel by lazy {
            NavigationTripTerminalExecutorChannel(AndroidTripMainThread)
        }
    }
}
