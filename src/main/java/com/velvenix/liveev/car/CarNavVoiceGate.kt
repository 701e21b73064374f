package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer

/** The navigation-voice valve on "liveev/nav_voice".
 *
 *  Utterances (`speak`/`playParts`) are consumed with `success(true)` when
 *  the master mute is on or the phase disallows speech, otherwise forwarded
 *  through the loopback. When no car utterance is live (within
 *  [CAR_UTTERANCE_WINDOW_MS] of the last forwarded one), a `stop` is
 *  swallowed with `success(true)` and an `interrupt:true` is downgraded to
 *  `interrupt:false`. */
class CarNavVoiceGate(
    private val mute: CarVoiceMuteSource,
    val loopback: CarChannelLoopback,
    private val clockMs: () -> Long,
    private val speechAllowed: () -> Boolean = { true },
    private val phaseName: () -> String = { "-" },
    /** Lets a browse earcon (dedupKey prefixed with
     *  [BROWSE_EARCON_DEDUP_PREFIX]) through when [speechAllowed] is false.
     *  Defaults to false. */
    private val browseEarconAllowed: () -> Boolean = { false },
) : CarEngineEndpoint, CarVoiceControl {

    companion object {
        const val CHANNEL = "liveev/nav_voice"
        const val CAR_UTTERANCE_WINDOW_MS = 15_000L

        /** dedupKey prefix that marks a browse earcon `playParts` call. */
        const val BROWSE_EARCON_DEDUP_PREFIX = "bcam:"
    }

    override val endpointName: String get() = CHANNEL

    var muted: Boolean
        get() = mute.muted
        set(value) { mute.muted = value; if (value) silence() }
    val muteSource: String get() = mute.source
    private var lastConsumeReason: String? = null

    /** Time of the last forwarded utterance; a car utterance counts as live
     *  for [CAR_UTTERANCE_WINDOW_MS] after it. Cleared when a stop is
     *  forwarded. */
    private var lastUtteranceAtMs: Long? = null
    val carUtteranceLive: Boolean
        get() = lastUtteranceAtMs?.let { clockMs() - it < CAR_UTTERANCE_WINDOW_MS } == true

    private var messenger: BinaryMessenger? = null

    override fun register(messenger: BinaryMessenger) {
        this.messenger = messenger
        messenger.setMessageHandler(CHANNEL) { message, reply -> onMessage(message, reply) }
    }

    override fun unregister(messenger: BinaryMessenger) {
        // An unregister from a messenger other than the registered one leaves the handler in
        // place.
        if (this.messenger !== messenger) return
        messenger.setMessageHandler(CHANNEL, null)
        this.messenger = null
    }

    private fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        // Every call gets a reply, including swallowed ones.
        if (message == null) { reply.reply(null); return }
        // The message is rewound so the loopback reads the forwarded buffer from position 0.
        val call = decode(message).also { message.rewind() }
        when (call?.method) {
            "speak", "playParts" -> deliverUtterance(call, message, reply)
            "stop" -> {
                // A stop is forwarded only while a car utterance is live;
                // otherwise it is swallowed with success(true).
                if (carUtteranceLive) {
                    // Clearing the timestamp means later stops are swallowed until another
                    // utterance is forwarded.
                    lastUtteranceAtMs = null
                    stopsForwarded++; forwardedCount++
                    if (!loopback.deliver(CHANNEL, message, reply)) reply.reply(null)
                } else {
                    stopsConsumed++; reply.reply(success(true))
                }
            }
            else -> { forwardedCount++; if (!loopback.deliver(CHANNEL, message, reply)) reply.reply(null) }
        }
    }

    /** Why an utterance call should be consumed rather than forwarded, or
     *  null when it may flow: "muted" when the master mute is on, "phase"
     *  when the phase disallows speech (unless it is an allowed browse
     *  earcon). */
    private fun consumeReasonFor(call: MethodCall?): String? {
        // Mute is checked first, so it blocks even an allowed browse earcon and reports "muted".
        if (muted) return "muted"
        if (speechAllowed()) return null
        // The browse earcon is the one utterance allowed through the phase
        // gate, and only when the host opts in.
        if (isBrowseEarcon(call) && browseEarconAllowed()) return null
        return "phase"
    }

    private fun isBrowseEarcon(call: MethodCall?): Boolean {
        if (call?.method != "playParts") return false
        val dedupKey = (call.arguments as? Map<*, *>)?.get("dedupKey") as? String
        return dedupKey?.startsWith(BROWSE_EARCON_DEDUP_PREFIX) == true
    }

    private val codec = StandardMethodCodec.INSTANCE
    var consumedCount = 0; private set
    var forwardedCount = 0; private set
    var stopsConsumed = 0; private set
    var stopsForwarded = 0; private set
    /** Number of `interrupt:true` calls rewritten to `interrupt:false`
     *  because no car utterance was live. */
    var interruptsDowngraded = 0; private set

    private fun decode(message: ByteBuffer): MethodCall? =
        // Undecodable messages yield null and are handled as unknown methods.
        try {
            // The duplicate has its own position, so decoding does not move the caller's buffer.
            val dup = message.duplicate(); dup.rewind(); codec.decodeMethodCall(dup)
        } catch (e: RuntimeException) { null }

    /** An utterance call (speak/playParts): consumed by the policy gate or
     *  forwarded, with a foreign interrupt downgraded. */
    private fun deliverUtterance(call: MethodCall?, message: ByteBuffer, reply: BinaryMessenger.BinaryReply) {
        val method = call?.method
        val consumeReason = consumeReasonFor(call)
        if (consumeReason != null) {
            consumedCount++
            logState()
            // Log transitions only, not every consumed call.
            if (consumeReason != lastConsumeReason) {
                lastConsumeReason = consumeReason
                CarLog.i("[aa] voice consume reason=$consumeReason phase=${phaseName()}")
            }
            reply.reply(success(true))
            return
        }
        logState()
        lastConsumeReason = null
        // This must run before lastUtteranceAtMs is set below. Setting the time first would make
        // carUtteranceLive true, and the downgrade would never apply.
        val outgoing = withoutForeignInterrupt(call, message)
        forwardedCount++
        lastUtteranceAtMs = clockMs()
        // The flag is read from the outgoing buffer, so the log shows the value after any
        // downgrade.
        val interrupt = interruptOf(outgoing)
        CarLog.i("[aa] voice forward method=$method interrupt=${if (interrupt) 1 else 0} phase=${phaseName()}")
        if (!loopback.deliver(CHANNEL, outgoing, reply)) reply.reply(null)
    }

    /** The `interrupt` flag of an utterance call, read through the codec. */
    private fun interruptOf(message: ByteBuffer): Boolean =
        ((decode(message)?.arguments as? Map<*, *>)?.get("interrupt") == true)

    /** When no car utterance is live, re-encodes an `interrupt:true` call
     *  with `interrupt:false`; otherwise returns the original message. */
    private fun withoutForeignInterrupt(call: MethodCall?, message: ByteBuffer): ByteBuffer {
        if (call == null || carUtteranceLive) return message
        val args = call.arguments as? Map<*, *> ?: return message
        if (args["interrupt"] != true) return message
        // This copy keeps the key order and leaves the decoded arguments unchanged.
        val downgraded = LinkedHashMap<Any?, Any?>(args)
        downgraded["interrupt"] = false
        interruptsDowngraded++
        CarLog.i("[aa] voice ${call.method} interrupt=0 (no car utterance live)")
        val buffer = codec.encodeMethodCall(MethodCall(call.method, downgraded))
        // flip sets the limit to the written length and the position to 0, so the receiver reads
        // the call from its start.
        buffer.flip()
        return buffer
    }

    private var lastLoggedMuted: Boolean? = null

    private fun logState() {
        val now = muted
        // Only changes in mute state are logged. The first call always logs because the field
        // starts null.
        if (lastLoggedMuted == now) return
        lastLoggedMuted = now
        CarLog.i("[aa] voice gate muted=${if (muted) 1 else 0}")
    }

    /** Engine-initiated stop; sent only while a car utterance is live. */
    override fun silence() {
        // With nothing live, no stop is sent, but it is still counted as a consumed stop.
        if (!carUtteranceLive) {
            stopsConsumed++
            return
        }
        lastUtteranceAtMs = null
        stopsForwarded++
        CarLog.i("[aa] voice stop (car utterance)")
        val buffer = codec.encodeMethodCall(MethodCall("stop", null))
        buffer.flip()
        // The reply to an engine-initiated stop is ignored.
        loopback.deliver(CHANNEL, buffer) { }
    }

    /** Shutdown path; same as [silence]. */
    fun silenceForDestroy() = silence()

    private fun success(value: Any?): ByteBuffer {
        return codec.encodeSuccessEnvelope(value)
    }
}
