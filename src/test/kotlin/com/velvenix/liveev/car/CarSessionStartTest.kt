/*
 * Drives a car session on Robolectric through CarSessionRig, then checks two things: the calls the
 * session sent to Dart on each channel, and the screen left on top. Every test builds its own rig.
 * Replies from Dart are stubbed through rig.trip and rig.carplay, and the stubs that must answer
 * the handshake or the next action are set before start or before that action. Across the tests,
 * the rig's fix, tap, idle and moveTo steps play the host and the car: granting location, sending
 * intents, feeding location fixes and ending the session.
 */
package com.velvenix.liveev.car

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import com.velvenix.liveev.car.screens.CarMessageScreen
import com.velvenix.liveev.car.screens.CarSearchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C1, C10, C11, C14: the session as the host starts and ends it; navigation intents; Dart's location bridge. */
@RunWith(RobolectricTestRunner::class)
class CarSessionStartTest {
    @Test
    fun startsTheEngineOpensTheSessionAndShowsBrowseOnceLocationIsAllowed() {
        val rig = CarSessionRig().start(grantLocation = false)

        // Dart's handshake opened the session: openSession, then the recovery, for this scene.
        val open = rig.sent("openSession").single()
        // The recovery call carries the same sceneSessionId that openSession sent, so both belong
        // to one scene.
        assertEquals(open["sceneSessionId"], rig.sent("recoverActiveTrip").single()["sceneSessionId"])
        assertEquals(true, rig.bootstrap["ready"])
        // The headless engine must run the car entrypoint and register handlers on all three
        // channels before any screen can talk to Dart.
        assertEquals(CarFlutterEngineHost.ENTRYPOINT, rig.headlessEntrypoint)
        listOf(CarChannelHost.CHANNEL, CarAndroidAutoWire.TRIP_CHANNEL, CarAndroidAutoWire.LOCATION_CHANNEL)
            .forEach { assertTrue(it, rig.dart.hasPlatformHandler(it)) }

        // Without location the permission message is on top of browse; Allow asks the phone.
        assertTrue(rig.top is CarMessageScreen)
        assertTrue(rig.shown(), rig.shown().startsWith("MessageTemplate"))
        // Allow does not grant anything itself; it records a permission request on the car
        // context, which the next lines answer as the host would.
        rig.tap("Allow")
        val request = rig.carContext.lastPermissionRequestInfo!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.permissionsRequested)
        // The shadow grant comes before the listener call, so the permission is already held when
        // the session reacts to the granted list (with an empty rejected list).
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request.listener.onRequestPermissionsResult(listOf(Manifest.permission.ACCESS_FINE_LOCATION), emptyList())
        rig.idle()

        // Once location is granted, the message screen is gone and browse is on top with its map
        // actions.
        assertTrue(rig.top is CarBrowseScreen)
        assertEquals(
            "NavigationTemplate actions=[Where to?, Chargers, Settings, PAN, car_ic_zoom_in, car_ic_zoom_out]",
            rig.shown(),
        )
    }

    @Test
    fun navigationIntentsResolveThroughDartToAPickOrASearch() {
        val navigate = "androidx.car.app.action.NAVIGATE"
        // The intent goes to the rig's constructor, so it is the intent the session starts with.
        val rig = CarSessionRig(Intent(navigate, Uri.parse("geo:24.8,46.7?q=Office")))
        // The stub answers any geo: URI with coordinates and label, and any other URI with a
        // query, so one stub serves both intents below.
        rig.trip["destinationLink"] = { args ->
            if ((args["uri"] as String).startsWith("geo:")) mapOf("ok" to true, "kind" to "coords", "lat" to 24.8, "lng" to 46.7, "label" to "Office")
            else mapOf("ok" to true, "kind" to "query", "query" to "Coffee")
        }
        rig.start()
        // The intent waits for a fix, then Dart resolves it to a place that is planned.
        assertTrue(rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "destinationLink").isEmpty())
        // The first fix releases the intent: one destinationLink call, then planTrip with the
        // resolved place.
        rig.fix(24.70, 46.67)
        assertEquals("geo:24.8,46.7?q=Office", rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "destinationLink").single()["uri"])
        assertEquals("Office", (rig.sent("planTrip").single()["destination"] as Map<*, *>)["label"])

        // A google.navigation: query while the app runs opens Search with the query.
        rig.session.onNewIntent(Intent(navigate, Uri.parse("google.navigation:q=Coffee")))
        // Advancing by the search debounce lets the queued query go out as searchDestinations.
        rig.idle(CarSearchModel.DEBOUNCE_MS)
        assertTrue(rig.top is CarSearchScreen)
        assertEquals("Coffee", rig.sent("searchDestinations").single()["query"])
    }

    @Test
    fun dartReadsTheCarsLocationThroughTheBridge() {
        val rig = CarSessionRig().start()
        val channel = CarAndroidAutoWire.LOCATION_CHANNEL
        val call = { method: String -> rig.dart.call(channel, method) }
        assertEquals(mapOf("enabled" to true, "permission" to "whileInUse"), call("serviceStatus").getOrThrow())
        assertEquals(null, call("lastKnown").getOrThrow())

        // current waits for the next fix; the stream pushes every fix until it is stopped.
        val current = call("current")
        assertTrue(call("startStream").getOrThrow() == true)
        rig.fix(24.70, 46.67, speed = 8f, bearing = 90f)
        assertEquals(24.70, (current.getOrThrow() as Map<*, *>)["lat"])
        val pushed = rig.sent(channel, "fix").single()
        assertEquals(listOf(24.70, 46.67, 8.0, 90.0), listOf(pushed["lat"], pushed["lng"], pushed["speed"], pushed["heading"]))
        assertEquals(46.67, (call("lastKnown").getOrThrow() as Map<*, *>)["lng"])
        // After stopStream and a second of idle time, a later fix is not pushed, so the count of
        // fix calls stays at one.
        call("stopStream")
        rig.idle(1_000)
        rig.fix(24.71, 46.68)
        assertEquals(1, rig.sent(channel, "fix").size)
    }

    @Test
    fun aGuidingTripOutlivesTheSessionUntilTheNextSessionTakesItOver() {
        val first = CarSessionRig().start()
        first.guideHome()
        first.snapshot(2, 24.72, 46.71, mapOf("instruction" to "Keep right"))
        // Destroying the session while guiding keeps the trip id in CarServiceContinuation and
        // leaves the engine running.
        first.moveTo(Lifecycle.State.DESTROYED)
        // The trip is retained: not ended, the engine runs on.
        assertEquals("trip-1", CarServiceContinuation.tripId)
        assertTrue(first.sent("endTrip").isEmpty())
        assertFalse(first.engine.isDestroyed)

        // The next session takes it over: the old engine stops, the service's trip is recovered.
        val next = CarSessionRig()
        // The new session's recovery reply names the same trip-1 with an active trip at sequence
        // 3.
        next.carplay["recoverActiveTrip"] = { args ->
            CarSessionRig.ok(args, "status" to "guidance", "tripSessionId" to "trip-1", "activeTrip" to activeTrip(3))
        }
        next.start()
        // Starting the next session is what stops the first engine and clears the retained trip
        // id.
        assertTrue(first.engine.isDestroyed)
        assertEquals(null, CarServiceContinuation.tripId)
        assertTrue(next.top is CarGuidanceScreen)
    }

    @Test
    fun aKeptRouteEndsWithTheSessionAndTheEngineStops() {
        val rig = CarSessionRig().start()
        rig.guideHome()
        // After Exit the route is kept rather than guided, and a session ending in that state ends
        // the trip instead of retaining it.
        rig.tap("Exit")
        // The endTrip stub is set before the destroy so that the end call gets an "ended" reply.
        rig.carplay["endTrip"] = { args -> CarSessionRig.ok(args, "status" to "ended") }
        rig.moveTo(Lifecycle.State.DESTROYED)

        assertEquals("trip-1", rig.sent("endTrip").single()["tripSessionId"])
        assertTrue(rig.engine.isDestroyed)
        // Unlike a guiding trip, nothing is retained: the engine is destroyed, the channel host
        // reports it unavailable and no trip id remains.
        assertFalse(CarChannelHost.engineAvailable)
        assertEquals(null, CarServiceContinuation.tripId)
    }
}
