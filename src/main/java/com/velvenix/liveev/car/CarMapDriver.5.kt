package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarMirrorRole
import java.util.Locale

// This file shows part of the class CarMapDriver. This part covers touch dispatch,
// zoom-hold handling, view events from the map and preview marker emphasis.
// Members used here that are declared in other parts of the class:
//   val dark: Boolean
//   private val phoneBrowseMarkersShown: Boolean
//   private fun scheduleStationRequest()
//   fun requestStationsIfNeeded(force: Boolean, ...)
//   private fun sendAppearance(nextDark: Boolean)
//   private fun setFollowing(next: Boolean)
//   private fun disarmFollowCanonical(reason: String)
//   private fun noteAcceptedManualCameraActivity()
//   private fun cancelManualCameraRecovery(reason: String)
//   private fun drawPreview(fit: Boolean)
//   private fun onGuidanceFollowResumed()
//   private fun refreshOverlay()
//   private fun sendCongestion()
//   private fun clearPhoneBrowseRouteForCarPresentation()
//   private fun setCarPreviewHolds(on: Boolean)
//   private fun invoke(method: String, args: Any?, onResult: ((Boolean) -> Unit)? = null)
internal class CarMapDriver(
    private val scheduler: CarScheduler,
    private val decorations: CarGuidanceDecorations,
    private val appearance: CarAppearanceGate,
    private val model: CarBrowseModel,
    private val listeners: LinkedHashSet<Listener>,
    private val touches: CarTouchSynth,
) : CarTripMap {

    interface Listener {
        fun onArrivedPresentationChanged(on: Boolean) {}

        fun onBrowseModelChanged(result: CarBrowseApply) {}

        fun onFollowChanged(following: Boolean) {}

        fun onGuidanceFollowChanged(following: Boolean) {}

        fun onPhoneNavChanged(active: Boolean) {}

        fun onStationTapped(row: CarStationRow) {}
    }

    private var density = 1f
    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var previewSelectedId: String? = null
    override var guidanceActive = false
        private set
    var guidanceFollowing = false
        private set
    var mirrorRole: NavCarMirrorRole? = null
        private set
    var arrivedPresentation = false
        private set
    var guidanceGeneration: Long = 0L
        private set
    private var guidanceRoute: DoubleArray? = null
    private var splitPaintDuringScaleSent = false
    private var touchSink: CarTouchSink? = null
    private var zoomHoldKeptLogged = false
    private var zoomHoldLateSuspensionArmed = false
    private var routeKeptDrawn = false
    private var following = false
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null
    private var cameraZoom: Double? = null
    private var panArrowCenterPx: CarPointF? = null
    private var phoneBrowseRows: List<Map<String, Any>>? = null
    private var routeEpochSequence = 0
    private val zoomHoldCheck = Runnable { checkZoomHoldSuspension() }

    private fun dispatchTouches(events: List<CarTouchEvent>) {
        touchSink?.dispatch(events)
        syncSplitPaintDuringScale()
        // The pending idle end is removed before reposting, so only one is ever queued.
        scheduler.remove(touchIdleEnd)
        touches.idleEndDue?.let {
            // A deadline already in the past gives a delay of 0, so the idle end runs on the next
            // turn instead of being skipped.
            scheduler.postDelayed(touchIdleEnd, maxOf(0L, it - scheduler.uptimeMs()))
        }
    }

    private fun syncSplitPaintDuringScale() {
        val held = touches.held
        if (held == splitPaintDuringScaleSent) return
        invoke("setSplitPaintDuringScale", mapOf("enabled" to held)) { ok ->
            if (ok) splitPaintDuringScaleSent = held
            CarLog.i("[aa] guidance zoom hold splitPaint=${if (held) 1 else 0} ack=${if (ok) 1 else 0}")
        }
    }

    private val touchIdleEnd = Runnable { endTouchIfIdle() }

    private fun endTouchIfIdle() {
        val now = scheduler.uptimeMs()
        val released = touches.endIfIdle(now)
        touchSink?.dispatch(released)
        touches.idleEndDue?.let {
            // The 1 ms floor stops the runnable from being reposted with zero delay when the idle
            // deadline is already due.
            scheduler.postDelayed(touchIdleEnd, maxOf(1L, it - now))
        }
    }

    private fun holdGuidancePinch(events: List<CarTouchEvent>) {
        // The held state is read before holdPinch so that only the change from not held to held
        // arms the check below.
        val wasHeld = touches.held
        touches.holdPinch()
        dispatchTouches(events)
        if (wasHeld || !touches.held) return
        zoomHoldKeptLogged = false
        zoomHoldLateSuspensionArmed = false
        scheduler.remove(zoomHoldCheck)
        if (guidanceFollowing) {
            // Release the hold later if the view has not suspended follow by then.
            scheduler.postDelayed(zoomHoldCheck, 2500L)
        } else {
            // Follow is already off: log the kept hold once.
            noteZoomHoldKept()
        }
    }

    private fun noteZoomHoldKept() {
        if (zoomHoldKeptLogged) return
        zoomHoldKeptLogged = true
        scheduler.remove(zoomHoldCheck)
        CarLog.i("[aa] guidance follow kept=0 reason=carZoom")
    }

    private fun checkZoomHoldSuspension() {
        val clearsHeldZoom = touches.held && guidanceFollowing
        if (!clearsHeldZoom) return
        CarLog.i("[aa] guidance zoom hold released reason=noSuspension")
        // This flag lets a suspension that arrives after this timed release be logged as
        // lateSuspension.
        zoomHoldLateSuspensionArmed = true
        dispatchTouches(touches.release(scheduler.uptimeMs()))
    }

    private fun releaseZoomHold(reason: String?, cancel: Boolean = false): Boolean {
        scheduler.remove(zoomHoldCheck)
        zoomHoldLateSuspensionArmed = false
        // The check and the late-suspension flag are cleared even when nothing is held; false
        // means no touches were dispatched.
        if (!touches.held) return false
        val now = scheduler.uptimeMs()
        dispatchTouches(if (cancel) touches.cancel(now) else touches.release(now))
        if (reason != null) {
            CarLog.i("[aa] guidance zoom hold released reason=$reason")
        }
        return true
    }

    private fun onViewEvent(method: String, args: Any?) {
        when (method) {
            "styleLoaded" -> {
                CarLog.i("[aa] style loaded dark=${if (dark) 1 else 0}")
                if (appearance.onStyleLoaded()) {
                    CarLog.i("[aa] appearance resend dark=${if (dark) 1 else 0}")
                    sendAppearance(dark)
                }
                // Forced because markerEmphasis already holds this value and would otherwise be
                // skipped.
                if (markerEmphasis != 1.0) sendMarkerEmphasis(markerEmphasis, force = true)
                // Re-push congestion labels after a style reload while a route is drawn.
                if (guidanceActive || routeKeptDrawn) {
                    val tiers = decorations.congestionLabelsFor(
                        CarRouteKey.of(guidanceRoute))
                    // Congestion is resent only if labels exist for the current route key.
                    if (!tiers.isNullOrEmpty()) {
                        CarLog.i("[aa] congestion resend reason=styleLoaded")
                        sendCongestion()
                    }
                }
            }
            "fitBoundsCompleted" -> {
                // Without a numeric fitId the event is dropped and cameraLevelOwed stays set.
                val fitId = (args as? Map<*, *>)?.get("fitId") as? Number ?: return
                val zoom = ((args as? Map<*, *>)?.get("zoom") as? Number)?.toDouble()
                val zoomText = zoom?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                CarLog.i("[aa] fit landed id=${fitId.toInt()} zoom=$zoomText")
                cameraLevelOwed = false
            }
            "followStateChanged" -> {
                val map = args as? Map<*, *> ?: return
                val suspended = map["suspended"] == true
                val observedGeneration = (map["cameraGeneration"] as? Number)?.toLong()
                if (!guidanceActive && !phoneNavActive) return
                // Events without a generation, or from an older camera generation, are ignored so
                // stale follow reports cannot flip the state.
                if (observedGeneration == null || observedGeneration != guidanceGeneration) return
                val next = !suspended
                if (guidanceFollowing == next) return
                guidanceFollowing = next
                // Resuming follow releases any held car zoom.
                val releasedHeldZoom =
                    if (guidanceFollowing) releaseZoomHold(null, cancel = true) else false
                if (guidanceFollowing) {
                    cancelManualCameraRecovery("viewFollow")
                }
                CarLog.i(
                    "[aa] guidance follow=${if (guidanceFollowing) 1 else 0}${
                        if (releasedHeldZoom) " reason=viewResumed holdReleased=1" else ""
                    }"
                )
                if (!guidanceFollowing && touches.held) {
                    // Follow suspended while a pinch hold is kept: log it once.
                    noteZoomHoldKept()
                }
                // This is logged once, only for a suspension that follows the 2500 ms timed
                // release.
                if (!guidanceFollowing && !touches.held && zoomHoldLateSuspensionArmed) {
                    zoomHoldLateSuspensionArmed = false
                    CarLog.i("[aa] guidance zoom hold lateSuspension")
                }
                if (guidanceFollowing) {
                    onGuidanceFollowResumed()
                }
                refreshOverlay()
                // Listeners are iterated over a copy, so a listener may add or remove listeners
                // during the callback.
                listeners.toList().forEach { it.onGuidanceFollowChanged(guidanceFollowing) }
            }
            "cameraMoved" -> {
                val map = args as? Map<*, *> ?: return
                // A missing or non-numeric field keeps the previous camera value.
                cameraLat = (map["lat"] as? Number)?.toDouble() ?: cameraLat
                cameraLng = (map["lng"] as? Number)?.toDouble() ?: cameraLng
                cameraZoom = (map["zoom"] as? Number)?.toDouble() ?: cameraZoom
                // Station requests are skipped only while the navigation camera is not following.
                if (!navCamera || guidanceFollowing) scheduleStationRequest()
            }
            "vehicleArrowCenter" -> {
                val map = args as? Map<*, *> ?: return
                val epoch = map["epoch"] as? Number ?: return
                val x = (map["xLogical"] as? Number)?.toDouble() ?: return
                val y = (map["yLogical"] as? Number)?.toDouble() ?: return
                // The arrow center is used only during active guidance that is panned away from
                // follow, and only for the current route epoch.
                if (!guidanceActive || arrivedPresentation || guidanceFollowing
                    || epoch.toInt() != routeEpochSequence) return
                // Non-finite coordinates are dropped. Logical units become pixels by density; for
                // example, x=100 at density 2.5 gives 250f.
                if (x.isFinite() && y.isFinite()) {
                    panArrowCenterPx = CarPointF(
                        (x * density).toFloat(),
                        (y * density).toFloat(),
                    )
                    refreshOverlay()
                }
            }
            "markerTapped" -> {
                val id = (args as? Map<*, *>)?.get("id") as? String ?: return
                onMarkerTapped(id)
            }
        }
    }

    private var cameraLevelOwed = false

    private fun onMarkerTapped(id: String) {
        // Phone-browse rows take priority when shown; otherwise, or if no row matches, the car
        // model's markers are searched.
        val marker = (if (phoneBrowseMarkersShown && phoneBrowseRows != null) {
            phoneBrowseRows!!.firstOrNull { it["id"] == id }
        } else null)
            ?: model.markers.firstOrNull { it["id"] == id }
        val isCluster = (marker?.get("icon") as? String)?.startsWith("cl-") == true
        if (marker != null && isCluster) {
            // A cluster without usable coordinates ends the tap here, without a station lookup.
            val lat = (marker["lat"] as? Number)?.toDouble() ?: return
            val lng = (marker["lng"] as? Number)?.toDouble() ?: return
            setFollowing(false)
            // Zooms two levels past the current camera, or from 15 if unknown; for example, 15 + 2
            // = 17 before clamping.
            val target = CarGestureMath.clampZoom((cameraZoom ?: 15.0) + 2.0)
            invoke(
                "moveCamera", mapOf(
                    "lat" to lat,
                    "lng" to lng,
                    "zoom" to target,
                    "animated" to true,
                )
            )
            CarLog.i("[aa] cluster tap id=$id zoom=${"%.1f".format(target)}")
            noteAcceptedManualCameraActivity()
            return
        }
        val row = model.rowForMarkerId(id)
        if (row == null) {
            // An unresolved id forces a station refresh only when phone-browse markers are shown.
            if (phoneBrowseMarkersShown) {
                // The car rows lack this phone-browse marker: refresh them.
                CarLog.i("[aa] marker tap id=$id unresolved: car rows lack it, refreshing")
                requestStationsIfNeeded(true)
            }
            return
        }
        CarLog.i("[aa] marker tap id=$id station=${row.id}")
        listeners.toList().forEach { it.onStationTapped(row) }
    }

    val phoneNavActive get() = mirrorRole == NavCarMirrorRole.PHONE_NAV

    /** True while the camera is in navigation mode: car guidance before arrival, or phone nav. */
    private val navCamera get() = (guidanceActive && !arrivedPresentation) || phoneNavActive

    /**
     * Exploring means not following: guidance follow under the navigation camera, plain follow
     * otherwise.
     */
    val exploring get() = if (navCamera) !guidanceFollowing else !following

    override fun showPreview(routes: List<CarRouteChoice>, selectedId: String?) {
        disarmFollowCanonical("carPresentation")
        clearPhoneBrowseRouteForCarPresentation()
        // Preview holds are on only while there is at least one route.
        setCarPreviewHolds(routes.isNotEmpty())
        previewRoutes = routes
        previewSelectedId = selectedId
        guidanceRoute = null
        routeKeptDrawn = false
        // Markers are dimmed to 0.55 while a preview is shown.
        sendMarkerEmphasis(0.55)
        drawPreview(fit = true)
    }

    /** Marker scale last sent for the browse role. */
    private var markerEmphasis = 1.0
    private fun sendMarkerEmphasis(scale: Double, force: Boolean = false) {
        if (!force && scale == markerEmphasis) return
        markerEmphasis = scale
        CarLog.i("[aa] preview markerEmphasis=$scale")
        invoke(
            "setRolePresentation",
            buildMap {
                put("role", "browse")
                // At scale 1.0 only the role is sent. Otherwise all markers get the scale and the
                // "user" group stays at 1.0.
                if (scale != 1.0) {
                    put("default", mapOf("scale" to scale))
                    put("groups", listOf(mapOf("ids" to listOf("user"), "scale" to 1.0)))
                }
            },
        )
    }

    private fun previewRoutesOrdered(): List<CarRouteChoice> {
        // Falls back to the first route when the selected id matches none, and returns an empty
        // list when there are no routes.
        val selected = previewRoutes.firstOrNull { it.routeChoiceId == previewSelectedId }
            ?: previewRoutes.firstOrNull()
            ?: return emptyList()
        // Identity filtering keeps the selected route from appearing twice; the others keep their
        // order. For example, [A, B, C] with B selected gives [B, A, C].
        return listOf(selected) + previewRoutes.filter { it !== selected }
    }

}
