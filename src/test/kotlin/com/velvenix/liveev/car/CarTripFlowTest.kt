/*
 * Walks a trip from picking a destination to its end, and checks the calls sent to Dart, the
 * host's navigation counts and alerts, and the template text. Rig helpers set up each stage:
 * planService and pickHome lead to the preview, and guideHome starts guidance. Snapshot and event
 * deliver numbered guidance events from Dart; a number at or below the current sequence comes back
 * "duplicate". Stubs for endTrip and continuePastStop are set before the tap or idle step whose
 * call they answer.
 */
package com.velvenix.liveev.car

import androidx.car.app.model.ListTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import com.velvenix.liveev.car.screens.CarChargingPlanScreen
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import com.velvenix.liveev.car.screens.CarRoutePreviewScreen
import com.velvenix.liveev.trip.NavigationTripGuidanceExecutorChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C6–C7: route preview, charging plan and Go; guidance from startTrip to the end. */
@RunWith(RobolectricTestRunner::class)
class CarTripFlowTest {
    @Test
    fun previewListsTheRoutesThePlanTogglesAStopAndGoStartsTheChosenRoute() {
        val rig = CarSessionRig().start()
        // planService is called before pickHome, and the preview that opens lists two routes.
        rig.planService()
        rig.pickHome()

        assertTrue(rig.top is CarRoutePreviewScreen)
        assertTrue(rig.shown(), "title=Home" in rig.shown())
        assertEquals(2, CarSessionRig.rows(rig.template).size)
        // The second route is chosen from the list.
        ((rig.template as MapWithContentTemplate).contentTemplate as ListTemplate)
            .singleList!!.onSelectedDelegate!!.sendSelected(1, CarSessionRig.done)
        rig.idle()

        rig.tap("Charging plan")
        assertTrue(rig.top is CarChargingPlanScreen)
        // The charging plan is requested for the selected route, not the first one.
        assertEquals("r2", rig.sent("chargingPlan").single()["routeChoiceId"])
        val stop = CarSessionRig.rows(rig.template).single { it.title.toString() == "Volt Hub" }
        // Switching Volt Hub on sends its station id, and the rebuilt list shows the row checked.
        stop.toggle!!.onCheckedChangeDelegate.sendCheckedChange(true, CarSessionRig.done)
        rig.idle()
        assertEquals("st-9", rig.sent("toggleChargingStop").single()["stationId"])
        assertTrue(CarSessionRig.rows(rig.template).single { it.title.toString() == "Volt Hub" }.toggle!!.isChecked)

        // Back leaves the plan and returns to the preview, where Go is found.
        rig.carContext.onBackPressedDispatcher.onBackPressed()
        rig.idle()
        assertTrue(rig.top is CarRoutePreviewScreen)
        rig.tap("Go")
        val start = rig.sent("startTrip").single()
        // startTrip carries the plan id and revision together with the route chosen above.
        assertEquals(listOf("plan-1", 2, "r2"), listOf(start["planId"], start["planRevision"], start["routeChoiceId"]))
    }

    @Test
    fun guidanceFollowsDartsEventsThroughARerouteToArrivalAndEndsTheTrip() {
        val rig = CarSessionRig().start()
        rig.guideHome()
        assertTrue(rig.top is CarGuidanceScreen)
        // Entering guidance starts the host's navigation exactly once.
        assertEquals(1, rig.navigation.navigationStartedCount)
        assertTrue(rig.shown(), "routing=Head north" in rig.shown())

        val turn = mapOf(
            "instruction" to "Turn left onto Olaya St", "maneuver" to "turnLeft", "maneuverGlyphId" to "TURN_LEFT", "stepIndex" to 1,
            "distanceToManeuverMeters" to 300.0, "remainingRouteMeters" to 9_000.0, "remainingDurationSeconds" to 600.0,
        )
        // Sequence 2 is newer than the trip, so it is applied: the routing text and the step sent
        // to the host both take the new instruction and maneuver icon.
        assertEquals("applied", rig.snapshot(2, 24.72, 46.71, turn)["status"])
        assertTrue(rig.shown(), "routing=Turn left onto Olaya St" in rig.shown())
        val step = rig.navigation.tripsSent.last().steps.first()
        assertEquals("Turn left onto Olaya St", step.cue.toString())
        assertTrue(step.maneuver!!.icon != null)

        // A reroute that fails offline shows the host alert; a cleared one takes it back.
        rig.event(3, "rerouteStatus", mapOf("state" to "started"))
        assertTrue(rig.shown(), "routing=loading" in rig.shown())
        rig.event(4, "rerouteStatus", mapOf("state" to "failed", "code" to "rerouteOffline"))
        assertTrue(rig.alerts.last().title.toString(), rig.alerts.isNotEmpty())
        rig.event(5, "rerouteStatus", mapOf("state" to "cleared"))
        assertEquals(rig.alerts.last().id, rig.dismissedAlerts.last())

        // Arrival: the alert, then the dwell ends the trip with Dart.
        rig.snapshot(6, 24.80, 46.70, turn + mapOf("arrivedAtDestination" to true, "instruction" to "Arrive"))
        assertEquals("Arrived at Home", rig.alerts.last().title.toString())
        rig.carplay["endTrip"] = { args -> CarSessionRig.ok(args, "status" to "ended") }
        // The dwell after arrival ends within the 31 000 ms advanced here. It calls endTrip,
        // returns to browse and ends the host's navigation once.
        rig.idle(31_000)
        assertEquals("trip-1", rig.sent("endTrip").single()["tripSessionId"])
        assertTrue(rig.top is com.velvenix.liveev.car.screens.CarBrowseScreen)
        assertEquals(1, rig.navigation.navigationEndedCount)
    }

    @Test
    fun aHeldStopContinuesAndExitKeepsTheRouteUntilResumeOrEnd() {
        val rig = CarSessionRig().start()
        rig.guideHome()
        // The trip goes through the journal, and that is why ending it later happens on another
        // thread.
        rig.journalTrip()
        val stop = mapOf("id" to "st-9", "name" to "Volt Hub", "lat" to 24.72, "lng" to 46.72)
        rig.carplay["continuePastStop"] = { args ->
            CarSessionRig.ok(args, "activeTrip" to activeTrip(3, extra = mapOf("orderedStops" to listOf(stop), "completedStopIds" to listOf("st-9"))))
        }
        // routeAdopted at sequence 2 with heldArrivalStopId holds the trip at Volt Hub, which
        // raises an alert with a Continue action.
        rig.event(2, "routeAdopted", mapOf("activeTrip" to activeTrip(2, extra = mapOf("orderedStops" to listOf(stop), "heldArrivalStopId" to "st-9"))))

        // The held stop: the host alert, and Continue asks Dart to go on.
        assertTrue(rig.alerts.last().title.toString(), "Volt Hub" in rig.alerts.last().title.toString())
        assertTrue(rig.shown(), "Continue" in rig.shown())
        rig.tapAlert("Continue")
        // Continue sends the held stop's id. The stubbed reply, at sequence 3, marks st-9
        // completed, so Continue goes away.
        assertEquals("st-9", rig.sent("continuePastStop").single()["heldStopId"])
        assertTrue(rig.shown(), "Continue" !in rig.shown())

        // Exit holds the trip keeping the route; Resume takes guidance back.
        rig.tap("Exit")
        // Exit holds the trip with its route kept, and Resume brings back the routing text.
        assertTrue(rig.shown(), "message=Route kept" in rig.shown())
        rig.tap("Resume")
        assertTrue(rig.shown(), "routing=" in rig.shown())
        val intents = rig.sent(NavigationTripGuidanceExecutorChannel.CHANNEL, NavigationTripGuidanceExecutorChannel.INVOKE_METHOD)
        // Both choices go to the guidance executor channel in order, as holdKeepingRoute and then
        // resume.
        assertEquals(listOf("holdKeepingRoute", "resume"), intents.map { it["intent"] })

        // From the kept route, End trip ends it with Dart.
        rig.carplay["endTrip"] = { args -> CarSessionRig.ok(args, "status" to "ended") }
        // A second Exit returns to the kept route, where End trip is offered.
        rig.tap("Exit")
        rig.tap("End trip")
        // The terminal goes through the journal first, on its own thread.
        rig.until { rig.sent("endTrip").isNotEmpty() }
        assertEquals("trip-1", rig.sent("endTrip").single()["tripSessionId"])
        assertTrue(rig.top is com.velvenix.liveev.car.screens.CarBrowseScreen)
    }

    @Test
    fun aReconnectedSessionRecoversTheServicesTripIntoGuidance() {
        val rig = CarSessionRig()
        rig.carplay["recoverActiveTrip"] = { args ->
            CarSessionRig.ok(args, "status" to "guidance", "tripSessionId" to "trip-1", "activeTrip" to activeTrip(5))
        }
        rig.start()

        // A recovery reply of "guidance" with an active trip opens guidance directly and starts
        // the host's navigation once.
        assertTrue(rig.top is CarGuidanceScreen)
        assertTrue(rig.shown(), "routing=Head north" in rig.shown())
        assertEquals(1, rig.navigation.navigationStartedCount)
        // Events go on from the recovered sequence.
        assertEquals("duplicate", rig.snapshot(5, 24.72, 46.71, mapOf("instruction" to "Old"))["status"])
        assertEquals("applied", rig.snapshot(6, 24.72, 46.71, mapOf("instruction" to "Keep right"))["status"])
        assertTrue(rig.shown(), "routing=Keep right" in rig.shown())

        // Dart's engine drops its handshake and comes back without the trip: guidance and the
        // host's navigation end, and the next trip starts navigation again.
        rig.carplay["recoverActiveTrip"] = { args -> CarSessionRig.ok(args, "status" to "none") }
        // An empty tripServiceReady drops the handshake. The next one, with protocol version 1 and
        // the methods, makes a new handshake, whose recovery now says "none".
        rig.fromDart("tripServiceReady", emptyMap<String, Any>())
        rig.fromDart("tripServiceReady", mapOf("protocolVersion" to 1, "methods" to CarSessionRig.TRIP_METHODS))
        assertEquals(1, rig.navigation.navigationEndedCount)
        assertTrue(rig.top is com.velvenix.liveev.car.screens.CarBrowseScreen)
        rig.guideHome()
        // Without the old trip, the next guidance counts a second navigation start.
        assertEquals(2, rig.navigation.navigationStartedCount)
    }
}
