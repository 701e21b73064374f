/*
 * Wraps a MapLibre MapView behind a method channel: handle sends each verb either to a content
 * setter, which stores the new state (mostly in NavRetainedSurfaceState) and redraws the matching
 * GeoJSON sources, or to camera and guidance code. The draw functions rebuild their sources from
 * stored state, so a style reload loses nothing: onStyleLoaded re-adds the retained images and
 * calls drawAll. Guidance runs as a Choreographer loop: keyframe feeds the motion engine, and
 * onFrame steps the engine, the entry and overview-return reducers and the marker morphs,
 * rescheduling itself while any of them still moves. Camera writes are gated by admits, and camera
 * generations order takeovers, clears and late keyframes.
 */
package com.velvenix.liveev.navmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import com.velvenix.liveev.navmap.NavMapLibreViewLayers as Layers

/**
 * The MapLibre navigation map, shown by Flutter as the platform view `liveev/nav_maplibre_view`
 * and by the car screen (view id -999, over a loopback messenger). It answers the method channel
 * `liveev/nav_maplibre/<viewId>`: content verbs draw GeoJSON overlays, camera verbs move the
 * camera, and guidance keyframes drive [NavMotionEngine] on the display's frame clock, which
 * places the camera, the vehicle arrow and the route's travelled split every frame. Events go
 * back on the same channel, and to a car driver attached with [attachNativeDriver].
 *
 * A phone view is also a [NavCarMirrorSurface]: every call from Dart passes through
 * [NavCarMirrorHub.tap], which mirrors it to the car. A phone view whose creation params carry
 * the service insets (`serviceTopInset`/`serviceBottomInset`) is the one that car service
 * guidance draws on, and registers with [NavServicePhoneCompanion].
 */
class NavMapLibreView(
    context: Context,
    private val viewId: Int,
    creationParams: Map<*, *>?,
    binaryMessenger: BinaryMessenger,
    private val lifecycle: Lifecycle?,
) : PlatformView, NavCarMirrorSurface {

    // ---- creation ----

    override val creationArgsSnapshot: Map<String, Any?> =
        creationParams?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()

    /**
     * Logical-to-pixel factor; every dp value from Dart (insets, paddings, the tap radius, icon
     * scales) is multiplied by it.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * Main-thread handler for the manual recovery check and the terminal-exit backstop; dispose
     * drops everything still queued on it.
     */
    private val main = Handler(Looper.getMainLooper())
    private val hub = NavCarMirrorHub.shared
    /**
     * One channel per view id, so each platform view answers only the Dart controller of its own
     * id.
     */
    private val channel = MethodChannel(binaryMessenger, "liveev/nav_maplibre/$viewId")
    /**
     * Non-null only while a car driver is attached. Besides carrying events, its presence is
     * passed to the provisional dive check and keeps the manual recovery timer from being posted.
     */
    private var nativeChannel: MethodChannel? = null

    /**
     * Starts from the creation mode and changes only through setSurfaceMode.
     */
    private var role = NavSurfaceRole.fromCreationMode(creationArgsSnapshot["mode"] as? String)
    /**
     * Only a literal true makes the surface dark; setAppearanceStyle may change it later.
     */
    private var dark = creationArgsSnapshot["dark"] == true
    /**
     * Null when the creation args give no usable limits; applyZoomLimits then uses 0 and 25.5.
     */
    private var zoomLimits = NavZoomLimits.parse(creationArgsSnapshot)

    /** Visible-area insets in dp: left, top, right, bottom. */
    private var insetsDp = (creationArgsSnapshot["insets"] as? Map<*, *>)?.let { insetsOf(it) } ?: DoubleArray(4)

    /**
     * The car mirror view is never a companion, even when its args carry the service inset keys.
     */
    private val isServicePhoneCompanion =
        viewId != NavCarMirrorHub.MIRROR_VIEW_ID &&
            (creationArgsSnapshot.containsKey("serviceTopInset") || creationArgsSnapshot.containsKey("serviceBottomInset"))

    /** This view's own generation, for the camera reducers' tokens. */
    private val surfaceGeneration = ++surfaceGenerations

    /**
     * The first camera is the creation lat, lng and zoom, each 0 when missing or non-finite, with
     * tilt and bearing 0. Texture mode makes MapLibre render into a TextureView.
     */
    private val mapView = MapView(
        context,
        MapLibreMapOptions.createFromAttributes(context)
            .camera(
                CameraPosition(
                    LatLng(number(creationArgsSnapshot["lat"]) ?: 0.0, number(creationArgsSnapshot["lng"]) ?: 0.0),
                    number(creationArgsSnapshot["zoom"]) ?: 0.0,
                    0.0,
                    0.0,
                ),
            )
            .textureMode(true),
    )
    /**
     * The map fills this container, which is the view the host shows.
     */
    private val root = FrameLayout(context).apply {
        addView(mapView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    override val view: View get() = root

    /**
     * Both stay null until the async map and style callbacks; every draw function returns early
     * without a style, and drawAll fills the sources from stored state once the style arrives.
     */
    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * False from each loadStyle until its style callback; the styleReady verb reports it.
     */
    private var styleLoaded = false

    /** True once [dispose] has run. */
    var disposed = false
        private set

    // ---- mirror surface ----

    override var hubPrimary = false
    override val isReplicationSink: Boolean get() = viewId == NavCarMirrorHub.MIRROR_VIEW_ID
    override val isBrowseSurface: Boolean get() = role == NavSurfaceRole.BROWSE
    override val isPlanSurface: Boolean get() = role == NavSurfaceRole.PLAN

    // ---- content ----

    private val retained = NavRetainedSurfaceState()
    /**
     * Marker icons by name in arrival order; a copy is handed out for replication to the car.
     */
    private val installedIcons = LinkedHashMap<String, ByteArray>()
    /**
     * The vehicle arrow's icon scale, computed for the bundled arrow when a style loads and again
     * on setArrowImage.
     */
    private var vehicleIconSize = 1f
    /**
     * Parallel per-vertex arrays of the installed route: routeCumulative holds metres from the
     * start to each vertex, and routeMercatorCumulative the measure used to turn a split in metres
     * into a line fraction.
     */
    private var routeLat = DoubleArray(0)
    private var routeLng = DoubleArray(0)
    private var routeCumulative = DoubleArray(0)
    private var routeMercatorCumulative = DoubleArray(0)
    /**
     * Fingerprint of the installed geometry; setRoute compares against it to keep or drop the
     * congestion and deck.
     */
    private var routeFingerprint: NavRouteGeometryFingerprint? = null
    /**
     * Flat triples of start metres, end metres and deck level; null when the route has no deck
     * spans.
     */
    private var routeDeck: DoubleArray? = null
    /**
     * Metres along the route of the painted travelled split; -1 means none, which paints progress
     * 0.
     */
    private var routeSplitMeters = -1.0
    /**
     * When false, split repaints are skipped while a pinch is running.
     */
    private var splitPaintDuringScale = false
    /**
     * Point features of the congestion labels, built by setRouteCongestion and drawn with the
     * route.
     */
    private var congestionLabels: List<JSONObject> = emptyList()
    private var maneuverArrow: DoubleArray? = null
    private var junctionFan: Map<*, *>? = null
    private var streetLabels: List<*>? = null
    private var radars: List<*>? = null
    private var aheadCamera: Map<*, *>? = null
    private var roadReports: List<*>? = null
    private var callouts: List<*>? = null
    /**
     * While cartography is enabled, the style's own road values are held in cartographySnapshot so
     * that turning it off can restore them; a snapshot belongs to one style only.
     */
    private var cartographyEnabled = false
    private var cartographySnapshot: Map<String, NavRoadCartography.Entry>? = null

    // ---- markers ----

    private val morph = NavMarkerMorphEngine()
    /**
     * Presentation rule per role, kept so that a later switch to that role can apply it.
     */
    private val rolePresentations = HashMap<NavSurfaceRole, NavMarkerRolePresentationRule>()
    /**
     * Marker rows by id in draw order; rows that the morph engine is still fading out stay here
     * until stepMarkers drops them.
     */
    private val markerRows = LinkedHashMap<String, Map<*, *>>()
    /**
     * Flat groups of four numbers, one stem line each.
     */
    private var stems: DoubleArray? = null
    /**
     * Glides the user puck between reported positions; the drawn puck pose comes from it.
     */
    private val puckTrack = NavBrowsePuckTrack()
    /**
     * True while browse follow keeps the camera on the user puck; stopPhoneBrowseFollowForGesture
     * ends it.
     */
    private var browseFollowing = false

    // ---- guidance ----

    private val engine = NavMotionEngine()
    private val entryReducer = NavGuidanceCameraEntryReducer()
    private val overviewReturn = NavOverviewCameraReturnReducer()
    private val frozenEndpoint = NavCinematicFrozenEndpoint()
    /**
     * Non-null while a guidance entry ease runs; admits reads it before other writers may move the
     * camera.
     */
    private var entryToken: NavGuidanceCameraEntryToken? = null
    private var cinematicPlan: NavCinematicViewportPlan? = null
    private var overviewReturnToken: NavOverviewCameraReturnToken? = null
    /**
     * The fitId and target pose of an overview return, kept until the return reducer finishes so
     * the fit can be completed and reported.
     */
    private var overviewReturnFit: Pair<Int?, NavGuidanceCameraPose>? = null
    /** (camera generation, return generation) of a guidance-to-overview clear awaiting its fit. */
    private var pendingOverviewReturn: Pair<Long, Long>? = null
    /**
     * Camera generation of the accepted guidance takeover; null when none is active and after a
     * clear.
     */
    private var guidanceGeneration: Long? = null
    /**
     * Highest camera generation cleared so far; keyframes at or below it are dropped.
     */
    private var clearedGuidanceGeneration = 0L
    /**
     * The last route epoch sequence seen on a keyframe; a different one starts a new engine epoch.
     */
    private var routeEpochSequence: Int? = null
    /**
     * True while the user or a preview holds the camera; frames then still move the puck but write
     * no guidance camera pose.
     */
    private var followSuspended = false
    /**
     * Screen fractions (0 to 1) of the puck position; null uses the visible insets instead.
     */
    private var puckAnchor: Pair<Double, Double>? = null
    /**
     * When false, the vehicle arrow is drawn at LOCATION_UNAVAILABLE_OPACITY.
     */
    private var guidanceLocationAvailable = true
    private var maneuverPreviewActive = false
    /**
     * The terminal exit in progress; comparing identity tells a stale callback or backstop from
     * the current one.
     */
    private var terminalExitEase: TerminalExitEase? = null
    private val recovery = NavManualCameraRecoveryEpisode()
    private var recoveryTicket: NavManualCameraRecoveryTicket? = null
    /**
     * Posted after a settle; runs the recovery attempt for the current ticket.
     */
    private val recoveryCheck = Runnable { attemptManualCameraRecovery() }

    /** Sends the vehicle arrow's screen centre while follow is suspended; the reply is the ack. */
    private val arrowCenter = VehicleArrowCenterEmitter(density) { epoch, seq, x, y, onAck ->
        val args = mapOf("epoch" to epoch, "seq" to seq, "xLogical" to x, "yLogical" to y)
        (nativeChannel ?: channel).invokeMethod("vehicleArrowCenter", args, NavMapArrowAckCallback(onAck))
    }

    /** The motion floor a car service lane must rise above: the newest motion epoch admitted. */
    val greatestMotionEpochForServiceAdmission: Int get() = engine.greatestMotionEpoch

    /** Token of the newest fitBounds; a completion for an older one is not reported. */
    var pendingFitCallbackToken = 0
        private set

    // ---- gestures ----

    internal var manualMoveGestureActive = false
    internal var manualRotateGestureActive = false
    internal var manualScaleGestureActive = false
    internal var manualShoveGestureActive = false

    /** Whether rotate and tilt gestures may take the guidance camera. */
    internal var phoneGuidanceGesturesEnabled = true

    // ---- frames ----

    private var frameScheduled = false
    /**
     * The flag is cleared before onFrame runs so that onFrame can schedule the next frame.
     */
    private val frameCallback = Choreographer.FrameCallback {
        frameScheduled = false
        onFrame()
    }

    /**
     * ON_RESUME also resets the engine's timing and schedules a frame. ON_CREATE and ON_DESTROY
     * are not forwarded: init calls onCreate and dispose calls onDestroy.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> mapView.onStart()
            Lifecycle.Event.ON_RESUME -> {
                mapView.onResume()
                engine.resetOnForeground()
                scheduleFrame()
            }
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            Lifecycle.Event.ON_STOP -> mapView.onStop()
            else -> Unit
        }
    }

    init {
        // The MapView needs onCreate before its map is requested below.
        mapView.onCreate(null)
        lifecycle?.addObserver(lifecycleObserver)
        channel.setMethodCallHandler { call, result -> onDartCall(call, result) }
        // The car mirror view does not register itself with the hub as a phone surface.
        if (!isReplicationSink) {
            // A phone view whose role is not NAV is also offered to the hub as a browse surface.
            if (role != NavSurfaceRole.NAV) hub.registerBrowseSurface(this)
            hub.registerPhoneNavigationSurface(this)
        }
        mapView.getMapAsync { onMapReady(it) }
        // Only a view created with service insets registers as the service companion; dispose
        // unregisters every view, registered or not.
        if (isServicePhoneCompanion) NavServicePhoneCompanion.register(this)
    }

    // ════════════════════════════════════════════════════════════════════════
    // Platform view
    // ════════════════════════════════════════════════════════════════════════

    override fun dispose() {
        // dispose runs once; the flag also turns away channel calls, events, frames and async
        // callbacks that arrive later.
        if (disposed) return
        disposed = true
        // Frame callbacks and posted runnables are removed first, so no frame, recovery check or
        // exit backstop runs against a destroyed map.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        main.removeCallbacksAndMessages(null)
        channel.setMethodCallHandler(null)
        detachNativeDriver()
        lifecycle?.removeObserver(lifecycleObserver)
        arrowCenter.dispose()
        // The mirror view never registered with the hub, so it reports nothing; a primary surface
        // also tells the hub it is gone.
        if (!isReplicationSink) {
            hub.noteBrowseSurfaceDisposed(this)
            if (hubPrimary) hub.notePrimarySurfaceDisposed(this)
        }
        NavServicePhoneCompanion.unregister(this)
        // The map is walked down from the host lifecycle's state: a resumed host pauses then stops
        // it, a started one only stops it, and then it is destroyed. Without a lifecycle only
        // onDestroy runs.
        val lifecycleState = lifecycle?.currentState
        if (lifecycleState?.isAtLeast(Lifecycle.State.RESUMED) == true) mapView.onPause()
        if (lifecycleState?.isAtLeast(Lifecycle.State.STARTED) == true) mapView.onStop()
        mapView.onDestroy()
        // With these cleared, later map and style null checks return early.
        map = null
        style = null
    }

    /**
     * Lets a car map driver run this view over [messenger] (a car loopback): its calls are
     * answered on the car channel `liveev/nav_maplibre/-999`, and this view's events reach it too.
     */
    fun attachNativeDriver(messenger: BinaryMessenger) {
        // One driver at a time: the old channel's handler is removed before the new channel is
        // made.
        detachNativeDriver()
        nativeChannel = MethodChannel(messenger, "liveev/nav_maplibre/${NavCarMirrorHub.MIRROR_VIEW_ID}").also {
            // Driver calls go straight to handle, skipping hub.tap, so they are neither recorded
            // nor mirrored again.
            it.setMethodCallHandler { call, result -> handle(call.method, call.arguments, result) }
        }
    }

    fun detachNativeDriver() {
        nativeChannel?.setMethodCallHandler(null)
        nativeChannel = null
    }

    override fun browseCameraSnapshot(): Map<String, Any?>? {
        // Null before the map is ready or while the camera has no target.
        val camera = map?.cameraPosition ?: return null
        val target = camera.target ?: return null
        return mapOf("lat" to target.latitude, "lng" to target.longitude, "zoom" to camera.zoom, "bearing" to camera.bearing, "animated" to false)
    }

    /**
     * A copy, so the receiver can't change the stored icons.
     */
    override fun installedMarkerIconPayloads(): Map<String, Any?> = LinkedHashMap<String, Any?>(installedIcons)

    override fun invokeFromCar(method: String, args: Any?, completion: ((Any?) -> Unit)?) {
        // After dispose the car's completion still runs, with null, so its caller is not left
        // waiting.
        if (disposed) {
            completion?.invoke(null)
            return
        }
        // Car calls are forwarded to Dart on this view's channel; the completion gets Dart's
        // reply.
        channel.invokeMethod(method, args, NavMapInvokeResult(completion))
    }

    private fun emit(method: String, args: Any?) {
        // Events go to Dart and, when one is attached, to the car driver, with the same method and
        // args.
        if (disposed) return
        channel.invokeMethod(method, args)
        nativeChannel?.invokeMethod(method, args)
    }

    private fun emitCameraMoved() {
        val camera = map?.cameraPosition ?: return
        val target = camera.target ?: return
        emit("cameraMoved", mapOf("lat" to target.latitude, "lng" to target.longitude, "zoom" to camera.zoom))
    }

    // ════════════════════════════════════════════════════════════════════════
    // Map and style
    // ════════════════════════════════════════════════════════════════════════

    private fun onMapReady(map: MapLibreMap) {
        // The map may arrive after dispose; then it is neither kept nor wired.
        if (disposed) return
        this.map = map
        // Limits go on first, then gesture listeners bound to this view, then the style.
        applyZoomLimits()
        map.addOnMoveListener(NavMapMoveListener(this))
        map.addOnRotateListener(NavMapRotateListener(this))
        map.addOnScaleListener(NavMapScaleListener(this))
        map.addOnShoveListener(NavMapShoveListener(this))
        map.addOnMapClickListener { point -> onMapClick(point) }
        loadStyle(creationArgsSnapshot["styleUrl"] as? String)
    }

    private fun loadStyle(url: String?) {
        val map = map ?: return
        // Cleared first so styleReady answers false while the new style loads.
        styleLoaded = false
        // The URL is resolved together with the current dark flag.
        map.setStyle(Style.Builder().fromUri(NavMapLibreStyleAssets.resolve(url, dark))) { onStyleLoaded(it) }
    }

    private fun onStyleLoaded(style: Style) {
        if (disposed) return
        this.style = style
        // Fallback images whose resource fails to decode are skipped.
        for (image in NavFallbackMarkerContract.styleImages) {
            BitmapFactory.decodeResource(root.resources, image.drawableResourceId)?.let {
                style.addImage(image.styleName, scaled(it, image.scale))
            }
        }
        // The bundled arrow is used only when no arrow was set through setArrowImage; its size is
        // computed from its own bitmap.
        if (Layers.VEHICLE_IMAGE !in retained.images) {
            BitmapFactory.decodeResource(root.resources, NavFallbackMarkerContract.vehicleArrowDrawableResourceId)?.let {
                vehicleIconSize = arrowIconSize(it, NavFallbackMarkerContract.vehicleArrowDefaultLogicalSize)
                style.addImage(Layers.VEHICLE_IMAGE, it)
            }
        }
        // Images recorded by earlier calls are added again, after the fallbacks, so icons carry
        // over to the new style.
        for ((name, image) in retained.images) decode(image.first)?.let { style.addImage(name, scaled(it, image.second)) }
        // Layers go in before drawAll refills their sources from stored state.
        Layers.install(style, dark, vehicleIconSize)
        // A new style has its own road layers, so the cartography starts from them again.
        cartographySnapshot = null
        applyCartography()
        drawAll()
        // styleLoaded turns true only after the sources are filled, just before Dart is told.
        styleLoaded = true
        Log.i(TAG, "style loaded view=$viewId dark=${if (dark) 1 else 0}")
        emit("styleLoaded", mapOf("dark" to dark))
        // A frame restarts marker animation and guidance on the new style.
        scheduleFrame()
    }

    private fun installImage(name: String, png: ByteArray, scale: Double) {
        // Recorded before decoding, so a later style load re-adds the image even when no style is
        // loaded yet.
        retained.recordImage(name, png, scale)
        // Undecodable bytes stay recorded but add nothing now.
        val bitmap = decode(png) ?: return
        style?.addImage(name, scaled(bitmap, scale))
    }

    private fun decode(png: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(png, 0, png.size)

    /** MapLibre reads an image's pixel ratio from the bitmap density. */
    private fun scaled(bitmap: Bitmap, scale: Double): Bitmap =
        bitmap.also { it.density = (DisplayMetrics.DENSITY_DEFAULT * scale).toInt() }

    private fun arrowIconSize(bitmap: Bitmap, logicalSize: Double): Float {
        // Example: a 48 dp arrow at density 2.75, display scale 1 and a 132 px wide bitmap gives
        // 48 × 2.75 / 132 = 1.0. A zero-width bitmap falls back to the display scale alone.
        val display = navGuidanceArrowDisplayScale(isReplicationSink, isServicePhoneCompanion)
        return if (bitmap.width > 0) (logicalSize * density * display / bitmap.width).toFloat() else display
    }

    private fun applyZoomLimits() {
        val map = map ?: return
        // Missing limits fall back to 0 and 25.5.
        map.setMinZoomPreference(zoomLimits?.minZoom ?: 0.0)
        map.setMaxZoomPreference(zoomLimits?.maxZoom ?: 25.5)
    }

    private fun applyCartography() {
        val style = style ?: return
        val handles = style.layers.map { NavRoadCartographyStyleLayer(it) }
        if (cartographyEnabled) {
            // The snapshot is taken once, before the first apply, so restore returns the style's
            // own values rather than ones already changed.
            if (cartographySnapshot == null) cartographySnapshot = NavRoadCartography.snapshot(handles)
            // The bundled style keeps its own road colours; labels turn bold and high-contrast.
            NavRoadCartography.apply(handles, 0, 0, 0, 0, if (dark) LABEL_DARK else LABEL_LIGHT, keepStyleRoadColors = true)
        } else {
            // Turning cartography off with no snapshot changes nothing; the snapshot is dropped
            // after restoring.
            cartographySnapshot?.let { NavRoadCartography.restore(handles, it) }
            cartographySnapshot = null
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Channel
    // ════════════════════════════════════════════════════════════════════════

    private fun onDartCall(call: MethodCall, result: MethodChannel.Result) {
        // Dart's calls are recorded and mirrored to the car by the hub, then applied here.
        handle(call.method, call.arguments, hub.tap(this, call.method, call.arguments, result))
    }

    /**
     * Shared by Dart, through onDartCall, and by the car driver; each call answers result exactly
     * once.
     */
    private fun handle(method: String, arguments: Any?, result: MethodChannel.Result) {
        // After dispose every verb is answered false.
        if (disposed) {
            result.success(false)
            return
        }
        // Arguments that are not a map become null, so setters that need them answer false.
        val args = arguments as? Map<*, *>
        val reply: Any? = when (method) {
            "styleReady" -> styleLoaded
            "setAppearanceStyle" -> setAppearanceStyle(args)
            "setVisibleInsets" -> args?.let { insetsDp = insetsOf(it); true } ?: false
            "setZoomLimits" -> setZoomLimits(args)
            "setSurfaceMode" -> setSurfaceMode(args)
            "setNavCartography" -> setNavCartography(args)
            "setRolePresentation" -> setRolePresentation(args)
            "setPuckAnchor" -> setPuckAnchor(args)
            "setSplitPaintDuringScale" -> {
                // Only an explicit true enables it; anything else disables it.
                splitPaintDuringScale = args?.get("enabled") == true
                true
            }
            "setArrowImage" -> setArrowImage(args)
            "setMarkers" -> setMarkers(args)
            "moveCamera" -> moveCamera(args)
            "fitBounds" -> fitBounds(args)
            "keyframe" -> keyframe(args)
            "clearKeyframes" -> clearKeyframes(args)
            "resumeFollow" -> resumeFollow(args)
            "setGuidanceLocationAvailable" -> {
                // Only an explicit false marks the location unavailable; a missing value means
                // available.
                guidanceLocationAvailable = args?.get("available") != false
                true
            }
            "setRoute" -> setRoute(args)
            "setRouteCongestion" -> setRouteCongestion(args)
            "setRouteDeck" -> setRouteDeck(args)
            "setStops" -> setStops(args)
            "setOverviewRoutes" -> setOverviewRoutes(args)
            "clearOverviewRoutes" -> clearOverviewRoutes(args)
            "setRouteStart" -> point(args)?.let { retained.recordRouteStart(it); drawEndpoints(); true } ?: false
            "clearRouteStart" -> { retained.clearRouteStart(); drawEndpoints(); true }
            "setDestination" -> setDestination(args)
            "clearDestination" -> { retained.clearDestination(); drawEndpoints(); true }
            "setGuidanceAlternatives" -> setGuidanceAlternatives(args)
            "clearGuidanceAlternatives" -> { retained.clearGuidanceAlternatives(); drawAlternatives(); true }
            "setRecoveryLine" -> coordinates(args)?.let { retained.recordRecoveryLine(it); drawLines(); true } ?: false
            "clearRecoveryLine" -> { retained.clearRecoveryLine(); drawLines(); true }
            "setRerouteConnector" -> setRerouteConnector(args)
            "clearRerouteConnector" -> { retained.clearRerouteConnector(); drawLines(); true }
            "setManeuverArrow" -> coordinates(args)?.let { maneuverArrow = it; drawLines(); true } ?: false
            "clearManeuverArrow" -> { maneuverArrow = null; drawLines(); true }
            "setJunctionFan" -> args?.let { junctionFan = it; drawLines(); true } ?: false
            "clearJunctionFan" -> { junctionFan = null; drawLines(); true }
            "setRouteStreetLabels" -> (args?.get("labels") as? List<*>)?.let { streetLabels = it; drawPoints(); true } ?: false
            "clearRouteStreetLabels" -> { streetLabels = null; drawPoints(); true }
            "setRadars" -> (args?.get("radars") as? List<*>)?.let { radars = it; drawPoints(); true } ?: false
            "clearRadars" -> { radars = null; drawPoints(); true }
            "setAheadCamera" -> args?.let { aheadCamera = it; drawPoints(); true } ?: false
            "clearAheadCamera" -> { aheadCamera = null; drawPoints(); true }
            "setRoadReports" -> (args?.get("reports") as? List<*>)?.let { roadReports = it; drawPoints(); true } ?: false
            "clearRoadReports" -> { roadReports = null; drawPoints(); true }
            "previewManeuver" -> previewManeuver(args)
            "setManeuverPreviewCallouts" -> (args?.get("callouts") as? List<*>)?.let { callouts = it; drawPoints(); true } ?: false
            "clearManeuverPreview" -> clearManeuverPreview()
            "provisionalGuidanceEntryDive" -> provisionalGuidanceEntryDive(args)
            // Car-only verbs: the hub has taken them to the car when it tapped the call.
            "setCarPlayGuidance", "clearCarPlayGuidance", "setCarPlayStations", "setCarReportMenu",
            "presentStillThere", "dismissStillThere" -> true
            else -> {
                // Unknown verbs return here so success is not also called.
                result.notImplemented()
                return
            }
        }
        result.success(reply)
    }

    // ════════════════════════════════════════════════════════════════════════
    // Surface settings
    // ════════════════════════════════════════════════════════════════════════

    private fun setAppearanceStyle(args: Map<*, *>?): Boolean {
        // Needs the map, since loadStyle does nothing without it.
        if (map == null) return false
        val url = args?.get("styleUrl") as? String
        // Dark comes from the explicit flag, else from the flag the style assets derive from the
        // URL, else it stays as it was.
        dark = (args?.get("dark") as? Boolean) ?: NavMapLibreStyleAssets.sentinelDarkFlag(url) ?: dark
        loadStyle(url)
        return true
    }

    private fun setZoomLimits(args: Map<*, *>?): Boolean {
        // Unparseable limits are refused and the previous ones stay.
        zoomLimits = NavZoomLimits.parse(args) ?: return false
        applyZoomLimits()
        return true
    }

    private fun setSurfaceMode(args: Map<*, *>?): Boolean {
        // An unknown role is refused; the same role is acknowledged with no change.
        val next = NavSurfaceRole.fromWire(args?.get("role") as? String) ?: return false
        if (next == role) return true
        role = next
        // A switch to NAV does not unregister the view as a browse surface here.
        if (!isReplicationSink && role != NavSurfaceRole.NAV) hub.registerBrowseSurface(this)
        // Markers ease to the new role's presentation: its stored rule, else its baseline.
        val rule = rolePresentations[role]
            ?: NavMarkerRolePresentationRule(role, 200.0, NavMarkerRolePresentationRule.roleBaseline(role), emptyList())
        morph.applyRolePresentation(rule, now())
        scheduleFrame()
        return true
    }

    private fun setNavCartography(args: Map<*, *>?): Boolean {
        // Only an explicit true enables it.
        cartographyEnabled = args?.get("enabled") == true
        applyCartography()
        return true
    }

    private fun setRolePresentation(args: Map<*, *>?): Boolean {
        // Rules for other roles are stored for later; only the current role's rule is applied now.
        val rule = NavMarkerRolePresentationRule.parse(args) ?: return false
        rolePresentations[rule.role] = rule
        if (rule.role == role) {
            morph.applyRolePresentation(rule, now())
            scheduleFrame()
        }
        return true
    }

    private fun setPuckAnchor(args: Map<*, *>?): Boolean {
        // Both fractions are needed and each must lie in 0 to 1; a refused call keeps the previous
        // anchor. Example: 0.5 and 0.75 put the puck at the horizontal centre, three quarters of
        // the way down.
        val x = number(args?.get("xFraction")) ?: return false
        val y = number(args?.get("yFraction")) ?: return false
        if (x !in 0.0..1.0 || y !in 0.0..1.0) return false
        puckAnchor = x to y
        return true
    }

    private fun setArrowImage(args: Map<*, *>?): Boolean {
        // The new arrow is recorded at scale 1 so a style load re-adds it; its on-screen size is
        // carried by vehicleIconSize.
        val png = args?.get("png") as? ByteArray ?: return false
        val bitmap = decode(png) ?: return false
        val logicalSize = number(args["logicalSize"]) ?: NavFallbackMarkerContract.vehicleArrowDefaultLogicalSize
        vehicleIconSize = arrowIconSize(bitmap, logicalSize)
        retained.recordImage(Layers.VEHICLE_IMAGE, png, 1.0)
        style?.let {
            it.addImage(Layers.VEHICLE_IMAGE, scaled(bitmap, 1.0))
            // The running layer is resized at once; a later style load passes vehicleIconSize to
            // Layers.install.
            it.getLayerAs<SymbolLayer>(Layers.VEHICLE_LAYER)?.setProperties(PropertyFactory.iconSize(vehicleIconSize))
        }
        return true
    }

    // ════════════════════════════════════════════════════════════════════════
    // Markers
    // ════════════════════════════════════════════════════════════════════════

    private fun setMarkers(args: Map<*, *>?): Boolean {
        // Rows that are not maps are skipped; a missing list refuses the whole call.
        val rows = (args?.get("markers") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: return false
        (args["icons"] as? Map<*, *>)?.forEach { (name, png) ->
            if (name is String && png is ByteArray) {
                // Icons are kept for the car and installed at the screen density.
                installedIcons[name] = png
                installImage(name, png, density.toDouble())
            }
        }
        val now = now()
        // Rows without a non-empty id are neither tracked by the morph engine nor drawn.
        val ids = rows.mapNotNull { (it["id"] as? String)?.takeIf(String::isNotEmpty) }
        // An add/morph/remove plan animates the change; a plain wave replaces the set at once.
        val plan = NavMarkerUpdatePlan.parse(args)
        if (plan != null) morph.applyUpdate(plan, now) else morph.seed(ids, now)
        // Rows still fading out but missing from the new list are carried over from the previous
        // set, after the new rows, so they can finish their exit.
        val exiting = morph.exitingIds
        val previous = LinkedHashMap(markerRows)
        markerRows.clear()
        for (row in rows) (row["id"] as? String)?.takeIf(String::isNotEmpty)?.let { markerRows[it] = row }
        for (id in exiting) if (id !in markerRows) previous[id]?.let { markerRows[id] = it }
        // A missing value or one that is not a double array clears the stems.
        stems = args["stems"] as? DoubleArray
        // The user row's position feeds the puck glide; without it the glide is reset.
        val user = markerRows[USER_MARKER_ID]
        val userLat = number(user?.get("lat"))
        val userLng = number(user?.get("lng"))
        if (userLat != null && userLng != null) {
            puckTrack.adopt(userLat, userLng, number(user?.get("rotation")) ?: 0.0, now)
        } else {
            puckTrack.reset()
        }
        // The raw args, minus null values and non-string keys, are retained with the rest of the
        // surface state.
        retained.recordMarkers(args.entries.filter { it.key is String && it.value != null }.associate { it.key as String to it.value!! })
        drawMarkers(now)
        scheduleFrame()
        return true
    }

    private fun drawMarkers(now: Double) {
        val style = style ?: return
        val features = ArrayList<JSONObject>()
        for ((id, row) in markerRows) {
            var lat = number(row["lat"]) ?: continue
            var lng = number(row["lng"]) ?: continue
            var rotation = number(row["rotation"]) ?: 0.0
            if (id == USER_MARKER_ID) {
                // The user marker is drawn at the glide's pose for this moment, not at the row's
                // raw position, and the puck track is told what was drawn.
                val (puckLat, puckLng, puckRotation) = puckTrack.poseAt(now)
                lat = puckLat
                lng = puckLng
                rotation = puckRotation
                puckTrack.noteRendered(lat, lng, rotation)
            }
            features += Layers.pointFeature(
                lat,
                lng,
                mapOf(
                    "mid" to id,
                    "icon" to row["icon"],
                    "rot" to rotation,
                    "anchor" to navBrowseMarkerAnchor(row["anchor"] as? String),
                    "op" to morph.opacity(id, now),
                    "pop" to morph.scale(id, now),
                    NavUserAccuracyCircleContract.RADIUS_KEY to NavUserAccuracyCircleContract.radiusAtZoom0(row),
                ),
            )
        }
        Layers.setGeoJson(style, Layers.MARKERS_SOURCE, features)
        // Each stem takes four numbers; trailing numbers short of four are ignored, so 10 numbers
        // give two stems.
        val stemLines = ArrayList<JSONObject>()
        stems?.let { s ->
            var i = 0
            while (i + 3 < s.size) {
                Layers.lineFeature(doubleArrayOf(s[i], s[i + 1], s[i + 2], s[i + 3]), mapOf("color" to Layers.rgba(STEM_COLOR)))?.let { stemLines += it }
                i += 4
            }
        }
        Layers.setGeoJson(style, Layers.STEMS_SOURCE, stemLines)
    }

    private fun onMapClick(point: LatLng): Boolean {
        val map = map ?: return false
        // Taps are compared in screen pixels, so the reach is the same at any zoom.
        val tap = map.projection.toScreenLocation(point)
        // The user puck and markers that are fading out can't be tapped.
        val candidates = markerRows.entries.mapNotNull { (id, row) ->
            if (id == USER_MARKER_ID || morph.lifecycle(id) == NavMarkerMorphLifecycle.EXITING) return@mapNotNull null
            val lat = number(row["lat"]) ?: return@mapNotNull null
            val lng = number(row["lng"]) ?: return@mapNotNull null
            val screen = map.projection.toScreenLocation(LatLng(lat, lng))
            NavMarkerTapCandidate(id, screen.x.toDouble(), screen.y.toDouble())
        }
        // The nearest marker within reach wins; on a tie the one drawn later (on top).
        val choice = candidates.mapIndexed { index, candidate ->
            NavMarkerTapChoice(candidate.id, hypot(candidate.x - tap.x, candidate.y - tap.y), index)
        }.filter { it.distance <= TAP_RADIUS_DP * density }
            .minWithOrNull(compareBy<NavMarkerTapChoice>({ it.distance }, { -it.index })) ?: return false
        // Example: at density 2 the reach is 48 px; markers 10 px and 30 px away pick the first,
        // and two markers both 10 px away pick the one later in markerRows, since -index sorts it
        // first.
        emit("markerTapped", mapOf("id" to choice.id))
        return true
    }

    // ════════════════════════════════════════════════════════════════════════
    // Route and overlays
    // ════════════════════════════════════════════════════════════════════════

    private fun setRoute(args: Map<*, *>?): Boolean {
        val coordinates = args?.get("coordinates") as? DoubleArray ?: return false
        // Fewer than four numbers is fewer than two points.
        if (coordinates.size < 4) {
            // An empty route clears the line with its congestion, deck and travelled split.
            retained.recordRoute(emptyList())
            retained.clearRouteCongestion()
            routeFingerprint = null
            routeDeck = null
            installRouteGeometry(emptyList())
            drawRoute()
            return true
        }
        // Pairs are latitude then longitude; an odd trailing number is dropped.
        val pairs = (0 until coordinates.size / 2).map { doubleArrayOf(coordinates[it * 2], coordinates[it * 2 + 1]) }
        val fingerprint = navRouteGeometryFingerprint(pairs)
        // The same geometry keeps the congestion and deck it was drawn with unless new ones come.
        val sameGeometry = navRouteInstallShouldRetainCongestion(fingerprint, routeFingerprint)
        // New spans always replace the congestion; with none given, a changed geometry clears it
        // and the same geometry keeps it.
        val spans = navRouteInstallCongestionSpans(args?.get("congestionSpans"))
        when {
            spans != null -> retained.recordRouteCongestion(spans)
            !sameGeometry -> retained.clearRouteCongestion()
        }
        // New deck spans win; otherwise the old ones stay only on the same geometry.
        routeDeck = (args?.get("deckSpans") as? DoubleArray) ?: routeDeck.takeIf { sameGeometry }
        retained.recordRoute(pairs)
        routeFingerprint = fingerprint
        installRouteGeometry(pairs)
        drawRoute()
        return true
    }

    private fun installRouteGeometry(pairs: List<DoubleArray>) {
        // Example: vertices 30 m and then 40 m apart give cumulative 0, 30, 70, so the route is 70
        // m long.
        routeLat = DoubleArray(pairs.size) { pairs[it][0] }
        routeLng = DoubleArray(pairs.size) { pairs[it][1] }
        routeCumulative = DoubleArray(pairs.size)
        for (i in 1 until pairs.size) {
            val step = navLocalMeters(NavGeoPoint(routeLat[i - 1], routeLng[i - 1]), NavGeoPoint(routeLat[i], routeLng[i]))
            routeCumulative[i] = routeCumulative[i - 1] + hypot(step.north, step.east)
        }
        routeMercatorCumulative = navRouteMercatorProgressCumulative(routeLat, routeLng)
        // The old split refers to the old geometry, so it is reset; the next guidance frame paints
        // a new one.
        routeSplitMeters = -1.0
    }

    private fun setRouteCongestion(args: Map<*, *>?): Boolean {
        val spans = navRouteInstallCongestionSpans(args?.get("spans")) ?: return false
        // An empty span list clears the congestion.
        if (spans.isEmpty()) retained.clearRouteCongestion() else retained.recordRouteCongestion(spans)
        // A label's image is installed once it has an id and png, even if its position is missing
        // and it is not drawn.
        congestionLabels = (args?.get("labels") as? List<*>).orEmpty().mapNotNull { raw ->
            val label = raw as? Map<*, *> ?: return@mapNotNull null
            val id = label["id"] as? String ?: return@mapNotNull null
            (label["png"] as? ByteArray)?.let { installImage(id, it, density.toDouble()) }
            val lat = number(label["lat"]) ?: return@mapNotNull null
            val lng = number(label["lng"]) ?: return@mapNotNull null
            Layers.pointFeature(lat, lng, mapOf("mid" to id, "icon" to id))
        }
        drawRoute()
        return true
    }

    private fun setRouteDeck(args: Map<*, *>?): Boolean {
        val spans = args?.get("spans") as? DoubleArray ?: return false
        // The spans must be whole triples; an empty array clears the deck.
        if (spans.size % 3 != 0) return false
        routeDeck = spans.takeIf { it.isNotEmpty() }
        drawRoute()
        return true
    }

    private fun routeLengthMeters(): Double = routeCumulative.lastOrNull() ?: 0.0

    /** Draws the route, its deck spans and congestion pills, and paints the travelled split. */
    private fun drawRoute() {
        val style = style ?: return
        // Interleaves the parallel arrays back into lat, lng, lat, lng order.
        val flat = DoubleArray(routeLat.size * 2) { if (it % 2 == 0) routeLat[it / 2] else routeLng[it / 2] }
        Layers.setGeoJson(style, Layers.ROUTE_SOURCE, listOfNotNull(Layers.lineFeature(flat)))
        val deckLines = ArrayList<JSONObject>()
        val deck = routeDeck
        // Each span is cut from the route by its metres; elevated spans (deck above 0) take the
        // deck colour, the others the remaining-route colour.
        if (deck != null && routeLat.size >= 2) {
            val spans = NavRouteDeckDrawSpans(
                elevated = deckSpans(deck).filter { it.deck > 0 },
                ground = deckSpans(deck).filter { it.deck <= 0 },
            )
            for ((kind, list) in listOf("elevated" to spans.elevated, "ground" to spans.ground)) {
                for (span in list) {
                    val slice = navRouteGeometrySliceLatLng(routeLat, routeLng, routeCumulative, span.startMeters, span.endMeters)
                    val color = if (kind == "elevated") DECK_ELEVATED_COLOR else Layers.roleColor(NavRouteColorRole.REMAINING, dark)
                    Layers.lineFeature(slice, mapOf("kind" to kind, "color" to Layers.rgba(color)))?.let { deckLines += it }
                }
            }
        }
        Layers.setGeoJson(style, Layers.ROUTE_DECK_SOURCE, deckLines)
        Layers.setGeoJson(style, Layers.CONGESTION_LABEL_SOURCE, congestionLabels)
        // The gradient is repainted as well, since the congestion or the geometry may have
        // changed.
        paintRouteSplit()
    }

    private fun deckSpans(deck: DoubleArray): List<NavRouteDeckSpanMeters> =
        (0 until deck.size / 3).map { NavRouteDeckSpanMeters(deck[it * 3], deck[it * 3 + 1], deck[it * 3 + 2].toInt()) }

    /** Paints the route line's colours: travelled up to the split, congestion ahead of it. */
    private fun paintRouteSplit() {
        val layer = style?.getLayerAs<LineLayer>(Layers.ROUTE_LINE_LAYER) ?: return
        val length = routeLengthMeters()
        // With no split the whole line counts as ahead (progress 0).
        val progress = if (routeSplitMeters >= 0.0) {
            navRouteSplitProgressFraction(routeCumulative, routeMercatorCumulative, routeSplitMeters)
        } else 0.0
        val congestion = retained.routeCongestion
        // Example: on a 2000 m route the triple 500, 1500, 2 becomes the span 0.25 to 0.75 with
        // severity 2. A zero-length route draws no congestion.
        val spans = if (congestion != null && length > 0.0) {
            (0 until congestion.size / 3).map {
                NavRouteCongestionSpan(congestion[it * 3] / length, congestion[it * 3 + 1] / length, congestion[it * 3 + 2].toInt())
            }
        } else emptyList()
        val plan = navRouteCongestionGradientStops(progress, spans)
        // One line-gradient property carries both the travelled and the congestion colours.
        layer.setProperties(PropertyFactory.lineGradient(Layers.routeGradient(plan, dark)))
    }

    private fun setStops(args: Map<*, *>?): Boolean {
        // State icons are installed as nav-stop-<state>, the name drawEndpoints picks from each
        // stop's state, or default when it has none.
        val stops = (args?.get("stops") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: return false
        (args["icons"] as? Map<*, *>)?.forEach { (state, png) ->
            if (state is String && png is ByteArray) installImage("nav-stop-$state", png, density.toDouble())
        }
        retained.recordStops(stops)
        drawEndpoints()
        return true
    }

    private fun setDestination(args: Map<*, *>?): Boolean {
        // An invalid point refuses the call before any image is installed.
        val point = point(args) ?: return false
        (args?.get("png") as? ByteArray)?.let { installImage(DESTINATION_IMAGE, it, density.toDouble()) }
        retained.recordDestination(point)
        drawEndpoints()
        return true
    }

    private fun drawEndpoints() {
        val style = style ?: return
        Layers.setGeoJson(style, Layers.ROUTE_START_SOURCE, listOfNotNull(retained.routeStart?.let {
            Layers.pointFeature(it.latitude, it.longitude, mapOf("icon" to "nav-route-start"))
        }))
        Layers.setGeoJson(style, Layers.DESTINATION_SOURCE, listOfNotNull(retained.destination?.let {
            Layers.pointFeature(it.latitude, it.longitude, mapOf("icon" to DESTINATION_IMAGE))
        }))
        val stops = retained.stops.orEmpty().mapNotNull { stop ->
            val lat = number(stop["lat"]) ?: return@mapNotNull null
            val lng = number(stop["lng"]) ?: return@mapNotNull null
            Layers.pointFeature(lat, lng, mapOf("mid" to stop["id"], "icon" to "nav-stop-${stop["state"] as? String ?: "default"}"))
        }
        Layers.setGeoJson(style, Layers.STOPS_SOURCE, stops)
    }

    private fun setOverviewRoutes(args: Map<*, *>?): Boolean {
        val routes = (args?.get("routes") as? List<*>)?.filterIsInstance<DoubleArray>() ?: return false
        // Labels that fail to decode refuse the whole call; congestion is optional.
        val labels = decodeNavOverviewLabels(args["labels"]) ?: return false
        val congestion = (args["congestion"] as? List<*>)?.filterIsInstance<DoubleArray>().orEmpty()
        // Decoded labels hold no null values.
        retained.recordOverviewRoutes(routes, labels.map { label -> label.mapValues { it.value as Any } }, congestion)
        // Label images are installed from the retained copy, with the id cast as a string.
        for (label in retained.overviewRoutes?.labels.orEmpty()) {
            (label["png"] as? ByteArray)?.let { installImage(label["id"] as String, it, density.toDouble()) }
        }
        drawOverviewRoutes()
        return true
    }

    private fun clearOverviewRoutes(args: Map<*, *>?): Boolean {
        retained.clearOverviewRoutes()
        drawOverviewRoutes()
        // A plain clear ends here; with guidanceTakeover the reply is whether the takeover was
        // armed or already accepted.
        if (args?.get("guidanceTakeover") != true) return true
        return takeOverForGuidance((args["cameraGeneration"] as? Number)?.toLong())
    }

    private fun drawOverviewRoutes() {
        val style = style ?: return
        val state = retained.overviewRoutes
        val routes = state?.routes.orEmpty()
        Layers.setGeoJson(style, Layers.OVERVIEW_SOURCE, routes.mapIndexedNotNull { index, route ->
            Layers.lineFeature(route, mapOf("idx" to index))
        })
        val colors = NavRouteStyleContract.alternativeCongestionColors(dark)
        // Severity 2 and above takes the heavy colour, lower severities the slow one.
        Layers.setGeoJson(style, Layers.OVERVIEW_CONGESTION_SOURCE, navAlternativeCongestionPieces(routes, state?.congestion.orEmpty()).mapNotNull {
            Layers.lineFeature(it.coordinates, mapOf("idx" to it.routeIndex, "color" to Layers.rgba(if (it.severity >= 2) colors.heavy else colors.slow)))
        })
        Layers.setGeoJson(style, Layers.OVERVIEW_LABEL_SOURCE, state?.labels.orEmpty().map {
            Layers.pointFeature(it["lat"] as Double, it["lng"] as Double, mapOf("mid" to it["id"], "icon" to it["id"], "text" to it["text"]))
        })
    }

    private fun setGuidanceAlternatives(args: Map<*, *>?): Boolean {
        val alternatives = (args?.get("alternatives") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: return false
        retained.recordGuidanceAlternatives(alternatives)
        for (alternative in alternatives) {
            // Only alternatives whose label decodes and carries a png install an image.
            decodeNavGuidanceAlternativeLabel(alternative)?.let { label ->
                label.png?.let { installImage(label.id, it, density.toDouble()) }
            }
        }
        drawAlternatives()
        return true
    }

    private fun drawAlternatives() {
        val style = style ?: return
        val alternatives = retained.guidanceAlternatives.orEmpty()
        Layers.setGeoJson(style, Layers.ALTERNATIVES_SOURCE, alternatives.mapNotNull {
            (it["coordinates"] as? DoubleArray)?.let { line -> Layers.lineFeature(line, mapOf("idx" to it["idx"])) }
        })
        Layers.setGeoJson(style, Layers.ALTERNATIVE_LABEL_SOURCE, alternatives.mapNotNull { raw ->
            val label = decodeNavGuidanceAlternativeLabel(raw) ?: return@mapNotNull null
            // A label with an image shows only the icon; one without shows only its text.
            Layers.pointFeature(
                label.latitude,
                label.longitude,
                mapOf("mid" to label.id, "icon" to label.id.takeIf { label.png != null }, "text" to label.text.takeIf { label.png == null }),
            )
        })
    }

    private fun setRerouteConnector(args: Map<*, *>?): Boolean {
        val line = navRerouteConnectorLineCoordinates(coordinates(args) ?: return false)
        // A connector that yields no points is refused and the old one stays.
        if (line.isEmpty()) return false
        retained.recordRerouteConnector(line)
        drawLines()
        return true
    }

    /** Recovery line, reroute connector, maneuver arrow and junction fan. */
    private fun drawLines() {
        val style = style ?: return
        Layers.setGeoJson(style, Layers.RECOVERY_SOURCE, listOfNotNull(retained.recoveryLine?.let {
            Layers.lineFeature(it, mapOf("color" to Layers.rgba(RECOVERY_COLOR)))
        }))
        Layers.setGeoJson(style, Layers.REROUTE_SOURCE, listOfNotNull(retained.rerouteConnector?.let {
            Layers.lineFeature(it, mapOf("color" to Layers.rgba(RECOVERY_COLOR)))
        }))
        Layers.setGeoJson(style, Layers.MANEUVER_ARROW_SOURCE, listOfNotNull(maneuverArrow?.let { Layers.lineFeature(it) }))
        // A fan is one line or a list of branch lines, each with its own colour.
        val fan = junctionFan
        // A fan without a branches list is drawn as a single branch, itself; a null fan clears the
        // source.
        val branches = (fan?.get("branches") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: listOfNotNull(fan)
        Layers.setGeoJson(style, Layers.JUNCTION_FAN_SOURCE, branches.mapNotNull { branch ->
            (branch["coordinates"] as? DoubleArray)?.let {
                // A branch's own colour string is used as given; missing ones take the fan colour.
                Layers.lineFeature(it, mapOf("color" to (branch["color"] as? String ?: Layers.rgba(FAN_COLOR))))
            }
        })
    }

    /** Street labels, radars, the ahead camera, road reports and maneuver callouts. */
    private fun drawPoints() {
        val style = style ?: return
        Layers.setGeoJson(style, Layers.STREET_LABEL_SOURCE, Layers.rowFeatures(streetLabels))
        Layers.setGeoJson(style, Layers.RADARS_SOURCE, Layers.rowFeatures(radars))
        Layers.setGeoJson(style, Layers.AHEAD_CAMERA_SOURCE, Layers.rowFeatures(listOfNotNull(aheadCamera)))
        Layers.setGeoJson(style, Layers.ROAD_REPORTS_SOURCE, Layers.rowFeatures(roadReports))
        Layers.setGeoJson(style, Layers.CALLOUTS_SOURCE, Layers.rowFeatures(callouts))
    }

    private fun drawAll() {
        // Run after a style load to refill every source from stored state; markers are drawn at
        // the current time of their morphs.
        drawRoute()
        drawEndpoints()
        drawOverviewRoutes()
        drawAlternatives()
        drawLines()
        drawPoints()
        drawMarkers(now())
    }

    // ════════════════════════════════════════════════════════════════════════
    // Camera
    // ════════════════════════════════════════════════════════════════════════

    /** Whether [owner] may write the camera now: while an entry runs, only its own writes may. */
    private fun admits(owner: NavGuidanceCameraWriteOwner): Boolean =
        navGuidanceEntryAdmitsDirectCameraWrite(entryToken != null, owner)

    private fun moveCamera(args: Map<*, *>?): Boolean {
        val map = map ?: return false
        // The gate is checked before any value is read, so a refused move changes nothing.
        if (!admits(NavGuidanceCameraWriteOwner.MOVE_CAMERA)) return false
        val current = map.cameraPosition
        // Each missing value keeps the current one: lat and lng from the target, zoom from the
        // current zoom plus zoomDelta. Example: no zoom and zoomDelta 1.5 at zoom 12 gives 13.5.
        val lat = number(args?.get("lat")) ?: current.target?.latitude ?: return false
        val lng = number(args?.get("lng")) ?: current.target?.longitude ?: return false
        val zoom = number(args?.get("zoom")) ?: (current.zoom + (number(args?.get("zoomDelta")) ?: 0.0))
        val position = CameraPosition.Builder(current)
            .target(LatLng(lat, lng))
            .zoom(zoom)
            .bearing(number(args?.get("bearing")) ?: current.bearing)
            .build()
        // Only a finished move reports cameraMoved; a cancelled one reports nothing.
        val settled = object : MapLibreMap.CancelableCallback {
            override fun onCancel() {}

            override fun onFinish() = emitCameraMoved()
        }
        if (args?.get("animated") == true) {
            map.easeCamera(CameraUpdateFactory.newCameraPosition(position), CAMERA_EASE_MS, settled)
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position), settled)
        }
        return true
    }

    private fun fitBounds(args: Map<*, *>?): Boolean {
        val map = map ?: return false
        val minLat = number(args?.get("minLat")) ?: return false
        val minLng = number(args?.get("minLng")) ?: return false
        val maxLat = number(args?.get("maxLat")) ?: return false
        val maxLng = number(args?.get("maxLng")) ?: return false
        val fitId = (args?.get("fitId") as? Number)?.toInt()
        // A flat fit computes the camera at bearing and tilt 0, otherwise at the current ones.
        val flat = args?.get("flat") == true
        // The visible-area insets default to the last setVisibleInsets; padding adds to each side.
        val extra = number(args?.get("padding")) ?: 0.0
        // Example: an 80 dp top inset, padding 16 and density 2 give (80 + 16) × 2 = 192 px of top
        // padding.
        val sides = listOf("padLeft", "padTop", "padRight", "padBottom").mapIndexed { i, key ->
            (((number(args?.get(key)) ?: insetsDp[i]) + extra) * density).toInt()
        }.toIntArray()
        val current = map.cameraPosition
        // LatLngBounds.from takes north, east, south and west in that order.
        val target = map.getCameraForLatLngBounds(
            LatLngBounds.from(maxLat, maxLng, minLat, minLng),
            sides,
            if (flat) 0.0 else current.bearing,
            if (flat) 0.0 else current.tilt,
        ) ?: return false
        // The token is taken before the overview-return and gate checks, so a refused fit still
        // advances it.
        val token = ++pendingFitCallbackToken
        val cameraGeneration = (args?.get("cameraGeneration") as? Number)?.toLong()
        val returnGeneration = (args?.get("returnGeneration") as? Number)?.toLong()
        val overview = pendingOverviewReturn
        // Only a fit labelled with exactly the generations stored by clearKeyframes ends the
        // return; any other fit is handled as a normal one.
        if (overview != null && overview.first == cameraGeneration && overview.second == returnGeneration) {
            // The fit that ends a guidance-to-overview return: the camera eases from the guidance
            // pose to it over the return reducer's staged phases.
            pendingOverviewReturn = null
            val targetPose = pose(target)
            overviewReturnToken = overviewReturn.arm(pose(current), targetPose, overview.first, overview.second, surfaceGeneration)
            // If the reducer does not arm, the fit falls through to a normal ease.
            if (overviewReturnToken != null) {
                overviewReturnFit = fitId to targetPose
                scheduleFrame()
                return true
            }
        }
        if (!admits(NavGuidanceCameraWriteOwner.OVERVIEW_FIT)) return false
        // A fit during guidance suspends follow, so the frames stop overwriting the fitted camera.
        if (engine.timeline.keyframes.isNotEmpty()) setFollowSuspended(true)
        map.easeCamera(CameraUpdateFactory.newCameraPosition(target), FIT_EASE_MS, NavMapFitBoundsCallback(fitId, map, this, token, flat))
        return true
    }

    /** Reports a landed fit to Dart and the car driver. */
    internal fun reportFitBoundsCompleted(fitId: Int, map: MapLibreMap) {
        // The zoom reported is the one the camera actually landed at.
        emit("fitBoundsCompleted", mapOf("fitId" to fitId, "zoom" to map.cameraPosition.zoom))
        emitCameraMoved()
    }

    private fun previewManeuver(args: Map<*, *>?): Boolean {
        val map = map ?: return false
        val lat = number(args?.get("lat")) ?: return false
        val lng = number(args?.get("lng")) ?: return false
        // The point is checked before the gate; a refused preview leaves follow as it was.
        if (!admits(NavGuidanceCameraWriteOwner.MANEUVER_PREVIEW)) return false
        maneuverPreviewActive = true
        // Guidance follow is suspended so the next frame does not overwrite the preview;
        // clearManeuverPreview resumes it.
        if (engine.timeline.keyframes.isNotEmpty()) setFollowSuspended(true)
        val current = map.cameraPosition
        val position = CameraPosition.Builder(current)
            .target(LatLng(lat, lng))
            .zoom(number(args?.get("zoom")) ?: current.zoom)
            .bearing(number(args?.get("bearing")) ?: current.bearing)
            .tilt(number(args?.get("pitch")) ?: current.tilt)
            .build()
        map.easeCamera(CameraUpdateFactory.newCameraPosition(position), CAMERA_EASE_MS)
        return true
    }

    private fun clearManeuverPreview(): Boolean {
        // Callouts are always cleared, even when no preview was active.
        callouts = null
        drawPoints()
        if (!maneuverPreviewActive) return true
        maneuverPreviewActive = false
        // Follow resumes only if it is still suspended, under the active generation.
        if (followSuspended) resumeGuidanceFollow(guidanceGeneration)
        return true
    }

    private fun provisionalGuidanceEntryDive(args: Map<*, *>?): Boolean {
        val map = map ?: return false
        // Missing values become NaN and go, with this surface's guidance state, to the refusal
        // check; the dive runs only when that returns null.
        val lat = number(args?.get("lat")) ?: Double.NaN
        val lng = number(args?.get("lng")) ?: Double.NaN
        val bearing = number(args?.get("bearing")) ?: Double.NaN
        val zoom = number(args?.get("zoom")) ?: Double.NaN
        val tilt = number(args?.get("tilt")) ?: Double.NaN
        val durationMs = number(args?.get("durationMs")) ?: Double.NaN
        val refusal = navProvisionalGuidanceEntryDiveRefusal(
            surfaceRoleIsNav = role == NavSurfaceRole.NAV,
            hasGuidanceKeyframes = engine.timeline.keyframes.isNotEmpty(),
            entryEaseArmed = entryToken != null,
            activeGuidanceGeneration = guidanceGeneration,
            followSuspended = followSuspended,
            driverOwnsCamera = nativeChannel != null,
            maneuverPreviewActive = maneuverPreviewActive,
            latitude = lat,
            longitude = lng,
            bearingDegrees = bearing,
            zoom = zoom,
            tiltDegrees = tilt,
            durationMs = durationMs,
        )
        if (refusal != null) {
            Log.i(TAG, "provisional dive refused reason=$refusal")
            return false
        }
        val position = CameraPosition.Builder(map.cameraPosition).target(LatLng(lat, lng)).zoom(zoom).bearing(bearing).tilt(tilt).build()
        // The duration is truncated to whole milliseconds.
        map.easeCamera(CameraUpdateFactory.newCameraPosition(position), durationMs.toInt())
        return true
    }

    private fun pose(camera: CameraPosition): NavGuidanceCameraPose {
        // A missing target becomes 0, 0 and missing padding becomes zero padding.
        val target = camera.target ?: LatLng(0.0, 0.0)
        val padding = camera.padding ?: DoubleArray(4)
        return NavGuidanceCameraPose(
            NavGeoPoint(target.latitude, target.longitude),
            camera.zoom,
            camera.tilt,
            camera.bearing,
            NavGuidanceCameraPadding(padding[0], padding[1], padding[2], padding[3]),
        )
    }

    private fun writePose(pose: NavGuidanceCameraPose) {
        val p = pose.padding
        // An instant move; padding goes in left, top, right, bottom order, matching pose().
        map?.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    LatLng(pose.center.latitude, pose.center.longitude),
                    pose.zoom,
                    pose.pitchDegrees,
                    pose.headingDegrees,
                    doubleArrayOf(p.left, p.top, p.right, p.bottom),
                ),
            ),
        )
    }

    /** The guidance camera's padding: the puck anchor's when set, else the visible insets. */
    private fun guidancePadding(): NavGuidanceCameraPadding {
        val width = mapView.width.toDouble()
        val height = mapView.height.toDouble()
        val anchor = puckAnchor
        // A set anchor becomes padding that puts the camera centre at the anchor's pixel; with no
        // anchor or no result, the dp insets are used.
        val fixed = anchor?.let { navFixedPuckCameraPaddingPx(it.first * width, it.second * height, width, height) }
        if (fixed != null) return NavGuidanceCameraPadding(fixed[0], fixed[1], fixed[2], fixed[3])
        return NavGuidanceCameraPadding(insetsDp[0] * density, insetsDp[1] * density, insetsDp[2] * density, insetsDp[3] * density)
    }

    // ════════════════════════════════════════════════════════════════════════
    // Guidance
    // ════════════════════════════════════════════════════════════════════════

    /**
     * A guidance takeover (clearOverviewRoutes with guidanceTakeover): arms the cinematic entry
     * from the current camera. A repeat of the accepted generation is acknowledged as it is.
     */
    private fun takeOverForGuidance(cameraGeneration: Long?): Boolean {
        val map = map ?: return false
        val source = pose(map.cameraPosition)
        // The reducer decides by generation: ARMED starts a new entry, IDEMPOTENT acknowledges a
        // repeat, and anything else refuses.
        return when (entryReducer.clearOverviewRoutes(true, cameraGeneration, source, surfaceGeneration)) {
            NavGuidanceCameraEntryCommandDisposition.ARMED -> {
                guidanceGeneration = cameraGeneration
                entryToken = entryReducer.activeToken
                // A new entry drops any frozen endpoint and any running or pending overview
                // return.
                frozenEndpoint.clear()
                overviewReturn.cancel()
                overviewReturnToken = null
                pendingOverviewReturn = null
                // The plan and any stationary seed are set before follow resumes and the frame is
                // scheduled.
                cinematicPlan = cinematicPlanFor(source)
                seedStationaryGuidance()
                setFollowSuspended(false)
                scheduleFrame()
                true
            }
            NavGuidanceCameraEntryCommandDisposition.IDEMPOTENT -> true
            else -> false
        }
    }

    /** The overview vehicle marker, drawn where the car was before guidance took the camera. */
    private fun overviewVehicle(): Pair<NavGeoPoint, Double>? {
        // Null when there is no overview vehicle row or it has no usable position.
        val row = markerRows[OVERVIEW_VEHICLE_ID] ?: return null
        val lat = number(row["lat"]) ?: return null
        val lng = number(row["lng"]) ?: return null
        return NavGeoPoint(lat, lng) to (number(row["rotation"]) ?: 0.0)
    }

    /** The vehicle's screen path from where the overview shows it to the puck anchor. */
    private fun cinematicPlanFor(source: NavGuidanceCameraPose): NavCinematicViewportPlan? {
        val width = mapView.width.toDouble()
        val height = mapView.height.toDouble()
        // The overview marker is preferred; otherwise the engine's last drawn vehicle.
        val vehicle = overviewVehicle()?.first ?: engine.renderedVehicleCoordinate
        val from = vehicle?.let { navCinematicFlatCameraAnchor(it, source, width, height) }
        // No anchor means the screen centre.
        val anchor = puckAnchor ?: (0.5 to 0.5)
        val to = NavCinematicScreenPoint(anchor.first * width, anchor.second * height)
        // The viewport given to the plan is the view minus the visible insets, in pixels.
        val safe = NavCinematicSafeViewport(
            insetsDp[0] * density,
            insetsDp[1] * density,
            width - insetsDp[2] * density,
            height - insetsDp[3] * density,
        )
        val plan = navCinematicViewportPlanOrNull(from, to, safe, width, height)
        // Only logged; the plan is returned as computed, null included.
        navGuidanceTakeoverDegradeReason(vehicle != null, true, source.isFinite, plan != null, true)?.let {
            Log.i(TAG, "guidance takeover degraded reason=$it")
        }
        return plan
    }

    /** Seeds a standing pair at the overview vehicle, so the engine has a pose from the first frame. */
    private fun seedStationaryGuidance() {
        // Existing keyframes already give the engine a pose, so no seed is added.
        if (engine.timeline.keyframes.isNotEmpty()) return
        val (vehicle, bearing) = overviewVehicle() ?: return
        engine.seedStationaryKeyframePair(
            navStationaryGuidanceSeedKeyframes(
                engine.activeRouteEpoch,
                System.currentTimeMillis().toDouble(),
                vehicle.latitude,
                vehicle.longitude,
                bearing,
                -1.0,
                vehicle.latitude,
                vehicle.longitude,
                NAV_STATIONARY_GUIDANCE_SEED_ZOOM,
                NAV_STATIONARY_GUIDANCE_SEED_PITCH,
                bearing,
            ),
        )
    }

    private fun keyframe(args: Map<*, *>?): Boolean {
        val a = args ?: return false
        // Example: after a clear of generation 7, keyframes of 7 are dropped and 8 is accepted; a
        // keyframe without a generation always passes this check.
        val generation = (a["cameraGeneration"] as? Number)?.toLong()
        // Keyframes of a guidance camera already cleared are late and dropped.
        if (generation != null && generation <= clearedGuidanceGeneration) return false
        val lat = number(a["lat"]) ?: return false
        val lng = number(a["lng"]) ?: return false
        val atMs = number(a["atMs"]) ?: return false
        val epochSeq = (a["epochSeq"] as? Number)?.toInt()
        // A missing epochSeq never starts a new epoch.
        if (epochSeq != null && epochSeq != routeEpochSequence) {
            // A new route epoch keeps the rendered motion and bridges onto the new route.
            routeEpochSequence = epochSeq
            engine.beginRouteEpoch(preserveMotion = true)
            arrowCenter.setEpoch(epochSeq)
        }
        val bearing = number(a["bearing"]) ?: 0.0
        // Camera fields fall back to the vehicle's: camLat and camLng to lat and lng, camBearing
        // to bearing, zoom and pitch to the phone cruise look.
        val frame = keyframeCameraFrame(a)
        engine.ingestKeyframe(
            NavKeyframe(
                routeEpoch = engine.activeRouteEpoch,
                atMs = atMs,
                lat = lat,
                lng = lng,
                bearing = bearing,
                bearingOwnsPhysicalOverride = a["bearingOwnsPhysicalOverride"] == true,
                alongMeters = number(a["alongMeters"]) ?: -1.0,
                rawLat = number(a["rawLat"]) ?: lat,
                rawLng = number(a["rawLng"]) ?: lng,
                rawAtMs = number(a["rawAtMs"]) ?: atMs,
                speedMetersPerSecond = number(a["speedMetersPerSecond"]) ?: 0.0,
                accuracyMeters = number(a["accuracyMeters"]) ?: 0.0,
                camLat = number(a["camLat"]) ?: lat,
                camLng = number(a["camLng"]) ?: lng,
                camZoom = frame.zoom,
                camPitch = frame.pitchDegrees,
                camBearing = number(a["camBearing"]) ?: bearing,
            ),
            System.currentTimeMillis().toDouble(),
            followSuspended,
            (a["motionEpoch"] as? Number)?.toInt() ?: 0,
        )
        // Each accepted keyframe restarts the frame loop if it had stopped.
        scheduleFrame()
        return true
    }

    /**
     * The keyframe's camera in this surface's look: phone keyframes mirrored to the car take the
     * car frame, and car service keyframes shown on the phone take the phone frame.
     */
    private fun keyframeCameraFrame(a: Map<*, *>): NavCarGuidanceLook.Frame {
        val zoom = number(a["camZoom"]) ?: NavCarGuidanceLook.PHONE_CRUISE_ZOOM
        val pitch = number(a["camPitch"]) ?: NavCarGuidanceLook.PHONE_CRUISE_PITCH_DEGREES
        val fromService = a["epochSource"] == "service"
        return when {
            // The car display gets a phone keyframe's zoom and pitch in the car frame; a phone
            // view gets a service keyframe in the phone frame; every other case keeps them as
            // sent.
            navIsCarDisplaySurface(isReplicationSink, isServicePhoneCompanion) && !fromService -> NavCarGuidanceLook.carFrame(zoom, pitch)
            !isReplicationSink && fromService -> NavCarGuidanceLook.serviceToPhoneFrame(zoom, pitch)
            else -> NavCarGuidanceLook.Frame(zoom, pitch)
        }
    }

    private fun clearKeyframes(args: Map<*, *>?): Boolean {
        val cameraGeneration = (args?.get("cameraGeneration") as? Number)?.toLong()
        val returnGeneration = (args?.get("returnGeneration") as? Number)?.toLong()
        // Motion ends before the generation bookkeeping, whichever branch follows.
        endGuidanceMotion()
        // Keyframes of this camera generation no longer drive the camera; guidance comes back
        // only with a new takeover.
        clearedGuidanceGeneration = maxOf(clearedGuidanceGeneration, cameraGeneration ?: guidanceGeneration ?: 0L)
        guidanceGeneration = null
        // A guidance-to-overview clear needs both generations, a positive camera generation and a
        // larger return one; the later fit then eases back, and no terminal exit runs.
        if (args?.get("transitionProfile") == "guidanceToOverview" && cameraGeneration != null &&
            returnGeneration != null && cameraGeneration > 0L && returnGeneration > cameraGeneration
        ) {
            // The overview's fitBounds, labelled with these generations, eases the camera back.
            pendingOverviewReturn = cameraGeneration to returnGeneration
            return true
        }
        // Every other clear ends with the flat exit ease.
        startTerminalExitEase()
        return true
    }

    /** Stops the guidance camera and puck: keyframes, entry and arrow go; the route stays. */
    private fun endGuidanceMotion() {
        engine.resetMotionEpoch()
        entryReducer.cancel()
        entryToken = null
        frozenEndpoint.clear()
        cinematicPlan = null
        cancelManualCameraRecovery()
        setFollowSuspended(false)
        // The split is reset and repainted, so the whole route shows as ahead again.
        routeSplitMeters = -1.0
        paintRouteSplit()
        // The vehicle arrow's source is emptied.
        Layers.setGeoJson(style, Layers.VEHICLE_SOURCE, emptyList())
    }

    private fun resumeFollow(args: Map<*, *>?): Boolean {
        val generation = (args?.get("cameraGeneration") as? Number)?.toLong()
        // With no keyframes and no takeover this is browse follow, which needs a known puck
        // position.
        if (engine.timeline.keyframes.isEmpty() && guidanceGeneration == null) {
            // In browse, follow keeps the camera on the user puck.
            if (puckTrack.fixLat == null) return false
            browseFollowing = true
            val (lat, lng, _) = puckTrack.poseAt(now())
            // The camera jumps to the puck's glide pose at once; later frames follow it while it
            // glides.
            map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            emit("followStateChanged", mapOf("suspended" to false))
            scheduleFrame()
            return true
        }
        return resumeGuidanceFollow(generation)
    }

    /** Hands the camera back to guidance follow with a short entry ease; true when following. */
    private fun resumeGuidanceFollow(generation: Long?): Boolean {
        val map = map ?: return false
        val source = pose(map.cameraPosition)
        // With a generation this is Dart's resume; without one the CarPlay resume path of the
        // reducer is used.
        val disposition = if (generation != null) {
            entryReducer.resumeFollow(followSuspended, generation, source, surfaceGeneration)
        } else {
            entryReducer.resumeFollowFromCarPlay(followSuspended, source, surfaceGeneration)
        }
        when (disposition) {
            // ARMED starts a short entry ease with no cinematic plan; RESUMED_WITHOUT_TRANSITION
            // and IGNORED still go on to follow; any other result refuses.
            NavGuidanceCameraEntryCommandDisposition.ARMED -> {
                entryToken = entryReducer.activeToken
                cinematicPlan = null
            }
            NavGuidanceCameraEntryCommandDisposition.RESUMED_WITHOUT_TRANSITION,
            NavGuidanceCameraEntryCommandDisposition.IGNORED -> Unit
            else -> return false
        }
        // A resume also ends a preview and any pending manual recovery.
        maneuverPreviewActive = false
        cancelManualCameraRecovery()
        setFollowSuspended(false)
        scheduleFrame()
        return true
    }

    private fun setFollowSuspended(suspended: Boolean) {
        // Only a change is reported, together with the active generation.
        if (followSuspended == suspended) return
        followSuspended = suspended
        if (!suspended) arrowCenter.onFollowResumed()
        emit("followStateChanged", mapOf("suspended" to suspended, "cameraGeneration" to guidanceGeneration))
    }

    private fun startTerminalExitEase() {
        val map = map ?: return
        val camera = map.cameraPosition
        // No target means no exit ease.
        val target = camera.target ?: return
        // The exit lands flat and north-up at the same place and zoom, without padding.
        val ease = TerminalExitEase(target.latitude, target.longitude, camera.zoom)
        // Replacing the field turns any earlier exit's late callback into a no-op.
        terminalExitEase = ease
        val resolved = Ref.BooleanRef()
        // The backstop fires after 750 + 1250 = 2000 ms; whichever of it and the camera callback
        // comes first resolves the exit, and the other finds the shared flag set.
        main.postDelayed({ handleResolveOnce(resolved, this, ease, false) }, EXIT_EASE_MS + EXIT_BACKSTOP_MS)
        map.easeCamera(
            CameraUpdateFactory.newCameraPosition(ease.position()),
            EXIT_EASE_MS.toInt(),
            NavMapExitEaseCallback(map, ease.lat, ease.lng, ease.zoom, resolved, this, ease),
        )
    }

    private fun onTerminalExitResolved(ease: TerminalExitEase, landed: Boolean) {
        // A stale ease or a disposed view is ignored.
        if (disposed || ease !== terminalExitEase) return
        terminalExitEase = null
        // An ease that did not land is finished by a direct move to the browse level.
        if (!landed) map?.moveCamera(CameraUpdateFactory.newCameraPosition(ease.position()))
        // cameraMoved goes out whether the ease landed or not.
        emitCameraMoved()
    }

    /** A terminal clear's ease back to the flat browse camera at [lat], [lng] and [zoom]. */
    internal class TerminalExitEase(val lat: Double, val lng: Double, val zoom: Double) {
        /**
         * Zoom and centre stay; tilt and bearing become 0 and the padding is zeroed.
         */
        fun position(): CameraPosition = CameraPosition(LatLng(lat, lng), zoom, 0.0, 0.0, DoubleArray(4))
    }

    // ════════════════════════════════════════════════════════════════════════
    // Gestures and manual camera
    // ════════════════════════════════════════════════════════════════════════

    /** A pan, pinch or rotate stops the phone's browse follow of the user puck. */
    internal fun stopPhoneBrowseFollowForGesture(reason: String) {
        // Only a running browse follow is stopped and reported.
        if (!browseFollowing) return
        browseFollowing = false
        Log.i(TAG, "browse follow stopped reason=$reason")
        emit("followStateChanged", mapOf("suspended" to true))
    }

    /** The user is moving the camera: guidance follow is suspended until recovered or resumed. */
    internal fun recordManualCameraActivity() {
        if (disposed) return
        // Each activity pushes recovery back: the pending check is removed and is posted again at
        // the next settle.
        recovery.recordActivity(now())
        main.removeCallbacks(recoveryCheck)
        // Only running guidance follow is suspended, and any entry ease is cancelled with its
        // token.
        if (engine.timeline.keyframes.isNotEmpty() && !followSuspended) {
            entryReducer.cancel()
            entryToken = null
            setFollowSuspended(true)
        }
    }

    /**
     * A gesture ended. Once none is left, the camera has settled; a suspended phone guidance
     * camera returns to follow after the inactivity window, unless a car driver owns the camera.
     */
    internal fun settleManualCameraActivity() {
        if (disposed) return
        // The camera counts as settled only once all four gestures have ended.
        if (manualMoveGestureActive || manualRotateGestureActive || manualScaleGestureActive || manualShoveGestureActive) return
        emitCameraMoved()
        // No recovery runs for the car mirror or while a driver is attached.
        if (!followSuspended || isReplicationSink || nativeChannel != null) return
        // A null ticket posts nothing; otherwise the check is posted for the ticket's deadline, at
        // once when it has already passed.
        val ticket = recovery.settle(now()) ?: return
        recoveryTicket = ticket
        main.removeCallbacks(recoveryCheck)
        main.postDelayed(recoveryCheck, (ticket.deadlineMs - now()).toLong().coerceAtLeast(0L))
    }

    private fun attemptManualCameraRecovery() {
        val ticket = recoveryTicket ?: return
        // When the episode does not admit the ticket, nothing happens.
        if (!recovery.tryBeginRecovery(ticket, now())) return
        // A failed resume is handed back to the episode as a retry of the same ticket.
        if (resumeGuidanceFollow(guidanceGeneration)) {
            recovery.complete()
            Log.i(TAG, "manual camera recovered")
        } else {
            recovery.retry(ticket)
        }
    }

    private fun cancelManualCameraRecovery() {
        main.removeCallbacks(recoveryCheck)
        recoveryTicket = null
        recovery.cancel()
    }

    // ════════════════════════════════════════════════════════════════════════
    // Frames
    // ════════════════════════════════════════════════════════════════════════

    private fun scheduleFrame() {
        // At most one frame callback is pending at a time, and none after dispose.
        if (frameScheduled || disposed) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun onFrame() {
        if (disposed) return
        val map = map ?: return
        val now = now()
        var again = false
        // Guidance keeps the loop alive for as long as there are keyframes.
        if (engine.timeline.keyframes.isNotEmpty()) {
            stepGuidance(map, now)
            again = true
        }
        // The overview return writes its pose each frame; when it stops transitioning, the token
        // is cleared and the fit is finished.
        overviewReturnToken?.let { token ->
            val step = overviewReturn.step(token, surfaceGeneration, now)
            step.pose?.let(::writePose)
            if (step.isTransitioning) {
                again = true
            } else {
                overviewReturnToken = null
                finishOverviewReturn(map)
            }
        }
        if (style != null) {
            // Markers are stepped only with a style, and their result can keep the loop going.
            again = stepMarkers(map, now) || again
        }
        if (again) scheduleFrame()
    }

    /** One guidance frame: the engine's output places the camera, the puck and the route split. */
    private fun stepGuidance(map: MapLibreMap, now: Double) {
        // Without an engine output there is nothing to place this frame.
        val out = engine.step(now, followSuspended, puckAnchor != null, map.cameraPosition.bearing) ?: return
        // The live pose always carries this view's padding from guidancePadding.
        val live = NavGuidanceCameraPose(out.cameraCenterCoordinate, out.zoom, out.pitchDegrees, out.cameraHeadingDegrees, guidancePadding())
        var visible: NavGuidanceCameraPose? = live
        entryToken?.let { token ->
            val step = entryReducer.step(token, surfaceGeneration, live, now)
            // A cinematic step freezes the live endpoint and follows the plan's bridge sample, or
            // the reducer's pose when there is no plan; a non-cinematic step uses the reducer's
            // pose only if it is finite.
            visible = if (step.cinematic) {
                frozenEndpoint.freeze(live, out.vehicleCoordinate)
                val staged = navGuidanceCameraVisiblePoseOrNull(
                    navCinematicBridgeSample(cinematicPlan, step.pose, out.vehicleCoordinate, step.progress),
                ) ?: step.pose.takeIf { cinematicPlan == null }
                navCinematicGuidanceEntryVisiblePose(step, out.vehicleCoordinate, frozenEndpoint, staged)
            } else {
                step.pose.takeIf { it.isFinite }
            }
            // Once the entry stops transitioning, its token, endpoint and plan go, so later frames
            // write the live pose.
            if (!step.isTransitioning) {
                entryToken = null
                frozenEndpoint.clear()
                cinematicPlan = null
            }
        }
        var screenBearing = out.arrowScreenBearingDegrees
        // While suspended no pose is written, but the puck still moves.
        if (!followSuspended) {
            visible?.let {
                writePose(it)
                // The arrow's bearing is adjusted for the difference between the live heading and
                // the heading actually written.
                screenBearing = navGuidanceBridgeArrowScreenBearing(screenBearing, live.headingDegrees, it.headingDegrees)
            }
        }
        Layers.setGeoJson(
            style,
            Layers.VEHICLE_SOURCE,
            listOf(
                Layers.pointFeature(
                    out.vehicleCoordinate.latitude,
                    out.vehicleCoordinate.longitude,
                    mapOf("rot" to screenBearing, "op" to if (guidanceLocationAvailable) 1.0 else LOCATION_UNAVAILABLE_OPACITY),
                ),
            ),
        )
        val screen = map.projection.toScreenLocation(LatLng(out.vehicleCoordinate.latitude, out.vehicleCoordinate.longitude))
        // The arrow's screen point is offered every frame; the emitter decides what to send.
        arrowCenter.offer(screen.x, screen.y, followSuspended)
        // The travelled split follows the vehicle along the route, repainted every few metres.
        var split = out.splitAlongMeters ?: return
        // A negative split or a route of fewer than two points paints nothing.
        if (split < 0.0 || routeLat.size < 2) return
        if (out.projectSplitOntoRenderedArrow) {
            split = navProjectRenderedSplitAlong(out.vehicleCoordinate.latitude, out.vehicleCoordinate.longitude, routeLat, routeLng, routeCumulative, split)
        }
        // During a pinch the split is not repainted unless splitPaintDuringScale is on.
        if (manualScaleGestureActive && !splitPaintDuringScale) return
        // The first split always paints; after that only moves of at least
        // NAV_ROUTE_SPLIT_MIN_PAINT_DELTA_METERS repaint the gradient.
        if (routeSplitMeters < 0.0 || abs(split - routeSplitMeters) >= NAV_ROUTE_SPLIT_MIN_PAINT_DELTA_METERS) {
            routeSplitMeters = split
            paintRouteSplit()
        }
    }

    private fun finishOverviewReturn(map: MapLibreMap) {
        val (fitId, target) = overviewReturnFit ?: return
        overviewReturnFit = null
        // When the check finds the camera still short of the fit, the target pose is written
        // directly.
        if (navOverviewCameraReturnNeedsSecondFit(pose(map.cameraPosition), target)) writePose(target)
        // Only a fit that carried a fitId is reported.
        if (fitId != null) reportFitBoundsCompleted(fitId, map)
    }

    /** Marker morphs, exits, the puck glide and pulse, and browse follow; true while animating. */
    private fun stepMarkers(map: MapLibreMap, now: Double): Boolean {
        val finished = morph.finishedExits(now)
        if (finished.isNotEmpty()) {
            // Finished exits leave both the morph engine and the rows at once.
            morph.drop(finished)
            markerRows.keys.removeAll(finished.toSet())
        }
        val gliding = puckTrack.isGliding()
        // Markers are redrawn only while a morph or the glide is moving.
        if (morph.stepFrame(now) || gliding) drawMarkers(now)
        val userShown = USER_MARKER_ID in markerRows
        if (userShown) {
            // The puck pulse radius animates whenever the user marker is shown.
            style?.getLayerAs<CircleLayer>(NavUserPuckPulseContract.LAYER_ID)?.setProperties(
                PropertyFactory.circleRadius(NavUserPuckPulseContract.coreRadiusDp(now.toLong()).toFloat()),
            )
            // Browse follow moves the camera only while the puck glides and the gate admits it.
            if (browseFollowing && gliding && admits(NavGuidanceCameraWriteOwner.BROWSE_FOLLOW)) {
                val (lat, lng, _) = puckTrack.poseAt(now)
                map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            }
        }
        // A shown user marker keeps the loop running for the pulse, even with nothing else
        // animating.
        return userShown || morph.isActive(now) || puckTrack.isGliding()
    }

    companion object {
        private const val TAG = "LiveEVNavMap"
        private const val USER_MARKER_ID = "user"
        private const val OVERVIEW_VEHICLE_ID = "ov-vehicle"
        private const val DESTINATION_IMAGE = "nav-destination"
        private const val TAP_RADIUS_DP = 24.0
        private const val CAMERA_EASE_MS = 300
        private const val FIT_EASE_MS = 650
        private const val EXIT_EASE_MS = 750L
        private const val EXIT_BACKSTOP_MS = 1250L
        private const val LOCATION_UNAVAILABLE_OPACITY = 0.5
        private const val LABEL_LIGHT = 0xFF1F2430.toInt()
        private const val LABEL_DARK = 0xFFF2F4F7.toInt()
        private const val STEM_COLOR = 0xFF6B7280.toInt()
        private const val DECK_ELEVATED_COLOR = 0xFF0A8F4E.toInt()
        private const val RECOVERY_COLOR = 0xFF3B82F6.toInt()
        private const val FAN_COLOR = 0xFFFFFFFF.toInt()

        /**
         * Counts the views made in this process; each view takes the next value as its generation.
         */
        private var surfaceGenerations = 0L

        /**
         * Resolves a terminal exit ease once, whichever comes first: its camera callback or the
         * backstop. [resolved] is the flag both share.
         */
        internal fun handleResolveOnce(resolved: Ref.BooleanRef, view: NavMapLibreView, ease: TerminalExitEase, landed: Boolean) {
            // The shared flag lets only the first of the camera callback and the backstop through.
            if (resolved.element) return
            resolved.element = true
            view.onTerminalExitResolved(ease, landed)
        }

        /**
         * Uptime milliseconds drive markers, reducers and recovery; keyframe ingestion and the
         * stationary seed use wall-clock milliseconds instead.
         */
        private fun now(): Double = SystemClock.uptimeMillis().toDouble()

        /**
         * Non-numbers, NaN and infinities become null, so each caller's fallback or refusal
         * applies.
         */
        private fun number(value: Any?): Double? = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }

        private fun point(args: Map<*, *>?): NavGeoPoint? {
            val lat = number(args?.get("lat")) ?: return null
            val lng = number(args?.get("lng")) ?: return null
            // A point must also pass the nav coordinate check.
            return NavGeoPoint(lat, lng).takeIf { it.isFiniteNavCoordinate() }
        }

        /**
         * At least two points and an even count; anything else gives null.
         */
        private fun coordinates(args: Map<*, *>?): DoubleArray? =
            (args?.get("coordinates") as? DoubleArray)?.takeIf { it.size >= 4 && it.size % 2 == 0 }

        /**
         * Missing or non-finite sides become 0.
         */
        private fun insetsOf(map: Map<*, *>): DoubleArray =
            doubleArrayOf(number(map["left"]) ?: 0.0, number(map["top"]) ?: 0.0, number(map["right"]) ?: 0.0, number(map["bottom"]) ?: 0.0)
    }
}
