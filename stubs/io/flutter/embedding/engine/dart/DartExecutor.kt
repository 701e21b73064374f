// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.engine.dart.DartExecutor from the Flutter Android embedding.
package io.flutter.embedding.engine.dart

import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the Dart side of an engine and is the engine's [BinaryMessenger].
 *
 * No Dart code runs here: [dart] plays the Dart side. A message Kotlin sends reaches the
 * handler [dart] set for its channel (with no such handler the reply is null), and [dart] can
 * send messages to the handlers Kotlin set with [setMessageHandler]. Everything runs on the
 * calling thread. After the engine is destroyed, messages Kotlin sends are dropped without a
 * reply.
 */
class DartExecutor : BinaryMessenger {
    /** The Dart side of this engine, for tests and start programs. */
    val dart: DartSide = DartSide(this)

    private val handlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** The entrypoint passed to [executeDartEntrypoint], or null while Dart is not running. */
    @Volatile
    var entrypoint: DartEntrypoint? = null
        private set

    /** Whether [executeDartEntrypoint] has run. */
    val isExecutingDart: Boolean get() = entrypoint != null

    /** Whether the engine has been destroyed. */
    @Volatile
    var isDestroyed: Boolean = false
        private set

    /** The messenger of this engine: the executor itself, so it is the same object every time. */
    val binaryMessenger: BinaryMessenger get() = this

    /** Starts Dart at [dartEntrypoint]. Once Dart runs, later calls are ignored. */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        if (isExecutingDart) return
        entrypoint = dartEntrypoint
    }

    override fun send(
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        if (isDestroyed) return
        dart.receiveFromPlatform(channel, message, callback)
    }

    override fun setMessageHandler(
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The handler Kotlin set for [channel], or null. */
    internal fun platformHandler(channel: String): BinaryMessenger.BinaryMessageHandler? =
        handlers[channel]

    /** Called by the engine's destroy. */
    internal fun onEngineDestroyed() {
        isDestroyed = true
    }

    /** Where Dart starts: the asset bundle path and the entrypoint function name. */
    data class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointFunctionName: String,
    ) {
        companion object {
            /** The app's `main` in the default bundle. */
            @JvmStatic
            fun createDefault(): DartEntrypoint =
                DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    "main",
                )
        }
    }
}
