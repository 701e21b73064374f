// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.android.FlutterActivity from the Flutter Android embedding.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * An Activity that owns one [FlutterEngine] and is a [LifecycleOwner].
 *
 * onCreate creates the engine (with this activity as its context) and calls
 * [configureFlutterEngine]; onStart runs Dart's default entrypoint unless Dart already runs;
 * the first onPostResume calls [onFlutterUiDisplayed], standing in for the first frame;
 * onDestroy calls [cleanUpFlutterEngine] and then destroys the engine. The lifecycle follows
 * the activity callbacks.
 */
open class FlutterActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /** The engine, from onCreate until onDestroy. */
    var flutterEngine: FlutterEngine? = null
        private set

    private var uiDisplayed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        val executor = flutterEngine?.dartExecutor
        if (executor != null && !executor.isExecutingDart) {
            executor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPostResume() {
        super.onPostResume()
        // The first frame counts as shown once the activity has resumed for the first time.
        if (!uiDisplayed && flutterEngine != null) {
            uiDisplayed = true
            onFlutterUiDisplayed()
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            cleanUpFlutterEngine(engine)
            engine.destroy()
        }
        flutterEngine = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /** Called from onCreate with the new engine; register channels and plugins here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    /** Called from onDestroy before the engine is destroyed. */
    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    /** Called once the first Flutter frame is shown. */
    open fun onFlutterUiDisplayed() {}
}
