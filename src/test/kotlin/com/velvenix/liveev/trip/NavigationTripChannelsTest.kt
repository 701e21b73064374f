/*
 * Checks three channels that act for the rig's NavigationTripAuthority, which TripRig activates on
 * its journal. Each test starts trip-1 by opening a writer and committing, then drives its channel
 * from Dart and reads back the calls the native side sent to Dart with callsOn. The latch reports
 * the end of a trip. The terminal executor and the guidance executor carry out the authority's
 * commands by calling the executor that Dart registered and then report its result.
 */
package com.velvenix.liveev.trip

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The latch, terminal-executor and guidance-executor channels on a UI engine, as LiveEvTripHost registers them. */
@RunWith(RobolectricTestRunner::class)
class NavigationTripChannelsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun theLatchReachesDartWhenTheTripEnds() {
        val rig = TripRig(context)
        val latch = NavigationTripLatchChannel(AndroidTripMainThread)
        // observe is called before register, so the latch already tracks the authority when Dart
        // can first ask for it.
        latch.observe(rig.authority)
        latch.register(rig.messenger, TripEngineRole.UI.wire)
        val writer = rig.startTrip()

        val end = mapOf("version" to 1, "writerToken" to writer.first, "generation" to writer.second, "operationId" to "op-end")
        rig.call("endWriter", end).getOrThrow()

        val pushes = rig.dart.callsOn(NavigationTripLatchChannel.CHANNEL).map { it.arguments as Map<*, *> }
        // The first push, sent while the trip is still active, is unlatched; the last push follows
        // endWriter.
        assertEquals(false, pushes.first()["latched"])
        val latched = pushes.last()
        assertEquals(true, latched["latched"])
        assertEquals("trip-1", latched["tripId"])
        assertEquals("tombstoned", latched["phase"])
        // Asking for the current latch returns the same map as the last push.
        assertEquals(latched, rig.dart.invokeMethod(NavigationTripLatchChannel.CHANNEL, "requestCurrentLatch"))
    }

    @Test
    fun aTerminalRunsThroughTheExecutorDartRegistered() {
        val rig = TripRig(context)
        val executors = NavigationTripTerminalExecutorChannel(AndroidTripMainThread)
        executors.register(rig.messenger, rig.token, rig.authority)
        rig.startTrip()
        // Dart's handler answers true, so the native call into Dart succeeds and can count as
        // executed.
        rig.dart.setMethodHandler(NavigationTripTerminalExecutorChannel.CHANNEL) { true }

        // Registration is keyed by trip id and runtime generation.
        val registration = rig.dart.invokeMethod(
            NavigationTripTerminalExecutorChannel.CHANNEL, "registerTerminalExecutor",
            mapOf("tripId" to "trip-1", "runtimeGeneration" to 1),
        ) as Map<*, *>
        assertEquals(true, registration["registered"])
        var outcome: NavigationTripExecutorTerminalOutcome? = null
        // The outcome arrives through the callback once Dart's executor has answered.
        rig.authority.submitTerminalThroughRegisteredExecutor("trip-1", NavigationTripTerminalReason.PHONE_EXIT) { outcome = it }

        val invoked = rig.dart.callsOn(NavigationTripTerminalExecutorChannel.CHANNEL).single()
        assertEquals(NavigationTripTerminalExecutorChannel.INVOKE_METHOD, invoked.method)
        // PHONE_EXIT goes over the wire as "phoneExit".
        assertEquals("phoneExit", (invoked.arguments as Map<*, *>)["reason"])
        // The outcome names the same commandId that was sent to Dart.
        assertEquals(NavigationTripExecutorTerminalOutcome.Executed((invoked.arguments as Map<*, *>)["commandId"] as String), outcome)
        // The phase is ENDING, not tombstoned, because no endWriter has committed the end yet.
        assertEquals(NavigationTripTerminalPhase.ENDING, rig.authority.terminalLatch?.phase)
        // The end attempt is marked on the durable head.
        val head = File(context.filesDir, "active_trip_journal/${ActiveTripJournalNativeKey.HEAD}").readBytes()
        // The end attempt is recorded on the head file as well as in memory.
        assertTrue(ActiveTripJournalHead.parse(head)!!.endAttempted)
    }

    @Test
    fun guidanceHoldsAndResumesThroughTheExecutorDartRegistered() {
        val rig = TripRig(context)
        val guidance = NavigationTripGuidanceExecutorChannel(AndroidTripMainThread)
        guidance.register(rig.messenger, rig.token, rig.authority)
        rig.startTrip()
        val channel = NavigationTripGuidanceExecutorChannel.CHANNEL
        rig.dart.setMethodHandler(channel) { true }
        // Most guidance calls take just the trip id.
        fun call(method: String, args: Any? = mapOf("tripId" to "trip-1")) = rig.dart.invokeMethod(channel, method, args) as Map<*, *>

        val registered = call("registerGuidanceExecutor", mapOf("tripId" to "trip-1", "runtimeGeneration" to 1))
        assertEquals(true, registered["registered"])
        assertEquals("guidance", registered["phase"])
        val held = call("holdGuidanceKeepingRoute")
        assertEquals("held", held["result"])
        // "executorRan" shows that the hold went through Dart's registered executor.
        assertEquals("executorRan", held["actuation"])
        assertEquals("routeKept", call("guidancePhase", null)["phase"])
        assertEquals("resumed", call("resumeGuidance")["result"])

        val sent = rig.dart.callsOn(channel)
        val intents = sent.filter { it.method == NavigationTripGuidanceExecutorChannel.INVOKE_METHOD }
            .map { (it.arguments as Map<*, *>)["intent"] }
        assertEquals(listOf("holdKeepingRoute", "resume"), intents)
        val phases = sent.filter { it.method == NavigationTripGuidanceExecutorChannel.PHASE_CHANGED_METHOD }
            .map { (it.arguments as Map<*, *>)["phase"] }
        // takeLast(2) skips any phase pushes sent before the hold and checks only the hold and the
        // resume.
        assertEquals(listOf("routeKept", "guidance"), phases.takeLast(2))
    }
}
