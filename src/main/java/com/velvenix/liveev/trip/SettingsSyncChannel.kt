package com.velvenix.liveev.trip

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Settings shared by the phone and the car. A theme mode chosen on the car is written where the
 * phone's Dart keeps its own ([THEME_MODE_KEY] in [FILE]), and every registered UI engine is told
 * on [CHANNEL], so a running phone UI follows without a restart.
 */
class SettingsSyncChannel(private val context: Context) {
    private val channels = LinkedHashMap<BinaryMessenger, MethodChannel>()

    /** Registers a UI engine's messenger; registering it again keeps one channel. */
    fun register(messenger: BinaryMessenger) {
        synchronized(channels) { channels[messenger] = MethodChannel(messenger, CHANNEL) }
    }

    fun unregister(messenger: BinaryMessenger) {
        synchronized(channels) { channels.remove(messenger) }
    }

    /**
     * Writes [mode] (system, light or dark) synchronously, tells the UI engines once it is stored,
     * then calls [completion] with whether the write was committed.
     */
    fun publishThemeMode(mode: String, completion: (written: Boolean) -> Unit) {
        val written = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(THEME_MODE_KEY, mode)
            .commit()
        TripLog.i("[settings] themeMode published mode=$mode written=${if (written) 1 else 0}")
        if (written) {
            val targets = synchronized(channels) { channels.values.toList() }
            targets.forEach { it.invokeMethod(THEME_MODE_CHANGED_METHOD, linkedMapOf("mode" to mode)) }
        }
        completion(written)
    }

    companion object {
        const val CHANNEL = "liveev/settings_sync"
        const val THEME_MODE_CHANGED_METHOD = "themeModeChanged"
        const val FILE = "FlutterSharedPreferences"

        /** The phone's Dart setting `settings.theme_mode:v1`, under the plugin's `flutter.` prefix. */
        const val THEME_MODE_KEY = "flutter.settings.theme_mode:v1"

        @Volatile
        private var sharedInstance: SettingsSyncChannel? = null

        /** Process-wide instance over the application context. */
        fun shared(context: Context): SettingsSyncChannel =
            sharedInstance ?: synchronized(this) {
                sharedInstance ?: SettingsSyncChannel(context.applicationContext).also { sharedInstance = it }
            }
    }
}
