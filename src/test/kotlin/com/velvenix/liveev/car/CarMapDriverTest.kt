/*
 * Drives CarMapDriver against a MethodChannel on a loopback messenger, with a manual scheduler
 * that moves only when a test advances it, and checks the map calls the driver sends and how it
 * reacts to view events. Each test attaches first; the recording handler acks every call with
 * true. Guidance tests read the camera generation from the takeover clearOverviewRoutes call,
 * because later keyframes, clearKeyframes and resumeFollow are expected to carry that same
 * generation. The tests cover route and puck in guidance, throttled station requests, losing and
 * regaining follow, and keeping and then clearing a route.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarMirrorHub
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * C2/C7: the car map driver against a view played over its loopback messenger. The test's
 * handler on liveev/nav_maplibre/-999 records what the driver sends and acks it; events go back
 * the way the view sends them.
 */
@RunWith(RobolectricTestRunner::class)
class CarMapDriverTest {
    /**
     * Throttles are checked in exact milliseconds; advance(0) runs only work that is already due.
     */
    private val scheduler = ManualCarScheduler()
    /**
     * Serials of station requests; the fake requester records each one and reports it as sent by
     * returning true.
     */
    private val requested = mutableListOf<Int>()
    /**
     * Its serviceGuidanceActive flag shows whether guidance entry and clearRoute reach the hub.
     */
    private val hub = NavCarMirrorHub()
    private val driver = CarMapDriver(
        initialDark = false,
        debuggable = false,
        icons = CarIconUnion(),
        scheduler = scheduler,
        stations = CarStationsRequester { _, _, serial, _ -> requested += serial; true },
        ringPng = { byteArrayOf(1) },
        hub = hub,
    )
    private val loopback = CarLoopbackMessenger()
    /**
     * The view's end of the driver's channel: its handler sees every driver call, and invokeMethod
     * on it plays an event as the view would.
     */
    private val view = MethodChannel(loopback, CarMapDriver.CHANNEL)
    private val calls = mutableListOf<Pair<String, Map<*, *>?>>()
    /**
     * Three lat/lng pairs: the destination assertion expects the last point 30.02, and the fit
     * assertions expect minLat 30.00 and maxLng 31.02.
     */
    private val route = doubleArrayOf(30.00, 31.00, 30.01, 31.01, 30.02, 31.02)

    private fun attach() {
        // The handler is set before attach so that calls made during attach are recorded too.
        view.setMethodCallHandler { call, result ->
            calls += call.method to call.arguments as? Map<*, *>
            result.success(true)
        }
        driver.onSurfaceSize(800, 480, 1f)
        driver.attach(loopback, mapRoot = null, connectHub = false)
        scheduler.advance(0)
    }

    private fun viewEvent(method: String, args: Map<String, Any?>) {
        view.invokeMethod(method, args)
        scheduler.advance(0)
    }

    /**
     * Arguments of each recorded call to that method, oldest first; a call whose arguments are not
     * a map shows as null.
     */
    private fun sent(method: String) = calls.filter { it.first == method }.map { it.second }

    private fun pose(lat: Double, lng: Double, atMs: Long) =
        CarServicePose(lat, lng, 90.0, 12.0, 5.0, atMs, emptyMap<String, Any?>())

    /**
     * The !! fails the test if no clearOverviewRoutes marked guidanceTakeover was sent.
     */
    private fun takeoverGeneration() =
        sent("clearOverviewRoutes").last { it?.get("guidanceTakeover") == true }!!["cameraGeneration"]

    @Test
    fun enteringGuidanceDrawsTheRouteAndThePuckFollowsTheServicePose() {
        attach()
        driver.enterGuidance(route, doubleArrayOf(0.0, 2.0, 1.0))
        assertTrue(driver.guidanceActive)
        assertEquals("nav", sent("setSurfaceMode").last()!!["role"])
        assertEquals(true, sent("setNavCartography").last()!!["enabled"])
        val generation = takeoverGeneration()
        assertArrayEquals(route, sent("setRoute").last()!!["coordinates"] as DoubleArray, 0.0)
        assertEquals(30.02, sent("setDestination").last()!!["lat"])
        // The puck is drawn from keyframes now, not from the user marker row.
        assertFalse((sent("setMarkers").last()!!["markers"] as List<*>).any { (it as Map<*, *>)["id"] == "user" })

        driver.applyServicePose(pose(30.005, 31.005, 1_000), null, null)
        // The first pose after the takeover goes as a primed pair.
        val first = sent("keyframe")
        assertEquals(2, first.size)
        assertEquals(30.005, first[0]!!["lat"])
        assertEquals(generation, first[0]!!["cameraGeneration"])
        driver.applyServicePose(pose(30.01, 31.01, 2_000), null, null)
        // The next pose adds exactly one keyframe, at the new position and with the same epochSeq
        // as the primed pair.
        val next = sent("keyframe").drop(2).single()!!
        assertEquals(30.01, next["lat"])
        assertEquals(31.01, next["lng"])
        assertEquals(first[0]!!["epochSeq"], next["epochSeq"])
    }

    @Test
    fun guidanceStationRequestsAreGatedAndThrottled() {
        attach()
        driver.enterGuidance(route, null)
        requested.clear()
        driver.applyServicePose(pose(30.0, 31.0, 0), null, null)
        assertEquals(1, requested.size)
        // Each request is answered with its own serial before the next pose, so the gating checked
        // next rests on time.
        driver.onMarkersReady(mapOf("markers" to emptyList<Any>(), "stationFeed" to mapOf("requestSerial" to requested[0])))
        scheduler.advance(500)
        // Far away, but within two seconds of the last guidance request.
        driver.applyServicePose(pose(30.5, 31.5, 500), null, null)
        assertEquals(1, requested.size)
        // By now 2,500 ms have passed since the first request, so the far pose is allowed a second
        // one.
        scheduler.advance(2_000)
        driver.applyServicePose(pose(30.6, 31.6, 2_500), null, null)
        assertEquals(2, requested.size)
        driver.onMarkersReady(mapOf("markers" to emptyList<Any>(), "stationFeed" to mapOf("requestSerial" to requested[1])))

        // Once the user pans the guidance camera away, poses ask for nothing.
        viewEvent("followStateChanged", mapOf("suspended" to true, "cameraGeneration" to takeoverGeneration()))
        scheduler.advance(5_000)
        // Even 5,000 ms later and far away, a suspended follow sends no request.
        driver.applyServicePose(pose(31.5, 32.5, 8_000), null, null)
        assertEquals(2, requested.size)
    }

    @Test
    fun followIsLostOnAGestureAndRegainedOnRecenter() {
        attach()
        driver.onFix(CarFix(30.0, 31.0, 8.0, 45.0, 0))
        assertTrue(driver.following)
        // A 40-pixel horizontal scroll is enough to drop follow and enter exploring.
        driver.scroll(40f, 0f)
        assertFalse(driver.following)
        assertTrue(driver.exploring)
        calls.clear()
        driver.resumeFollow()
        assertTrue(driver.following)
        // In browse, resuming moves the camera itself with a single moveCamera.
        assertEquals(1, sent("moveCamera").size)

        // In guidance the view reports the suspension, and recenter asks it to follow again.
        driver.enterGuidance(route, null)
        val generation = takeoverGeneration()
        viewEvent("followStateChanged", mapOf("suspended" to true, "cameraGeneration" to generation))
        assertTrue(driver.exploring)
        driver.resumeFollow()
        // In guidance, resuming goes to the view as one resumeFollow call that carries the
        // takeover generation.
        assertEquals(generation, sent("resumeFollow").single()!!["cameraGeneration"])
        assertFalse(driver.exploring)
    }

    @Test
    fun theRouteIsKeptThenCleared() {
        attach()
        driver.onFix(CarFix(30.0, 31.0, 8.0, 45.0, 0))
        driver.enterGuidance(route, null)
        val generation = takeoverGeneration()
        assertTrue(hub.serviceGuidanceActive)
        calls.clear()

        // Leaves guidance but keeps the route: keyframes of the takeover generation are cleared
        // and the surface goes back to browse.
        driver.holdGuidanceKeepRoute()
        assertFalse(driver.guidanceActive)
        assertEquals(generation, sent("clearKeyframes").single()!!["cameraGeneration"])
        assertEquals("browse", sent("setSurfaceMode").last()!!["role"])
        // The route stays on the map and the camera fits it, flat.
        assertTrue(sent("setRoute").isEmpty())
        val fit = sent("fitBounds").single()!!
        assertEquals(30.0, fit["minLat"])
        assertEquals(31.02, fit["maxLng"])
        // Once guidance is held, poses produce no keyframes.
        driver.applyServicePose(pose(30.01, 31.01, 1_000), null, null)
        assertTrue(sent("keyframe").isEmpty())
        calls.clear()

        // Clearing sends an empty route and one clearDestination, and the hub's guidance flag goes
        // false.
        driver.clearRoute()
        assertEquals(0, (sent("setRoute").single()!!["coordinates"] as DoubleArray).size)
        assertEquals(1, sent("clearDestination").size)
        assertFalse(hub.serviceGuidanceActive)
        // Back to browse: a levelled, north-up exit, then the follow camera takes the car again.
        assertTrue(driver.following)
        // The first moveCamera exits at bearing 0; the last follows the car at 45, the bearing
        // given to onFix.
        assertEquals(0.0, sent("moveCamera").first()!!["bearing"])
        assertEquals(45.0, sent("moveCamera").last()!!["bearing"])
    }
}
