// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.MethodChannel from the Flutter Android embedding.
package io.flutter.plugin.common

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer

/**
 * A named channel for method calls over a [BinaryMessenger].
 *
 * Outgoing calls and replies are sent as the codec wrote them (position at the end of the
 * data), like the real engine. Incoming calls and replies are decoded from the buffer's
 * current position; a buffer that arrives with its position at the end of its data (not
 * flipped by whoever passed it on) is flipped first.
 */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE,
) {
    /**
     * Sends a call to the other side. [callback], when given, gets the decoded result, the
     * error, or notImplemented when nobody answered.
     */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(
            name,
            codec.encodeMethodCall(MethodCall(method, arguments)),
            callback?.let { IncomingResultHandler(it) },
        )
    }

    /** Sets the handler for calls arriving on this channel; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMethodCallHandler(it) })
    }

    /** Handles calls arriving on the channel. */
    fun interface MethodCallHandler {
        /** Must answer through [result] exactly once, now or later. */
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to a method call. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    private inner class IncomingResultHandler(private val callback: Result) :
        BinaryMessenger.BinaryReply {
        override fun reply(reply: ByteBuffer?) {
            // As in the real engine, an exception thrown by the callback is logged, not passed
            // back to whoever delivered the reply.
            try {
                if (reply == null) {
                    callback.notImplemented()
                    return
                }
                val value = try {
                    codec.decodeEnvelope(readable(reply))
                } catch (e: FlutterException) {
                    callback.error(e.code, e.message, e.details)
                    return
                }
                callback.success(value)
            } catch (e: RuntimeException) {
                logError("Failed to handle method call result", e)
            }
        }
    }

    private inner class IncomingMethodCallHandler(private val handler: MethodCallHandler) :
        BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            if (message == null) {
                reply.reply(null)
                return
            }
            val call = codec.decodeMethodCall(readable(message))
            try {
                handler.onMethodCall(call, object : Result {
                    override fun success(result: Any?) {
                        reply.reply(codec.encodeSuccessEnvelope(result))
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?,
                    ) {
                        reply.reply(
                            codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails),
                        )
                    }

                    override fun notImplemented() {
                        reply.reply(null)
                    }
                })
            } catch (e: RuntimeException) {
                // As in the real engine, a handler that throws answers with an "error" envelope;
                // here the details carry the stack trace.
                logError("Failed to handle method call", e)
                val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                reply.reply(codec.encodeErrorEnvelope("error", e.message, trace))
            }
        }
    }

    private fun logError(message: String, e: Throwable) {
        // android.util.Log only works under Robolectric or on a device.
        try {
            Log.e("MethodChannel#$name", message, e)
        } catch (_: Throwable) {
            System.err.println("E/MethodChannel#$name: $message: $e")
        }
    }

    private companion object {
        /** A buffer with its position at the end of its data is flipped so it can be read. */
        fun readable(buffer: ByteBuffer): ByteBuffer {
            if (buffer.position() > 0 && !buffer.hasRemaining()) buffer.flip()
            return buffer
        }
    }
}
