package com.velvenix.liveev.car

import java.security.SecureRandom

/**
 * Transport-agnostic AA -> Dart trip-command client. The engine's trip
 * channel is reached ONLY through an injected [CarTripTransport] -- nothing in
 * here imports Flutter.
 *
 * Per call it mints one `commandId` (a serial number plus 8 random opaque
 * bytes) and injects the scene's [sceneSessionId] into the typed arguments,
 * sends, and arms the command timeout. A timeout retries the SAME `commandId`
 * once (bounded at [MAX_ATTEMPTS] total). Replies are accepted only while the
 * attempt is still open and this client is not closed; a late reply is dropped.
 *
 * Scene-bound reply acceptance: a response whose `sceneSessionId` value
 * differs from this scene's token -- including a value of another type, since
 * `String != Int` -- is a `staleScene` reply and is NEVER interpreted as this
 * scene's result, regardless of `ok`.
 *
 * @param sceneSessionId this scene's opaque session token, minted ONCE at
 *   construction and injected into every command's typed args
 */
class CarTripClient(
    private val scheduler: CarScheduler,
    private val transport: CarTripTransport,
    val sceneSessionId: String = newOpaqueId("aa-scene"),
) {
    private var commandSerial = 0
    private var closed = false
    private val pending = HashSet<String>()

    /** True once the engine reported availability and the client is not closed. */
    var ready: Boolean = false
        private set

    /** Commands of THIS scene still awaiting their outcome. */
    val inFlight: Int get() = pending.size

    fun onReady(available: Boolean) {
        // Once closed, the client stays not ready whatever the engine reports.
        ready = available && !closed
    }

    /**
     * Tears the client down: all further [call]s are refused and every reply
     * still in flight is discarded (never interpreted).
     */
    fun close() {
        closed = true
        ready = false
        pending.clear()
    }

    /** Sends one trip command; [onResult] receives exactly one outcome. */
    fun call(
        method: CarTripMethod,
        arguments: Map<String, Any?> = emptyMap(),
        onResult: (CarTripOutcome) -> Unit,
    ) {
        if (closed || !ready) {
            CarLog.i("[aa] trip ${method.wire} refused " +
                "reason=${if (closed) "closed" else "engineNotReady"}")
            onResult(CarTripOutcome(method, false, null, "refused"))
            return
        }
        commandSerial++
        val commandId = "aa-${method.wire}-$commandSerial-${newOpaqueId("c")}"
        // Works on a copy, so the caller's map is never modified.
        val args = LinkedHashMap<String, Any?>(arguments)
        // Only open_session carries the terminal-id list, and only when it is a
        // non-empty list.
        if (method == CarTripMethod.OPEN_SESSION) {
            val closes = args[AUTHORITATIVE_TERMINAL_IDS_KEY] as? List<*>
            if (closes.isNullOrEmpty()) args.remove(AUTHORITATIVE_TERMINAL_IDS_KEY)
        } else {
            args.remove(AUTHORITATIVE_TERMINAL_IDS_KEY)
        }
        // The legacy singular field never rides a trip command, and scene
        // identity is ALWAYS this scene's own token.
        args.remove(AUTHORITATIVE_TERMINAL_ID_KEY)
        // Written after the copy and stripping, so caller-supplied `sceneSessionId` or `commandId`
        // values are always overwritten.
        args["sceneSessionId"] = sceneSessionId
        args["commandId"] = commandId
        pending.add(commandId)
        attempt(method, args, commandId, attempt = 1, onResult = onResult)
    }

    private fun attempt(
        method: CarTripMethod,
        args: Map<String, Any?>,
        commandId: String,
        attempt: Int,
        onResult: (CarTripOutcome) -> Unit,
    ) {
        // Per-attempt latch shared by the timeout and the reply. Whichever runs first owns this
        // attempt, and the other becomes a no-op.
        var settled = false
        val startedAt = scheduler.elapsedMs()
        lateinit var timeout: Runnable
        timeout = Runnable {
            if (settled) return@Runnable
            settled = true
            // Missing from `pending` means the command already finished or `close()` cleared it.
            if (commandId !in pending) return@Runnable  // settled or closed
            if (attempt < MAX_ATTEMPTS && !closed) {
                CarLog.w("[aa] trip ${method.wire} timeout attempt=$attempt -> retry same commandId")
                // The retry resends the identical args, same `commandId` included. A late reply to
                // the first attempt is then ignored because that attempt's latch is already set.
                this.attempt(method, args, commandId, attempt + 1, onResult)
            } else {
                finishAttempt(commandId, method, attempt, startedAt, onResult,
                    CarTripOutcome(method, false, null, "timeout"))
            }
        }
        val sent = transport.send(method.wire, args) { reply ->
            if (settled) return@send
            settled = true
            scheduler.remove(timeout)
            // After close the reply is discarded without invoking `onResult`.
            if (closed) { pending.remove(commandId); return@send }
            finishAttempt(commandId, method, attempt, startedAt, onResult, interpret(method, reply))
        }
        // A refused send finishes at once with no timeout armed and no retry. Setting the latch
        // makes any later reply callback a no-op.
        if (!sent) {
            settled = true
            finishAttempt(commandId, method, attempt, startedAt, onResult,
                CarTripOutcome(method, false, null, "noEngine"))
            return
        }
        scheduler.postDelayed(timeout, timeoutMs(method))
    }

    private fun finishAttempt(
        commandId: String,
        method: CarTripMethod,
        attempt: Int,
        startedAt: Long,
        onResult: (CarTripOutcome) -> Unit,
        outcome: CarTripOutcome,
    ) {
        // Guards against a second outcome: if the id was already removed, `onResult` is not called
        // again.
        if (!pending.remove(commandId)) return
        CarLog.i("[aa] trip ${method.wire} ok=${if (outcome.ok) 1 else 0} " +
            "status=${outcome.status ?: "-"} error=${outcome.errorCode ?: "-"} " +
            "attempt=$attempt ms=${scheduler.elapsedMs() - startedAt}")
        onResult(outcome)
    }

    private fun interpret(method: CarTripMethod, reply: CarTripReply): CarTripOutcome {
        return when (reply) {
            is CarTripReply.Error ->
                CarTripOutcome(method, false, null, "dartError:${reply.code}")
            CarTripReply.NotImplemented ->
                CarTripOutcome(method, false, null, "notImplemented")
            is CarTripReply.Success -> {
                val body = reply.value as? Map<*, *>
                    ?: return CarTripOutcome(method, false, null, "malformedResponse")
                // The wire sceneSessionId must equal this scene's token, compared
                // as whatever value the host runtime decoded -- never cast to
                // String, so a malformed value is treated as stale too.
                if (body["sceneSessionId"] != sceneSessionId) {
                    return CarTripOutcome(method, false, null, "staleScene")
                }
                // Only a Boolean `true` means success; `"true"`, 1 or a missing key all count as
                // failure.
                val ok = body["ok"] == true
                val error = body["error"] as? Map<*, *>
                val errorCode = error?.get("code") as? String
                CarTripOutcome(
                    method = method,
                    ok = ok,
                    response = body,
                    errorCode = if (ok) null
                    else errorCode ?: (body["status"] as? String ?: "failed"),
                )
            }
        }
    }

    companion object {
        /** Total sends for one command: the original + one same-commandId retry. */
        const val MAX_ATTEMPTS = 2

        /** The open_session argument carrying authoritative terminal ids. */
        const val AUTHORITATIVE_TERMINAL_IDS_KEY = "authoritativeTerminalTripSessionIds"

        /** Legacy singular key; always stripped from outgoing arguments. */
        const val AUTHORITATIVE_TERMINAL_ID_KEY = "authoritativeTerminalTripSessionId"

        /** Reply timeout per method, in milliseconds. */
        fun timeoutMs(method: CarTripMethod): Long = when (method) {
            CarTripMethod.OPEN_SESSION -> 5_000L
            CarTripMethod.DETACH_SESSION -> 5_000L
            CarTripMethod.SEARCH_DESTINATIONS -> 30_000L
            CarTripMethod.PLAN_TRIP,
            CarTripMethod.CHARGING_PLAN,
            CarTripMethod.TOGGLE_CHARGING_STOP -> 18_000L
            CarTripMethod.START_TRIP,
            CarTripMethod.RECOVER_ACTIVE_TRIP,
            CarTripMethod.CONTINUE_PAST_STOP -> 25_000L
            CarTripMethod.END_TRIP -> 20_000L
        }

        private val random = SecureRandom()

        /** Opaque identifier of the shape `<prefix>-<16 hex digits>`. */
        fun newOpaqueId(prefix: String): String {
            val tail = ByteArray(8).also { random.nextBytes(it) }
            // `%02x` formats a Byte as unsigned two digits, so -1 becomes `ff` and the tail is
            // always 16 hex characters.
            return prefix + "-" + tail.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
