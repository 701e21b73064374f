// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.engine.FlutterEngine from the Flutter Android embedding.
package io.flutter.embedding.engine

import android.content.Context
import com.baseflow.geolocator.GeolocatorPlugin
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewsController

/**
 * One Flutter engine: its Dart executor and messenger ([dartExecutor]), its plugins
 * ([plugins]) and its platform views ([platformViewsController]).
 *
 * Like the real engine, construction finishes the loader's initialization if nobody did, and
 * (unless [automaticallyRegisterPlugins] is false) adds the app's Flutter plugins, as the
 * generated plugin registrant does: here the geolocator plugin.
 */
class FlutterEngine @JvmOverloads constructor(
    context: Context,
    automaticallyRegisterPlugins: Boolean = true,
) {
    /** Runs Dart and carries the engine's messages; `dartExecutor.dart` plays the Dart side. */
    val dartExecutor = DartExecutor()

    /** The platform view factories and views, created in [context]. */
    val platformViewsController = PlatformViewsController(context)

    /** The plugins attached to this engine. */
    val plugins: PluginRegistry

    init {
        val applicationContext = context.applicationContext ?: context
        val loader = FlutterInjector.instance().flutterLoader()
        if (!loader.initialized()) {
            loader.startInitialization(applicationContext)
            loader.ensureInitializationComplete(context, null)
        }
        plugins = PluginRegistry(
            FlutterPlugin.FlutterPluginBinding(
                applicationContext,
                this,
                dartExecutor.binaryMessenger,
                platformViewsController.registry,
            ),
        )
        if (automaticallyRegisterPlugins) plugins.add(GeolocatorPlugin())
    }

    /**
     * Detaches every plugin, disposes the platform views and stops the messenger: afterwards
     * messages sent on it are dropped without a reply. Later calls do nothing.
     */
    fun destroy() {
        if (dartExecutor.isDestroyed) return
        plugins.removeAll()
        platformViewsController.disposeAllViews()
        dartExecutor.onEngineDestroyed()
    }
}
