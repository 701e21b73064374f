/*
 * Checks the two camera reducers by stepping them with explicit timestamps.
 * NavGuidanceCameraEntryReducer eases from an overview pose to a guidance pose, and
 * NavOverviewCameraReturnReducer eases back. Arming yields a token. Every step passes that token,
 * a surface generation and a time, and gets back a disposition with a pose. Once a run has
 * completed, further steps report STALE.
 */
package com.velvenix.liveev.navmap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavGuidanceCameraReducersTest {

    /**
     * Builds a pose with only the top padding set, so padding interpolation shows up in one field.
     */
    private fun pose(lat: Double, lng: Double, zoom: Double, pitch: Double, heading: Double, top: Double) =
        NavGuidanceCameraPose(NavGeoPoint(lat, lng), zoom, pitch, heading, NavGuidanceCameraPadding(0.0, top, 0.0, 0.0))

    /**
     * The overview heading of 350 and the guidance heading of 10 are 20 degrees apart through
     * north, and the heading checks rely on this.
     */
    private val overview = pose(52.0, 13.0, 14.0, 0.0, 350.0, 0.0)
    private val guidance = pose(52.01, 13.02, 18.0, 60.0, 10.0, 400.0)

    @Test
    fun entryEasesEveryChannelTogetherAndLandsOnTheTarget() {
        val reducer = NavGuidanceCameraEntryReducer()
        val token = reducer.arm(overview, surfaceGeneration = 1L)!!

        // The first step only starts the run's clock at 1000 ms and returns the start pose
        // unchanged.
        val first = reducer.step(token, 1L, guidance, 1000.0)
        assertEquals(NavGuidanceCameraEntryDisposition.TRANSITIONING, first.disposition)
        assertEquals(overview, first.pose)
        // A quarter of 750 ms eases to 0.15625 on every channel; the heading takes the short way
        // through north.
        val quarter = reducer.step(token, 1L, guidance, 1187.5).pose
        assertEquals(52.0015625, quarter.center.latitude, 1e-9)
        assertEquals(14.625, quarter.zoom, 1e-9)
        assertEquals(9.375, quarter.pitchDegrees, 1e-9)
        assertEquals(353.125, quarter.headingDegrees, 1e-9)
        assertEquals(62.5, quarter.padding.top, 1e-9)

        // At 1750 ms, 750 ms after the start, the run completes exactly on the target.
        val done = reducer.step(token, 1L, guidance, 1750.0)
        assertEquals(NavGuidanceCameraEntryDisposition.COMPLETED, done.disposition)
        assertEquals(guidance, done.pose)
        // A step after completion is STALE, even with the same token and generation.
        assertEquals(NavGuidanceCameraEntryDisposition.STALE, reducer.step(token, 1L, guidance, 1766.0).disposition)
    }

    @Test
    fun takeoverEntryAcceptsOnlyNewerGenerationsFreezesItsTargetAndStaggersChannels() {
        val reducer = NavGuidanceCameraEntryReducer()
        // A takeover at generation 5 arms. Repeating 5 is IDEMPOTENT, the older 4 is REJECTED, and
        // a clear without takeover is IGNORED even at the newer 6.
        val armed = reducer.clearOverviewRoutes(true, 5L, overview, 1L)
        assertEquals(NavGuidanceCameraEntryCommandDisposition.ARMED, armed)
        assertEquals(NavGuidanceCameraEntryCommandDisposition.IDEMPOTENT, reducer.clearOverviewRoutes(true, 5L, overview, 1L))
        assertEquals(NavGuidanceCameraEntryCommandDisposition.REJECTED, reducer.clearOverviewRoutes(true, 4L, overview, 1L))
        assertEquals(NavGuidanceCameraEntryCommandDisposition.IGNORED, reducer.clearOverviewRoutes(false, 6L, overview, 1L))
        // The armed run's token is read from activeToken, because clearOverviewRoutes returns only
        // a disposition.
        val token = reducer.activeToken!!

        // The step at 0 ms starts the 2 s run and fixes its target.
        reducer.step(token, 1L, guidance, 0.0)
        // Halfway through the 2 s cinematic entry the center is 90 % there while pitch has not
        // started; a moved target is ignored.
        val elsewhere = guidance.copy(center = NavGeoPoint(52.05, 13.05))
        // At 1000 ms the run's progress is 0.5. The center's phase spans 0 to 0.62 of the run, and
        // pitch has not begun yet. The moved target passed here has no effect.
        val half = reducer.step(token, 1L, elsewhere, 1000.0).pose
        val centerProgress = navGuidanceEntryPhaseProgress(0.5, 0.0, 0.62)
        assertEquals(52.0 + 0.01 * centerProgress, half.center.latitude, 1e-9)
        assertEquals(0.0, half.pitchDegrees, 1e-9)
        // At 2000 ms the run lands on the target from its first step, not on elsewhere.
        assertEquals(guidance, reducer.step(token, 1L, elsewhere, 2000.0).pose)
    }

    @Test
    fun overviewReturnPlaysTheEntryPhasesBackwards() {
        val reducer = NavOverviewCameraReturnReducer()
        // With 0 as the fourth argument the arm is refused and yields null; with 4 it arms.
        assertNull(reducer.arm(guidance, overview, 3L, 0L, 1L))
        val token = reducer.arm(guidance, overview, 3L, 4L, 1L)
        assertNotNull(token)

        // The first step starts the 2 s return at its from-pose, the guidance camera.
        assertEquals(guidance, reducer.step(token!!, 1L, 0.0).pose)
        // A quarter in, pitch (the last entry phase) has mostly returned while the center (the
        // first entry phase) has not moved.
        val quarter = reducer.step(token, 1L, 500.0).pose!!
        assertEquals(guidance.center.latitude, quarter.center.latitude, 1e-12)
        assertEquals(guidance.center.longitude, quarter.center.longitude, 1e-12)
        assertEquals(60.0 * (1.0 - 0.68359375), quarter.pitchDegrees, 1e-9)
        assertEquals(400.0 * (1.0 - 0.68359375), quarter.padding.top, 1e-9)

        // At 2000 ms the return completes on the overview pose, and any later step is STALE.
        val done = reducer.step(token, 1L, 2000.0)
        assertEquals(NavOverviewCameraReturnDisposition.COMPLETED, done.disposition)
        assertEquals(overview, done.pose)
        assertEquals(NavOverviewCameraReturnDisposition.STALE, reducer.step(token, 1L, 2016.0).disposition)
    }
}
