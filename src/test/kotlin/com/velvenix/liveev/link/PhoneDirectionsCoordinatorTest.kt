/*
 * Drives PhoneDirectionsCoordinator through its method channel under Robolectric. The first test
 * uses the shared coordinator through MainActivity's engine, and the others bind a fresh
 * coordinator to a standalone engine with bindUI. The coordinator's pushes are read back from the
 * calls the Dart side recorded on CHANNEL. Dart's own requests go through invokeMethod on that
 * same side. The timeout and the queued off-thread call are checked by moving Robolectric's main
 * looper with idleFor and idle.
 */
package com.velvenix.liveev.link

import android.content.Context
import android.os.Looper
import com.velvenix.liveev.MainActivity
import com.velvenix.liveev.link.PhoneDirectionsCoordinator.Companion.CHANNEL
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * `liveev/carplay_phone_directions`: job P13 from MainActivity, then the coordinator's rules on a UI
 * engine registered as LiveEvTripHost registers it.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneDirectionsCoordinatorTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * This is the smallest route map the tests send: one maneuver and two points, carried under
     * selectedDirectionsRoute by both phone and service guidance.
     */
    private fun route() = mapOf(
        "maneuvers" to listOf(mapOf("instruction" to "Turn left")),
        "points" to listOf(mapOf("lat" to 24.7, "lng" to 46.6), mapOf("lat" to 24.8, "lng" to 46.7)),
    )

    /**
     * The defaults fix the trip and the fingerprint, so two payloads differ only in stepIndex,
     * which is the case where the route is left out of the second push.
     */
    private fun phonePayload(tripId: String = "trip-1", stepIndex: Int = 0) = mapOf(
        "tripId" to tripId, "routeFingerprint" to "fp", "selectedDirectionsRoute" to route(), "stepIndex" to stepIndex,
    )

    /** A UI engine whose Dart side answers with [dart], registered on [coordinator]. */
    private fun bindUI(
        coordinator: PhoneDirectionsCoordinator = PhoneDirectionsCoordinator(),
        dart: MethodChannel.MethodCallHandler = MethodChannel.MethodCallHandler { _, result -> result.success(true) },
    ): Pair<FlutterEngine, DartSide> {
        // Each call makes its own engine, so the calls recorded on its Dart side come from this
        // coordinator alone.
        val engine = FlutterEngine(context)
        // The Dart handler is installed before registering, so the engine answers whatever the
        // coordinator sends from registration on. The default handler answers every call with
        // true.
        engine.dartExecutor.dart.setMethodCallHandler(CHANNEL, dart)
        coordinator.registerUI(engine.dartExecutor.binaryMessenger)
        // The engine is returned as well, for tests that must unregister it later.
        return engine to engine.dartExecutor.dart
    }

    /**
     * Collects the arguments of each call the coordinator made on CHANNEL with this method, as
     * nullable maps. The tests read last() or single() of the list.
     */
    private fun DartSide.sent(method: String) =
        callsOn(CHANNEL).filter { it.method == method }.map { it.arguments as Map<*, *>? }

    @Test
    fun dartAndTheCarTalkThroughThePhoneDirectionsChannel() {
        // MainActivity's engine, which LiveEvTripHost registers on the shared coordinator.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dart
        // Building the activity with setup() registers its engine on the shared coordinator, so
        // this test never calls registerUI.
        dart.setMethodCallHandler(CHANNEL) { _, result -> result.success(true) }
        val coordinator = PhoneDirectionsCoordinator.shared
        val record = PhonePlanRecord.shared
        fun call(method: String, args: Any? = null) = dart.invokeMethod(CHANNEL, method, args)

        // The car's guidance reaches Dart, and Dart's end and add-stop requests reach the car.
        var ended = false
        // Connection id 1 matches the id given to the end-guidance handler and the service
        // guidance below. The car is connected first, so the guidance is presented rather than
        // reported as none.
        coordinator.setCarConnection(true, 1)
        coordinator.setServiceEndGuidanceRequestHandler(1) { completion -> ended = true; completion(true) }
        coordinator.serviceAddChargingStopRequestHandler = { stationId, _, completion -> completion(true, "added:$stationId") }
        // Service guidance for trip-1 at step 0 makes the coordinator push STATE_CHANGED with
        // sourceOwner set to service.
        coordinator.setServiceGuidance(1, "trip-1", 1, mapOf("routeFingerprint" to "fp", "selectedDirectionsRoute" to route()), mapOf("stepIndex" to 0))
        val state = dart.sent(PhoneDirectionsCoordinator.STATE_CHANGED).last()!!
        assertEquals("steps", state["phonePresentation"])
        assertEquals("service", state["sourceOwner"])
        assertEquals(true, state["terminalAddressable"])
        // A pull through requestCurrentState reports the same trip as the push.
        assertEquals("trip-1", (call("requestCurrentState") as Map<*, *>)["tripId"])
        // Dart gets back the Boolean the end-guidance handler passes to its completion, here true.
        assertEquals(true, call("requestEndGuidance"))
        assertTrue(ended)
        // The add-stop reply wraps the handler's completion as accepted and code. Here the code
        // echoes the station id s1.
        assertEquals(mapOf("accepted" to true, "code" to "added:s1"), call("requestAddChargingStop", mapOf("stationId" to "s1", "tripId" to "trip-1")))
        assertEquals(true, call("reportTerminalAffordance", mapOf("event" to "tap")))

        // The phone's plan and the car's preview offer.
        val planId = call("declarePhonePlan", mapOf("lat" to 24.8, "lng" to 46.7, "label" to "Home"))
        // declarePhonePlan answers with the id of the declaration it stores on the shared
        // PhonePlanRecord, and withdrawing clears that declaration.
        assertEquals(record.declaration?.id, planId)
        assertEquals(true, call("withdrawPhonePlan"))
        assertNull(record.declaration)
        var dismissed = false
        // The probe and the two callbacks supply the record's answers to Dart's live, go and
        // dismiss requests below.
        record.carPlanPreviewLiveProbe = { true }
        record.onPhoneRequestedCarPlanGo = { true }
        record.onPhoneDismissedCarPlan = { dismissed = true }
        // Setting an offer pushes CAR_PLAN_PREVIEW_OFFER_CHANGED exactly once. Its token comes
        // back through the pull and later names the offer in requestDismissPhonePlan.
        record.setCarPlanPreviewOffer(mapOf(PhonePlanRecord.OFFER_TOKEN_KEY to "p1|1|r1", "route" to null))
        assertEquals(1, dart.sent(PhoneDirectionsCoordinator.CAR_PLAN_PREVIEW_OFFER_CHANGED).size)
        assertEquals("p1|1|r1", (call("requestCarPlanPreviewOffer") as Map<*, *>)[PhonePlanRecord.OFFER_TOKEN_KEY])
        assertEquals(true, call("requestCarPlanPreviewLive"))
        assertEquals(true, call("requestCarPlanGo"))
        assertEquals(true, call("dismissCarPlan"))
        assertTrue(dismissed)

        // The car's requests into Dart.
        coordinator.requestDismissPhonePlan("p1|1|r1", "fp", "place-1", "Home", null, 24.8, 46.7)
        // The car's dismiss request reaches Dart with the offer token as offerIdentity.
        assertEquals("p1|1|r1", dart.sent(PhoneDirectionsCoordinator.REQUEST_DISMISS_PHONE_PLAN).single()!!["offerIdentity"])
        var prepared: Boolean? = null
        // The Dart handler answers true at once, so prepared is already set when the call returns.
        coordinator.prepareDirectCarPlayStart("start-1", "place-1", "Home", null, 24.8, 46.7) { prepared = it }
        assertEquals(true, prepared)
        assertEquals("place-1", dart.sent(PhoneDirectionsCoordinator.PREPARE_DIRECT_START).single()!!["destinationPlaceId"])
        // Resolving the same request id forwards only requestId and committed to Dart.
        coordinator.resolveDirectCarPlayStart("start-1", true)
        assertEquals(
            mapOf("requestId" to "start-1", "committed" to true),
            dart.sent(PhoneDirectionsCoordinator.RESOLVE_DIRECT_START).single(),
        )
    }

    @Test
    fun phoneGuidanceShowsOnlyWithACarAttachedAndItsRouteIsSentOncePerTrip() {
        // A fresh coordinator keeps this test's connection and trip state apart from the shared
        // one.
        val coordinator = PhoneDirectionsCoordinator()
        val dart = bindUI(coordinator).second
        fun state() = dart.sent(PhoneDirectionsCoordinator.STATE_CHANGED).last()!!

        // With no car connected, the payload is held, but the push shows no presentation.
        coordinator.setPhoneGuidance(phonePayload())
        assertEquals("none", state()["phonePresentation"])
        // Connecting pushes the held phone guidance again, this time with its full route.
        coordinator.setCarConnection(true, 1)
        val first = state()
        assertEquals("steps", first["phonePresentation"])
        assertEquals("phone", first["sourceOwner"])
        assertNotNull(first["selectedDirectionsRoute"])
        // The next step of the same trip and route leaves the route map out of the push, but a
        // pull still carries it.
        coordinator.setPhoneGuidance(phonePayload(stepIndex = 1))
        // Same tripId and fingerprint with a new step: the push drops the route but keeps the same
        // generation.
        val next = state()
        assertFalse(next.containsKey("selectedDirectionsRoute"))
        assertEquals(first["generation"], next["generation"])
        // The pull returns the full state, route included, even when the last push left the route
        // out.
        val pulled = dart.invokeMethod(CHANNEL, "requestCurrentState") as Map<*, *>
        assertNotNull(pulled["selectedDirectionsRoute"])
        // A payload that fails to decode keeps its trip on screen as unavailable.
        coordinator.setPhoneGuidance(mapOf("tripId" to "trip-2", "routeFingerprint" to "fp"))
        // The payload lacks the route and the step, so it fails to decode. Its trip id still
        // shows, with projectionAvailable set to false.
        assertEquals("trip-2", state()["tripId"])
        assertEquals(false, state()["projectionAvailable"])
        // Disconnecting car 1 takes the presentation back to none.
        coordinator.setCarConnection(false, 1)
        assertEquals("none", state()["phonePresentation"])
    }

    @Test
    fun aDirectStartThatDartDoesNotAnswerIsRefusedAfterTheTimeout() {
        // Holds the Result of the prepare call that goes unanswered, so the test can answer it
        // after the deadline.
        var late: MethodChannel.Result? = null
        val coordinator = PhoneDirectionsCoordinator()
        // Only PREPARE_DIRECT_START is left pending; every other call still gets true.
        val dart = bindUI(coordinator) { call, result ->
            if (call.method == PhoneDirectionsCoordinator.PREPARE_DIRECT_START) late = result else result.success(true)
        }.second
        coordinator.setCarConnection(true, 1)
        var prepared: Boolean? = null
        coordinator.prepareDirectCarPlayStart("start-1", "place-1", "Home", null, 24.8, 46.7) { prepared = it }

        // One millisecond short of PREPARE_REPLY_TIMEOUT_MS the completion has not fired. The next
        // millisecond fires it with false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneDirectionsCoordinator.PREPARE_REPLY_TIMEOUT_MS - 1))
        assertNull(prepared)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(false, prepared)
        // A reply after the timeout changes nothing, and the refused start can't be resolved.
        late!!.success(true)
        assertEquals(false, prepared)
        // The late success neither calls the completion again nor turns it to true. A start
        // refused by the timeout is also forgotten, so resolving it sends nothing to Dart.
        coordinator.resolveDirectCarPlayStart("start-1", true)
        assertTrue(dart.sent(PhoneDirectionsCoordinator.RESOLVE_DIRECT_START).isEmpty())
    }

    @Test
    fun aCallQueuedByAnEngineThatLeftIsAnsweredUiEngineRetired() {
        val coordinator = PhoneDirectionsCoordinator()
        // The engine is kept so it can be unregistered while a call is pending.
        val (engine, dart) = bindUI(coordinator)
        // A call from off the main thread waits for it; the engine leaves first.
        var reply: DartSide.Reply? = null
        // The call is made from a worker thread, so it waits on the main looper. The engine is
        // unregistered before idle() lets the queued call run.
        thread { reply = dart.call(CHANNEL, "requestCurrentState") }.join()
        coordinator.unregisterUI(engine.dartExecutor.binaryMessenger)
        shadowOf(Looper.getMainLooper()).idle()

        // When the queued call runs after its engine has left, it gets the ui_engine_retired error
        // instead of the state.
        assertEquals("ui_engine_retired", reply!!.exception?.code)
    }
}
