// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.engine.loader.FlutterLoader from the Flutter Android embedding.
package io.flutter.embedding.engine.loader

import android.content.Context

/**
 * Finds the Flutter assets of the app. Nothing is loaded here; the loader only keeps the order
 * of the two initialization steps and answers asset paths.
 */
class FlutterLoader {
    @Volatile
    private var started = false

    @Volatile
    private var complete = false

    /** Starts loading; may be called more than once. */
    fun startInitialization(applicationContext: Context) {
        started = true
    }

    /**
     * Finishes loading.
     *
     * @throws IllegalStateException when [startInitialization] was not called first.
     */
    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
        complete = true
    }

    /** Whether [ensureInitializationComplete] has run. */
    fun initialized(): Boolean = complete

    /** The folder of the app's Flutter assets inside the APK assets. */
    fun findAppBundlePath(): String = ASSETS_DIR

    /** The APK asset path of the Flutter asset [asset], e.g. "flutter_assets/assets/a.json". */
    fun getLookupKeyForAsset(asset: String): String = "$ASSETS_DIR/$asset"

    private companion object {
        const val ASSETS_DIR = "flutter_assets"
    }
}
