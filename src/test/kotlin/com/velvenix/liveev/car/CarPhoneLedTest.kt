/*
 * Runs a started car session and a phone MainActivity in one Robolectric process and checks that
 * guidance set on the phone's navigation map appears on the car. Dart's calls to phone map view 7
 * are played through the phone engine's Dart side. The car is expected to show the guidance screen
 * with the phone's cue, mark the trip phone-led and start navigation once, then return to browse
 * when the phone clears the guidance.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.MainActivity
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import com.velvenix.liveev.navmap.NavMapLibreViewFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** C13: guidance led by the phone's map, mirrored on the car. */
@RunWith(RobolectricTestRunner::class)
class CarPhoneLedTest {
    @Test
    fun thePhonesGuidanceIsMirroredOnTheCarUntilThePhoneClearsIt() {
        val rig = CarSessionRig().start()
        rig.fix(24.70, 46.67)
        // The phone: MainActivity's UI engine, and the navigation map its Dart creates.
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = phone.flutterEngine!!
        // View id 7 must match the suffix of the channel liveev/nav_maplibre/7 used below.
        engine.platformViewsController.createView(
            NavMapLibreViewFactory.VIEW_TYPE, 7, mapOf("mode" to "nav", "lat" to 24.70, "lng" to 46.67, "zoom" to 15.0),
        )
        val phoneDart = engine.dartExecutor.dart
        val map = "liveev/nav_maplibre/7"
        phoneDart.invokeMethod(map, "setRoute", mapOf("coordinates" to doubleArrayOf(24.70, 46.67, 24.72, 46.72, 24.80, 46.70)))
        phoneDart.invokeMethod(
            map, "setCarPlayGuidance",
            mapOf(
                "instruction" to "Turn right onto Tahlia St", "maneuverGlyphId" to "TURN_RIGHT",
                "distanceToManeuverMeters" to 200.0, "remainingRouteMeters" to 8_000.0, "remainingDurationSeconds" to 700.0,
            ),
        )
        // Runs the main looper so the car side can react before its screen is checked.
        rig.idle()

        assertTrue(rig.top is CarGuidanceScreen)
        assertTrue(rig.session.trip.phoneLed)
        assertTrue(rig.shown(), "routing=Turn right onto Tahlia St" in rig.shown())
        // Navigation must start exactly once for the mirrored guidance.
        assertEquals(1, rig.navigation.navigationStartedCount)

        phoneDart.invokeMethod(map, "clearCarPlayGuidance", null)
        rig.idle()
        assertTrue(rig.top is CarBrowseScreen)
    }
}
