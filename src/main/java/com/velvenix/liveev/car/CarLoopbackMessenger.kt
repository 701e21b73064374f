package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.HashMap

/**
 * In-process [BinaryMessenger]: messages sent to it are decoded as method calls on the caller's
 * thread and handed to [eventSink], whose result is replied as a success envelope. Registered
 * handlers are only called through [invoke].
 */
class CarLoopbackMessenger : BinaryMessenger {

    /** Receives the method calls sent through [send]. */
    var eventSink: ViewEventSink? = null

    fun interface ViewEventSink {
        /** The returned value is sent back as the success reply. */
        fun onViewEvent(method: String, arguments: Any?): Any?
    }

    private val codec = StandardMethodCodec.INSTANCE
    /**
     * One handler per channel; setting a channel again replaces its handler.
     */
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    override fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val reply = try {
            // A null message gets a null reply with no envelope.
            if (message == null) {
                callback?.reply(null)
                return
            }
            (message as Buffer).flip()
            val call = codec.decodeMethodCall(message)
            // With no sink the reply is a success envelope holding null.
            eventSink?.onViewEvent(call.method, call.arguments)
        } catch (e: Exception) {
            CarLog.w("[aa] loopback view event decode failed on $channel: ${e.message}")
            // A decode failure still replies with a success envelope holding null, not an error.
            null
        }
        callback?.reply(flipped(codec.encodeSuccessEnvelope(reply)))
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Whether a handler is registered for [channel]. */
    fun hasHandler(channel: String): Boolean = handlers.containsKey(channel)

    /** Calls the handler registered for [channel] with an encoded method call; [onResult] gets
     *  `(true, decoded reply)`, or `(false, null)` when there is no handler, no reply or the
     *  reply cannot be decoded. */
    fun invoke(channel: String, method: String, arguments: Any?, onResult: ((Boolean, Any?) -> Unit)? = null) {
        val handler = handlers[channel] ?: run {
            onResult?.invoke(false, null)
            return
        }
        val buffer = codec.encodeMethodCall(MethodCall(method, arguments))
        // The encoded call is flipped so the handler reads it from index 0.
        handler.onMessage(flipped(buffer)) { reply ->
            if (onResult == null) return@onMessage
            if (reply == null) {
                onResult(false, null)
                return@onMessage
            }
            try {
                val decoder = flipped(reply)
                // An error envelope makes decodeEnvelope throw, which is reported as (false,
                // null).
                onResult(true, codec.decodeEnvelope(decoder))
            } catch (e: Exception) {
                // error envelopes and malformed replies count as a failed delivery
                onResult(false, null)
            }
        }
    }

    /**
     * Flip sets the limit to the current position and the position to 0. A second flip on the same
     * buffer leaves limit 0, so each buffer is flipped exactly once.
     */
    private fun flipped(buffer: ByteBuffer): ByteBuffer {
        (buffer as Buffer).flip()
        return buffer
    }

}
