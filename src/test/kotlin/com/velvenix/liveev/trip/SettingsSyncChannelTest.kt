/*
 * Checks that publishing the car's theme mode does two things: it writes the mode into
 * FlutterSharedPreferences under the key the phone's Dart settings read, and it pushes the same
 * mode to the engine that is registered on the channel. The callback reports whether the write
 * succeeded.
 */
package com.velvenix.liveev.trip

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsSyncChannelTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun theCarsThemeModeIsWrittenWhereThePhoneReadsIt() {
        val settings = SettingsSyncChannel(context)
        val phone = FlutterEngine(context)
        settings.register(phone.dartExecutor.binaryMessenger)

        var written: Boolean? = null
        settings.publishThemeMode("dark") { written = it }

        assertEquals(true, written)
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The "flutter." prefix is how Flutter's shared_preferences plugin names its keys in this
        // file.
        assertEquals("dark", prefs.getString("flutter.settings.theme_mode:v1", null))
        val pushed = phone.dartExecutor.dart.callsOn(SettingsSyncChannel.CHANNEL).single()
        // Exactly one push is expected, carrying only the mode.
        assertEquals(mapOf("mode" to "dark"), pushed.arguments)
    }
}
