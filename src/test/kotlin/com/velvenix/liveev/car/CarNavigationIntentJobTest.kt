package com.velvenix.liveev.car

import android.content.Intent
import android.net.Uri
import com.velvenix.liveev.car.screens.CarSearchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/**
 * C10: a NAVIGATE intent (geo: or google.navigation:) is resolved by Dart's destinationLink into a
 * search (query) or a destination picked for planning (coords).
 */
@RunWith(RobolectricTestRunner::class)
class CarNavigationIntentJobTest {
    @Test
    fun aStartQueryOpensSearchAndANewCoordinateIntentPlansThere() {
        // A fix sets the car map animating without end; frames then come only as the test moves
        // the clock.
        ShadowChoreographer.setPaused(true)
        val rig = CarSessionRig(Intent(CarNavigationIntent.ACTION_NAVIGATE, Uri.parse("geo:0,0?q=OneHealth")))
        rig.trip["destinationLink"] = { args ->
            if ((args["uri"] as String).startsWith("geo:")) {
                mapOf("ok" to true, "kind" to "query", "query" to "OneHealth")
            } else {
                mapOf("ok" to true, "kind" to "coords", "lat" to 30.0729, "lng" to 31.4094, "label" to "Festival City")
            }
        }
        rig.carplay["searchDestinations"] = { mapOf("ok" to true, "results" to emptyList<Any>()) }
        rig.start()
        // The intent waits for a fix.
        assertTrue(rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "destinationLink").isEmpty())
        rig.fix(30.05, 31.23); rig.frame()

        assertEquals("geo:0,0?q=OneHealth", rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "destinationLink").single()["uri"])
        assertTrue(rig.top is CarSearchScreen)
        rig.idle(500)
        assertEquals("OneHealth", rig.sent("searchDestinations").last()["query"])

        // The host hands a google.navigation: intent to the running session.
        rig.session.onNewIntent(Intent(CarNavigationIntent.ACTION_NAVIGATE, Uri.parse("google.navigation:q=30.0729,31.4094")))
        rig.frame()
        assertEquals("google.navigation:q=30.0729,31.4094", rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "destinationLink").last()["uri"])
        val plan = rig.sent("planTrip").single()
        assertEquals("Festival City", (plan["destination"] as Map<*, *>)["label"])
        assertEquals(mapOf("lat" to 30.05, "lng" to 31.23), plan["origin"])
    }
}

/** Moves the clock one frame, so the frame that holds the main looper's messages runs. */
private fun CarSessionRig.frame() = idle(20)
