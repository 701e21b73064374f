package com.velvenix.liveev.navmap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavMotionEngineTest {

    private val lat0 = 52.0
    private val lng0 = 13.0

    /** A keyframe on a route due north from (lat0, lng0), with the camera [cameraBack] m behind. */
    private fun keyframe(atMs: Double, northMeters: Double, speed: Double, cameraBack: Double = 0.0) =
        NavKeyframe(
            routeEpoch = 0, atMs = atMs,
            lat = lat0 + northMeters / 111_320.0, lng = lng0, bearing = 0.0,
            bearingOwnsPhysicalOverride = false, alongMeters = northMeters,
            rawLat = lat0 + northMeters / 111_320.0, rawLng = lng0, rawAtMs = atMs,
            speedMetersPerSecond = speed, accuracyMeters = 5.0,
            camLat = lat0 + (northMeters - cameraBack) / 111_320.0, camLng = lng0,
            camZoom = 17.0, camPitch = 45.0, camBearing = 0.0,
        )

    private fun north(point: NavGeoPoint) = (point.latitude - lat0) * 111_320.0

    /** Plays [stream] into the engine as it arrives and steps 16 ms frames until [untilMs]. */
    private fun play(
        engine: NavMotionEngine,
        stream: List<NavKeyframe>,
        arrivalMs: (NavKeyframe) -> Double,
        untilMs: Double,
        onFrame: (wallMs: Double, output: NavFrameOutput, newest: NavKeyframe) -> Unit,
    ) {
        var next = 0
        var wallMs = 0.0
        while (wallMs < untilMs) {
            wallMs += 16.0
            while (next < stream.size && wallMs >= arrivalMs(stream[next])) {
                engine.ingestKeyframe(stream[next], wallMs, followSuspended = false)
                next++
            }
            val output = engine.step(wallMs, false, false, 0.0) ?: continue
            onFrame(wallMs, output, stream[next - 1])
        }
    }

    @Test
    fun steppedFramesMoveThePuckAlongTheRouteWithTheCameraTrailing() {
        val engine = NavMotionEngine()
        // 10 m/s for 3 s, one keyframe every 100 ms, each arriving 10 ms after its time.
        val stream = (0..30).map { keyframe(it * 100.0, it * 1.0, 10.0, cameraBack = 20.0) }
        var previousNorth = Double.NEGATIVE_INFINITY
        var frames = 0
        play(engine, stream, { it.atMs + 10.0 }, 3000.0) { wallMs, output, newest ->
            // The first second lets the render clock settle behind the stream.
            if (wallMs < 1000.0) return@play
            val puck = north(output.vehicleCoordinate)
            val clockMs = engine.motionSnapshot().renderClockMs
            assertEquals(lng0, output.vehicleCoordinate.longitude, 1e-12)
            // The puck sits where the route is at the render clock, behind the newest keyframe.
            assertEquals(clockMs / 100.0, puck, 0.01)
            assertTrue(puck < newest.alongMeters)
            assertTrue(puck > previousNorth)
            // The camera follows 20 m behind, looking along the route.
            assertEquals(puck - 20.0, north(output.cameraCenterCoordinate), 0.01)
            assertEquals(0.0, output.cameraHeadingDegrees, 1e-6)
            assertEquals(17.0, output.zoom, 1e-9)
            assertEquals(45.0, output.pitchDegrees, 1e-9)
            assertTrue(output.followCamera)
            previousNorth = puck
            frames++
        }
        assertTrue(frames > 100)
        assertNull(engine.motionSnapshot().activeBridge)
    }

    @Test
    fun aLateKeyframeIsBridgedWithoutAJump() {
        val engine = NavMotionEngine()
        // 10 m/s up to 1 s, then the car slows to 5 m/s; the keyframes for 1.1–1.5 s arrive
        // together at 1.5 s, after the render clock has extrapolated past the 1 s keyframe.
        val stream = (0..10).map { keyframe(it * 100.0, it * 1.0, 10.0) } +
            (11..50).map { keyframe(it * 100.0, 10.0 + (it - 10) * 0.5, 5.0) }
        val late = { frame: NavKeyframe -> frame.atMs in 1050.0..1500.0 }
        var previousNorth: Double? = null
        var bridged = false
        play(engine, stream, { if (late(it)) 1500.0 else it.atMs + 10.0 }, 4500.0) { wallMs, output, _ ->
            val puck = north(output.vehicleCoordinate)
            val snapshot = engine.motionSnapshot()
            if (wallMs in 1000.0..1500.0) assertNull(snapshot.activeBridge)
            if (snapshot.activeBridge?.trigger == NavContinuityBridgeTrigger.LATE_KEYFRAME) bridged = true
            // Never backwards, never more than a normal 16 ms step at 10 m/s.
            previousNorth?.let { assertTrue("step ${puck - it} at $wallMs", puck - it in -0.01..0.2) }
            previousNorth = puck
        }
        assertTrue(bridged)
        // The bridge has settled and the puck is back on the slower track.
        val snapshot = engine.motionSnapshot()
        assertNull(snapshot.activeBridge)
        assertEquals(10.0 + (snapshot.renderClockMs - 1000.0) / 200.0, previousNorth!!, 0.01)
    }
}
