// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.engine.plugins.FlutterPlugin from the Flutter Android embedding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/** A plugin attached to one engine through [FlutterEngine.plugins]. */
interface FlutterPlugin {
    /** Called when the plugin is added to an engine. */
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    /** Called when the plugin is removed, or when its engine is destroyed. */
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What a plugin gets from its engine. */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val flutterEngine: FlutterEngine,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
    )
}
