package com.velvenix.liveev.car

import android.content.Intent
import android.net.Uri
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import com.velvenix.liveev.car.CarSessionRig.Companion.ok
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** C7: guidance from Go to the end, driven through the session with Dart's trip service played. */
@RunWith(RobolectricTestRunner::class)
class CarGuidanceJobTest {
    @Test
    fun goGuidesThroughEventsAndARerouteThenEndsAfterTheArrivalDwell() {
        val rig = guiding()
        assertEquals("r1", rig.sent("startTrip").single()["routeChoiceId"])
        assertTrue(rig.top is CarGuidanceScreen)
        assertEquals(1, rig.navigation.navigationStartedCount)
        assertEquals("Head north", routing(rig).currentStep!!.cue.toString())

        // A guidance snapshot from the trip service repaints the card, with its glyph and ETA.
        rig.guidanceEvent(2, "guidanceSnapshot", guidance("Turn left onto Main St", "RAMP_LEFT", 250.0))
        val step = routing(rig).currentStep!!
        assertEquals("Turn left onto Main St", step.cue.toString())
        assertNotNull(step.maneuver!!.icon)
        assertEquals(250.0, routing(rig).currentDistance!!.displayDistance, 0.0)
        assertNotNull((rig.template as NavigationTemplate).destinationTravelEstimate)
        assertTrue(rig.navigation.tripsSent.isNotEmpty())

        // A reroute pauses the card; the adopted route brings it back.
        rig.event(3, "rerouteStatus", mapOf("state" to "started"))
        assertTrue(routing(rig).isLoading)
        rig.event(4, "routeAdopted", mapOf("activeTrip" to activeTrip(4, guidance("Keep right", "FORK_RIGHT", 90.0))))
        assertEquals("Keep right", routing(rig).currentStep!!.cue.toString())

        // Arrival: the alert, then after the 30 s dwell the trip ends on its own.
        rig.guidanceEvent(5, "location", guidance("Arrived", null, 0.0) + ("arrivedAtDestination" to true))
        assertTrue(rig.alerts.last().title.toString(), rig.alerts.last().title.toString().startsWith("Arrived at Depot"))
        rig.idle(31_000)
        assertEquals("t1", rig.sent("endTrip").single()["tripSessionId"])
        assertTrue(rig.top is CarBrowseScreen)
        assertEquals(1, rig.navigation.navigationEndedCount)
    }

    private fun routing(rig: CarSessionRig) = (rig.template as NavigationTemplate).navigationInfo as RoutingInfo
}

/**
 * The map view animates every frame while it has keyframes; once the session is up, paused
 * frames every 500 ms of the looper clock keep the looper's idle finite.
 */
internal fun slowFrames() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(500))
}

private const val NAVIGATE = "androidx.car.app.action.NAVIGATE"
private val ROUTE = listOf(52.50, 13.40, 52.51, 13.40, 52.52, 13.41)

/** A guidance map as the trip service sends it. */
private fun guidance(instruction: String, glyph: String?, meters: Double): Map<String, Any?> = mapOf(
    "instruction" to instruction, "maneuverGlyphId" to glyph, "distanceToManeuverMeters" to meters,
    "remainingRouteMeters" to 1200.0, "remainingDurationSeconds" to 300.0, "stepIndex" to 1,
)

/** The service's active trip at [sequence]. */
private fun activeTrip(sequence: Long, snapshot: Map<String, Any?>, vararg extra: Pair<String, Any?>) = mapOf(
    "coordinates" to ROUTE, "eventSequence" to sequence, "destinationLabel" to "Depot",
    "destinationLat" to 52.52, "destinationLng" to 13.41, "distanceMeters" to 1200.0,
    "durationSeconds" to 300.0, "guidanceSnapshot" to snapshot,
) + extra

/** Dart sends one guidance event of [kind] for trip t1. */
private fun CarSessionRig.event(sequence: Long, kind: String, payload: Map<String, Any?>, trip: String = "t1") =
    fromDart(
        CarChannelHost.METHOD_GUIDANCE_EVENT,
        mapOf("tripSessionId" to trip, "eventSequence" to sequence, "kind" to kind, "payload" to payload),
    ) as Map<*, *>

/** A pose-bearing event carrying [guidance]. */
private fun CarSessionRig.guidanceEvent(sequence: Long, kind: String, guidance: Map<String, Any?>, durable: Map<String, Any?>? = null) =
    event(sequence, kind, mapOf(
        "pose" to mapOf("lat" to 52.51, "lng" to 13.40, "capturedAt" to "2026-12-16T10:00:00Z"),
        "guidance" to guidance,
    ) + (durable?.let { mapOf("durableState" to it) } ?: emptyMap()))

/**
 * Started with a NAVIGATE intent whose destination Dart resolves; the fix lets it plan, the
 * preview's Go starts trip t1 and the guidance screen shows it.
 */
private fun guiding(vararg tripExtra: Pair<String, Any?>): CarSessionRig {
    val rig = CarSessionRig(Intent(NAVIGATE, Uri.parse("geo:52.52,13.41?q=Depot")))
    rig.trip["destinationLink"] = { mapOf("ok" to true, "kind" to "coords", "lat" to 52.52, "lng" to 13.41, "label" to "Depot") }
    rig.carplay["planTrip"] = { args ->
        ok(args, "planId" to "p1", "planRevision" to 1, "routes" to listOf(
            mapOf("routeChoiceId" to "r1", "coordinates" to ROUTE, "distanceMeters" to 1200.0, "durationSeconds" to 300.0),
        ))
    }
    rig.carplay["startTrip"] = { args ->
        ok(args, "status" to "guidance", "tripSessionId" to "t1",
            "activeTrip" to activeTrip(1, guidance("Head north", "DEPART", 400.0), *tripExtra))
    }
    rig.carplay["endTrip"] = { args -> ok(args, "status" to "ended") }
    rig.start()
    slowFrames()
    rig.fix(52.50, 13.40)
    rig.tap("Go")
    return rig
}
