// Stand-in for the Flutter engine (not available here): plays the Dart side of a
// DartExecutor, which the real engine runs as Dart code.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Dart end of an engine's messenger, reached as `engine.dartExecutor.dart`.
 *
 * As a [BinaryMessenger] it is seen from Dart: [send] delivers to the handlers Kotlin set on
 * the engine's messenger, and [setMessageHandler] sets the Dart handler for what Kotlin sends.
 * The method helpers use [StandardMethodCodec]. Everything runs on the calling thread, and a
 * reply arrives on whatever thread its sender answers on.
 *
 * Every message Kotlin sends is recorded per channel ([callsOn], [messagesOn]), whether or not
 * a Dart handler is set. With no Dart handler the reply is null, which a Kotlin
 * [MethodChannel] reports as notImplemented.
 */
class DartSide internal constructor(private val executor: DartExecutor) : BinaryMessenger {
    /** A Dart handler that answers a call with a value. */
    fun interface MethodHandler {
        /**
         * Returns the success value. Throw a [FlutterException] to answer with an error, or a
         * [MissingPluginException] to answer notImplemented; any other exception answers with
         * an error whose code is "error".
         */
        fun onMethodCall(call: MethodCall): Any?
    }

    /** Thrown by a [MethodHandler] to answer notImplemented, and by [Reply.getOrThrow] for it. */
    class MissingPluginException(message: String? = null) : RuntimeException(message)

    /** The answer Kotlin gave to a call from [call]; fields are set once it arrives. */
    class Reply internal constructor(
        val channel: String,
        val method: String,
    ) : MethodChannel.Result {
        /** Whether the answer has arrived. */
        @Volatile
        var isReplied: Boolean = false
            private set

        /** The success value. */
        @Volatile
        var value: Any? = null
            private set

        /** The error answer, or null. */
        @Volatile
        var exception: FlutterException? = null
            private set

        /** Whether the answer was notImplemented (or there was no Kotlin handler). */
        @Volatile
        var isNotImplemented: Boolean = false
            private set

        /** Whether the answer was a success. */
        val isSuccess: Boolean get() = isReplied && exception == null && !isNotImplemented

        override fun success(result: Any?) {
            value = result
            isReplied = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            exception = FlutterException(errorCode, errorMessage, errorDetails)
            isReplied = true
        }

        override fun notImplemented() {
            isNotImplemented = true
            isReplied = true
        }

        /**
         * The success value.
         *
         * @throws FlutterException for an error answer.
         * @throws MissingPluginException for notImplemented.
         * @throws IllegalStateException when no answer has arrived yet.
         */
        fun getOrThrow(): Any? {
            check(isReplied) {
                "No reply yet to $method on $channel; the handler may answer later " +
                    "(run the looper, then check isReplied)"
            }
            exception?.let { throw it }
            if (isNotImplemented) {
                throw MissingPluginException(
                    "No implementation found for method $method on channel $channel",
                )
            }
            return value
        }

        override fun toString(): String = when {
            !isReplied -> "Reply($channel/$method: pending)"
            exception != null ->
                "Reply($channel/$method: error ${exception?.code} ${exception?.message})"
            isNotImplemented -> "Reply($channel/$method: notImplemented)"
            else -> "Reply($channel/$method: $value)"
        }
    }

    private val codec = StandardMethodCodec.INSTANCE
    private val dartHandlers =
        ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val received = LinkedHashMap<String, MutableList<ByteBuffer?>>()

    // ---- Dart handlers for what Kotlin sends ----

    /** Sets the raw Dart handler for [channel]; null removes it. */
    override fun setMessageHandler(
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
    ) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Sets a Dart method handler for [channel] that answers through a Result, now or later. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        MethodChannel(this, channel, codec).setMethodCallHandler(handler)
    }

    /** Sets a Dart method handler for [channel] that answers with a value; null removes it. */
    fun setMethodHandler(channel: String, handler: MethodHandler?) {
        setMethodCallHandler(channel, handler?.let { h ->
            MethodChannel.MethodCallHandler { call, result ->
                val value = try {
                    h.onMethodCall(call)
                } catch (e: FlutterException) {
                    result.error(e.code, e.message, e.details)
                    return@MethodCallHandler
                } catch (e: MissingPluginException) {
                    result.notImplemented()
                    return@MethodCallHandler
                }
                result.success(value)
            }
        })
    }

    /** Whether the Dart side has a handler for [channel]. */
    fun hasDartHandler(channel: String): Boolean = dartHandlers.containsKey(channel)

    // ---- What Kotlin sent ----

    /**
     * The method calls Kotlin sent on [channel], oldest first; messages that don't decode as
     * method calls are skipped.
     */
    fun callsOn(channel: String): List<MethodCall> =
        messagesOn(channel).mapNotNull { message ->
            message?.let { runCatching { codec.decodeMethodCall(it) }.getOrNull() }
        }

    /** The raw messages Kotlin sent on [channel], oldest first, each ready to read from 0. */
    fun messagesOn(channel: String): List<ByteBuffer?> = synchronized(received) {
        received[channel].orEmpty().map { it?.duplicate() }
    }

    /** Forgets every recorded message. */
    fun clearRecords() {
        synchronized(received) { received.clear() }
    }

    // ---- Dart calling Kotlin ----

    /** Whether Kotlin has a handler for [channel] on the engine's messenger. */
    fun hasPlatformHandler(channel: String): Boolean = executor.platformHandler(channel) != null

    /**
     * Sends [message] to the handler Kotlin set for [channel]; [callback] gets the reply ready
     * to read from 0, or null when there is no handler or the handler answered nothing. A
     * handler that throws an Exception is logged and answered with null, as in the real engine.
     *
     * @throws IllegalStateException when the engine has been destroyed.
     */
    override fun send(
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        check(!executor.isDestroyed) { "The engine has been destroyed" }
        val handler = executor.platformHandler(channel)
        if (handler == null) {
            callback?.reply(null)
            return
        }
        val reply = OnceReply(channel, callback)
        try {
            handler.onMessage(readableCopy(message), reply)
        } catch (e: Exception) {
            logError("Uncaught exception in the handler for $channel", e)
            if (!reply.isDone) reply.reply(null)
        }
    }

    /** Same as [send], with the reply as a Kotlin function. */
    fun sendBinary(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)? = null) {
        send(channel, message, reply?.let { r -> BinaryMessenger.BinaryReply { r(it) } })
    }

    /** Calls [method] on the Kotlin handler of [channel]; [result] gets the answer. */
    fun invokeMethod(
        channel: String,
        method: String,
        arguments: Any?,
        result: MethodChannel.Result,
    ) {
        MethodChannel(this, channel, codec).invokeMethod(method, arguments, result)
    }

    /**
     * Calls [method] on the Kotlin handler of [channel]; the returned [Reply] fills in when
     * Kotlin answers.
     */
    @JvmOverloads
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply(channel, method)
        invokeMethod(channel, method, arguments, reply)
        return reply
    }

    /**
     * Calls [method] on the Kotlin handler of [channel] and returns the success value. The
     * handler must answer before returning; use [call] for answers that come later.
     *
     * @throws FlutterException for an error answer.
     * @throws MissingPluginException for notImplemented or no handler.
     * @throws IllegalStateException when no answer came synchronously.
     */
    @JvmOverloads
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? =
        call(channel, method, arguments).getOrThrow()

    // ---- Called by DartExecutor ----

    /** A message Kotlin sent: recorded, then passed to the Dart handler of [channel]. */
    internal fun receiveFromPlatform(
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        val copy = readableCopy(message)
        synchronized(received) { received.getOrPut(channel) { ArrayList() }.add(copy) }
        val handler = dartHandlers[channel]
        if (handler == null) {
            callback?.reply(null)
            return
        }
        handler.onMessage(copy?.duplicate(), OnceReply(channel, callback))
    }

    /** Passes one reply on, ready to read, and refuses a second one. */
    private class OnceReply(
        private val channel: String,
        private val target: BinaryMessenger.BinaryReply?,
    ) : BinaryMessenger.BinaryReply {
        private val done = AtomicBoolean(false)

        val isDone: Boolean get() = done.get()

        override fun reply(reply: ByteBuffer?) {
            check(done.compareAndSet(false, true)) { "Reply already submitted on $channel" }
            target?.reply(readableCopy(reply))
        }
    }

    private companion object {
        /**
         * A copy of the data in [buffer], positioned at 0. A buffer whose position is past 0 is
         * taken as written by a codec (data from 0 to the position); one at position 0 as
         * flipped (data from 0 to the limit). The original buffer is not moved.
         */
        fun readableCopy(buffer: ByteBuffer?): ByteBuffer? {
            if (buffer == null) return null
            val source = buffer.duplicate()
            if (source.position() > 0) source.flip()
            val copy = ByteBuffer.allocate(source.remaining())
            copy.put(source)
            copy.flip()
            return copy
        }

        fun logError(message: String, e: Throwable) {
            // android.util.Log only works under Robolectric or on a device.
            try {
                Log.e("DartSide", message, e)
            } catch (_: Throwable) {
                System.err.println("E/DartSide: $message: $e")
            }
        }
    }
}
