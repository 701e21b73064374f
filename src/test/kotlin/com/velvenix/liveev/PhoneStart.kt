package com.velvenix.liveev

import android.os.Looper
import io.flutter.embedding.engine.dart.DartSide
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start of the phone side (see README, "Start"): Robolectric creates the Application and
 * MainActivity, the Flutter stand-in creates the UI engine and calls configureFlutterEngine, and
 * Dart's side, played here, calls a few of the channels. What came back is printed.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.dart
        println("== LiveEV phone side: ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} resumed")

        fun show(channel: String, method: String, args: Any? = null) {
            val reply = dart.call(channel, method, args).await()
            println("Dart -> $channel $method ${args ?: ""}\n   <- $reply")
        }
        show("liveev/network_path", "isUnmetered")
        show("liveev/operator_app", "isPackageInstalled", mapOf("package" to activity.packageName))
        show("app.liveev.mobile/navigation_screen_awake", "setNavigationAwake", true)
        val destination = mapOf("placeId" to "place-1", "label" to "Home", "lat" to 24.7136, "lng" to 46.6753)
        show("liveev/recent_destinations", "record", mapOf("version" to 1, "idempotencyKey" to "start-1", "destination" to destination))
        show("liveev/recent_destinations", "read", mapOf("version" to 1))
        show("liveev/nav_voice", "getMuted")
        show("liveev/active_trip_journal", "readState", mapOf("version" to 1))
        show("liveev/navigation_trip_latch", "requestCurrentLatch")
        show("liveev/carplay_phone_directions", "requestCurrentState")

        // What Kotlin sent into Dart since the engine came up.
        for (channel in listOf("liveev/navigation_trip_latch", "liveev/carplay_phone_directions")) {
            dart.callsOn(channel).forEach { println("Kotlin -> Dart $channel ${it.method} ${it.arguments}") }
        }

        val launch = File(activity.filesDir, "early_diagnostics/launch.json")
        println("== launch marks ($launch):\n   ${launch.readText()}")
    }

    /** Runs the main looper until the reply has come, from this thread or a background one. */
    private fun DartSide.Reply.await(): DartSide.Reply {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (isReplied) return this
            Thread.sleep(10)
        }
        return this
    }
}
