package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.navmap.NavMapLibreStyleAssets

/**
 * The map-driving policy layer for Android Auto: camera, follow and recenter,
 * focus, appearance, manual camera recovery and the station fetch chain.
 */
internal class CarMapDriver(
    private val scheduler: CarScheduler,
    private val stations: CarStationsRequester,
    private val hub: NavCarMirrorHub,
    private val model: CarBrowseModel,
    private val decorations: CarGuidanceDecorations,
    private val touches: CarTouchSynth,
    private val appearance: CarAppearanceGate,
    private val stationGate: CarStationRequestGate,
    private val stationRequest: Runnable,
    private val stationLeaseExpiry: Runnable,
    private val canonicalKick: Runnable,
) : CarTripMap {

    /** Where the camera goes once a focus is released. */
    private enum class FocusReturn { FOLLOW, REFIT, HAND_BACK, STAY }

    /**
     * The default bodies let a listener override only the events it uses.
     */
    internal interface Listener {
        /** Follow mode switched on or off. */
        fun onFollowChanged(following: Boolean) {}
        /** Guidance camera follow changed. */
        fun onGuidanceFollowChanged(following: Boolean) {}
        /** The arrival presentation turned on or off. */
        fun onArrivedPresentationChanged(on: Boolean) {}
        /** The browse model changed with this apply's outcome. */
        fun onBrowseModelChanged(result: CarBrowseApply) {}
        /** A station row was tapped. */
        fun onStationTapped(row: CarStationRow) {}
        /** Phone guidance turned on or off. */
        fun onPhoneNavChanged(active: Boolean) {}
    }

    /**
     * Listeners are notified in registration order, and a repeat registration is ignored.
     */
    private val listeners = linkedSetOf<Listener>()

    /**
     * This starts as NUL, which matches no kind the code checks.
     */
    private var appliedRequestKind: Char = '\u0000'

    /** Request kind per station request serial, capped to the newest entries. */
    private val requestKindBySerial = LinkedHashMap<Int, Char>()

    private fun noteRequestKind(serial: Int, kind: Char) {
        requestKindBySerial[serial] = kind
        // LinkedHashMap iterates in insertion order, so this evicts the oldest serials until 16
        // remain. Writing an existing serial again does not move it to the newest end.
        while (requestKindBySerial.size > 16) requestKindBySerial.remove(requestKindBySerial.keys.first())
    }

    /** Last known map camera. */
    private var cameraZoom: Double? = null
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null

    /** The last known car location and heading. */
    private var lastFix: CarFix? = null
    private var lastHeading: Double? = null

    private var guidanceRoute: DoubleArray? = null
    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var routeKeptDrawn = false
    private var arrivedPresentation = false
    private var browseExitInFlight = false

    private var phoneBrowseRows: List<Map<String, Any>>? = null
    private var canonicalCarMarkers: List<Map<String, Any>>? = null
    private var showCanonicalCarMarkers = false
    private var lastListRows: List<CarStationRow> = emptyList()

    private var focusReturn: FocusReturn? = null
    private var focusSerial = 0
    /**
     * A single instance is kept so scheduler.remove can cancel a pending return.
     */
    private val focusRelease = Runnable { returnFromFocus() }

    private var manualCameraLastActivityMs = 0L
    private var manualCameraRecoveryArmed = false
    private var manualCameraRecoveryDeferralLogged: String? = null
    private val manualCameraRecovery = Runnable { attemptManualCameraRecovery() }

    /** Whether the camera follows the car. */
    internal var following = false
        private set

    fun zoomBy(step: Double, source: String = "button") {
        if (step == 0.0) return
        if (navCamera) {
            CarLog.i("[aa] zoom source=$source mode=guidance step=${zoomStepText(step)}")
            if (attached) {
                val start = gestureStartPx()
                holdGuidancePinch(
                    touches.scale(start.first, start.second, Math.pow(2.0, step).toFloat(), scheduler.uptimeMs())
                )
                noteAcceptedManualCameraActivity()
                return
            }
        } else {
            val zoom = cameraZoom ?: return
            val target = CarGestureMath.clampZoom(zoom + step)
            val fix = lastFix
            if (following && fix != null) {
                CarLog.i("[aa] zoom source=$source mode=browseFollow step=${zoomStepText(step)}")
                // A zoom clamped to the current value is a no-op, and follow stays on.
                if (target == zoom) return
                // The zoom is centred on the car before follow is dropped, so a zoom from follow
                // keeps the car in view.
                centerOn(fix, true, target, lastHeading)
                setFollowing(false)
                noteAcceptedManualCameraActivity()
                return
            }
            CarLog.i("[aa] zoom source=$source mode=browseExplore step=${zoomStepText(step)}")
            if (target == zoom) return
            val lat = cameraLat ?: return
            val lng = cameraLng ?: return
            invoke("moveCamera", mapOf("lat" to lat, "lng" to lng, "zoom" to target, "animated" to true))
            noteAcceptedManualCameraActivity()
        }
    }

    /** Moves the camera onto a point and remembers how to return; the returned
     * serial must be handed to [releaseFocus]. */
    fun focus(lat: Double, lng: Double): Int {
        scheduler.remove(focusRelease)
        // The return target is captured only by the first focus of a chain. Later focuses would
        // see following already switched off and lose the original FOLLOW target.
        if (focusReturn == null) {
            focusReturn = when {
                !navCamera && following -> FocusReturn.FOLLOW
                previewRoutes.isEmpty() && !routeKeptDrawn ->
                    if (manualCameraRecoveryArmed) FocusReturn.HAND_BACK else FocusReturn.STAY
                else -> FocusReturn.REFIT
            }
        }
        focusSerial++
        cancelManualCameraRecovery("focus")
        setFollowing(false)
        // The zoom is at least 14, and 15 is used when the camera zoom is unknown.
        val zoom = Math.max(cameraZoom ?: 15.0, 14.0)
        val offset = anchorOffsetDp()
        val center = CarViewportMath.cameraCenterForAnchor(lat, lng, zoom, offset.first, offset.second)
        invoke(
            "moveCamera",
            mapOf(
                "lat" to center.first, "lng" to center.second, "zoom" to zoom,
                "bearing" to 0.0, "animated" to true,
            ),
        )
        return focusSerial
    }

    fun releaseFocus(serial: Int, handBack: Boolean) {
        // A serial from an earlier focus is ignored, so only the newest focus can release the
        // camera.
        if (serial != focusSerial) return
        scheduler.remove(focusRelease)
        if (!handBack) {
            focusReturn = null
            return
        }
        // The return is posted rather than run here, and focus() removes it first. A new focus
        // arriving before it runs cancels the return.
        scheduler.post(focusRelease)
    }

    private fun returnFromFocus() {
        val target = focusReturn ?: return
        focusReturn = null
        // focusReturn is cleared either way, so a gesture during the focus, which arms recovery,
        // or a detach drops the return for good.
        if (manualCameraRecoveryArmed || !attached) return
        when (target) {
            FocusReturn.FOLLOW -> if (!navCamera && !following && manualCameraRecoveryDeferral() == null) {
                CarLog.i("[aa] focus return=follow")
                recenter()
            }
            FocusReturn.REFIT -> if (previewRoutes.isNotEmpty()) {
                CarLog.i("[aa] focus return=refit owner=preview")
                fitCoordinates(previewRoutesOrdered().map { it.coordinates })
            } else if (routeKeptDrawn) {
                CarLog.i("[aa] focus return=refit owner=routeKept")
                fitKeptRoute()
            }
            FocusReturn.HAND_BACK -> {
                CarLog.i("[aa] focus return=handBack")
                noteAcceptedManualCameraActivity()
            }
            FocusReturn.STAY -> Unit
        }
    }

    fun setDark(nextDark: Boolean) {
        // This is computed before the gate is asked. The style is resent whenever the gate wants
        // it, but markers, overlay and congestion refresh only on a real change.
        val changed = nextDark != dark
        if (appearance.want(nextDark)) {
            CarLog.i("[aa] appearance dark=${if (nextDark) 1 else 0}")
            sendAppearance(nextDark)
            if (changed) pushMarkers()
            if (changed) refreshOverlay()
            if (changed && (guidanceActive || routeKeptDrawn) &&
                decorations.congestionLabelsFor(CarRouteKey.of(guidanceRoute)) != null
            ) sendCongestion()
        }
    }

    private fun sendAppearance(nextDark: Boolean) {
        invoke(
            "setAppearanceStyle",
            mapOf("styleUrl" to NavMapLibreStyleAssets.sentinel(nextDark), "dark" to nextDark),
        ) { acked -> appearance.onAck(nextDark, acked) }
    }

    private fun setFollowing(next: Boolean) {
        if (following != next) {
            following = next
            CarLog.i("[aa] follow=${if (next) 1 else 0}")
            // The listeners are copied so a callback can add or remove listeners while the set is
            // being walked.
            for (listener in listeners.toList()) listener.onFollowChanged(next)
            if (!next) disarmFollowCanonical("explore")
            if (!carOwnsMapPresentation) {
                if (next) {
                    if (!hub.restoreFollowModeMarkers()) {
                        // Canonical car markers are shown only with no phone browse rows and when
                        // the last applied request kind is 'E'.
                        if (phoneBrowseRows == null && canonicalCarMarkers != null &&
                            appliedRequestKind == 'E'
                        ) showCanonicalCarMarkers = true
                        if (phoneBrowseRows != null || showCanonicalCarMarkers) pushMarkers()
                    }
                    oweFollowCanonical("follow")
                } else if (phoneBrowseRows != null) pushMarkers()
            }
        }
    }

    /** Arms the canonical station fetch that follow owes, kicked after a short delay. */
    internal fun oweFollowCanonical(reason: String) {
        // This does nothing unless attached, following and the phone owns the map presentation.
        if (attached && following && !carOwnsMapPresentation) {
            canonicalOwed = true
            canonicalSerial = null
            canonicalFenceSerial = stationGate.newestSerial
            scheduler.remove(stationRequest)
            // Any pending station request is cancelled and the gate expired, then the canonical
            // kick fires 1200 ms later. Re-owing restarts that delay.
            stationGate.expire()
            scheduler.remove(canonicalKick)
            scheduler.postDelayed(canonicalKick, 1200L)
            CarLog.i("[aa] follow canonical owed reason=$reason")
        }
    }

    private var canonicalOwed = false
    private var canonicalSerial: Int? = null
    private var canonicalFenceSerial = 0
    /** Whether the latest list-side request also repays the follow canonical fetch. */
    private var listSideFollowCanonical = false

    private fun disarmFollowCanonical(reason: String?) {
        if (canonicalOwed) {
            canonicalOwed = false
            canonicalSerial = null
            scheduler.remove(canonicalKick)
            if (reason != null) CarLog.i("[aa] follow canonical dropped reason=$reason")
        }
    }

    /** Requests stations around the car for the list; if that cannot be sent
     * while following, the canonical fetch is owed instead. */
    internal fun refreshStationsForList() {
        val owingCanonical = following && !carOwnsMapPresentation
        // The canonical fallback runs only while following and the phone owns the presentation.
        // Otherwise a refused list request is simply dropped.
        if (!requestAroundCarForList(owingCanonical) && owingCanonical) {
            oweFollowCanonical("list")
            requestStationsIfNeeded(false)
        }
    }

    /** Requests stations in small bounds around the car for the list. */
    private fun requestAroundCarForList(followCanonical: Boolean): Boolean {
        if (!attached || phoneNavActive || carOwnsMapPresentation) return false
        val fix = lastFix ?: return false
        val zoom = cameraZoom ?: return false
        val delta = 0.05
        // Longitude degrees shrink with cos(lat), so the east-west half-width is widened to cover
        // about the same ground. At lat 60, cos is 0.5 and lngDelta is 0.1. The cos is floored at
        // 0.2, so near the poles lngDelta never exceeds 0.25.
        val lngDelta = delta / kotlin.math.cos(Math.toRadians(fix.lat)).coerceAtLeast(0.2)
        val bounds = CarBounds(fix.lat - delta, fix.lng - lngDelta, fix.lat + delta, fix.lng + lngDelta)
        scheduler.remove(stationRequest); scheduler.remove(canonicalKick)
        stationGate.releaseSlot()
        val serial = stationGate.nextSerial
        val request = stations.request(bounds, zoom, serial) { failed ->
            if (listSideSerial == failed) listSideSerial = null
            if (canonicalSerial == failed) disarmFollowCanonical("failed")
            stationGate.onFailed(failed)
        }
        if (!request) return false
        stationGate.committedSide(serial, scheduler.elapsedMs())
        noteRequestKind(serial, 'L')
        listSideSerial = serial
        listSideFollowCanonical = followCanonical
        if (followCanonical) {
            canonicalOwed = true
            canonicalSerial = serial
            // Unlike oweFollowCanonical, which fences at the gate's newest serial, the fence here
            // sits one below this request's own serial.
            canonicalFenceSerial = serial - 1
        }
        // The 10 s lease expiry is re-armed on every accepted list request.
        scheduler.remove(stationLeaseExpiry); scheduler.postDelayed(stationLeaseExpiry, 10_000L)
        CarLog.i("[aa] stations request serial=${serial} list=aroundCar " +
            "canonical=${if (followCanonical) 1 else 0}")
        return true
    }

    private var listSideSerial: Int? = null

    /** Looks up a row in the browse model, then in the last list rows. */
    internal fun stationRow(id: String): CarStationRow? =
        model.row(id) ?: lastListRows.firstOrNull { it.id == id }

    fun scroll(distanceX: Float, distanceY: Float) {
        if (!attached) return
        setFollowing(false)
        val start = gestureStartPx()
        dispatchTouches(touches.scroll(distanceX, distanceY, start.first, start.second, scheduler.uptimeMs()))
        // A zero-distance scroll is still dispatched, but it does not arm recovery.
        if (distanceX != 0f || distanceY != 0f) noteAcceptedManualCameraActivity()
    }

    fun fling(velocityX: Float, velocityY: Float) {
        if (!attached) return
        setFollowing(false)
        val start = gestureStartPx()
        dispatchTouches(touches.fling(velocityX, velocityY, start.first, start.second, scheduler.uptimeMs()))
        noteAcceptedManualCameraActivity()
    }

    fun scale(focusX: Float, focusY: Float, scaleFactor: Float) {
        if (!attached) return
        val zoomDelta = CarGestureMath.zoomDeltaForScale(scaleFactor)
        if (zoomDelta == 0.0) return
        // With no focus point while following or in guidance, this becomes a stepped zoom around
        // the car or guidance camera instead of a screen point.
        if (!CarGestureMath.hasFocus(focusX, focusY) && (following || navCamera)) {
            zoomBy(zoomDelta, "rotary")
            return
        }
        setFollowing(false)
        val start = if (CarGestureMath.hasFocus(focusX, focusY)) focusX to focusY else gestureStartPx()
        val pinch = touches.scale(start.first, start.second, scaleFactor, scheduler.uptimeMs())
        // A guidance pinch goes through the hold, while a browse pinch is dispatched directly.
        if (navCamera) holdGuidancePinch(pinch) else dispatchTouches(pinch)
        noteAcceptedManualCameraActivity()
    }

    /** Arms the automatic return to the follow camera after a manual gesture. */
    private fun noteAcceptedManualCameraActivity() {
        manualCameraLastActivityMs = scheduler.uptimeMs()
        manualCameraRecoveryArmed = true
        // This is reset so the first deferral after new activity is logged again.
        manualCameraRecoveryDeferralLogged = null
        scheduler.remove(manualCameraRecovery)
        // Recovery fires 5 s after the last accepted gesture, and each gesture restarts the wait.
        scheduler.postDelayed(manualCameraRecovery, 5000L)
    }

    private fun cancelManualCameraRecovery(reason: String?) {
        scheduler.remove(manualCameraRecovery)
        val wasArmed = manualCameraRecoveryArmed
        manualCameraRecoveryArmed = false
        manualCameraRecoveryDeferralLogged = null
        if (wasArmed && reason != null) CarLog.i("[aa] manual camera recovery cancelled reason=$reason")
    }

    fun onPanModeChanged(active: Boolean) {
        // Leaving pan mode restarts the 5 s window only when recovery is already armed.
        if (!active && manualCameraRecoveryArmed) noteAcceptedManualCameraActivity()
    }

    /** Logs each deferral reason once until it changes. */
    private fun logManualCameraRecoveryDeferral(reason: String) {
        if (manualCameraRecoveryDeferralLogged == reason) return
        manualCameraRecoveryDeferralLogged = reason
        CarLog.i("[aa] manual camera recovery deferred reason=$reason")
    }

    /** Why the manual camera recovery must wait, or null when it may run. */
    private fun manualCameraRecoveryDeferral(): String? {
        if (!attached) return "detached"
        if (previewRoutes.isNotEmpty()) return "preview"
        if (routeKeptDrawn) return "routeKept"
        if (arrivedPresentation) return "arrival"
        if (stopAlertPresented) return "stopAlert"
        if (browseExitInFlight) return "exitInFlight"
        return null
    }

    private fun attemptManualCameraRecovery() {
        if (!manualCameraRecoveryArmed) return
        if (!exploring) {
            cancelManualCameraRecovery("viewFollow")
            return
        }
        val guidance = navCamera
        // Guidance retries every 250 ms and browse every 1000 ms while a deferral holds.
        val retryMs = if (guidance) 250L else 1000L
        // Browse recovery recenters on the car, so it also waits for a fix. Guidance does not need
        // one.
        val deferral = manualCameraRecoveryDeferral() ?: if (!guidance && lastFix == null) "noFix" else null
        if (deferral != null) {
            logManualCameraRecoveryDeferral(deferral)
            scheduler.postDelayed(manualCameraRecovery, retryMs)
            return
        }
        val target = if (guidance) "guidance" else "browse"
        CarLog.i("[aa] manual camera recovery target=$target idleMs=${scheduler.uptimeMs() - manualCameraLastActivityMs}")
        if (!guidance) {
            // Recovery is cancelled before recentering, and the null reason keeps this cancel out
            // of the log.
            cancelManualCameraRecovery(null)
            recenter()
            return
        }
        releaseZoomHold("autoRecover")
        resumeGuidanceFollow("autoRecover") { resumed ->
            if (resumed) {
                cancelManualCameraRecovery(null)
            } else if (manualCameraRecoveryArmed) {
                logManualCameraRecoveryDeferral("refused")
                scheduler.postDelayed(manualCameraRecovery, 250L)
            }
        }
    }

    private var stopAlertPresented = false

    override fun setStopAlertPresented(presented: Boolean) { stopAlertPresented = presented }

    fun click(x: Float, y: Float) {
        if (!attached) return
        dispatchTouches(touches.tap(x, y, scheduler.uptimeMs()))
    }
}
