package com.velvenix.liveev.car

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import com.velvenix.liveev.car.CarSessionRig.Companion.ok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** C14: the host ends the session; an arrived trip ends with it, and the engine stops. */
@RunWith(RobolectricTestRunner::class)
class CarSessionEndJobTest {
    @Test
    fun anArrivedTripEndsWithTheSessionAndTheEngineStops() {
        val rig = guiding()
        rig.guidanceEvent(2, "location", guidance("Arrived", null, 0.0) + ("arrivedAtDestination" to true))
        rig.moveTo(Lifecycle.State.DESTROYED)
        assertEquals("t1", rig.sent("endTrip").single()["tripSessionId"])
        assertFalse(CarServiceContinuation.active)
        assertFalse(rig.dart.hasPlatformHandler(CarChannelHost.CHANNEL))
    }
}

/**
 * The map view animates every frame while it has keyframes; once the session is up, paused
 * frames every 500 ms of the looper clock keep the looper's idle finite.
 */
private fun slowFrames() {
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
