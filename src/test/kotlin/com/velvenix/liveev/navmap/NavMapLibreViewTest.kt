/*
 * Drives a real NavMapLibreView inside a FlutterEngine under Robolectric. createView builds view 7
 * through the platform views registry. The test then sends Dart calls on the view's channel and
 * checks the events the view sends back, the MapLibre style sources and layers, and the camera.
 * Choreographer frames are paused, so time moves only through frames(). Keyframe guidance, fits
 * and eases therefore advance in 16 ms steps the test controls. JUnit creates a new test instance
 * per test, so each test gets its own engine, which tearDown destroys.
 */
package com.velvenix.liveev.navmap

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class NavMapLibreViewTest {

    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val dart: DartSide get() = engine.dartExecutor.dart
    /**
     * The channel name carries the view id 7 that createView uses.
     */
    private val channel = "liveev/nav_maplibre/7"

    /**
     * Frames are paused in init, before any test body runs, so a view created later gets no frames
     * until frames() idles the looper.
     */
    init {
        // Frames come when the test moves the clock on, not on their own.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() = engine.destroy()

    /** Creates view 7 the way MainActivity registers the factory, laid out at 1080×1920. */
    private fun createView(mode: String): Pair<NavMapLibreView, MapLibreMap> {
        engine.platformViewsController.registry.registerViewFactory(
            "liveev/nav_maplibre_view",
            NavMapLibreViewFactory(engine.dartExecutor.binaryMessenger, { null }),
        )
        // Dart answers the view's events; the answer is the arrow-centre ack.
        dart.setMethodHandler(channel) { true }
        // The creation args give the mode, the light style through the bundled sentinel, a start
        // camera at 52, 13 with zoom 12, and a zoom window of 5 to 19.
        val view = engine.platformViewsController.createView(
            "liveev/nav_maplibre_view",
            7,
            mapOf(
                "mode" to mode, "dark" to false, "styleUrl" to NavMapLibreStyleAssets.sentinel(false),
                "lat" to 52.0, "lng" to 13.0, "zoom" to 12.0, "minZoom" to 5.0, "maxZoom" to 19.0,
            ),
        ) as NavMapLibreView
        // Measuring and laying out at 1080×1920 gives the map a real size for fits and screen
        // positions.
        view.view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.view.layout(0, 0, 1080, 1920)
        // The MapView is the view's first child. Its map is returned so tests can check it
        // directly and call its listeners.
        return view to ((view.view as ViewGroup).getChildAt(0) as MapView).map
    }

    private fun call(method: String, args: Any? = null): Any? = dart.invokeMethod(channel, method, args)

    /**
     * Events sent without a map argument become empty maps, so they still count.
     */
    private fun events(method: String): List<Map<*, *>> =
        dart.callsOn(channel).filter { it.method == method }.map { it.arguments as? Map<*, *> ?: emptyMap<Any, Any>() }

    /** Runs [ms] of display frames, 16 ms apart. */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun geoJson(map: MapLibreMap, source: String): String =
        map.style!!.getSourceAs<GeoJsonSource>(source)!!.geoJson!!

    /**
     * Encodes an 8×8 ARGB bitmap as PNG bytes for the marker icon.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Guidance northward from 52.0, 13.0: a keyframe every 500 ms, 5 m/s along the route. */
    private fun keyframe(i: Int, generation: Long = 3L) {
        // 0.0000225° of latitude is about 2.5 m, the distance covered in 500 ms at 5 m/s, matching
        // alongMeters.
        val lat = 52.0 + i * 0.0000225
        call(
            "keyframe",
            mapOf(
                "cameraGeneration" to generation, "atMs" to 1_000.0 + i * 500.0, "lat" to lat, "lng" to 13.0,
                "bearing" to 0.0, "alongMeters" to i * 2.5, "speedMetersPerSecond" to 5.0,
                "camLat" to lat, "camLng" to 13.0, "camZoom" to 17.0, "camPitch" to 45.0, "camBearing" to 0.0,
                "epochSeq" to 1, "motionEpoch" to 1,
            ),
        )
        // frames(500) runs 31 frames of 16 ms, 496 ms in all, because the count is ms / 16 rounded
        // down.
        frames(500)
    }

    private fun startGuidance(map: MapLibreMap) {
        // A takeover at camera generation 3 and eight keyframes covering about 4 s bring the
        // camera to the keyframes' 45° pitch.
        call("setRoute", mapOf("coordinates" to doubleArrayOf(52.0, 13.0, 52.01, 13.0)))
        assertEquals(true, call("clearOverviewRoutes", mapOf("guidanceTakeover" to true, "cameraGeneration" to 3L)))
        repeat(8) { keyframe(it) }
        assertEquals(45.0, map.cameraPosition.tilt, 0.5)
    }

    @Test
    fun dartDrivesTheMapFromCreationThroughMarkersRouteAndKeyframes() {
        val (_, map) = createView("nav")
        // Creation params: the bundled style, the camera and the zoom window.
        assertEquals("asset://flutter_assets/assets/map_styles/liveev_browse_style.json", map.style!!.uri)
        assertEquals(12.0, map.cameraPosition.zoom, 0.0)
        assertEquals(19.0, map.maxZoomLevel, 0.0)
        // The view reports styleLoaded once, when its style has loaded.
        assertEquals(1, events("styleLoaded").size)

        val icon = png()
        assertEquals(
            true,
            call(
                "setMarkers",
                mapOf(
                    "markers" to listOf(mapOf("id" to "st-1", "lat" to 52.005, "lng" to 13.001, "icon" to "pin")),
                    "icons" to mapOf("pin" to icon),
                ),
            ),
        )
        // The icon bytes are added to the style under their key. The marker lands in
        // browse-markers-src with its id as mid.
        assertTrue(map.style!!.getImage("pin") != null)
        assertTrue(geoJson(map, "browse-markers-src").contains("\"mid\":\"st-1\""))
        // A click at the marker's position is consumed and reported to Dart as markerTapped with
        // the marker's id.
        assertTrue(map.onMapClickListeners.single().onMapClick(LatLng(52.005, 13.001)))
        assertEquals(listOf(mapOf("id" to "st-1")), events("markerTapped"))

        // This route has three points and one congestion span. The check below reads the
        // nav-route-line gradient as a string.
        call(
            "setRoute",
            mapOf(
                "coordinates" to doubleArrayOf(52.0, 13.0, 52.005, 13.0, 52.01, 13.0),
                "congestionSpans" to doubleArrayOf(600.0, 900.0, 2.0),
            ),
        )
        assertTrue(geoJson(map, "nav-route-src").contains("LineString"))
        // Heavy traffic from about 54 % of the route paints red in the route's gradient.
        val gradient = map.style!!.getLayerAs<LineLayer>("nav-route-line")!!.getProperty("line-gradient")!!.value.toString()
        assertTrue(gradient, gradient.contains("\"step\"") && gradient.contains("211, 45, 40"))

        // The takeover and the keyframes below all carry camera generation 3.
        assertEquals(true, call("clearOverviewRoutes", mapOf("guidanceTakeover" to true, "cameraGeneration" to 3L)))
        repeat(8) { keyframe(it) }
        // The engine trails the newest keyframe, so the camera and the puck sit just behind it.
        val camera = map.cameraPosition
        assertEquals(17.0, camera.zoom, 0.05)
        assertEquals(45.0, camera.tilt, 0.5)
        // Keyframe 7 sits at 52.0001575. A target within 0.00003 of 52.00015 therefore lies just
        // behind it.
        assertEquals(52.00015, camera.target!!.latitude, 0.00003)
        assertTrue(geoJson(map, "nav-vehicle-src").contains("Point"))
        // The travelled split has moved up the route: the gradient now starts travelled.
        val painted = map.style!!.getLayerAs<LineLayer>("nav-route-line")!!.getProperty("line-gradient")!!.value.toString()
        assertNotEquals(gradient, painted)
    }

    @Test
    fun aGestureSuspendsGuidanceFollowUntilDartResumesIt() {
        val (view, map) = createView("nav")
        startGuidance(map)

        // Calling the move listener directly starts a drag. The view reports follow as suspended
        // for generation 3.
        map.onMoveListeners.single().onMoveBegin(MoveGestureDetector())
        assertEquals(mapOf("suspended" to true, "cameraGeneration" to 3L), events("followStateChanged").last())
        // The held camera is compared as a whole, so even a small follow step would fail the
        // check.
        val held = map.cameraPosition
        keyframe(8)
        keyframe(9)
        // The camera stays where the user left it; the puck's screen centre goes to Dart instead.
        assertEquals(held, map.cameraPosition)
        assertTrue(events("vehicleArrowCenter").isNotEmpty())
        // Ending the drag clears manualMoveGestureActive but leaves follow suspended until Dart
        // sends resumeFollow.
        map.onMoveListeners.single().onMoveEnd(MoveGestureDetector())
        assertFalse(view.manualMoveGestureActive)

        // resumeFollow for the current generation 3 is accepted, and the view reports follow as
        // not suspended again.
        assertEquals(true, call("resumeFollow", mapOf("cameraGeneration" to 3L)))
        assertEquals(mapOf("suspended" to false, "cameraGeneration" to 3L), events("followStateChanged").last())
        keyframe(10)
        keyframe(11)
        assertNotEquals(held, map.cameraPosition)
        // A resume for another camera generation is refused.
        map.onMoveListeners.single().onMoveBegin(MoveGestureDetector())
        // A new drag suspends follow again. The resume naming generation 2 instead of the current
        // 3 is answered false.
        assertEquals(false, call("resumeFollow", mapOf("cameraGeneration" to 2L)))
    }

    @Test
    fun fitBoundsReportsItsCompletionAndAnOverviewReturnEasesBackFirst() {
        val (_, map) = createView("browse")
        // In browse mode, fitBoundsCompleted for fitId 9 arrives with no frames run, and the
        // camera is centred on latitude 52.05, midway between 52.0 and 52.1.
        call("fitBounds", mapOf("minLat" to 52.0, "minLng" to 13.0, "maxLat" to 52.1, "maxLng" to 13.2, "padding" to 40.0, "fitId" to 9, "flat" to true))
        assertEquals(9, events("fitBoundsCompleted").single()["fitId"])
        assertEquals(52.05, map.cameraPosition.target!!.latitude, 0.001)

        // A guidance-to-overview clear hands the next labelled fit to the return reducer.
        startGuidance(map)
        // This clear names returnGeneration 4 and the guidanceToOverview profile, so the next fit
        // eases back from the guidance camera instead of jumping.
        assertEquals(
            true,
            call("clearKeyframes", mapOf("cameraGeneration" to 3L, "returnGeneration" to 4L, "transitionProfile" to "guidanceToOverview")),
        )
        // The fit carries the same generations, 3 and 4, as the clear before it.
        call(
            "fitBounds",
            mapOf("minLat" to 52.0, "minLng" to 13.0, "maxLat" to 52.1, "maxLng" to 13.2, "fitId" to 10, "flat" to true, "cameraGeneration" to 3L, "returnGeneration" to 4L),
        )
        // Right after the call only fit 9 has completed; fit 10 waits for its ease.
        assertEquals(listOf(9), events("fitBoundsCompleted").map { it["fitId"] })
        // Halfway, the zoom is on its way out from the guidance camera's 17.
        frames(1_000)
        // After 992 ms of frames the zoom has left the guidance 17 but has not yet reached 12.5.
        assertTrue(map.cameraPosition.toString(), map.cameraPosition.zoom in 12.5..16.5)
        // 75 more frames, 2192 ms in all, complete fit 10 and leave the camera flat.
        frames(1_200)
        assertEquals(listOf(9, 10), events("fitBoundsCompleted").map { it["fitId"] })
        assertEquals(0.0, map.cameraPosition.tilt, 0.0)
    }

    @Test
    fun anEmptyRouteClearsTheLineAndATerminalClearLevelsTheCamera() {
        val (_, map) = createView("nav")
        startGuidance(map)
        // An empty coordinate array is accepted and removes the LineString from nav-route-src.
        assertEquals(true, call("setRoute", mapOf("coordinates" to DoubleArray(0))))
        assertFalse(geoJson(map, "nav-route-src").contains("LineString"))

        // With no transition profile the clear takes effect at once: the puck is removed and the
        // camera sits at tilt 0 and bearing 0 with no frames run.
        assertEquals(true, call("clearKeyframes", mapOf("cameraGeneration" to 3L, "returnGeneration" to 5L)))
        // The puck goes, the camera lands flat and north-up, and late keyframes are refused.
        assertFalse(geoJson(map, "nav-vehicle-src").contains("Point"))
        assertEquals(0.0, map.cameraPosition.tilt, 0.0)
        assertEquals(0.0, map.cameraPosition.bearing, 0.0)
        // A keyframe still naming generation 3 after the clear is answered false.
        assertEquals(false, call("keyframe", mapOf("cameraGeneration" to 3L, "atMs" to 9_000.0, "lat" to 52.0, "lng" to 13.0)))
    }
}
