// Stand-in for the Flutter engine (not available here): replaces io.flutter.FlutterInjector
// from the Flutter Android embedding.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

/** Process-wide holder of the engine's shared services. */
class FlutterInjector private constructor(private val loader: FlutterLoader) {
    /** The shared loader. */
    fun flutterLoader(): FlutterLoader = loader

    companion object {
        @Volatile
        private var shared: FlutterInjector? = null

        /** The process-wide injector, built on first use. */
        @JvmStatic
        fun instance(): FlutterInjector =
            shared ?: synchronized(this) {
                shared ?: FlutterInjector(FlutterLoader()).also { shared = it }
            }

        /** For tests: drops the shared injector, so the next [instance] builds a fresh one. */
        @JvmStatic
        fun reset() {
            shared = null
        }
    }
}
