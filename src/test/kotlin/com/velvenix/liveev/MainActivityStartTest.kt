/*
 * Starts MainActivity once and checks what the start leaves behind. This covers the handlers on
 * the engine's Dart side, the map view factory, the trip host's link to this engine, and the
 * launch marks file in filesDir. All of these are read after setup() returns.
 */
package com.velvenix.liveev

import com.velvenix.liveev.trip.LiveEvTripHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** P1: the start, in a process of its own (the launch marks belong to its first Application). */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun theAppComesUpWithEveryChannelTheTripHostAndTheLaunchMarks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        val dart = engine.dartExecutor.dart

        listOf(
            "liveev/network_path", "liveev/operator_app", "app.liveev.mobile/navigation_screen_awake",
            "liveev/nav_voice", "liveev/recent_destinations", "liveev/carplay_phone_directions",
            "liveev/active_trip_journal", "liveev/navigation_trip_latch",
        ).forEach { assertTrue(it, dart.hasPlatformHandler(it)) }
        // Attestation and self-update are the head unit's only.
        assertFalse(dart.hasPlatformHandler(CarAttestationChannel.CHANNEL))
        assertFalse(dart.hasPlatformHandler("liveev/car_update"))
        assertNotNull(engine.platformViewsController.registry.getFactory("liveev/nav_maplibre_view"))
        // Checked by identity: the trip host's newest live UI engine must use this very engine's
        // messenger.
        assertSame(engine.dartExecutor.binaryMessenger, LiveEvTripHost.current!!.newestLiveUiEngine!!.messenger)

        // The stage holds the last mark reached, and every mark leaves its own key with an _at
        // suffix.
        val launch = JSONObject(File(activity.filesDir, "early_diagnostics/launch.json").readText())
        assertEquals("ui_displayed", launch.getString("stage"))
        listOf("activity_create", "engine_ready", "ui_displayed").forEach { assertTrue(it, launch.has("${it}_at")) }
    }
}
