/*
 * Checks that guidance payloads arriving as loose maps are typed by CarPayloadValidators and then
 * mapped by CarTripMapping into the current and next car step. A junction map decides both steps:
 * the junction itself gives the current step and its nested then map gives the next one. A
 * malformed junction is dropped while the rest of the guidance survives, but a bad top-level field
 * refuses the whole payload. The wire-event envelope, the active-trip body and the browse radar UX
 * are each either parsed into a typed value or refused with null or a Rejected that names the
 * failing field.
 */
package com.velvenix.liveev.car

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C7: guidance payloads as validated on arrival and mapped for the NavigationTemplate. */
@RunWith(RobolectricTestRunner::class)
class CarGuidancePayloadTest {
    /**
     * A well-formed junction that each test varies by adding, replacing or removing one key with
     * map plus and minus, so every variant differs from a valid base in exactly one way.
     */
    private val junction = mapOf(
        "kind" to "FORK",
        "code" to "fork_left",
        "head" to "Keep left towards the airport",
        "short" to "Keep left",
        "towardText" to "Airport",
        "level" to "up",
        "decision" to mapOf("toward" to mapOf("source" to "inferred")),
        "then" to mapOf("kind" to "MULTI_SPLIT", "code" to "MERGE_RIGHT", "head" to "Merge right"),
    )

    /**
     * Merges extra last, so a key in extra such as instruction replaces the default Continue; the
     * result is null when parseGuidance refuses the payload.
     */
    private fun guidance(extra: Map<String, Any?>) =
        CarPayloadValidators.parseGuidance(mapOf("instruction" to "Continue", "roadName" to "A1") + extra)

    @Test
    fun aJunctionDecidesTheStepAndItsThenTheNextStep() {
        val g = guidance(mapOf("junction" to junction))!!
        // The step takes its maneuver and cue from the junction rather than the Continue
        // instruction, and its road from towardText rather than the A1 road name.
        val step = CarTripMapping.step(g)
        assertEquals(CarManeuverSpec(3, null), step.maneuver)
        assertEquals("Keep left towards the airport", step.cue)
        assertEquals("≈ Airport", step.road)
        assertEquals("up", step.level)
        // The lean follows the side in the code: fork_left gives left here, and MERGE_RIGHT in the
        // then map gives right for the next step.
        assertEquals("left", step.levelLean)
        val next = CarTripMapping.nextStep(g)!!
        assertEquals(CarManeuverSpec(28, null), next.maneuver)
        assertEquals("Merge right", next.cue)
        assertEquals("right", next.levelLean)
        // Another sign at the junction publishes a new card.
        val resigned = guidance(mapOf("junction" to junction + ("rungs" to listOf("Exit 5", "Airport"))))!!
        // junctionKey must change when only the rungs list changes, and guidance with no junction
        // yields an empty key.
        assertNotEquals(CarTripMapping.junctionKey(g), CarTripMapping.junctionKey(resigned))
        assertEquals("", CarTripMapping.junctionKey(guidance(emptyMap())))
    }

    @Test
    fun aMalformedJunctionDropsOnlyTheJunction() {
        // Three ways to break the junction: an unknown kind, a number for short and a missing
        // head. Each must leave the guidance parsed, with junction null and the road falling back
        // to roadName A1.
        for (bad in listOf(junction + ("kind" to "TUNNEL"), junction + ("short" to 5), junction - "head")) {
            val g = guidance(mapOf("junction" to bad))
            assertNotNull(g)
            assertNull(g!!.junction)
            assertEquals("A1", CarTripMapping.road(g))
        }
        // Top-level faults are not contained: a non-string instruction or a string offRoute makes
        // the whole payload null, even with a valid junction.
        assertNull(guidance(mapOf("instruction" to 7)))
        assertNull(guidance(mapOf("junction" to junction, "offRoute" to "yes")))
    }

    @Test
    fun wireEventsAndBodiesAreTypedOrRefused() {
        val envelope = mapOf("tripSessionId" to "t1", "eventSequence" to 4L, "kind" to "rerouteStatus")
        // The cast to Accepted throws, failing the test, if validation refuses the event.
        val accepted = CarPayloadValidators.validateEvent(
            envelope + ("payload" to mapOf("state" to "failed", "code" to "offline", "retryInSeconds" to 30L)),
        ) as CarValidation.Accepted
        assertEquals(CarWireEvent.RerouteStatus("t1", 4L, "failed", "offline", 30), accepted.event)
        // With no state, the event is refused, and Rejected still carries the field path
        // rerouteStatus.state along with the envelope's trip id and sequence.
        assertEquals(
            CarValidation.Rejected("rerouteStatus.state", "t1", 4L),
            CarPayloadValidators.validateEvent(envelope + ("payload" to mapOf("code" to "offline"))),
        )

        // A wrong-typed alternativeRoutes does not refuse the trip; it reads as an empty list, and
        // the incoming map is still kept in raw.
        val trip = CarPayloadValidators.parseActiveTrip(mapOf(
            "coordinates" to listOf(1.0, 2.0, 3.0, 4.0), "eventSequence" to 9L,
            "destinationLat" to 3.0, "destinationLng" to 4.0,
            "guidanceSnapshot" to mapOf("instruction" to "Go"), "alternativeRoutes" to "not a list",
        ))!!
        assertEquals(3.0, trip.destinationLat!!, 0.0)
        assertEquals("Go", trip.guidance!!.instruction)
        assertTrue(trip.alternatives.isEmpty())
        assertEquals(9L, trip.raw["eventSequence"])
        // Three coordinate values, an odd count, make parseActiveTrip return null.
        assertNull(CarPayloadValidators.parseActiveTrip(mapOf("coordinates" to listOf(1.0, 2.0, 3.0), "eventSequence" to 9L)))

        val radar = mapOf(
            "radarApproachId" to "r1", "radarApproachTitle" to "Speed camera", "radarApproachCountText" to "1 of 2",
            "radarApproachLimitText" to "80", "radarApproachRtl" to true,
            "overSpeedLimit" to true, "cameraId" to "c1", "cameraLat" to 1.0, "cameraLng" to 2.0, "cameraIcon" to "fixed",
        )
        val ux = CarPayloadValidators.parseBrowseRadarUx(radar)!!
        assertEquals(CarRadarBannerInfo("r1", null, false, "Speed camera", "1 of 2", "80", true), ux.banner)
        assertTrue(ux.over && ux.hasPin)
        // The radar map is strict: an unknown key or a string where a boolean belongs refuses all
        // of it.
        assertNull(CarPayloadValidators.parseBrowseRadarUx(radar + ("extra" to 1)))
        assertNull(CarPayloadValidators.parseBrowseRadarUx(radar + ("overSpeedLimit" to "yes")))
    }
}
