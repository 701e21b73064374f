package com.velvenix.liveev.car

import android.view.View
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import com.velvenix.liveev.navmap.NavMapLibreStyleAssets
import com.velvenix.liveev.navmap.NavMapLibreViewFactory
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** C13: guidance that the phone's map leads is mirrored on the car's guidance screen. */
@RunWith(RobolectricTestRunner::class)
class CarPhoneLedJobTest {
    @Test
    fun phoneGuidanceOnThePhoneMapShowsOnTheCar() {
        val rig = CarSessionRig().start()
        ShadowChoreographer.setPaused(true)
        // The phone's map view, created the way MainActivity registers its factory.
        val phone = FlutterEngine(rig.app)
        phone.platformViewsController.registry.registerViewFactory(
            "liveev/nav_maplibre_view",
            NavMapLibreViewFactory(phone.dartExecutor.binaryMessenger, { null }),
        )
        phone.dartExecutor.dart.setMethodHandler("liveev/nav_maplibre/3") { true }
        val view = phone.platformViewsController.createView(
            "liveev/nav_maplibre_view", 3,
            mapOf("mode" to "nav", "dark" to false, "styleUrl" to NavMapLibreStyleAssets.sentinel(false), "lat" to 52.5, "lng" to 13.4, "zoom" to 15.0),
        )
        view.view!!.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.view!!.layout(0, 0, 1080, 1920)
        val dart = phone.dartExecutor.dart
        fun send(method: String, args: Any?) = dart.invokeMethod("liveev/nav_maplibre/3", method, args)
        send("setRoute", mapOf("coordinates" to listOf(52.50, 13.40, 52.51, 13.40, 52.52, 13.41)))
        send("setCarPlayGuidance", mapOf(
            "instruction" to "Turn left onto Main St", "maneuverGlyphId" to "TURN_LEFT", "distanceToManeuverMeters" to 250.0,
            "remainingRouteMeters" to 1200.0, "remainingDurationSeconds" to 300.0, "stepIndex" to 1,
        ))
        send("clearOverviewRoutes", mapOf("guidanceTakeover" to true, "cameraGeneration" to 7))
        rig.idle()
        assertTrue(rig.top is CarGuidanceScreen)
        assertTrue(rig.shown().contains("Turn left onto Main St"))
    }
}
