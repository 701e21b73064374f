package com.velvenix.liveev.car

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.navmap.NavCarMirrorRole
import com.velvenix.liveev.navmap.NavMapLibreStyleAssets
import org.maplibre.android.maps.MapView

class CarMapDriver(
    activity: Activity,
    private val scheduler: CarScheduler,
    private val hub: NavCarMirrorHub,
) : CarTripMap {
    private var loopback: CarLoopbackMessenger? = null
    private var touchSink: CarTouchSink? = null
    private var iconDelivery: CarIconDelivery? = null
    private var mirrorSink: CarMirrorSinkAdapter? = null
    private var mirrorRole: NavCarMirrorRole = NavCarMirrorRole.BROWSE
    private var aheadCameraPinId: String? = null
    private var lastFix: CarFix? = null
    private var lastHeading: Double? = null
    private var following = false
    private var browseExitInFlight = false
    private var cameraCenteredOnce = false
    private var cameraLevelOwed = false
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null
    private var cameraZoom: Double? = null
    private var pendingPhoneBrowseZoom: Double? = null
    private var markerEmphasis = 1.0
    private var canonicalCarMarkers: List<Map<String, Any>>? = null
    private var canonicalCarStems: Any? = null
    private var showCanonicalCarMarkers = false
    private var listSideSerial: Int? = null
    private var lastListRows: List<CarStationRow> = emptyList()
    private val requestKindBySerial = LinkedHashMap<Int, Char>()
    private var appliedRequestKind = 'O'
    private var splitPaintDuringScaleSent = false
    private var zoomHoldLateSuspensionArmed = false
    private var stableArea: CarRect? = null
    private var visibleArea: CarRect? = null
    private var chromeHiddenWitnessed: Boolean? = null
    private val icons = CarIconUnion()
    private val touches = CarTouchSynth()
    private val stationGate = CarStationRequestGate()
    private val appearance = CarAppearanceGate()
    private val debuggable: Boolean =
        0 != (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    // handle so detach can remove exactly this registration.
    private var frameMapView: MapView? = null
    private var lastFrameAtMs = 0L
    private var maxFrameGapMs = 0L
    private var framesInWindow = 0

    /**
     * Held in one val so removeOnDidFinishRenderingFrameListener gets the instance that was added.
     */
    private val frameListener = MapView.OnDidFinishRenderingFrameListener { onRenderedFrame() }

    // --- map view creation args (boot) ---

    fun creationArgs(): Map<String, Any?> {
        val fix = lastFix
        if (cameraLat == null || cameraLng == null || cameraZoom == null) {
            // Start at the last fix, else at a fixed fallback view.
            cameraLat = fix?.lat ?: 30.0444
            cameraLng = fix?.lng ?: 31.2357
            // A known fix gets a closer zoom (15) than the fallback view (12).
            cameraZoom = if (fix == null) 12.0 else 15.0
        }
        appearance.onViewCreated(dark)
        return mapOf(
            "mode" to "browse",
            "dark" to dark,
            "styleUrl" to NavMapLibreStyleAssets.sentinel(dark),
            "lat" to cameraLat,
            "lng" to cameraLng,
            "zoom" to cameraZoom,
            "minZoom" to 5.0,
            "maxZoom" to 19.0,
        )
    }

    // --- lifecycle ---

    private var motionFloor: () -> Int = { 0 }

    // Attach seq: events from a stale sink (detached or replaced view) are dropped.
    private var attachGeneration = 0

    fun attach(
        messenger: CarLoopbackMessenger,
        mapRoot: View?,
        touches: CarTouchSink? = mapRoot?.let { CarTouchInjector(it) },
        motionEpochFloor: () -> Int = { 0 },
        connectHub: Boolean = true,
    ) {
        this.loopback = messenger
        this.motionFloor = motionEpochFloor
        val delivery = CarIconDelivery(icons)
        this.iconDelivery = delivery
        this.touchSink = touches
        // Camera state is per attach: the new view has not been centered or levelled yet.
        cameraCenteredOnce = false
        cameraLevelOwed = false
        cancelManualCameraRecovery("attach")
        markerEmphasis = 1.0
        // Each attach gets a fresh generation, so the previous messenger's sink stops counting
        // even without a detach.
        val generation = ++attachGeneration
        messenger.setEventSink { method, args ->
            scheduler.post {
                // Posted events are checked again when they run. A bumped generation or a detach
                // in between drops them, so a replaced view's late events never reach onViewEvent.
                if (generation != attachGeneration || !attached) return@post
                onViewEvent(method, args)
            }
            // vehicleArrowCenter gets a synchronous reply; every other event is handled asynchronously.
            if (method == "vehicleArrowCenter") true else null
        }
        if (debuggable) {
            // Null when no MapView is found under mapRoot; the log below then reports frameWitness=0.
            frameMapView = mapRoot?.let { findMapView(it) }?.also {
                it.addOnDidFinishRenderingFrameListener(frameListener)
            }
            scheduler.postDelayed(frameReport, 2000L)
        }
        CarLog.i("[aa] carMap attach icons=${icons.size} frameWitness=${if (frameMapView != null) 1 else 0}")
        pushMarkers()
        // Send the arrow image once per attach.
        sendArrowImage()
        applyVisibleInsets()
        if (following) lastFix?.let {
            centerOn(it, false, bearing = lastHeading)
        }
        // A fresh attach re-requests the station list at once.
        scheduler.remove(stationLeaseExpiry)
        stationGate.reset()
        scheduleStationRequest()
        replayTripOnAttach()
        syncAheadCameraPin()
        // An attach during guidance restarts the overlay loop.
        if (guidanceActive) {
            // Removing first keeps a re-attach from running two overlay loops.
            scheduler.remove(overlayTick)
            scheduler.postDelayed(overlayTick, 1000L)
        }
        // Without connectHub, local state is still set up but no mirror sink is registered; detach
        // then has nothing to disconnect.
        if (!connectHub) return
        val sink = CarMirrorSinkAdapter(this, scheduler).also { mirrorSink = it }
        hub.connectCar(sink)
    }

    fun detach() {
        mirrorSink?.let(hub::disconnectCar)
        mirrorSink = null
        mirrorRole = NavCarMirrorRole.BROWSE
        aheadCameraPinId = null
        // Bumping the generation here also drops events already posted to the scheduler before
        // detach.
        attachGeneration++
        scheduler.remove(stationRequest)
        scheduler.remove(stationLeaseExpiry)
        scheduler.remove(frameReport)
        scheduler.remove(touchIdleEnd)
        scheduler.remove(zoomHoldCheck)
        scheduler.remove(overlayTick)
        zoomHoldLateSuspensionArmed = false
        cancelManualCameraRecovery("detach")
        // A browse exit still in flight is settled here; after detach no event could settle it.
        if (browseExitInFlight) onBrowseExitSettled(false, "detach", false)
        // Touches are cancelled while the sink is still set; nulling it first would leave an open
        // gesture on the view.
        touchSink?.dispatch(touches.cancel(scheduler.uptimeMs()))
        touchSink = null
        splitPaintDuringScaleSent = false
        // The same listener instance is removed from the same view it was added to.
        frameMapView?.removeOnDidFinishRenderingFrameListener(frameListener)
        frameMapView = null
        loopback?.setEventSink(null)
        loopback = null
        iconDelivery = null
        disarmFollowCanonical(null)
        forgetPhoneBrowse()
        setCarPreviewHolds(false)
        canonicalCarMarkers = null
        canonicalCarStems = null
        showCanonicalCarMarkers = false
        listSideSerial = null
        lastListRows = emptyList()
        requestKindBySerial.clear()
        appliedRequestKind = 'O'
    }

    private fun sendArrowImage() {
        val arrow = arrow ?: return
        invoke("setArrowImage", mapOf("png" to arrow.png, "logicalSize" to 90.0)) { ack ->
            CarLog.i("[aa] arrow image logicalSize=90.0 insetDp=${"%.2f".format(arrow.bottomInsetDp)} ack=${if (ack) 1 else 0}")
        }
    }

    private fun onRenderedFrame() {
        val elapsedMs = scheduler.elapsedMs()
        val last = lastFrameAtMs
        // The first frame after a reset records no gap, because there is no earlier timestamp.
        if (last > 0L) {
            maxFrameGapMs = maxOf(maxFrameGapMs, elapsedMs - last)
        }
        lastFrameAtMs = elapsedMs
        framesInWindow++
    }

    // --- surface / dp ---

    private var surfaceWidthPx = 0
    private var surfaceHeightPx = 0
    private var density = 1f

    // --- touch + browse ---

    fun onSurfaceSize(widthPx: Int, heightPx: Int, densityScale: Float) {
        surfaceWidthPx = widthPx
        surfaceHeightPx = heightPx
        // A zero or negative scale would break every px-to-dp division, so it falls back to 1.
        this.density = if (densityScale > 0f) densityScale else 1f
        touches.setDensityScale(this.density)
        updatePinchSpan()
        applyVisibleInsets()
    }

    fun onVisibleArea(rect: CarRect) {
        visibleArea = rect
        CarLog.i("[aa] visibleArea $rect")
        scheduleChromeWitness()
        updatePinchSpan()
        applyVisibleInsets()
        if (guidanceActive || phoneNavActive) applyPuckAnchor()
    }

    fun onStableArea(rect: CarRect) {
        stableArea = rect
        CarLog.i("[aa] stableArea $rect")
        scheduleChromeWitness()
        if (guidanceActive || phoneNavActive) applyPuckAnchor()
    }

    /** Coalesces visible/stable area updates into one chrome check. */
    private val chromeWitness = Runnable { witnessChrome() }

    private fun scheduleChromeWitness() {
        // Remove-then-post collapses several area updates in one pass into a single check.
        scheduler.remove(chromeWitness)
        scheduler.post(chromeWitness)
    }

    private fun witnessChrome() {
        val stable = stableArea ?: return
        val visible = visibleArea ?: return
        // Chrome counts as hidden when the visible area reaches outside the stable area.
        val hidden = !stable.contains(visible)
        // Logs only on change. The initial null means the first witness always logs.
        if (chromeHiddenWitnessed != hidden) {
            chromeHiddenWitnessed = hidden
            CarLog.i("[aa] chrome hidden=${if (hidden) 1 else 0}")
        }
    }

    private fun applyVisibleInsets() {
        val visible = visibleArea ?: return
        // Nothing is sent until the surface size is known; right and bottom need it.
        if (surfaceWidthPx <= 0 || surfaceHeightPx <= 0) return
        // Insets are in dp. Example: surface width 1920, visible right 1800, density 2 gives a
        // right inset of (1920-1800)/2 = 60. A visible edge past the surface clamps to 0.
        invoke(
            "setVisibleInsets",
            mapOf(
                "left" to visible.left / density.toDouble(),
                "top" to visible.top / density.toDouble(),
                "right" to (surfaceWidthPx - visible.right).coerceAtLeast(0) / density.toDouble(),
                "bottom" to (surfaceHeightPx - visible.bottom).coerceAtLeast(0) / density.toDouble(),
            ),
        )
    }

    private fun updatePinchSpan() {
        val visible = visibleArea
        val width = visible?.width ?: surfaceWidthPx
        val height = visible?.height ?: surfaceHeightPx
        // The start span follows the smaller side of the visible area, or of the surface before
        // any visible area is known.
        touches.setStartSpanPx(CarTouchSynth.startSpanFor(minOf(width, height)))
    }

    private fun gestureStartPx(): Pair<Float, Float> {
        val visible = visibleArea
        // An empty visible area falls back to the surface center.
        return if (visible != null && !visible.isEmpty) {
            visible.exactCenterX to visible.exactCenterY
        } else {
            surfaceWidthPx / 2f to surfaceHeightPx / 2f
        }
    }

    private fun anchorOffsetDp(): Pair<Double, Double> {
        val visible = visibleArea ?: return 0.0 to 0.0
        if (surfaceWidthPx <= 0 || surfaceHeightPx <= 0) return 0.0 to 0.0
        // Example: surface width 1000, visible center x 600, density 2 gives dx = (600-500)/2 = 50
        // dp.
        val dxPx = visible.exactCenterX - surfaceWidthPx / 2f
        val dyPx = visible.exactCenterY - surfaceHeightPx / 2f
        return (dxPx / density).toDouble() to (dyPx / density).toDouble()
    }

    private fun visibleSizeDp(): Pair<Double, Double> {
        val visible = visibleArea
        val wDp = (visible?.width ?: surfaceWidthPx) / density.toDouble()
        val hDp = (visible?.height ?: surfaceHeightPx) / density.toDouble()
        return wDp to hDp
    }

    // --- position / following ---

    fun onFix(fix: CarFix) {
        lastFix = fix
        hub.notePhoneLedStandstillFix(fix.lat, fix.lng)
        fix.bearingDegrees?.let { lastHeading = it.toDouble() }
        // In nav-camera mode the fix and heading are still recorded, but markers and camera are
        // left alone.
        if (navCamera) return
        // Markers update on every fix; the camera only while following.
        pushMarkers()
        if (following && !browseExitInFlight) {
            val bearing = fix.bearingDegrees?.toDouble() ?: lastHeading
            if (!cameraCenteredOnce) {
                // First centering: the remembered phone-browse zoom, else the recenter landing zoom.
                val remembered = pendingPhoneBrowseZoom
                // The remembered zoom is used once only; later centerings keep the current zoom.
                pendingPhoneBrowseZoom = null
                centerOn(
                    fix, animated = false,
                    zoom = remembered ?: recenterLanding(fix).mapLibreZoom,
                    bearing = bearing,
                )
                return
            }
            centerOn(fix, animated = true, bearing = bearing)
        }
    }
}
