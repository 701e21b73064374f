/*
 * Turns car-side events (fixes, gestures, station answers, guidance poses and phone mirror calls)
 * into named verbs for the car map view through invoke, which does nothing until attach supplies a
 * loopback messenger. View events come back through the sink that attach installs, and they are
 * dropped once attachGeneration moves on. Station fetches run as a debounced, leased chain through
 * CarStationRequestGate and land in onMarkersReady, which picks model, canonical or merged
 * phone-wave markers for pushMarkers. navCamera selects the camera regime: browse follow or
 * explore with a timed manual recovery, or a guidance camera fed keyframes under a hub-minted
 * generation. Every timer runs on the injected scheduler.
 */
package com.velvenix.liveev.car

import android.view.View
import android.view.ViewGroup
import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.navmap.NavCarMirrorRole
import com.velvenix.liveev.navmap.NavMapLibreStyleAssets
import org.maplibre.android.maps.MapView
import java.util.Locale

/**
 * Map driver for the car screen. The default stations requester reads
 * CarChannelHost.navigationUnderway on every request, not once at construction, so a request made
 * mid-trip carries the current navigation state.
 *
 * The map-driving policy layer for Android Auto: camera, follow and recenter,
 * focus, appearance, manual camera recovery and the station fetch chain.
 *
 * Drives the car map surface: guidance camera follow and recovery, the puck
 * anchor, route fitting, preview selection, the overlay refresh and the
 * decoration and stop updates.
 */
class CarMapDriver(
    initialDark: Boolean,
    private val debuggable: Boolean,
    private val icons: CarIconUnion,
    private val scheduler: CarScheduler = CarMainScheduler(),
    private val stations: CarStationsRequester = CarStationsRequester { box, zoom, serial, onFailure ->
        CarChannelHost.requestViewportStations(
            box,
            zoom,
            serial,
            CarChannelHost.navigationUnderway,
            onFailure,
        )
    },
    private val ringPng: () -> ByteArray = { CarPuckArt.renderPng() },
    private val arrowImage: () -> CarArrowImage? = { defaultArrowImage() },
    private val hub: NavCarMirrorHub = NavCarMirrorHub.shared,
) : CarTripMap {

    // Each callback has an empty default body, so an implementer overrides only the events it
    // needs. Each dispatch site iterates a copy of the listener set, so a listener can add or
    // remove listeners inside a callback without disturbing the loop.
    interface Listener {
        fun onArrivedPresentationChanged(on: Boolean) {}
        fun onBrowseModelChanged(result: CarBrowseApply) {}
        fun onFollowChanged(following: Boolean) {}
        fun onGuidanceFollowChanged(following: Boolean) {}
        fun onPhoneNavChanged(active: Boolean) {}
        fun onStationTapped(row: CarStationRow) {}
    }

    // ---- appearance ----

    private val appearance = CarAppearanceGate(initialDark)

    // Reports the appearance the gate wants, not one the view has acknowledged. creationArgs, the
    // puck ring key in pushMarkers, the camera banners and the congestion pill names all read it,
    // and setDark compares against it before it asks the gate.
    val dark: Boolean get() = appearance.desiredDark

    // ---- model + touch ----

    /** Newest station request serial issued by the gate. */
    val newestStationRequestSerial: Int get() = stationGate.newestSerial
    /** Serial of the stations request currently on the wire, or null. */
    val stationRequestInFlight: Int? get() = stationGate.inFlightSerial

    /** Ahead-camera triage; not pinned during guidance or phone-nav. */
    private var browseRadarUx: CarBrowseRadarUx? = null
    /** Last pinned camera id pushed to the map (pin set/clear diff driver). */
    private var aheadCameraPinId: String? = null

    /**
     * Ahead-triage intake. A non-empty payload that fails to parse is logged
     * with its unknown keys; absent/cleared → pin clear.
     */
    fun onBrowseRadarUx(payload: Map<*, *>) {
        // Collects the keys the validator did not recognise. It is rebuilt for each payload and
        // only feeds the reject log below.
        val unknown = ArrayList<String>()
        val parsed = CarPayloadValidators.parseBrowseRadarUx(payload, unknown)
        // An empty payload parses to null silently and just clears the state. Only a non-empty
        // payload that fails is warned about; the warning names its unknown keys, or the word
        // shape when none were collected.
        if (payload.isNotEmpty() && parsed == null) {
            CarLog.w(
                "[aa] bcam reject unknown=" +
                    unknown.joinToString(",").ifEmpty { "shape" },
            )
        }
        // The parse result replaces the old state even when it is null, so a rejected payload
        // drops both the pinned camera and the browse speed banner that refreshOverlay reads from
        // browseRadarUx.
        browseRadarUx = parsed
        syncAheadCameraPin()
        refreshOverlay()
    }

    // Keeps the view's single ahead-camera pin in step with browseRadarUx by diffing only the
    // camera id against aheadCameraPinId. Detach and a switch to phone nav reset that id, so the
    // next call here resends a pin that is still wanted.
    private fun syncAheadCameraPin() {
        val current = browseRadarUx
        // The pin is wanted only in plain browse. A missing payload, car guidance, phone
        // navigation or a payload without a pin each force a clear.
        val desired = if (current == null || guidanceActive || phoneNavActive || !current.hasPin) {
            null
        } else {
            current
        }
        val nextId = desired?.cameraId
        // The comparison uses the id alone. A pin whose id is unchanged is not resent even if its
        // position or icon changed, and two clears in a row send only one clearAheadCamera.
        if (nextId == aheadCameraPinId) return
        // The id is recorded before the view acknowledges the verb; a refused set is logged but
        // not retried.
        aheadCameraPinId = nextId
        if (desired == null) {
            invoke("clearAheadCamera", null)
            CarLog.i("[aa] aheadCamera n=0")
        } else {
            invoke(
                "setAheadCamera",
                mapOf(
                    "id" to desired.cameraId,
                    "lat" to desired.cameraLat,
                    "lng" to desired.cameraLng,
                    "icon" to desired.cameraIcon,
                ),
            ) { ok -> CarLog.i("[aa] aheadCamera n=1 id=${desired.cameraId} ack=${if (ok) 1 else 0}") }
        }
    }

    // The browse station model fed by onMarkersReady. Its markers, stems and rows back
    // pushMarkers, marker taps and the list. The model is re-applied but never replaced.
    val model: CarBrowseModel = CarBrowseModel()
    // Insertion-ordered, so callbacks fire in registration order; adding the same listener twice
    // keeps one entry.
    private val listeners = LinkedHashSet<Listener>()
    fun addListener(listener: Listener) { listeners += listener }
    fun removeListener(listener: Listener) { listeners -= listener }

    // ---- collaborators ----

    internal val art = CarMapArt(scheduler).also { it.onArrived = { onArtArrived() } }
    // Decoration latch for the guidance route. Entries are keyed by CarRouteKey, so state latched
    // for an older route is not drawn on a new one; clearDecorationsAtTerminal forgets it.
    val decorations = CarGuidanceDecorations()
    // Assigning a sink renders the last overlay model at once, so a sink attached between
    // refreshes is not blank until the next refresh.
    var overlays: CarOverlaySink? = null
        set(value) {
            field = value
            value?.render(lastOverlay)
        }
    // The last overlay model rendered. refreshOverlay compares against it to skip identical
    // renders and to log only transitions.
    private var lastOverlay: CarOverlayModel = CarOverlayModel.HIDDEN
    // Evaluated at most once in the driver's lifetime, so each attach resends the same image. A
    // null result means setArrowImage is never sent.
    private val arrow: CarArrowImage? by lazy { arrowImage() }
    // Synthesizes touch streams for scroll, fling, pinch and tap. touchSink, supplied by attach,
    // injects them into the map view and is null while detached.
    private val touches = CarTouchSynth()
    private var touchSink: CarTouchSink? = null
    // Posted for the time that touches.idleEndDue reports, so a synthesized gesture left open is
    // ended once it has gone idle.
    private val touchIdleEnd = Runnable { endTouchIfIdle() }
    // Manual recovery state: armed by an accepted gesture, with the time of the last gesture for
    // the idle log and the last deferral reason logged so that retries do not repeat it.
    private var manualCameraRecoveryArmed = false
    private var manualCameraLastActivityMs = 0L
    private var manualCameraRecoveryDeferralLogged: String? = null
    // Zoom-hold bookkeeping: whether a forced release may later see a late follow suspension,
    // whether the kept-hold line was logged for the current hold, and the timer that checks for
    // the suspension.
    private var zoomHoldLateSuspensionArmed = false
    private var zoomHoldKeptLogged = false
    private val zoomHoldCheck = Runnable { checkZoomHoldSuspension() }
    // While a browse exit is in flight, fixes do not move the camera, canonical kicks wait and
    // phone camera moves are refused. browseExitSerial lets only the newest exit's ack settle it.
    private var browseExitInFlight = false
    private var browseExitSerial = 0
    // Settles an unacknowledged browse exit as not landed after BROWSE_EXIT_BACKSTOP_MS, so fixes
    // and station requests are not held back indefinitely.
    private val browseExitBackstop = Runnable {
        onBrowseExitSettled(false, "timeout")
    }
    private val manualCameraRecovery = Runnable { attemptManualCameraRecovery() }
    // The sink registered with the hub by attach when connectHub is true. isMirrorSink compares
    // against it by identity.
    private var mirrorSink: CarMirrorSinkAdapter? = null
    private var loopback: CarLoopbackMessenger? = null
    // Attachment means only that the messenger is present. Everything else detach clears is
    // cleanup, not the flag itself.
    private val attached get() = loopback != null
    // Both attach and detach increment it. An event posted by the sink carries the value captured
    // at attach time and is dropped once the two no longer match.
    private var attachGeneration = 0
    private var iconDelivery: CarIconDelivery? = null
    // Surface size in pixels. Zero sizes disable the insets, the anchor offsets, the puck anchor
    // and the fit padding until onSurfaceSize reports real values.
    private var surfaceWidthPx = 0
    private var surfaceHeightPx = 0
    private var density = 1f
    // Stable and visible content areas in surface pixels. visibleArea drives the insets, the pinch
    // span, the gesture start point and the camera anchor offset.
    private var stableArea: CarRect? = null
    private var visibleArea: CarRect? = null
    // Pixel position of the vehicle arrow while the guidance camera is panned away. Only
    // vehicleArrowCenter sets it; a follow resume or a route epoch change clears it.
    private var panArrowCenterPx: CarPointF? = null
    // Set only when a centerOn move is acknowledged and cleared on attach, so the first fix after
    // an attach centers without animation at the landing zoom.
    private var cameraCenteredOnce = false
    // Raised when a guidance camera is torn down or phone guidance ends. It is cleared when a fit
    // lands or a browse exit lands.
    private var cameraLevelOwed = false
    // The driver's record of the camera. cameraMoved events update it, and so do sent keyframes
    // while guidance follows. Station bounds, zoom steps and focus are derived from it.
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null
    private var cameraZoom: Double? = null
    // Incremented for each fitBounds, so fitBoundsCompleted log lines can be matched to the fit
    // that caused them.
    private var fitSerial = 0
    /** Whether the follow-me camera is live. */
    var following = true
        // Only setFollowing writes it, so each change notifies listeners and adjusts the canonical
        // station fetch.
        private set
    // The newest fix from onFix. It is kept across attach, so the browse camera and the puck can
    // be restored at once.
    var lastFix: CarFix? = null
        private set
    // Holds the newest non-null bearing, so a fix without a bearing still orients the puck and the
    // camera.
    private var lastHeading: Double? = null
    /** Freshest puck anchor: (receipt time, lat, lng). */
    private var lastPuckAnchor: Triple<Long, Double, Double>? = null
    // Changed only through onMirrorRoleChanged and reset to BROWSE on detach; PHONE_NAV makes
    // phoneNavActive true.
    var mirrorRole = NavCarMirrorRole.BROWSE
        private set
    // Supplied by attach; before that it falls back to the driver's own motion epoch.
    private var motionFloor: () -> Int = { defaultMotionFloor() }
    // The hub mints a new motion epoch on each guidance takeover, and every keyframe fence carries
    // it.
    private var motionEpoch = 1
    // The current marker scale pushed through setRolePresentation. After each styleLoaded event,
    // any value other than 1.0 is resent.
    private var markerEmphasis = 1.0

    // ---- guidance ----

    override var guidanceActive = false
        // Set by enterGuidance and cleared by holdGuidanceKeepRoute and clearRoute. It stays true
        // after arrival, when arrivedPresentation takes the nav camera down.
        private set
    // Whether the guidance camera follows the vehicle, as reported by followStateChanged for the
    // current generation. It is separate from following, which belongs to the browse camera.
    private var guidanceFollowing = true
    // Camera generation of the current takeover, minted by the hub. Zero means no takeover has
    // happened yet; puck anchors and keyframe clears are skipped at zero.
    private var guidanceGeneration = 0L
    // Flat lat/lng array of the guidance or kept route, with the congestion codes that came with
    // it. The route also keys the decoration latch.
    private var guidanceRoute: DoubleArray? = null
    private var guidanceCongestion: DoubleArray? = null
    // The newest service pose, guidance and progress. They replay a keyframe on a rebuilt view and
    // drive station requests, and are cleared when guidance starts or the route is cleared.
    private var lastServiceGuidance: CarGuidanceInfo? = null
    private var lastServicePose: CarServicePose? = null
    private var lastServiceProgress: Double? = null
    // Arrival latch, set by a pose whose guidance reports arrival at the destination. While it is
    // true the nav camera is down and the puck shows on the browse map.
    private var arrivedPresentation = false
    // Incremented on each route adoption and stamped into keyframe fences. vehicleArrowCenter
    // events with a different epoch are ignored.
    private var routeEpochSequence = 0
    // A route kept on screen after guidance stopped. routeKeptFitOwed records a one-shot fit still
    // to be paid, for example when the view was detached at the time.
    private var routeKeptDrawn = false
    private var routeKeptFitOwed = false
    // Set when the destination pin or the congestion pills went out without art; onArtArrived
    // resends them.
    private var destinationPending = false
    private var congestionPillsPending = false
    // Preview choices from showPreview. previewSelectedId picks the highlighted one, and the first
    // route is used when it matches none.
    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var previewSelectedId: String? = null
    // Row count last logged for alternatives; -1 means nothing has been sent since the last
    // terminal clear.
    private var lastAlternativeRows = -1

    // -- Multi-stop tour overlay --
    /** Ordered stops of the current tour. Empty = no tour. */
    private var tripStops: List<CarTripStop> = emptyList()
    /** Completed-stop ids; replaced on each update. */
    private var completedStops: Set<String> = emptySet()
    // stopsDrawn lets an empty update send a clear only when stops are on screen; stopsPending
    // marks stops drawn with fallback art.
    private var stopsDrawn = false
    private var stopsPending = false
    // The host sets it while a stop alert is up. It only defers manual camera recovery.
    private var stopAlertPresented = false
    // False until the first keyframes after a takeover go out; those are sent as a primed pair.
    private var timelinePrimed = false

    // ---- phone browse ----

    private var phoneBrowseRows: List<Map<String, Any?>>? = null
    // Stems sent with phoneBrowseRows in setMarkers, whichever type the phone or the model
    // supplied.
    private var phoneBrowseStems: Any? = null
    // Number of phone marker waves since the last forget, so only the first adoption and every
    // 50th wave are logged.
    private var phoneBrowseWaves = 0
    // Raw rows of the last phone wave, kept so that a later car answer can be merged into them
    // again.
    private var phoneWaveRows: List<Map<String, Any?>>? = null
    // True when the last phone wave was a ready, authoritative and empty dataset. Such a wave is
    // never merged with car markers.
    private var phoneWaveClearedDataset = false
    // Car and phone row counts of the last logged merge, so only a change in shape is logged.
    private var lastPhoneWaveMergeLog: Pair<Int, Int>? = null
    // A zoom adopted from the phone before any fix. The first centering uses it instead of the
    // landing zoom.
    private var pendingPhoneBrowseZoom: Double? = null
    // Guidance and speed from phone navigation. The overlay shows them only while phone nav is
    // active and car guidance is not.
    private var phoneOverlayGuidance: CarGuidanceInfo? = null
    private var phoneOverlaySpeedMps: Double? = null
    // Icons carried by phone waves that have not been sent yet. pushMarkers flushes them into the
    // next setMarkers and marks them delivered.
    private val phoneBrowseIcons = LinkedHashMap<String, ByteArray>()
    // Phone route verbs beginning with set that were mirrored, so clearPhoneBrowseRoute knows
    // which layers to clear.
    private val phoneBrowseRouteVerbs = LinkedHashSet<String>()
    // Method and reason pairs already logged as dropped.
    private val phoneBrowseDropLogged = HashSet<String>()

    // ---- canonical markers ----

    private var canonicalCarMarkers: List<Map<String, Any?>>? = null
    // Stems captured together with canonicalCarMarkers.
    private var canonicalCarStems: Any? = null
    // While a canonical fetch is owed but not yet issued, answers with a serial at or below this
    // fence came from requests made before the follow edge, and they are dropped.
    private var canonicalFenceSerial = 0
    // canonicalOwed means follow mode is waiting for a fresh station answer around the car.
    // canonicalSerial is the request that will satisfy it, and stays null until one goes out.
    private var canonicalOwed = false
    private var canonicalSerial: Int? = null
    // When true, pushMarkers shows the canonical follow markers instead of the model's. It is set
    // on a return to follow after an explore answer and cleared by any applied answer.
    private var showCanonicalCarMarkers = false
    // Number of clusters last stripped during guidance. It is -1 outside guidance so the first
    // guidance push logs.
    private var lastClustersStripped = -1
    // The split-paint flag last acknowledged by the view. A refused send leaves it unchanged, so
    // the next dispatch tries again.
    private var splitPaintDuringScaleSent = false
    // Whether the pending around-car list request also serves as the canonical follow fetch.
    // listSideSerial holds that request's serial until its answer arrives or it fails.
    private var listSideFollowCanonical = false
    private var listSideSerial: Int? = null
    // Rows of the last list-side answer. stationRow falls back to them when the browse model lacks
    // an id.
    private var lastListRows: List<CarStationRow> = emptyList()

    // The kind of request behind each recent serial, bounded to sixteen entries by
    // noteRequestKind.
    private val requestKindBySerial = LinkedHashMap<Int, Char>()
    // The kind of the request whose answer was last fully applied. An explore kind keeps the
    // model's markers out of carOwnStationField.
    private var appliedRequestKind = REQUEST_OTHER
    // Last logged states, so each transition of the browse banner, chrome visibility and banner
    // refusal is logged once.
    private var browseWitnessed = false
    private var chromeHiddenWitnessed: Boolean? = null
    private var bannerRefusalWitnessed: String? = null

    // ---- stations ----

    /** Far in the past so the first guidance stations request isn't throttled. */
    private var lastGuidanceStationsAtMs = Long.MIN_VALUE / 2
    // Paces station requests, hands out serials and tracks the request in flight. A serial is read
    // from nextSerial before the send and committed only after the send succeeds.
    private val stationGate = CarStationRequestGate()
    // The debounced request. scheduleStationRequest reposts it, so a burst of camera moves yields
    // one request.
    private val stationRequest = Runnable { requestStationsIfNeeded(false) }
    // Lease on the request in flight. If no answer has come ten seconds after a send, the gate
    // expires the request and a new plan is made.
    private val stationLeaseExpiry = Runnable {
        val serial = stationGate.inFlightSerial
        CarLog.i("[aa] stations lease expired serial=${serial ?: -1}")
        stationGate.expire()
        requestStationsIfNeeded(false)
    }

    /** Requests the owed canonical batch; retries while a browse exit is still settling. */
    private val canonicalKick = object : Runnable {
        // Runs only while a canonical fetch is owed and none has been issued, so a kick that finds
        // the serial already set does nothing.
        override fun run() {
            if (canonicalOwed && canonicalSerial == null) {
                // A browse exit is moving the camera, so the canonical request is planned only
                // after the exit settles.
                if (browseExitInFlight) {
                    scheduler.postDelayed(this, CANONICAL_KICK_RETRY_MS)
                    return
                }
                requestStationsIfNeeded(false)
            }
        }
    }

    // ---- overlay + frame cadence ----

    /** Refreshes the overlay and keeps ticking only while guidance is active. */
    private val overlayTick = object : Runnable {
        override fun run() {
            // Each tick re-evaluates the overlay. When guidance ends the repost is skipped and the
            // loop stops; attach and enterGuidance restart it.
            refreshOverlay()
            if (guidanceActive) scheduler.postDelayed(this, OVERLAY_TICK_MS)
        }
    }

    // The MapView found under the attach root in debuggable builds. Frames it renders are counted
    // for the periodic frame report.
    private var frameMapView: MapView? = null
    private val frameListener =
        MapView.OnDidFinishRenderingFrameListener { _, _, _ -> onRenderedFrame() }
    // Frame count and worst gap for the current window. lastFrameAtMs is not reset between
    // windows, so a gap can span two windows.
    private var framesInWindow = 0
    private var maxFrameGapMs = 0L
    private var lastFrameAtMs = 0L
    private val frameReport = object : Runnable {
        override fun run() {
            // A report posted before detach stops here instead of rescheduling itself.
            if (!attached) return
            // A window without frames logs nothing but still resets and reschedules.
            if (framesInWindow > 0) CarLog.i("[aa] frames n=$framesInWindow/${FRAME_REPORT_MS}ms maxGapMs=$maxFrameGapMs")
            framesInWindow = 0
            maxFrameGapMs = 0L
            scheduler.postDelayed(this, FRAME_REPORT_MS)
        }
    }

    // Where the camera returns when a focus chain ends. The first focus sets it, and later ones
    // keep it until it is released.
    private var focusReturn: FocusReturn? = null
    // Serial of the newest focus. releaseFocus ignores any other serial, so an older holder cannot
    // end a newer focus.
    private var focusSerial = 0

    // FOLLOW recenters on the car, REFIT fits the preview or kept route, HAND_BACK rearms manual
    // recovery and STAY leaves the camera where it is.
    private enum class FocusReturn {
        FOLLOW,
        REFIT,
        HAND_BACK,
        STAY,
    }

    companion object {
        const val VIEW_ID = -999
        const val CHANNEL = "liveev/nav_maplibre/-999"
        const val USER_MARKER_ID = "user"
        /**
         * Marker scale during a preview; a group override in sendMarkerEmphasis keeps the user
         * puck at 1.0.
         */
        const val PREVIEW_MARKER_EMPHASIS = 0.55
        const val DEFAULT_LAT = 30.0444   // Cairo
        const val DEFAULT_LNG = 31.2357
        /**
         * DEFAULT_ZOOM is the boot zoom without a fix. STREET_ZOOM is the boot zoom with a fix and
         * the fallback whenever the camera zoom is unknown.
         */
        const val DEFAULT_ZOOM = 12.0
        const val STREET_ZOOM = 15.0
        /**
         * Focus never zooms out: it uses at least this zoom.
         */
        const val STATION_FOCUS_ZOOM = 14.0
        /**
         * Base fitBounds padding in dp, sent together with per-edge padding for the area the
         * chrome covers.
         */
        const val FIT_PADDING_DP = 40.0
        /**
         * Tapping a cluster marker zooms in by this many levels, clamped.
         */
        const val CLUSTER_TAP_ZOOM_STEP = 2.0
        /** Keys recording which kind of request produced a serial. */
        const val REQUEST_LIST = 'L'
        /**
         * L marks around-car list requests. F and E mark viewport requests made while following or
         * exploring. O marks requests made while the car owns the presentation.
         */
        const val REQUEST_FOLLOW = 'F'
        const val REQUEST_EXPLORE = 'E'
        const val REQUEST_OTHER = 'O'
        /**
         * Delays and intervals in milliseconds, all measured on the injected scheduler.
         */
        const val CANONICAL_KICK_MS = 1200L
        const val CANONICAL_KICK_RETRY_MS = 300L
        /**
         * Guidance station requests go out at most once per this interval unless forced.
         */
        const val GUIDANCE_STATIONS_MIN_MS = 2000L
        /**
         * Debounce between a camera change and the viewport request.
         */
        const val STATION_REQUEST_DEBOUNCE_MS = 400L
        /**
         * Delay before retrying a failed request that the gate accepts as retryable.
         */
        const val STATION_RETRY_MS = 5000L
        const val OVERLAY_TICK_MS = 1_000L
        const val FRAME_REPORT_MS = 2000L
        const val BROWSE_EXIT_BACKSTOP_MS = 2000L
        const val MANUAL_CAMERA_RECOVERY_MS = 5000L
        const val MANUAL_CAMERA_RECOVERY_BROWSE_RETRY_MS = 1000L
        const val MANUAL_CAMERA_RECOVERY_GUIDANCE_RETRY_MS = 250L
        /**
         * How long a held guidance pinch waits for the view to suspend follow before the hold is
         * released.
         */
        const val ZOOM_HOLD_SUSPENSION_WINDOW_MS = 2500L
        /**
         * Half-height of the around-car list box in degrees of latitude. The longitude half-width
         * is widened by 1 / cos(lat).
         */
        const val AROUND_CAR_DEG = 0.05

        /** Phone-browse verbs that carry route drawing. */
        val PHONE_BROWSE_ROUTE_VERBS: Set<String> = linkedSetOf(
            "setRoute",
            "setRouteCongestion",
            "setOverviewRoutes",
            "clearOverviewRoutes",
            "setRouteStart",
            "clearRouteStart",
            "setDestination",
            "clearDestination",
            "setStops",
            "setRouteStreetLabels",
            "clearRouteStreetLabels",
        )

        /** Depth-first search for the first [MapView] under [root]. */
        private fun findMapView(root: View): MapView? {
            // Depth-first over children in index order; the first MapView found wins, and a view
            // that is not a group ends its branch.
            if (root is MapView) return root
            if (root !is ViewGroup) return null
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                val view = findMapView(child)
                if (view != null) return view
            }
            return null
        }

        /** Without a context there is no bundled art; the view keeps its own arrow. */
        private fun defaultArrowImage(): CarArrowImage? = null
    }

    // --- map view creation args (boot) ---

    fun creationArgs(): Map<String, Any?> {
        // The camera record is seeded only when some part of it is unknown. All three parts are
        // then overwritten, so a partly known record is never mixed with the fallback.
        val fix = lastFix
        if (cameraLat == null || cameraLng == null || cameraZoom == null) {
            // Start at the last fix, else at a fixed fallback view.
            cameraLat = fix?.lat ?: DEFAULT_LAT
            cameraLng = fix?.lng ?: DEFAULT_LNG
            // Without a fix the view boots at DEFAULT_ZOOM around the fallback point; with a fix
            // it boots at STREET_ZOOM on the car.
            cameraZoom = if (fix == null) DEFAULT_ZOOM else STREET_ZOOM
        }
        // Tells the gate that a view was built with this appearance, so a later styleLoaded can
        // decide whether to resend it.
        appearance.onViewCreated(dark)
        // Boot arguments for the view: browse mode, the style for the current appearance and a
        // zoom range of 5 to 19.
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


    fun attach(
        messenger: CarLoopbackMessenger,
        mapRoot: View?,
        touches: CarTouchSink? = mapRoot?.let { CarTouchInjector(it) },
        motionEpochFloor: () -> Int = { 0 },
        connectHub: Boolean = true,
    ) {
        // Installing the messenger makes attached true, so invoke starts sending from this point.
        this.loopback = messenger
        this.motionFloor = motionEpochFloor
        // A fresh icon delivery per attach: the new view has no icons, so every icon is offered
        // again.
        val delivery = CarIconDelivery(icons)
        this.iconDelivery = delivery
        this.touchSink = touches
        // A new view has not been centered yet and owes no level.
        cameraCenteredOnce = false
        cameraLevelOwed = false
        cancelManualCameraRecovery("attach")
        // A new view starts at full marker scale; replayTripOnAttach reapplies the preview
        // emphasis when a preview is up.
        markerEmphasis = 1.0
        // Captured for this attach, so events from an older messenger that are still queued on the
        // scheduler are discarded.
        val generation = ++attachGeneration
        messenger.eventSink = CarLoopbackMessenger.ViewEventSink { method, args ->
            scheduler.post {
                // Events are handled on the scheduler rather than on the messenger's callback, and
                // they are checked there against the generation and the attachment.
                if (generation != attachGeneration || !attached) return@post
                onViewEvent(method, args)
            }
            // vehicleArrowCenter gets a synchronous reply; every other event is handled asynchronously.
            if (method == "vehicleArrowCenter") true else null
        }
        // Frames are witnessed only in debuggable builds; the listener moves from any earlier
        // MapView to the new one.
        if (debuggable) {
            // Null when no MapView is found under mapRoot; the log below then reports frameWitness=0.
            frameMapView?.removeOnDidFinishRenderingFrameListener(frameListener)
            frameMapView = mapRoot?.let { findMapView(it) }?.also {
                it.addOnDidFinishRenderingFrameListener(frameListener)
            }
            // Removed before posting, so repeated attaches keep a single report loop.
            scheduler.remove(frameReport)
            scheduler.postDelayed(frameReport, FRAME_REPORT_MS)
        }
        CarLog.i("[aa] carMap attach icons=${icons.size} frameWitness=${if (frameMapView != null) 1 else 0}")
        // Markers go out at once through the new delivery, so the puck ring and every icon are
        // offered to the fresh view.
        pushMarkers()
        // Send the arrow image once per attach.
        sendArrowImage()
        applyVisibleInsets()
        // Only the browse follow camera is restored here; guidance comes back through
        // replayTripOnAttach.
        if (following) lastFix?.let {
            centerOn(it, false, bearing = lastHeading)
        }
        // A fresh attach re-requests the station list at once.
        scheduler.remove(stationLeaseExpiry)
        // The gate forgets pacing and in-flight state from the previous view, and the request goes
        // out after the debounce.
        stationGate.reset()
        scheduleStationRequest()
        // Replays guidance, a kept route or a preview on the new view, checked in that order.
        replayTripOnAttach()
        syncAheadCameraPin()
        // An attach during guidance restarts the overlay loop.
        if (guidanceActive) {
            scheduler.remove(overlayTick)
            scheduler.postDelayed(overlayTick, OVERLAY_TICK_MS)
        }
        // Without the hub connection the driver works locally. With it, a fresh adapter is
        // registered and remembered for isMirrorSink.
        if (!connectHub) return
        val sink = CarMirrorSinkAdapter(this, scheduler).also { mirrorSink = it }
        hub.connectCar(sink)
    }

    fun detach() {
        // The hub is disconnected and the role drops back to browse first, so no mirrored call
        // reaches a view that is being torn down.
        mirrorSink?.let(hub::disconnectCar)
        mirrorSink = null
        mirrorRole = NavCarMirrorRole.BROWSE
        // The pin is forgotten so the next attach resends it.
        aheadCameraPinId = null
        // Bumping the generation makes any event the old sink has already posted a no-op.
        attachGeneration++
        scheduler.remove(stationRequest)
        // The station, lease, frame, touch, zoom-hold and overlay timers are removed here.
        // Recovery, the browse exit backstop and the canonical kick are cancelled through their
        // own paths below.
        scheduler.remove(stationLeaseExpiry)
        scheduler.remove(frameReport)
        scheduler.remove(touchIdleEnd)
        scheduler.remove(zoomHoldCheck)
        scheduler.remove(overlayTick)
        zoomHoldLateSuspensionArmed = false
        cancelManualCameraRecovery("detach")
        // An exit still in flight is settled without follow-up, because the follow-up would move a
        // camera that no longer exists.
        if (browseExitInFlight) onBrowseExitSettled(false, "detach", false)
        // A gesture still open on the old view is cancelled before the sink is dropped.
        touchSink?.dispatch(touches.cancel(scheduler.uptimeMs()))
        touchSink = null
        splitPaintDuringScaleSent = false
        frameMapView?.removeOnDidFinishRenderingFrameListener(frameListener)
        frameMapView = null
        loopback?.eventSink = null
        loopback = null
        iconDelivery = null
        // The canonical fetch, phone browse state, preview holds and canonical markers are
        // dropped. Model rows stay, so the next attach shows the last browse markers at once.
        disarmFollowCanonical(null)
        forgetPhoneBrowse()
        setCarPreviewHolds(false)
        canonicalCarMarkers = null
        canonicalCarStems = null
        showCanonicalCarMarkers = false
        listSideSerial = null
        lastListRows = emptyList()
        // Serial bookkeeping is cleared because the next attach resets the gate.
        requestKindBySerial.clear()
        appliedRequestKind = REQUEST_OTHER
    }

    private fun sendArrowImage() {
        // Without arrow art the view keeps its own arrow.
        val arrow = arrow ?: return
        invoke("setArrowImage", mapOf("png" to arrow.png, "logicalSize" to CarArrowArt.LOGICAL_SIZE_DP)) { ack ->
            CarLog.i("[aa] arrow image logicalSize=90.0 insetDp=${"%.2f".format(arrow.bottomInsetDp)} ack=${if (ack) 1 else 0}")
        }
    }

    private fun onRenderedFrame() {
        // Measured in elapsed time. The first frame after attach only seeds lastFrameAtMs.
        val elapsedMs = scheduler.elapsedMs()
        val last = lastFrameAtMs
        if (last > 0L) {
            maxFrameGapMs = maxOf(maxFrameGapMs, elapsedMs - last)
        }
        lastFrameAtMs = elapsedMs
        framesInWindow++
    }
    // --- touch + browse ---

    fun onSurfaceSize(widthPx: Int, heightPx: Int, densityScale: Float) {
        surfaceWidthPx = widthPx
        surfaceHeightPx = heightPx
        // A non-positive density falls back to 1, so the dp conversions never divide by zero or
        // flip sign.
        this.density = if (densityScale > 0f) densityScale else 1f
        // The pinch span and the insets both depend on size and density, so they are recomputed
        // together.
        touches.densityScale = this.density
        updatePinchSpan()
        applyVisibleInsets()
    }

    fun onVisibleArea(rect: CarRect) {
        visibleArea = rect
        CarLog.i("[aa] visibleArea $rect")
        // Goes through a posted runnable, so a visible and a stable update arriving together log
        // the chrome state once.
        scheduleChromeWitness()
        updatePinchSpan()
        applyVisibleInsets()
        // Under any nav camera the puck anchor follows the content area; applyPuckAnchor skips an
        // anchor that has not changed.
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
        // Remove then post keeps at most one pending check.
        scheduler.remove(chromeWitness)
        scheduler.post(chromeWitness)
    }

    private fun witnessChrome() {
        val stable = stableArea ?: return
        val visible = visibleArea ?: return
        // Hidden is recorded when the visible rect does not lie inside the stable rect. Nothing is
        // logged until both rects have been reported.
        val hidden = !stable.contains(visible)
        if (chromeHiddenWitnessed != hidden) {
            chromeHiddenWitnessed = hidden
            CarLog.i("[aa] chrome hidden=${if (hidden) 1 else 0}")
        }
    }

    private fun applyVisibleInsets() {
        val visible = visibleArea ?: return
        if (surfaceWidthPx <= 0 || surfaceHeightPx <= 0) return
        // Insets are the gaps between the visible rect and the surface edges, in dp. Example: a
        // 1280x720 surface at density 2 with visible left 200, top 0, right 1280 and bottom 660
        // gives left 100, top 0, right 0 and bottom 30. A rect that overhangs the surface gives a
        // gap of zero.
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
        // The pinch start span scales with the shorter side of the visible area, or of the surface
        // before any area is known.
        touches.startSpanPx = CarTouchSynth.startSpanFor(minOf(width, height).toFloat())
    }

    private fun gestureStartPx(): Pair<Float, Float> {
        val visible = visibleArea
        // Gestures start at the center of the visible area; an empty area falls back to the
        // surface center.
        return if (visible != null && !visible.isEmpty) {
            visible.exactCenterX to visible.exactCenterY
        } else {
            surfaceWidthPx / 2f to surfaceHeightPx / 2f
        }
    }

    private fun anchorOffsetDp(): Pair<Double, Double> {
        val visible = visibleArea ?: return 0.0 to 0.0
        if (surfaceWidthPx <= 0 || surfaceHeightPx <= 0) return 0.0 to 0.0
        // The offset of the visible center from the surface center, in dp. Example: a 1280x720
        // surface with visible 200..1280 by 0..660 at density 2 has centers (740, 330) and (640,
        // 360), giving (50, -15).
        val dxPx = visible.exactCenterX - surfaceWidthPx / 2f
        val dyPx = visible.exactCenterY - surfaceHeightPx / 2f
        return (dxPx / density).toDouble() to (dyPx / density).toDouble()
    }

    private fun visibleSizeDp(): Pair<Double, Double> {
        val visible = visibleArea
        // Falls back to the surface size when no visible area is known; the recenter landing zoom
        // is based on it.
        val wDp = (visible?.width ?: surfaceWidthPx) / density.toDouble()
        val hDp = (visible?.height ?: surfaceHeightPx) / density.toDouble()
        return wDp to hDp
    }

    // --- position / following ---

    fun onFix(fix: CarFix) {
        lastFix = fix
        // The hub hears every fix, including fixes that arrive during navigation.
        hub.notePhoneLedStandstillFix(fix.lat, fix.lng)
        fix.bearingDegrees?.let { lastHeading = it }
        // Under a nav camera, fixes neither move the camera nor push markers here.
        if (navCamera) return
        // Markers update on every fix; the camera only while following.
        pushMarkers()
        // A browse exit owns the camera until it settles; its follow-up then centers on the newest
        // fix.
        if (following && !browseExitInFlight) {
            val bearing = fix.bearingDegrees ?: lastHeading
            if (!cameraCenteredOnce) {
                // First centering: the remembered phone-browse zoom, else the recenter landing zoom.
                val remembered = pendingPhoneBrowseZoom
                // Consumed once: a remembered phone zoom applies only to the first centering.
                pendingPhoneBrowseZoom = null
                centerOn(
                    fix, animated = false,
                    zoom = remembered ?: recenterLanding(fix).mapLibreZoom,
                    bearing = bearing,
                )
                return
            }
            // Later fixes animate and keep the current camera zoom, since no zoom is passed.
            centerOn(fix, animated = true, bearing = bearing)
        }
    }

    fun onMarkersReady(payload: Any?) {
        // The serial comes from the feed nested under stationFeed. An answer without one is still
        // applied but skips all serial-based routing.
        val feed = CarBrowseModel.parseFeed((payload as? Map<*, *>)?.get("stationFeed"))
        val serial = feed?.requestSerial
        // During guidance, an answer to a request the gate committed as non-navigation updates the
        // list rows only, leaving the guidance markers alone.
        val guidanceBrowseAnswer =
            guidanceActive && serial != null && stationGate.wasNavigation(serial) == false
        // While the canonical request has not gone out, answers to requests made before the follow
        // edge are fenced. Example: with the fence at 41, answer 40 is dropped and answer 42 is
        // applied.
        val fenced = canonicalOwed && canonicalSerial == null && serial != null && serial <= canonicalFenceSerial
        // The around-car list request is recognised by its serial and consumed here, so a repeated
        // answer with that serial is treated as ordinary.
        val listSide = serial != null && serial == listSideSerial
        val listSideCanonical = listSide && listSideFollowCanonical
        if (listSide) {
            listSideSerial = null
        }
        if (fenced) {
            // A fenced answer still frees the gate slot, and a new request is scheduled if the
            // gate wants one.
            val more = stationGate.onAnswer(serial)
            CarLog.i("[aa] stations serial=$serial fenced (asked before the follow edge)")
            if (more && attached) {
                scheduleStationRequest()
            }
            return
        }
        // Ordinary answers and a list answer that doubles as the canonical fetch are fully
        // applied. A plain list answer and a guidance-time answer to a browse request update rows
        // only.
        val apply =
            if (!guidanceBrowseAnswer && (!listSide || listSideCanonical)) {
                model.apply(payload, stationGate.newestSerial)
            } else {
                model.applyRowsOnly(payload, stationGate.newestSerial)
            }
        // List answers are copied, so stationRow can resolve ids that later answers drop from the
        // model.
        if (listSide && (apply == CarBrowseApply.APPLIED || apply == CarBrowseApply.ROWS_ONLY)) {
            lastListRows = model.rows.toList()
        }
        val kind = serial?.let { requestKindBySerial[it] } ?: REQUEST_OTHER
        // Only fully applied answers change the kind that carOwnStationField and setFollowing
        // consult.
        if (apply == CarBrowseApply.APPLIED) {
            appliedRequestKind = kind
        }
        // Follow and list answers seed the canonical markers while the car owns no presentation. A
        // rows-only list answer leaves the model markers untouched, so its payload is parsed into
        // a throwaway model with serial 0 just to extract them.
        if (serial != null && !carOwnsMapPresentation && (kind == REQUEST_FOLLOW || kind == REQUEST_LIST)) {
            val markers =
                when {
                    apply == CarBrowseApply.APPLIED -> model.markers
                    listSide ->
                        CarBrowseModel()
                            .takeIf { it.apply(payload, 0) == CarBrowseApply.APPLIED }
                            ?.markers
                    else -> null
                }
            if (markers != null) {
                canonicalCarMarkers = markers.toList()
                // Stems come from the model after a full apply, otherwise straight from the
                // payload.
                canonicalCarStems =
                    if (apply == CarBrowseApply.APPLIED) model.stems else (payload as? Map<*, *>)?.get("stems")
            }
        }
        val waveRows = phoneWaveRows
        // A fresh follow or list answer re-merges the last phone wave into the new car field. This
        // is skipped for a cleared phone dataset, outside follow, and while the car owns the
        // presentation.
        if (apply == CarBrowseApply.APPLIED && (kind == REQUEST_FOLLOW || kind == REQUEST_LIST) && phoneBrowseRows != null &&
            waveRows != null && !phoneWaveClearedDataset && following && !carOwnsMapPresentation
        ) {
            val field = carOwnStationField()
            phoneBrowseRows =
                if (field != null) CarMarkerRows.mergePhoneWaveIntoCarField(field.first, waveRows) else waveRows
            phoneBrowseStems = field?.second ?: model.stems
        }
        // The gate records the answer and reports whether another request is wanted.
        val more = stationGate.onAnswer(serial)
        val applied = model.feed
        CarLog.i(
            "[aa] stations serial=${applied?.requestSerial ?: -1} rows=${model.rows.size} " +
                "markers=${model.markers.size} state=${applied?.state ?: "-"} " +
                "authority=${applied?.authority ?: "-"} apply=${apply.name.lowercase(Locale.ROOT)}",
        )
        val canonical = canonicalSerial
        // The answer to the canonical request, or to any later one, ends the owed state.
        if (canonicalOwed && canonical != null && serial != null && serial >= canonical) {
            // The answer is adopted only if it was fully applied while still following, with no
            // car presentation, and not from a navigation request. Otherwise the owed fetch is
            // dropped and the apply result is logged as the reason.
            val adopt =
                apply == CarBrowseApply.APPLIED && following && !carOwnsMapPresentation &&
                    stationGate.wasNavigation(serial) != true
            disarmFollowCanonical(if (adopt) null else "answer=${apply.name.lowercase(Locale.ROOT)}")
            if (adopt) {
                // Adopted car follow stations replace any phone wave, so pushMarkers falls back to
                // the car's own markers.
                if (phoneBrowseRows != null) {
                    CarLog.i("[aa] car follow stations supersede the phone wave n=${model.markers.size}")
                    phoneBrowseRows = null
                    phoneBrowseStems = null
                    phoneWaveRows = null
                }
                canonicalCarMarkers = model.markers.toList()
                canonicalCarStems = model.stems
                hub.noteCarCanonicalBrowse(this)
            }
        }
        // Any applied answer hides the canonical set so that the new model markers show.
        if (apply == CarBrowseApply.APPLIED) {
            showCanonicalCarMarkers = false
        }
        if (apply == CarBrowseApply.APPLIED) {
            pushMarkers()
        }
        if (apply == CarBrowseApply.APPLIED || apply == CarBrowseApply.ROWS_ONLY) {
            // Listeners hear about both full and rows-only applies; other apply results are not
            // reported.
            listeners.toList().forEach { it.onBrowseModelChanged(apply) }
        }
        // No follow-up request is scheduled after a plain list answer, which used a side request.
        if (more && attached && (!listSide || listSideCanonical)) {
            scheduler.remove(stationLeaseExpiry)
            // During followed guidance, a browse answer that only updated rows triggers an
            // immediate forced guidance request instead of the debounced viewport request.
            if (guidanceBrowseAnswer && apply == CarBrowseApply.ROWS_ONLY && guidanceFollowing) {
                requestGuidanceStations(lastServicePose, true)
                return
            }
            scheduleStationRequest()
        }
    }

    fun onEngineAvailabilityChanged(available: Boolean) {
        CarLog.i("[aa] engine available=${if (available) 1 else 0}")
        // An availability change in either direction resets the gate; only a returning engine
        // forces a request.
        scheduler.remove(stationLeaseExpiry)
        stationGate.reset()
        if (available) {
            requestStationsIfNeeded(force = true)
        }
    }

    private fun scheduleStationRequest() {
        // Remove then post: each call pushes the request back by the debounce, so a burst of calls
        // yields one request.
        scheduler.remove(stationRequest)
        scheduler.postDelayed(stationRequest, STATION_REQUEST_DEBOUNCE_MS)
    }

    fun requestStationsIfNeeded(force: Boolean, guidance: Boolean = false) {
        // Phone navigation owns the station data. No request can be planned before the camera
        // record and the viewport bounds exist.
        if (!attached || phoneNavActive) return
        val lat = cameraLat ?: return
        val lng = cameraLng ?: return
        val zoom = cameraZoom ?: return
        val bounds = CarViewportMath.bounds(lat, lng, zoom, surfaceWidthPx, surfaceHeightPx, density) ?: return
        val now = scheduler.elapsedMs()
        // The owed canonical request goes out regardless of the gate's pacing.
        val canonical = canonicalOwed && canonicalSerial == null && following && !carOwnsMapPresentation
        val box = stationGate.plan(bounds, zoom, now, force || canonical) ?: return
        // The serial is read before the send and passed to committed only after stations.request
        // accepts it, so a refused send commits nothing.
        val serial = stationGate.nextSerial
        val sent =
            stations.request(box, zoom, serial) { failedSerial ->
                if (canonicalSerial == failedSerial) {
                    // A failed canonical request drops the owed state instead of being retried as
                    // canonical.
                    disarmFollowCanonical("failed")
                }
                // When the gate accepts the failure as retryable, the lease and the debounce are
                // replaced by a single retry after STATION_RETRY_MS.
                if (stationGate.onFailed(failedSerial)) {
                    scheduler.remove(stationLeaseExpiry)
                    scheduler.remove(stationRequest)
                    scheduler.postDelayed(stationRequest, STATION_RETRY_MS)
                }
            }
        if (!sent) {
            CarLog.i("[aa] stations request skipped reason=noEngine")
            return
        }
        stationGate.committed(serial, box, zoom, now, guidanceActive)
        // The kind reflects the camera mode at send time: O while the car owns the presentation, F
        // while following, E otherwise.
        noteRequestKind(serial, if (carOwnsMapPresentation) REQUEST_OTHER else if (following) REQUEST_FOLLOW else REQUEST_EXPLORE)
        // The owed canonical request is now on the wire, so its pending kick is cancelled.
        if (canonical) {
            canonicalSerial = serial
            scheduler.remove(canonicalKick)
        }
        scheduler.remove(stationLeaseExpiry)
        // Every sent request starts a new lease.
        scheduler.postDelayed(stationLeaseExpiry, 10_000L)
        CarLog.i(
            "[aa] stations request serial=$serial z=${"%.2f".format(zoom)}" + (if (guidance) " guidance=1" else ""),
        )
    }

    private fun pushMarkers() {
        val delivery = iconDelivery
        // Nothing is sent while detached or during phone navigation.
        if (delivery == null || phoneNavActive) return
        // Marker source priority: phone rows when shown; then canonical markers when flagged
        // outside guidance; then model markers with clusters stripped during guidance; otherwise
        // the model markers as they are. One slot is reserved for the user puck.
        val phoneRows = if (phoneBrowseMarkersShown) phoneBrowseRows else null
        val rows = ArrayList<Map<String, Any?>>((phoneRows?.size ?: model.markers.size) + 1)
        if (phoneRows != null) {
            lastClustersStripped = -1
            rows.addAll(phoneRows)
        } else {
            val canonical = canonicalCarMarkers
            if (showCanonicalCarMarkers && !guidanceActive && canonical != null) {
                lastClustersStripped = -1
                rows.addAll(canonical)
            } else if (guidanceActive) {
                val individual = CarMarkerRows.withoutClusters(model.markers)
                val stripped = model.markers.size - individual.size
                // Logged only when the stripped count changes.
                if (stripped != lastClustersStripped) {
                    lastClustersStripped = stripped
                    CarLog.i("[aa] guidance markers clustersStripped=$stripped")
                }
                rows.addAll(individual)
            } else {
                lastClustersStripped = -1
                rows.addAll(model.markers)
            }
        }
        val offered = HashMap<String, ByteArray>()
        // The puck is hidden during guidance unless the arrived presentation is up.
        val fix = lastFix?.takeIf { !guidanceActive || arrivedPresentation }
        if (fix != null) {
            // The ring PNG is rendered and offered only until the delivery reports it delivered.
            // Its key depends on dark, so an appearance change offers the other ring once.
            val ringKey = CarPuckArt.iconKey(dark)
            if (!delivery.hasDelivered(ringKey)) {
                offered[ringKey] = ringPng()
            }
            rows.add(userRow(fix, ringKey))
        }
        // iconsForNextSetMarkers decides which icons travel with this setMarkers. Phone icons are
        // added on top, marked delivered and cleared, so each is sent once.
        val icons = LinkedHashMap(delivery.iconsForNextSetMarkers(offered))
        if (phoneRows != null && phoneBrowseIcons.isNotEmpty()) {
            icons.putAll(phoneBrowseIcons)
            delivery.noteReceived(phoneBrowseIcons.keys)
            phoneBrowseIcons.clear()
        }
        val args = LinkedHashMap<String, Any?>()
        args["markers"] = rows
        // Stems are picked by the same priority as the rows.
        args["stems"] =
            when {
                phoneRows != null -> phoneBrowseStems
                showCanonicalCarMarkers && !guidanceActive && canonicalCarMarkers != null -> canonicalCarStems
                else -> model.stems
            }
        // The icons key is left out when there is nothing new to deliver.
        if (icons.isNotEmpty()) {
            args["icons"] = icons
        }
        invoke("setMarkers", args)
    }

    // The puck row is centered and rotated by the fix bearing, else the last heading, else 0. It
    // carries an accuracy radius at zoom 0 from CarPuckMath, and its id is the one
    // sendMarkerEmphasis exempts from scaling.
    private fun userRow(fix: CarFix, ringKey: String): Map<String, Any?> =
        mapOf(
            "id" to "user",
            "lat" to fix.lat,
            "lng" to fix.lng,
            "icon" to ringKey,
            "rotation" to (fix.bearingDegrees ?: lastHeading ?: 0.0),
            "anchor" to "center",
            "accuracyRadiusAtZoom0" to CarPuckMath.accuracyRadiusAtZoom0ForFix(fix.accuracyMeters, fix.lat),
        )

    // Landing zoom and mode come from the fix accuracy, the latitude and the visible size in dp.
    private fun recenterLanding(fix: CarFix): CarRecenterLanding {
        val (width, height) = visibleSizeDp()
        return CarPuckMath.recenterLanding(fix.accuracyMeters, fix.lat, width, height)
    }

    private fun centerOn(fix: CarFix, animated: Boolean, zoom: Double? = null, bearing: Double? = null) {
        // Any camera move ends a browse exit first, without follow-up, because the follow-up would
        // call centerOn again.
        if (browseExitInFlight) {
            onBrowseExitSettled(false, "moveCamera", false)
        }
        // Zoom priority: the explicit argument, then the current camera zoom, then STREET_ZOOM.
        val targetZoom = zoom ?: cameraZoom ?: STREET_ZOOM
        val (offsetX, offsetY) = anchorOffsetDp()
        // The camera center is shifted so that the fix lands at the visible center rather than the
        // surface center; the bearing goes to the calculation too when it is known.
        val center =
            if (bearing != null) {
                CarViewportMath.cameraCenterForAnchor(fix.lat, fix.lng, targetZoom, offsetX, offsetY, bearing)
            } else {
                CarViewportMath.cameraCenterForAnchor(fix.lat, fix.lng, targetZoom, offsetX, offsetY)
            }
        val moveMap = HashMap<String, Any?>()
        moveMap["lat"] = center.first
        moveMap["lng"] = center.second
        moveMap["zoom"] = targetZoom
        moveMap["animated"] = animated
        if (bearing != null) {
            moveMap["bearing"] = bearing
        }
        // Only an acknowledged move counts as the first centering. After a refused move, the next
        // fix centers without animation again.
        invoke("moveCamera", moveMap) { acked ->
            if (acked) cameraCenteredOnce = true
        }
    }

    fun recenter() {
        // A recenter supersedes any pending automatic recovery. Without a fix nothing else
        // happens.
        cancelManualCameraRecovery("recenter")
        val fix = lastFix ?: return
        val landing = recenterLanding(fix)
        CarLog.i("[aa] recenter mode=${landing.modeWire} zoom=${"%.1f".format(landing.mapLibreZoom)}")
        // Following is set before the move, so the marker and canonical updates in setFollowing
        // run first.
        setFollowing(true)
        centerOn(fix, true, landing.mapLibreZoom, lastHeading)
    }

    // Signed, with one decimal and a fixed locale: 1.0 gives +1.0 and -0.5 gives -0.5.
    private fun zoomStepText(step: Double): String = String.format(Locale.US, "%+.1f", step)

    private fun noteRequestKind(serial: Int, kind: Char) {
        // Insertion order is kept, so trimming removes the oldest serials. Re-noting a serial
        // updates its kind without moving it; with sixteen entries, a seventeenth evicts the
        // oldest.
        requestKindBySerial[serial] = kind
        while (requestKindBySerial.size > 16) requestKindBySerial.remove(requestKindBySerial.keys.first())
    }

    // Posted by releaseFocus, so the return runs after the caller has finished.
    private val focusRelease = Runnable { returnFromFocus() }

    fun zoomBy(step: Double, source: String = "button") {
        // A zero step is ignored before any mode logic.
        if (step == 0.0) return
        // Under a nav camera the zoom is synthesized as a held pinch with a factor of 2 to the
        // power of step, so a step of 1 pinches by 2 and a step of -1 by 0.5.
        if (navCamera) {
            CarLog.i("[aa] zoom source=$source mode=guidance step=${zoomStepText(step)}")
            // When detached under a nav camera nothing is sent and no recovery is armed.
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
            // The target is clamped, so at a zoom limit the step yields the same zoom and the call
            // returns after logging.
            val target = CarGestureMath.clampZoom(zoom + step)
            val fix = lastFix
            // A zoom while following keeps the car centered at the new zoom, then leaves follow so
            // that later fixes do not recenter at the old zoom.
            if (following && fix != null) {
                CarLog.i("[aa] zoom source=$source mode=browseFollow step=${zoomStepText(step)}")
                if (target == zoom) return
                centerOn(fix, true, target, lastHeading)
                setFollowing(false)
                noteAcceptedManualCameraActivity()
                return
            }
            CarLog.i("[aa] zoom source=$source mode=browseExplore step=${zoomStepText(step)}")
            if (target == zoom) return
            val lat = cameraLat ?: return
            val lng = cameraLng ?: return
            // In explore the camera zooms around its current center.
            invoke("moveCamera", mapOf("lat" to lat, "lng" to lng, "zoom" to target, "animated" to true))
            noteAcceptedManualCameraActivity()
        }
    }

    /** Moves the camera onto a point and remembers how to return; the returned
     * serial must be handed to [releaseFocus]. */
    fun focus(lat: Double, lng: Double): Int {
        scheduler.remove(focusRelease)
        // Only the first focus of a chain decides the return; later focus calls keep it until it
        // is released.
        if (focusReturn == null) {
            // A following browse camera returns to follow. Without a preview or kept route, the
            // return is HAND_BACK when recovery was armed and STAY otherwise. With a route on
            // screen it refits.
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
        // Example: a camera at zoom 12 moves to 14, while one at 16 stays at 16.
        val zoom = Math.max(cameraZoom ?: STREET_ZOOM, STATION_FOCUS_ZOOM)
        val offset = anchorOffsetDp()
        // The point is placed under the visible area's center, north-up, ignoring the current
        // bearing.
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
        // A stale serial is ignored.
        if (serial != focusSerial) return
        scheduler.remove(focusRelease)
        // Without a hand-back the recorded return is forgotten and the camera stays where it is.
        if (!handBack) {
            focusReturn = null
            return
        }
        scheduler.post(focusRelease)
    }

    private fun returnFromFocus() {
        val target = focusReturn ?: return
        focusReturn = null
        // An armed recovery, meaning a gesture after the focus, or a detached view takes
        // precedence; the return is consumed either way.
        if (manualCameraRecoveryArmed || !attached) return
        when (target) {
            // Follow returns only for the browse camera, and only when nothing would defer
            // recovery.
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
        // Computed before want(), because dark reads the gate's desired value and want may change
        // it.
        val changed = nextDark != dark
        // Nothing is sent when the gate declines.
        if (appearance.want(nextDark)) {
            CarLog.i("[aa] appearance dark=${if (nextDark) 1 else 0}")
            sendAppearance(nextDark)
            // Markers, overlay and congestion pills are rebuilt only on a real change, because the
            // ring key, the banner and the pill image names all depend on dark.
            if (changed) pushMarkers()
            if (changed) refreshOverlay()
            if (changed && (guidanceActive || routeKeptDrawn) &&
                decorations.congestionLabelsFor(CarRouteKey.of(guidanceRoute)) != null
            ) sendCongestion()
        }
    }

    private fun sendAppearance(nextDark: Boolean) {
        // The ack goes back to the gate, so it can track which appearance the view actually shows.
        invoke(
            "setAppearanceStyle",
            mapOf("styleUrl" to NavMapLibreStyleAssets.sentinel(nextDark), "dark" to nextDark),
        ) { acked -> appearance.onAck(nextDark, acked) }
    }

    private fun setFollowing(next: Boolean) {
        // Only a real change notifies listeners and adjusts stations.
        if (following != next) {
            following = next
            CarLog.i("[aa] follow=${if (next) 1 else 0}")
            for (listener in listeners.toList()) listener.onFollowChanged(next)
            // Leaving follow drops the owed canonical fetch.
            if (!next) disarmFollowCanonical("explore")
            if (!carOwnsMapPresentation) {
                if (next) {
                    // On a return to follow the hub may restore markers. If it does not, canonical
                    // markers are shown when the last applied answer came from explore, and
                    // markers are pushed when phone or canonical rows are due to show.
                    if (!hub.restoreFollowModeMarkers()) {
                        if (phoneBrowseRows == null && canonicalCarMarkers != null &&
                            appliedRequestKind == REQUEST_EXPLORE
                        ) showCanonicalCarMarkers = true
                        if (phoneBrowseRows != null || showCanonicalCarMarkers) pushMarkers()
                    }
                    // Every return to follow owes a canonical fetch around the car.
                    oweFollowCanonical("follow")
                } else if (phoneBrowseRows != null) pushMarkers()
            }
        }
    }

    /** Arms the canonical station fetch that follow owes, kicked after a short delay. */
    internal fun oweFollowCanonical(reason: String) {
        // Only an attached, following car without a presentation owes a canonical fetch; in any
        // other state the call does nothing.
        if (attached && following && !carOwnsMapPresentation) {
            canonicalOwed = true
            canonicalSerial = null
            // The fence is set at the newest serial, so answers to requests already issued are
            // dropped until the canonical one goes out.
            canonicalFenceSerial = stationGate.newestSerial
            // The debounced request is dropped and the in-flight lease expired, so the canonical
            // request is not paced behind them.
            scheduler.remove(stationRequest)
            stationGate.expire()
            scheduler.remove(canonicalKick)
            // The kick fires after CANONICAL_KICK_MS unless an earlier request has already claimed
            // the canonical serial.
            scheduler.postDelayed(canonicalKick, CANONICAL_KICK_MS)
            CarLog.i("[aa] follow canonical owed reason=$reason")
        }
    }
    private fun disarmFollowCanonical(reason: String?) {
        // Disarming when nothing is owed does nothing and logs nothing; a null reason disarms
        // silently.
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
        // The list request may double as the canonical fetch only while following with no car
        // presentation.
        val owingCanonical = following && !carOwnsMapPresentation
        // If the around-car request cannot go out, the canonical fetch is owed and an ordinary
        // viewport request is tried at once.
        if (!requestAroundCarForList(owingCanonical) && owingCanonical) {
            oweFollowCanonical("list")
            requestStationsIfNeeded(false)
        }
    }

    /** Requests stations in small bounds around the car for the list. */
    private fun requestAroundCarForList(followCanonical: Boolean): Boolean {
        // Refused while detached, in phone nav or under a car presentation, and before a fix or a
        // camera zoom exists.
        if (!attached || phoneNavActive || carOwnsMapPresentation) return false
        val fix = lastFix ?: return false
        val zoom = cameraZoom ?: return false
        val delta = AROUND_CAR_DEG
        // The longitude half-width grows with latitude so the box covers similar ground both ways.
        // Example: at 60 degrees cos is 0.5, so 0.05 becomes 0.1. The cosine is floored at 0.2,
        // which caps the half-width at 0.25 degrees near the poles.
        val lngDelta = delta / kotlin.math.cos(Math.toRadians(fix.lat)).coerceAtLeast(0.2)
        val bounds = CarBounds(fix.lat - delta, fix.lng - lngDelta, fix.lat + delta, fix.lng + lngDelta)
        // The list request replaces a debounced viewport request and any canonical kick.
        scheduler.remove(stationRequest); scheduler.remove(canonicalKick)
        // The gate slot is released before the side request is issued.
        stationGate.releaseSlot()
        val serial = stationGate.nextSerial
        val request = stations.request(bounds, zoom, serial) { failed ->
            if (listSideSerial == failed) listSideSerial = null
            // A failure clears the list and canonical claims on that serial. Unlike the viewport
            // path, no retry is scheduled.
            if (canonicalSerial == failed) disarmFollowCanonical("failed")
            stationGate.onFailed(failed)
        }
        if (!request) return false
        // Committed as a side request, with only the serial and the time.
        stationGate.committedSide(serial, scheduler.elapsedMs())
        noteRequestKind(serial, REQUEST_LIST)
        listSideSerial = serial
        listSideFollowCanonical = followCanonical
        // When it doubles as canonical it is the owed request itself, and the canonical branch of
        // onMarkersReady adopts its answer.
        if (followCanonical) {
            canonicalOwed = true
            canonicalSerial = serial
            canonicalFenceSerial = serial - 1
        }
        scheduler.remove(stationLeaseExpiry); scheduler.postDelayed(stationLeaseExpiry, 10_000L)
        CarLog.i("[aa] stations request serial=${serial} list=aroundCar " +
            "canonical=${if (followCanonical) 1 else 0}")
        return true
    }

    /** Looks up a row in the browse model, then in the last list rows. */
    internal fun stationRow(id: String): CarStationRow? =
        model.row(id) ?: lastListRows.firstOrNull { it.id == id }

    fun scroll(distanceX: Float, distanceY: Float) {
        // A scroll leaves follow and is synthesized from the visible center.
        if (!attached) return
        setFollowing(false)
        val start = gestureStartPx()
        dispatchTouches(touches.scroll(distanceX, distanceY, start.first, start.second, scheduler.uptimeMs()))
        // A zero-distance scroll still leaves follow but does not arm recovery.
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
        // A scale factor too small to change the zoom is ignored.
        val zoomDelta = CarGestureMath.zoomDeltaForScale(scaleFactor)
        if (zoomDelta == 0.0) return
        // A scale without a focus point while following or under a nav camera becomes a stepped
        // zoomBy with the source rotary.
        if (!CarGestureMath.hasFocus(focusX, focusY) && (following || navCamera)) {
            zoomBy(zoomDelta, "rotary")
            return
        }
        setFollowing(false)
        // A focused pinch starts at its focus; otherwise it starts at the visible center.
        val start = if (CarGestureMath.hasFocus(focusX, focusY)) focusX to focusY else gestureStartPx()
        val pinch = touches.scale(start.first, start.second, scaleFactor, scheduler.uptimeMs())
        // Under a nav camera the pinch goes through holdGuidancePinch; in browse it is dispatched
        // as a plain gesture.
        if (navCamera) holdGuidancePinch(pinch) else dispatchTouches(pinch)
        noteAcceptedManualCameraActivity()
    }

    /** Arms the automatic return to the follow camera after a manual gesture. */
    private fun noteAcceptedManualCameraActivity() {
        // Each accepted gesture restarts the full delay, so recovery fires
        // MANUAL_CAMERA_RECOVERY_MS after the last gesture, not the first.
        manualCameraLastActivityMs = scheduler.uptimeMs()
        manualCameraRecoveryArmed = true
        manualCameraRecoveryDeferralLogged = null
        scheduler.remove(manualCameraRecovery)
        scheduler.postDelayed(manualCameraRecovery, MANUAL_CAMERA_RECOVERY_MS)
    }

    private fun cancelManualCameraRecovery(reason: String?) {
        scheduler.remove(manualCameraRecovery)
        // The cancel is logged only when recovery was armed and a reason is given.
        val wasArmed = manualCameraRecoveryArmed
        manualCameraRecoveryArmed = false
        manualCameraRecoveryDeferralLogged = null
        if (wasArmed && reason != null) CarLog.i("[aa] manual camera recovery cancelled reason=$reason")
    }

    fun onPanModeChanged(active: Boolean) {
        // Leaving pan mode restarts the countdown, but only if a recovery is already armed.
        if (!active && manualCameraRecoveryArmed) noteAcceptedManualCameraActivity()
    }

    /** Logs each deferral reason once until it changes. */
    private fun logManualCameraRecoveryDeferral(reason: String) {
        // Retries for the same reason stay silent.
        if (manualCameraRecoveryDeferralLogged == reason) return
        manualCameraRecoveryDeferralLogged = reason
        CarLog.i("[aa] manual camera recovery deferred reason=$reason")
    }

    /** Why the manual camera recovery must wait, or null when it may run. */
    private fun manualCameraRecoveryDeferral(): String? {
        // The order decides which reason is logged when several apply: detached, preview, kept
        // route, arrival, stop alert, then exit in flight.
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
        // A view that already follows has nothing to recover.
        if (!exploring) {
            cancelManualCameraRecovery("viewFollow")
            return
        }
        val guidance = navCamera
        // Guidance retries quickly; browse retries more slowly and also waits for a fix.
        val retryMs = if (guidance) MANUAL_CAMERA_RECOVERY_GUIDANCE_RETRY_MS else MANUAL_CAMERA_RECOVERY_BROWSE_RETRY_MS
        val deferral = manualCameraRecoveryDeferral() ?: if (!guidance && lastFix == null) "noFix" else null
        if (deferral != null) {
            logManualCameraRecoveryDeferral(deferral)
            scheduler.postDelayed(manualCameraRecovery, retryMs)
            return
        }
        val target = if (guidance) "guidance" else "browse"
        CarLog.i("[aa] manual camera recovery target=$target idleMs=${scheduler.uptimeMs() - manualCameraLastActivityMs}")
        // Browse recovery is a recenter on the fix.
        if (!guidance) {
            cancelManualCameraRecovery(null)
            recenter()
            return
        }
        // Guidance recovery drops any held pinch and asks the view to resume follow. A refusal
        // retries while recovery is still armed.
        releaseZoomHold("autoRecover")
        resumeGuidanceFollow("autoRecover") { resumed ->
            if (resumed) {
                cancelManualCameraRecovery(null)
            } else if (manualCameraRecoveryArmed) {
                logManualCameraRecoveryDeferral("refused")
                scheduler.postDelayed(manualCameraRecovery, MANUAL_CAMERA_RECOVERY_GUIDANCE_RETRY_MS)
            }
        }
    }

    override fun setStopAlertPresented(presented: Boolean) { stopAlertPresented = presented }

    fun click(x: Float, y: Float) {
        // Taps are injected as synthetic touches at the given surface pixel.
        if (!attached) return
        dispatchTouches(touches.tap(x, y, scheduler.uptimeMs()))
    }

    private fun dispatchTouches(events: List<CarTouchEvent>) {
        // After each dispatch the split-paint flag is synced with the hold state, and the idle end
        // is rescheduled for the synthesizer's due time or left cancelled when none is due.
        touchSink?.dispatch(events)
        syncSplitPaintDuringScale()
        scheduler.remove(touchIdleEnd)
        touches.idleEndDue?.let {
            scheduler.postDelayed(touchIdleEnd, maxOf(0L, it - scheduler.uptimeMs()))
        }
    }

    private fun syncSplitPaintDuringScale() {
        val held = touches.held
        // Sent only when the hold state differs from the last acknowledged flag.
        if (held == splitPaintDuringScaleSent) return
        invoke("setSplitPaintDuringScale", mapOf("enabled" to held)) { ok ->
            if (ok) splitPaintDuringScaleSent = held
            CarLog.i("[aa] guidance zoom hold splitPaint=${if (held) 1 else 0} ack=${if (ok) 1 else 0}")
        }
    }

    private fun endTouchIfIdle() {
        val now = scheduler.uptimeMs()
        val released = touches.endIfIdle(now)
        touchSink?.dispatch(released)
        touches.idleEndDue?.let {
            // At least 1 ms, so an overdue idle end does not repost itself with no delay.
            scheduler.postDelayed(touchIdleEnd, maxOf(1L, it - now))
        }
    }

    private fun holdGuidancePinch(events: List<CarTouchEvent>) {
        // Only the transition into a held pinch starts the hold bookkeeping; a pinch during an
        // existing hold is just dispatched.
        val wasHeld = touches.held
        touches.holdPinch()
        dispatchTouches(events)
        if (wasHeld || !touches.held) return
        zoomHoldKeptLogged = false
        zoomHoldLateSuspensionArmed = false
        scheduler.remove(zoomHoldCheck)
        if (guidanceFollowing) {
            // Release the hold later if the view has not suspended follow by then.
            scheduler.postDelayed(zoomHoldCheck, ZOOM_HOLD_SUSPENSION_WINDOW_MS)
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
        // If the pinch is still held and the view is still following, the view never suspended
        // follow for it. The hold is then released and a later suspension is watched for.
        val clearsHeldZoom = touches.held && guidanceFollowing
        if (!clearsHeldZoom) return
        CarLog.i("[aa] guidance zoom hold released reason=noSuspension")
        zoomHoldLateSuspensionArmed = true
        dispatchTouches(touches.release(scheduler.uptimeMs()))
    }

    private fun releaseZoomHold(reason: String?, cancel: Boolean = false): Boolean {
        // Clears the check and the late-suspension flag even when nothing is held. Returns whether
        // a held pinch was actually ended, by release or by cancel.
        scheduler.remove(zoomHoldCheck)
        zoomHoldLateSuspensionArmed = false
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
                // The gate decides whether the reloaded style lacks the wanted appearance.
                if (appearance.onStyleLoaded()) {
                    CarLog.i("[aa] appearance resend dark=${if (dark) 1 else 0}")
                    sendAppearance(dark)
                }
                // A non-default marker emphasis is resent with force after every style load,
                // bypassing the unchanged check.
                if (markerEmphasis != 1.0) sendMarkerEmphasis(markerEmphasis, force = true)
                // Re-push congestion labels after a style reload while a route is drawn.
                if (guidanceActive || routeKeptDrawn) {
                    val tiers = decorations.congestionLabelsFor(
                        CarRouteKey.of(guidanceRoute))
                    if (!tiers.isNullOrEmpty()) {
                        CarLog.i("[aa] congestion resend reason=styleLoaded")
                        sendCongestion()
                    }
                }
            }
            "fitBoundsCompleted" -> {
                // A landed fit pays any owed camera level; events without a numeric fitId are
                // ignored.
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
                // Follow reports count only during car guidance or phone navigation, and only for
                // the current camera generation.
                if (!guidanceActive && !phoneNavActive) return
                if (observedGeneration == null || observedGeneration != guidanceGeneration) return
                val next = !suspended
                // Duplicate reports do nothing.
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
                // A suspension that arrives after the forced release is logged once as late.
                if (!guidanceFollowing && !touches.held && zoomHoldLateSuspensionArmed) {
                    zoomHoldLateSuspensionArmed = false
                    CarLog.i("[aa] guidance zoom hold lateSuspension")
                }
                if (guidanceFollowing) {
                    // Resuming clears the pan arrow and forces a guidance station request.
                    onGuidanceFollowResumed()
                }
                refreshOverlay()
                listeners.toList().forEach { it.onGuidanceFollowChanged(guidanceFollowing) }
            }
            "cameraMoved" -> {
                val map = args as? Map<*, *> ?: return
                // Each field keeps its old value when the event's value is missing or not a
                // number.
                cameraLat = (map["lat"] as? Number)?.toDouble() ?: cameraLat
                cameraLng = (map["lng"] as? Number)?.toDouble() ?: cameraLng
                cameraZoom = (map["zoom"] as? Number)?.toDouble() ?: cameraZoom
                // Under a nav camera, moves while follow is suspended do not trigger station
                // requests.
                if (!navCamera || guidanceFollowing) scheduleStationRequest()
            }
            "vehicleArrowCenter" -> {
                val map = args as? Map<*, *> ?: return
                val epoch = map["epoch"] as? Number ?: return
                val x = (map["xLogical"] as? Number)?.toDouble() ?: return
                val y = (map["yLogical"] as? Number)?.toDouble() ?: return
                // Arrow centers count only while the guidance camera is panned away before
                // arrival, and only for the current route epoch.
                if (!guidanceActive || arrivedPresentation || guidanceFollowing
                    || epoch.toInt() != routeEpochSequence) return
                if (x.isFinite() && y.isFinite()) {
                    // Logical coordinates are scaled by density into surface pixels for the road
                    // pill.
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

    private fun onMarkerTapped(id: String) {
        // Phone rows are searched first while they are shown, then the model markers.
        val marker = (if (phoneBrowseMarkersShown && phoneBrowseRows != null) {
            phoneBrowseRows!!.firstOrNull { it["id"] == id }
        } else null)
            ?: model.markers.firstOrNull { it["id"] == id }
        // A cluster marker is recognised by an icon name starting with cl-.
        val isCluster = (marker?.get("icon") as? String)?.startsWith("cl-") == true
        if (marker != null && isCluster) {
            val lat = (marker["lat"] as? Number)?.toDouble() ?: return
            val lng = (marker["lng"] as? Number)?.toDouble() ?: return
            setFollowing(false)
            // Example: a cluster tapped at zoom 13 zooms to 15, centered on the cluster.
            val target = CarGestureMath.clampZoom((cameraZoom ?: STREET_ZOOM) + CLUSTER_TAP_ZOOM_STEP)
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
        // Other taps resolve through the model. A phone marker missing from the car rows forces a
        // fresh request instead of a callback.
        val row = model.rowForMarkerId(id)
        if (row == null) {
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

    // Phone navigation is a mirror role, not a separate flag.
    val phoneNavActive get() = mirrorRole == NavCarMirrorRole.PHONE_NAV

    /** True while the camera is in navigation mode: car guidance before arrival, or phone nav. */
    private val navCamera get() = (guidanceActive && !arrivedPresentation) || phoneNavActive

    // Under a nav camera, exploring means guidance follow is suspended; otherwise it means the
    // browse camera is not following.
    val exploring get() = if (navCamera) !guidanceFollowing else !following

    override fun showPreview(routes: List<CarRouteChoice>, selectedId: String?) {
        // A preview takes over the map: the canonical fetch and phone routes are dropped, and the
        // hub holds are set only when there are routes.
        disarmFollowCanonical("carPresentation")
        clearPhoneBrowseRouteForCarPresentation()
        setCarPreviewHolds(routes.isNotEmpty())
        previewRoutes = routes
        previewSelectedId = selectedId
        // The preview replaces any kept route. With guidanceRoute null, CarRouteKey.of gives no
        // key, so route decorations are not sent.
        guidanceRoute = null
        routeKeptDrawn = false
        sendMarkerEmphasis(PREVIEW_MARKER_EMPHASIS)
        drawPreview(fit = true)
    }

    private fun sendMarkerEmphasis(scale: Double, force: Boolean = false) {
        // An unchanged scale is skipped unless forced.
        if (!force && scale == markerEmphasis) return
        markerEmphasis = scale
        CarLog.i("[aa] preview markerEmphasis=$scale")
        invoke(
            "setRolePresentation",
            buildMap {
                put("role", "browse")
                // A scale other than 1 sets the default for all markers, and a group override
                // keeps the user puck at 1. Scale 1 sends the bare role, clearing both.
                if (scale != 1.0) {
                    put("default", mapOf("scale" to scale))
                    put("groups", listOf(mapOf("ids" to listOf("user"), "scale" to 1.0)))
                }
            },
        )
    }

    private fun previewRoutesOrdered(): List<CarRouteChoice> {
        // The selected route comes first, then the rest in their original order; an unknown or
        // null selection falls back to the first route.
        val selected = previewRoutes.firstOrNull { it.routeChoiceId == previewSelectedId }
            ?: previewRoutes.firstOrNull()
            ?: return emptyList()
        return listOf(selected) + previewRoutes.filter { it !== selected }
    }

    private fun resumeGuidanceFollow(reason: String, onAnswer: (Boolean) -> Unit) {
        // On acceptance the driver marks follow resumed itself instead of waiting for
        // followStateChanged. onAnswer is called in every case.
        invoke("resumeFollow", mapOf("cameraGeneration" to guidanceGeneration)) { ok ->
            if (ok && !guidanceFollowing) {
                guidanceFollowing = true
                CarLog.i("[aa] guidance follow=1 reason=$reason")
                onGuidanceFollowResumed()
                refreshOverlay()
                for (l in listeners.toList()) l.onGuidanceFollowChanged(true)
            }
            onAnswer(ok)
        }
    }

    private fun onGuidanceFollowResumed() {
        // The pan arrow center applies only while panned, so it is dropped.
        panArrowCenterPx = null
        requestGuidanceStations(lastServicePose, true)
    }

    private fun tearDownGuidanceCamera() {
        // Any held pinch is cancelled. When a takeover has happened, the view clears that
        // generation's keyframes under a freshly minted return generation, and then cartography
        // and the surface go back to browse.
        releaseZoomHold("guidanceDown", cancel = true)
        val generation = guidanceGeneration
        if (generation > 0L) {
            val returnGeneration = hub.mintTakeoverGeneration()
            invoke(
                "clearKeyframes",
                mapOf("cameraGeneration" to generation, "returnGeneration" to returnGeneration),
            ) { ok ->
                CarLog.i("[aa] guidance clearKeyframes G=$generation R=$returnGeneration ack=${if (ok) 1 else 0}")
            }
        }
        invoke("setNavCartography", mapOf("enabled" to false))
        invoke("setSurfaceMode", mapOf("role" to "browse"))
        timelinePrimed = false
        // The browse camera now owes a level, paid by the next landed fit or browse exit.
        cameraLevelOwed = true
    }

    private fun applyPuckAnchor() {
        // Needs a sized surface, a takeover generation and at least one content area.
        if (surfaceWidthPx > 0 && surfaceHeightPx > 0 && guidanceGeneration > 0L &&
            (stableArea != null || visibleArea != null)
        ) {
            val rect = CarOverlayLayout.area(stableArea, visibleArea, surfaceWidthPx, surfaceHeightPx) ?: return
            // Fractions of the surface, clamped to 0..1. Example: an area center x of 740 on a
            // 1280 px surface gives 0.578.
            val x = (rect.exactCenterX.toDouble() / surfaceWidthPx).coerceIn(0.0, 1.0)
            val y = (CarGuidanceAnchorLayout.arrowCenterY(rect, density).toDouble() / surfaceHeightPx).coerceIn(0.0, 1.0)
            // The triple stored here is (generation, x, y), so a new generation always resends.
            // Clearing lastPuckAnchor forces a resend as well.
            val anchor = Triple(guidanceGeneration, x, y)
            if (anchor != lastPuckAnchor) {
                lastPuckAnchor = anchor
                CarLog.i("[aa] puckAnchor G=$guidanceGeneration x=${"%.3f".format(x)} y=${"%.3f".format(y)}")
                invoke(
                    "setPuckAnchor",
                    mapOf(
                        "cameraGeneration" to guidanceGeneration,
                        "xFraction" to x,
                        "yFraction" to y,
                    ),
                )
            }
        }
    }

    private fun replayTripOnAttach() {
        if (guidanceActive) {
            // A rebuilt view starts the guidance camera following, so a suspended follow is reset
            // and announced after the takeover.
            val wasFollowing = guidanceFollowing
            if (!wasFollowing) {
                guidanceFollowing = true
                panArrowCenterPx = null
                CarLog.i("[aa] guidance follow=1 reason=viewRebuilt")
            }
            takeOverForGuidance()
            if (!wasFollowing) {
                refreshOverlay()
                for (l in listeners.toList()) l.onGuidanceFollowChanged(true)
            }
            // After arrival, the takeover is followed at once by a teardown, so the browse map
            // shows the puck.
            if (arrivedPresentation) {
                tearDownGuidanceCamera()
                pushMarkers()
            }
        } else if (routeKeptDrawn) {
            val route = guidanceRoute
            // The kept route is redrawn with its arrow, its destination and any fit still owed.
            if (route != null) {
                installKeptRoute(route)
                if (decorations.arrow != null) {
                    sendArrow()
                }
                sendDestination(route)
                if (routeKeptFitOwed) {
                    fitKeptRoute()
                }
            }
        } else if (previewRoutes.isNotEmpty()) {
            // A preview restores its hub holds, its emphasis and its routes, and refits on the new
            // view.
            setCarPreviewHolds(true)
            sendMarkerEmphasis(PREVIEW_MARKER_EMPHASIS)
            drawPreview(true)
        }
    }

    private fun fitCoordinates(routes: List<DoubleArray>) {
        var minLat = Double.POSITIVE_INFINITY
        var maxLat = Double.NEGATIVE_INFINITY
        var maxLng = Double.NEGATIVE_INFINITY
        var points = 0
        var minLng = Double.POSITIVE_INFINITY
        // Each route is a flat array of lat/lng pairs.
        for (route in routes) {
            var i = 0
            // Values are read as lat then lng. A trailing odd value is ignored and non-finite
            // pairs are skipped.
            while (i + 1 < route.size) {
                val lat = route[i]
                val lng = route[i + 1]
                if (lat.isFinite() && lng.isFinite()) {
                    minLat = minOf(minLat, lat)
                    maxLat = maxOf(maxLat, lat)
                    minLng = minOf(minLng, lng)
                    maxLng = maxOf(maxLng, lng)
                    points++
                }
                i += 2
            }
        }
        // Fewer than two finite points across all routes is refused; two identical points still
        // pass.
        if (points < 2) {
            CarLog.i("[aa] fit refused reason=empty")
            return
        }
        // A fit leaves follow and cancels recovery, so neither of them moves the camera off the
        // fit.
        cancelManualCameraRecovery("fit")
        setFollowing(false)
        val area = visibleArea
        val args = linkedMapOf<String, Any>(
            "minLat" to minLat,
            "minLng" to minLng,
            "maxLat" to maxLat,
            "maxLng" to maxLng,
            "padding" to FIT_PADDING_DP,
        )
        // Chrome insets are added as per-edge padding in dp, computed the same way as
        // setVisibleInsets.
        if (area != null && surfaceWidthPx > 0 && surfaceHeightPx > 0) {
            args["padLeft"] = area.left.toDouble() / density
            args["padTop"] = area.top.toDouble() / density
            args["padRight"] = (surfaceWidthPx - area.right).coerceAtLeast(0).toDouble() / density
            args["padBottom"] = (surfaceHeightPx - area.bottom).coerceAtLeast(0).toDouble() / density
        }
        // Ids are unique per driver, so log lines can be matched with fitBoundsCompleted.
        val fitId = ++fitSerial
        args["fitId"] = fitId
        args["flat"] = true
        invoke("fitBounds", args) { ok ->
            CarLog.i("[aa] fit routes=${routes.size} id=$fitId flat=1 ack=${if (ok) 1 else 0}")
        }
    }

    override fun selectPreviewRoute(routeChoiceId: String) {
        // Unknown ids are ignored; a valid selection redraws without refitting.
        if (previewRoutes.any { it.routeChoiceId == routeChoiceId }) {
            previewSelectedId = routeChoiceId
            drawPreview(false)
        }
    }

    private fun refreshOverlay() {
        // guidance starts as the service guidance. It is later replaced by the phone guidance, or
        // null, when the service is not live.
        var guidance = lastServiceGuidance
        // Arrival means arrival at the destination, or at a stop that is not the destination.
        // Service guidance is live only before arrival and before the arrived presentation.
        val arrived = guidance != null &&
            (guidance.arrivedAtDestination || guidance.arrivedAtStop && !guidance.isDestination)
        val serviceLive = guidanceActive && !arrived && !arrivedPresentation
        // Phone guidance counts only in phone nav without car guidance. It stays live at a stop
        // flagged as the destination until arrivedAtDestination is set.
        val phoneGuidance = phoneOverlayGuidance?.takeIf { phoneNavActive && !guidanceActive }
        val phoneLive = phoneGuidance != null && !phoneGuidance.arrivedAtDestination &&
            (!phoneGuidance.arrivedAtStop || phoneGuidance.isDestination)
        // The browse radar banner shows only in plain browse.
        val radarUx = browseRadarUx?.takeIf { !guidanceActive && !phoneNavActive }

        // Speed and banner follow the same priority: service guidance, then phone guidance, then
        // the browse radar.
        val speed = when {
            serviceLive -> CarSpeedModel.of(lastServicePose, guidance)
            phoneLive -> CarSpeedModel.of(phoneOverlaySpeedMps, phoneGuidance)
            // The browse speed sign marks over-limit and a limit source only when a limit is
            // known.
            radarUx != null -> CarSpeedModel(
                CarSpeedModel.valueText(radarUx.speedKph?.toDouble()),
                radarUx.speedLimitKph,
                radarUx.speedLimitKph != null && radarUx.over,
                if (radarUx.speedLimitKph != null) radarUx.limitSource else null,
            )
            else -> null
        }
        val banner = when {
            serviceLive -> CarCameraBannerModel.of(guidance, dark)
            phoneLive -> CarCameraBannerModel.of(phoneGuidance, dark)
            radarUx != null -> CarCameraBannerModel(radarUx.banner, dark)
            else -> null
        }

        val browseShown = radarUx != null
        if (browseShown != browseWitnessed) {
            browseWitnessed = browseShown
            CarLog.i(
                if (radarUx != null) {
                    "[aa] bcam shown=1 id=${radarUx.banner.id} limit=${radarUx.speedLimitKph ?: "-"} " +
                        "over=${if (radarUx.over) 1 else 0} v=${radarUx.speedKph ?: "-"}"
                } else {
                    "[aa] bcam shown=0"
                }
            )
        }

        // The pan arrow center is used only while guidance follow is suspended.
        val arrowCenter = if (guidanceFollowing) null else panArrowCenterPx
        if (!serviceLive) {
            guidance = if (phoneLive) phoneGuidance else null
        }
        // The road pill needs a non-blank name and either a following camera or a known arrow
        // center. The arrow center is passed only together with a road name.
        val roadName = guidance?.roadName?.takeIf {
            (guidanceFollowing || arrowCenter != null) && it.isNotBlank()
        }
        if (roadName != lastOverlay.roadName) {
            CarLog.i("[aa] roadPill text=${roadName ?: "-"}")
        }
        val model = CarOverlayModel(
            speed,
            banner,
            roadName,
            if (roadName != null) arrowCenter else null,
            arrow?.bottomInsetDp ?: 0.0,
        )
        // The refusal gives the reason a banner cannot be drawn in the current area; with no
        // banner there is no refusal.
        val refusal = if (banner == null) {
            null
        } else {
            CarCameraBannerLayout.refusal(
                CarOverlayLayout.area(stableArea, visibleArea, surfaceWidthPx, surfaceHeightPx),
                density,
            )
        }

        val unchanged = model == lastOverlay
        // A changed refusal is logged even when the model is unchanged, but only a changed model
        // is rendered.
        if (!unchanged || refusal != bannerRefusalWitnessed) {
            val oldSpeed = lastOverlay.speed
            if ((oldSpeed == null) != (speed == null)) {
                CarLog.i("[aa] speed overlay shown=${if (speed != null) 1 else 0}")
            }
            // A speed-sign line is logged when the overlay appears or when the limit, its source
            // or the over flag changes.
            if (speed != null && (oldSpeed?.limitKph != speed.limitKph ||
                    oldSpeed?.limitSource != speed.limitSource ||
                    oldSpeed == null || oldSpeed.over != speed.over)
            ) {
                CarLog.i(
                    "[aa] speed sign limit=${speed.limitKph ?: "-"} source=${speed.limitSource ?: "-"} " +
                        "over=${if (speed.over) 1 else 0}"
                )
            }
            val oldInfo = lastOverlay.cameraBanner?.info
            val info = banner?.info
            if (info == null) {
                if (oldInfo != null) {
                    CarLog.i("[aa] cameraBanner shown=0")
                }
            } else if (oldInfo == null || oldInfo.id != info.id ||
                oldInfo.isMobile != info.isMobile ||
                oldInfo.limitText != info.limitText ||
                oldInfo.rtl != info.rtl
            ) {
                CarLog.i(
                    "[aa] cameraBanner shown=1 id=${info.id} mobile=${if (info.isMobile) 1 else 0} " +
                        "limit=${info.limitText ?: "-"} rtl=${if (info.rtl) 1 else 0}"
                )
            }
            if (info != null && refusal != bannerRefusalWitnessed) {
                CarLog.i(
                    if (refusal != null) "[aa] cameraBanner shown=1 drawn=0 reason=$refusal"
                    else "[aa] cameraBanner shown=1 drawn=1"
                )
            }
            bannerRefusalWitnessed = refusal
            if (!unchanged) {
                lastOverlay = model
                overlays?.render(model)
            }
        }
    }

    // Exposes the last model computed by refreshOverlay.
    val overlayModel: CarOverlayModel
        get() = lastOverlay

    override fun onDecorations(payload: Map<*, *>) {
        // latch compares the payload with the state latched for the current route and reports
        // which parts changed.
        val delta = decorations.latch(payload, CarRouteKey.of(guidanceRoute))
        // Changes are drawn only on an attached view showing guidance or a kept route. The latch
        // keeps them for a later replay.
        if (delta.any && attached && (guidanceActive || routeKeptDrawn)) {
            if (delta.arrow) {
                sendArrow()
            }
            if (delta.junctionFan) {
                sendJunctionFan()
            }
            if (delta.routeDeck) {
                sendRouteDeck()
            }
            if (delta.streetLabels) {
                sendStreetLabels()
            }
            if (delta.congestion || delta.congestionLabels) {
                sendCongestion()
            }
            // Radars and alternatives belong to live guidance before arrival.
            if (delta.radars && guidanceActive && !arrivedPresentation) {
                sendRadars()
            }
            if (delta.alternatives && guidanceActive && !arrivedPresentation) {
                sendAlternatives()
            }
        }
    }

    override fun onTripStops(stops: List<CarTripStop>, completedIds: Set<String>) {
        tripStops = stops
        completedStops = completedIds
        // Stops are always stored but drawn only during guidance on an attached view;
        // replayDecorations draws them later.
        if (guidanceActive && attached) {
            sendStops()
        }
    }

    private fun sendStops() {
        val stops = tripStops
        // An empty tour clears stops that are on screen and resets both flags.
        if (stops.isEmpty()) {
            if (stopsDrawn) invoke("setStops", mapOf("stops" to emptyList<Any>()))
            stopsDrawn = false
            stopsPending = false
            return
        }
        // One icon per distinct stop state; missing art leaves the stops
        // on the fallback look until it arrives.
        val localIcons = LinkedHashMap<String, ByteArray>()
        var pending = false
        val out = stops.map { stop ->
            val done = stop.id in completedStops
            val state = CarMapArt.stopState(done, stop.custom)
            // Art is looked up once per distinct state. Example: five stops, two of them done,
            // need at most two lookups.
            if (state !in localIcons) {
                val key = CarMapArt.stopKey(done, stop.custom)
                val request = CarMapArt.stopRequest(done, stop.custom)
                val art = art.getOrRequest(key, request)
                // Missing art sets pending. The stops still go out, without that state's icon.
                if (art == null) pending = true else localIcons[state] = art
            }
            mapOf("id" to stop.id, "lat" to stop.lat, "lng" to stop.lng, "state" to state)
        }
        stopsPending = pending
        invoke("setStops", mapOf("stops" to out, "icons" to localIcons))
        stopsDrawn = true
        CarLog.i("[aa] stops n=${out.size} completed=${completedStops.size}" +
            if (pending) " art=fallback" else "")
    }

    /** Latches up to two alternative rows and sends them while guidance
     *  runs on an attached view. */
    override fun onTripAlternatives(rows: List<CarAlternativeRow>) {
        // At most MAX_ROWS rows are latched; any extras are dropped.
        decorations.latchAlternatives(rows.take(CarAlternativeRow.MAX_ROWS))
        if (guidanceActive && attached) sendAlternatives()
    }

    private fun sendAlternatives() {
        // Null means nothing is latched, and nothing is sent. An empty list is an explicit clear.
        val rows = decorations.alternatives ?: return
        if (rows.isEmpty()) invoke("clearGuidanceAlternatives", null)
        else invoke("setGuidanceAlternatives",
            mapOf("alternatives" to rows.map { it.toWire() }))
        // A change in row count is logged, with the -1 sentinel shown as 0.
        if (rows.size != lastAlternativeRows) {
            CarLog.i("[aa] guidanceAlternatives rows=${maxOf(lastAlternativeRows, 0)}" +
                " -> ${rows.size}")
            lastAlternativeRows = rows.size
        }
    }

    /** Replay whatever decorations are latched for the current guidance
     *  route. */
    private fun replayDecorations() {
        // Replays each latched decoration for the current route. Street labels are always
        // attempted and return early when none are latched.
        if (decorations.arrow != null) sendArrow()
        val routeKey = CarRouteKey.of(guidanceRoute)
        if (decorations.junctionFanFor(routeKey) != null) sendJunctionFan()
        sendStreetLabels()
        if (decorations.congestionFor(routeKey) != null ||
            decorations.congestionLabelsFor(routeKey) != null) sendCongestion()
        if (decorations.routeDeckFor(routeKey) != null) sendRouteDeck()
        if (!decorations.radars.isNullOrEmpty()) sendRadars()
        if (!decorations.alternatives.isNullOrEmpty()) sendAlternatives()
        if (tripStops.isNotEmpty()) sendStops()
    }

    /** Send the congestion spans for the current route together with the
     *  labelled pills whose art is already available. */
    private fun sendCongestion() {
        // Without a route nothing is sent. The codes prefer the latched spans, then those adopted
        // with the route, then an empty array, which clears the spans on the view.
        val routeKey = CarRouteKey.of(guidanceRoute) ?: return
        val codes = decorations.congestionFor(routeKey) ?: guidanceCongestion
            ?: DoubleArray(0)
        var pending = 0
        val labels = mutableListOf<Map<String, Any?>>()
        // Pill art is keyed by label id and appearance. Labels still without art are left out and
        // counted.
        for (label in decorations.congestionLabelsFor(routeKey).orEmpty()) {
            val id = CarMapArt.pillImageName(label.id, dark)
            val png = art.getOrRequest(id, CarMapArt.pillRequest(
                label.text, label.severity, dark, label.rtl))
            if (png == null) pending++
            else labels += mapOf("lat" to label.lat, "lng" to label.lng,
                "id" to id, "png" to png)
        }
        // Pending pills are resent by onArtArrived.
        congestionPillsPending = pending > 0
        invoke("setRouteCongestion", mapOf("spans" to codes, "labels" to labels))
        // Spans come in triples, so the logged count is size / 3.
        CarLog.i("[aa] congestion spans=${codes.size / 3} labels=${labels.size}" +
            if (pending > 0) " artPending=$pending" else "")
    }

    /** Send the latched radars; a refusal by the surface is only logged. */
    private fun sendRadars() {
        val radars = decorations.radars ?: return
        // Null sends nothing; an empty list clears.
        when {
            radars.isEmpty() -> {
                invoke("clearRadars", null)
                CarLog.i("[aa] radars n=0")
            }
            else -> {
                invoke("setRadars", mapOf("radars" to radars)) { applied ->
                    if (!applied) CarLog.w("[aa] radars refused n=${radars.size}")
                }
                CarLog.i("[aa] radars n=${radars.size}")
            }
        }
    }

    /** Draw a kept route with its congestion and deck spans. */
    private fun installKeptRoute(route: DoubleArray) {
        // Congestion spans are attached only when non-empty, taken from the latched spans or those
        // that came with the route.
        val routeKey = CarRouteKey.of(route)
        val map = mutableMapOf<String, Any?>("coordinates" to route)
        val codes = decorations.congestionFor(routeKey) ?: guidanceCongestion
        if (codes != null && codes.isNotEmpty()) {
            map["congestionSpans"] = codes
        }
        putRouteDeck(map, route)
        invoke("setRoute", map)
        // Street labels and any latched junction fan follow the route install.
        sendStreetLabels()
        if (decorations.junctionFanFor(routeKey) != null) sendJunctionFan()
    }

    /** Attach the route deck spans latched for this route, if any. */
    private fun putRouteDeck(args: MutableMap<String, Any?>,
        route: DoubleArray) {
        // An empty or missing deck is left out, so the route goes without deck spans.
        val deck = decorations.routeDeckFor(CarRouteKey.of(route))
        if (deck != null && deck.isNotEmpty()) args["deckSpans"] = deck
    }

    /** Null payload = an explicit clear. */
    private fun sendJunctionFan() {
        val payload = decorations.junctionFanFor(CarRouteKey.of(guidanceRoute))
        // When there is no payload for this route, an explicit clear is sent, which also removes a
        // fan left over from an earlier route.
        if (payload == null) {
            invoke("clearJunctionFan", null)
            CarLog.i("[aa] junctionFan clear")
        } else {
            invoke("setJunctionFan", payload) { applied ->
                if (!applied) CarLog.w("[aa] junctionFan refused" +
                    " sig=${payload["signature"]}")
            }
            CarLog.i("[aa] junctionFan set sig=${payload["signature"]}")
        }
    }

    private fun sendRouteDeck() {
        val routeKey = CarRouteKey.of(guidanceRoute) ?: return
        // A missing deck sends empty spans, clearing the layer; a missing route sends nothing.
        val spans = decorations.routeDeckFor(routeKey) ?: DoubleArray(0)
        invoke("setRouteDeck", mapOf("spans" to spans))
        CarLog.i("[aa] routeDeck spans=${spans.size / 3}")
    }

    private fun sendArrow() {
        val arrow = decorations.arrow
        // The arrow is read without a route key, and null clears it on the view. Coordinates are
        // lat/lng pairs, so the point count is size / 2.
        if (arrow == null) {
            invoke("clearManeuverArrow", null)
            CarLog.i("[aa] maneuverArrow clear")
        } else {
            invoke("setManeuverArrow", mapOf("coordinates" to arrow.coordinates,
                "bearing" to arrow.bearing))
            CarLog.i("[aa] maneuverArrow set pts=${arrow.coordinates.size / 2}")
        }
    }

    /** Push the street labels latched for the current guidance route. */
    private fun sendStreetLabels() {
        // Unlike the other senders, a missing entry sends nothing and leaves the labels as they
        // are.
        val labels = decorations.streetLabelsFor(CarRouteKey.of(guidanceRoute)) ?: return
        invoke("setRouteStreetLabels", mapOf("labels" to labels))
        CarLog.i("[aa] streetLabels n=${labels.size}")
    }

    /** Place the destination pin at the route's last coordinate pair;
     *  without art the pin goes out without an image and is resent once
     *  the art arrives. */
    private fun sendDestination(route: DoubleArray) {
        // A route with fewer than two coordinate pairs sends no pin.
        if (route.size < 4) return
        val pin = art.getOrRequest("destination",
            CarMapArt.destinationRequest())
        // Every call updates the pending flag, so a later send with art clears it.
        destinationPending = pin == null
        val args = mutableMapOf<String, Any?>(
            "lat" to route[route.size - 2],
            "lng" to route[route.size - 1])
        if (pin != null) args["png"] = pin
        invoke("setDestination", args)
        if (pin == null) {
            CarLog.i("[aa] destination art=fallback (Dart art pending)")
        }
    }

    /** Resend whatever was drawn with fallback art now that art arrived. */
    private fun onArtArrived() {
        // Resends only what was drawn with fallback art, and only where it still applies.
        if (!attached) return
        if (congestionPillsPending && (guidanceActive || routeKeptDrawn)) sendCongestion()
        if (stopsPending && guidanceActive) sendStops()
        if (destinationPending) {
            // Guidance route first, then the selected preview route, then
            // the first preview route.
            val route = guidanceRoute
                ?: previewRoutes.find { it.routeChoiceId == previewSelectedId }
                    ?.coordinates
                ?: previewRoutes.firstOrNull()?.coordinates
            // When no route remains nothing is sent, and the pending flag stays set.
            if (route != null) sendDestination(route)
        }
    }

    /** Clear every guidance decoration on the car view and forget the
     *  latched state. */
    private fun clearDecorationsAtTerminal() {
        // Every decoration layer and the tour are cleared whatever was drawn, except the stops,
        // which are cleared only if drawn.
        invoke("clearManeuverArrow", null)
        invoke("clearJunctionFan", null)
        invoke("clearRadars", null)
        invoke("setRouteCongestion", mapOf("spans" to DoubleArray(0),
            "labels" to emptyList<Any>()))
        congestionPillsPending = false
        invoke("clearGuidanceAlternatives", null)
        lastAlternativeRows = -1
        if (stopsDrawn) invoke("setStops", mapOf("stops" to emptyList<Any>()))
        stopsDrawn = false
        stopsPending = false
        tripStops = emptyList()
        completedStops = emptySet()
        invoke("clearDestination", null)
        destinationPending = false
        // Logged only when something was latched.
        if (!decorations.isEmpty()) {
            CarLog.i("[aa] decorations forgotten reason=terminal")
        }
        decorations.forget()
    }

    // A sink counts only while attached, and only if it is the one the current attach registered.
    internal fun isMirrorSink(sink: CarMirrorSinkAdapter): Boolean =
        attached && mirrorSink === sink

    /** Forwards a road-report call to the car view; false when no
     *  messenger exists. */
    internal fun onEngineRoadReports(method: String, args: Any?): Boolean {
        // Road reports are forwarded unchanged. The result only says that a messenger existed, not
        // that the view accepted the call.
        if (loopback == null) return false
        invoke(method, args)
        return true
    }

    /** Forwards a mirrored map call to the car view; the result is null
     *  when there is no messenger or the call failed. */
    internal fun applyMirrored(method: String, args: Any?,
        onResult: ((Any?) -> Unit)?) {
        val loopback = loopback
        if (loopback == null) {
            onResult?.invoke(null)
            return
        }
        // Icons in a mirrored setMarkers are recorded as delivered before the send, so pushMarkers
        // does not offer them again.
        if (method == "setMarkers") noteIconsReceived(args)
        // A failed call yields null; an acknowledged one passes the view's result through.
        loopback.invoke("liveev/nav_maplibre/-999", method, args) { ok, result ->
            onResult?.invoke(if (ok) result else null)
        }
    }

    // False while detached, since detach drops the delivery.
    internal fun viewHasIcon(name: String): Boolean =
        iconDelivery?.hasDelivered(name) == true

    /** Records the icon names carried by a setMarkers payload. */
    private fun noteIconsReceived(args: Any?) {
        // Only string keys of the icons map are recorded.
        val icons = (args as? Map<*, *>)?.get("icons") as? Map<*, *> ?: return
        val names = icons.keys.filterIsInstance<String>()
        if (names.isNotEmpty()) iconDelivery?.noteReceived(names)
    }

    // A phone route counts as drawn while any set verb is recorded.
    private val phoneBrowseRouteDrawn: Boolean
        get() = phoneBrowseRouteVerbs.isNotEmpty()

    /** Does the car own the map presentation right now (guidance, arrival,
     *  preview, kept route or phone navigation)? */
    private val carOwnsMapPresentation: Boolean
        get() = guidanceActive || arrivedPresentation ||
            previewRoutes.isNotEmpty() || routeKeptDrawn ||
            phoneNavActive

    // Supplies the car's own station field for merging phone waves. An empty list never counts,
    // and null means the phone rows are used alone.
    private fun carOwnStationField(): Pair<List<Map<String, Any?>>, Any?>? {
        // Shown canonical marks win; otherwise the model's markers unless
        // the applied request kind is 'E'; otherwise any canonical marks.
        canonicalCarMarkers?.let { markers ->
            if (showCanonicalCarMarkers && markers.isNotEmpty()) return markers to canonicalCarStems
        }
        val modelMarkers = model.markers
        // Example: after an explore answer, the model markers are skipped, and a non-empty
        // canonical set is used even when it is not flagged as shown.
        if (modelMarkers.isNotEmpty() && appliedRequestKind != REQUEST_EXPLORE) {
            return modelMarkers to model.stems
        }
        canonicalCarMarkers?.let { markers ->
            if (markers.isNotEmpty()) return markers to canonicalCarStems
        }
        return null
    }

    // Phone rows show only while following with no car presentation; leaving follow hides them but
    // keeps them.
    private val phoneBrowseMarkersShown: Boolean
        get() = phoneBrowseRows != null && following && !carOwnsMapPresentation

    /** Routes a phone browse call by verb: markers and camera are adopted,
     *  route verbs and clearRadars are mirrored, anything else is dropped. */
    internal fun applyPhoneBrowse(method: String, args: Any?,
        onResult: ((Any?) -> Unit)?) {
        // setMarkers and moveCamera are adopted locally and answered with whether the adoption
        // happened.
        if (method == "setMarkers") {
            val adopted = adoptPhoneBrowseMarkers(args)
            onResult?.invoke(adopted)
            return
        }
        if (method == "moveCamera") {
            val applied = adoptPhoneBrowseCamera(args)
            onResult?.invoke(applied)
            return
        }
        if (method in PHONE_BROWSE_ROUTE_VERBS) {
            // Route-shaped phone overlays are dropped while the car owns
            // the map presentation.
            if (carOwnsMapPresentation) {
                logPhoneBrowseDrop(method, "carPresentation")
                // A drop is answered with false, so the phone side sees the refusal.
                onResult?.invoke(false)
                return
            }
            // Only set verbs are recorded. Clear verbs are mirrored but leave the record alone,
            // and clearPhoneBrowseRoute empties it as a whole.
            if (method.startsWith("set")) phoneBrowseRouteVerbs.add(method)
            applyMirrored(method, args, onResult)
            return
        }
        // clearRadars is mirrored in every state.
        if (method == "clearRadars") {
            applyMirrored(method, args, onResult)
            return
        }
        logPhoneBrowseDrop(method, "notMirrored")
        onResult?.invoke(false)
    }

    /** Logs each dropped method|reason pair once. */
    private fun logPhoneBrowseDrop(method: String, reason: String) {
        if (phoneBrowseDropLogged.add("$method|$reason")) {
            CarLog.i("[aa] phone browse forward dropped method=$method reason=$reason")
        }
    }


    /**
      * Adopts a marker wave from the phone's browse surface. Returns false when the payload
      * doesn't carry a marker list.
      */
    private fun adoptPhoneBrowseMarkers(args: Any?): Boolean {
        val m = args as? Map<*, *> ?: return false
        // Entries that are not maps and raw pose markers are dropped, and keys are turned into
        // strings. A payload without a marker list is refused.
        val rows = (m["markers"] as? List<*>)?.mapNotNull {
            (it as? Map<*, *>)
                // Raw pose markers never join the browse field.
                ?.takeUnless { marker -> marker["id"] in NavCarMirrorHub.CAR_RAW_POSE_MARKER_IDS }
                ?.mapKeys { (k, _) -> k.toString() }
        } ?: return false
        val firstAdoption = phoneBrowseRows == null
        val feed = m["stationFeed"] as? Map<*, *>
        // A ready, authoritative and empty wave means the phone cleared its dataset, so it
        // replaces the field instead of being merged.
        val cleared = feed?.get("state") == "ready" &&
            feed["authority"] == "authoritative" && rows.isEmpty()
        phoneWaveRows = rows
        phoneWaveClearedDataset = cleared
        // Otherwise the wave is merged into the car's own field when one exists, and shown as sent
        // when none does.
        val patched = if (cleared) null else carOwnStationField()
        if (patched != null) {
            phoneBrowseRows = CarMarkerRows.mergePhoneWaveIntoCarField(patched.first, rows)
            phoneBrowseStems = patched.second
            // Log only when the merged (car, phone) row counts change.
            val shape = (phoneBrowseRows?.size ?: 0) to rows.size
            if (shape != lastPhoneWaveMergeLog) {
                lastPhoneWaveMergeLog = shape
                CarLog.i("[aa] phone wave merged into car field car=${shape.first} phone=${shape.second}")
            }
        } else {
            phoneBrowseRows = rows
            phoneBrowseStems = m["stems"]
        }
        (m["icons"] as? Map<*, *>)?.forEach { (k, v) -> if (k is String && v is ByteArray) phoneBrowseIcons[k] = v }
        // Every adopted wave is counted, shown or not.
        phoneBrowseWaves += 1
        val shown = phoneBrowseMarkersShown
        // Log the first adoption, then every 50th wave.
        if (firstAdoption || phoneBrowseWaves % 50 == 0) {
            CarLog.i("[aa] phone browse markers adopted n=${phoneBrowseRows?.size ?: 0} waves=$phoneBrowseWaves shown=${if (shown) 1 else 0}")
        }
        // Markers are pushed only when the phone rows are shown right now.
        if (shown) pushMarkers()
        return true
    }

    private fun adoptPhoneBrowseCamera(args: Any?): Boolean {
        val m = args as? Map<*, *> ?: return false
        // Phone camera moves are adopted only while following, with no car presentation and no
        // browse exit in flight.
        if (!following || carOwnsMapPresentation || browseExitInFlight) return false
        val base = cameraZoom ?: STREET_ZOOM
        // Prefer the phone's absolute zoom; fall back to its delta on the car's current zoom.
        val zoom = when {
            // An absolute zoom wins over a delta. Example: a car at 14 with a zoomDelta of -1.5
            // goes to 12.5 before clamping.
            m["zoom"] is Number -> (m["zoom"] as Number).toDouble()
            m["zoomDelta"] is Number -> base + (m["zoomDelta"] as Number).toDouble()
            else -> return false
        }
        // NaN and infinite zooms are refused before clamping.
        if (zoom.isNaN() || zoom.isInfinite()) return false
        val clamped = CarGestureMath.clampZoom(zoom)
        val fix = lastFix
        if (fix == null) {
            // No fix yet: keep the zoom until the first fix arrives.
            pendingPhoneBrowseZoom = clamped
            cameraZoom = clamped
            CarLog.i("[aa] phone browse camera adopted zoom=${"%.2f".format(clamped)} pending=firstFix")
            return true
        }
        pendingPhoneBrowseZoom = null
        CarLog.i("[aa] phone browse camera adopted zoom=${"%.2f".format(clamped)} from=${"%.2f".format(base)}")
        cameraZoom = clamped
        // When the animated flag is missing, the move animates.
        centerOn(fix, m["animated"] as? Boolean ?: true, clamped, lastHeading)
        return true
    }

    /**
      * Fits the car camera over a route drawn by the phone's browse surface; skipped unless
      * the car is following and doesn't own the map presentation.
      */
    internal fun phoneBrowseFit(points: DoubleArray, source: String) {
        // Needs two coordinate pairs. The logged reason checks the points first, then follow, then
        // the presentation.
        if (points.size < 4 || carOwnsMapPresentation || !following) {
            CarLog.i("[aa] phone browse fit skipped source=$source reason=" +
                if (points.size < 4) "noPoints" else if (!following) "driverCamera" else "carPresentation")
            return
        }
        cancelManualCameraRecovery("phoneBrowseFit")
        // The fit leaves follow, so the next fix does not pull the camera back.
        setFollowing(false)
        CarLog.i("[aa] phone browse fit source=$source points=${points.size / 2}")
        fitCoordinates(listOf(points))
    }

    /** The phone's browse route surface went away. */
    internal fun onPhoneBrowseRouteGone() {
        // Routes that the car presentation now owns are not touched.
        if (phoneBrowseRouteDrawn && !carOwnsMapPresentation) clearPhoneBrowseRoute("phoneSurfaceGone")
    }

    /** The phone's browse surface went away: the car's own markers take over. */
    internal fun onPhoneBrowseGone() {
        if (phoneBrowseRouteDrawn && !carOwnsMapPresentation) clearPhoneBrowseRoute("phoneGone")
        val had = phoneBrowseRows != null
        // Phone state is forgotten in every case; markers are pushed only if phone rows existed.
        forgetPhoneBrowse()
        if (had) {
            CarLog.i("[aa] phone browse gone: car browse markers")
            pushMarkers()
        }
    }

    private fun forgetPhoneBrowse() {
        // phoneBrowseDropLogged is not part of this reset, so each drop stays logged once per
        // driver.
        phoneBrowseRows = null; phoneBrowseStems = null
        phoneWaveRows = null; phoneWaveClearedDataset = false
        phoneBrowseIcons.clear()
        phoneBrowseRouteVerbs.clear(); phoneBrowseWaves = 0
        pendingPhoneBrowseZoom = null
    }

    private fun clearPhoneBrowseRouteForCarPresentation() {
        if (!phoneBrowseRouteDrawn) return
        clearPhoneBrowseRoute("carPresentation")
    }

    private fun clearPhoneBrowseRoute(reason: String) {
        // Copied before clearing, so the log and the conditional clears still see the verbs.
        val verbs = phoneBrowseRouteVerbs.toList()
        phoneBrowseRouteVerbs.clear()
        CarLog.i("[aa] phone browse route cleared reason=$reason verbs=${verbs.joinToString(",")}")
        // Overview routes, route start and destination are always cleared. The route line, street
        // labels and stops are cleared only when the phone set them.
        if ("setRoute" in verbs) invoke("setRoute", mapOf("coordinates" to DoubleArray(0)))
        invoke("clearOverviewRoutes", null)
        invoke("clearRouteStart", null)
        invoke("clearDestination", null)
        if ("setRouteStreetLabels" in verbs) invoke("clearRouteStreetLabels", null)
        if ("setStops" in verbs) invoke("setStops", mapOf("stops" to emptyList<Map<String, Any?>>()))
    }

    /** Sets the hub's plan-preview and preview-fit holds together. */
    private fun setCarPreviewHolds(on: Boolean) {
        // Both holds move together; a call that matches both current values does nothing and logs
        // nothing.
        if (hub.carOriginPlanPreviewLive == on &&
                hub.previewFitActive == on) return
        hub.carOriginPlanPreviewLive = on
        hub.previewFitActive = on
        CarLog.i("[aa] car preview holds=${if (on) 1 else 0}")
    }

    /** Whether the user, rather than follow mode, owns the mirrored camera. */
    internal val mirrorUserOwnsCamera: Boolean
        get() = if (phoneNavActive) !guidanceFollowing else !following

    // Delegates to the floor given by attach, or to the driver's motion epoch before any attach.
    internal fun mirrorMotionEpochFloor(): Int = motionFloor()

    internal fun onMirrorRoleChanged(role: NavCarMirrorRole) {
        // A repeated role is ignored.
        if (mirrorRole == role) return
        if (role == NavCarMirrorRole.PHONE_NAV) {
            // Phone guidance owns the map: stop car-side camera work and station requests.
            mirrorRole = role; cancelManualCameraRecovery("phoneNav"); releaseZoomHold(null, cancel = true)
            scheduler.remove(stationRequest); scheduler.remove(stationLeaseExpiry)
            // Guidance follow starts on, and the pan and anchor memory are cleared, so the next
            // applyPuckAnchor sends for the phone's takeover.
            guidanceFollowing = true
            panArrowCenterPx = null; lastPuckAnchor = null
            CarLog.i("[aa] mirror role=phoneNav")
            // The ahead pin is cleared on the view only if one was set.
            if (aheadCameraPinId != null) invoke("clearAheadCamera", null)
            aheadCameraPinId = null; disarmFollowCanonical("phoneNav")
            listeners.toList().forEach { it.onGuidanceFollowChanged(true) }
            listeners.toList().forEach { it.onPhoneNavChanged(true) }
            refreshOverlay(); return
        }

        // Leaving phone guidance: reset the map to browse.
        mirrorRole = role
        cancelManualCameraRecovery("phoneTerminal")
        releaseZoomHold("guidanceDown", cancel = true)
        // Clear the phone's camera keyframes under a freshly minted takeover generation.
        val g0 = guidanceGeneration
        if (g0 > 0L) {
            val r = hub.mintTakeoverGeneration()
            invoke(
                "clearKeyframes", mapOf("cameraGeneration" to g0, "returnGeneration" to r),
            ) { ack -> CarLog.i("[aa] phone guidance clearKeyframes G=$g0 R=$r ack=${if (ack) 1 else 0}") }
        }
        invoke("setNavCartography", mapOf("enabled" to false))
        invoke("setSurfaceMode", mapOf("role" to "browse"))
        // The phone's route line and each route decoration layer are cleared unconditionally.
        invoke("setRoute", mapOf("coordinates" to DoubleArray(0)))
        for (verb in listOf(
            "clearOverviewRoutes", "clearRouteStart", "clearDestination",
            "clearGuidanceAlternatives", "clearRecoveryLine", "clearRerouteConnector",
            "clearManeuverArrow", "clearRouteStreetLabels", "clearRadars")) invoke(verb, null)
        invoke("setStops", mapOf("stops" to emptyList<Map<String, Any?>>()))
        timelinePrimed = false
        // As after a car guidance teardown, the camera owes a level, and the exit below eases it
        // flat and north-up onto the car.
        cameraLevelOwed = true
        guidanceFollowing = true
        CarLog.i("[aa] mirror role=browse routeInstall coords=0")
        pushMarkers()
        exitToBrowseLevel()
        // A canonical fetch is owed and a viewport request scheduled, and the ahead pin is rebuilt
        // from scratch.
        oweFollowCanonical("flip")
        scheduleStationRequest()
        aheadCameraPinId = null; syncAheadCameraPin()
        refreshOverlay()
        listeners.toList().forEach { it.onGuidanceFollowChanged(true) }
        listeners.toList().forEach { it.onPhoneNavChanged(false) }
    }

    /**
      * Records the guidance generation and resets the puck anchor, then clears the overview
      * routes under that generation. Returns whether the clear was acknowledged.
      */
    internal fun armPhoneTakeover(generation: Long, overviewVehicle: Map<String, Any?>?): Boolean {
        // The phone's generation becomes the guidance generation, and the anchor memory is cleared
        // so the anchor is sent again under it.
        guidanceGeneration = generation; guidanceFollowing = true
        panArrowCenterPx = null; lastPuckAnchor = null; applyPuckAnchor()
        var clearAck = false
        invoke(
            "clearOverviewRoutes",
            mapOf(
                "guidanceTakeover" to true,
                "cameraGeneration" to generation,
            ),
        ) { clearAck = it }
        CarLog.i(
            "[cphub] takeover armed G=$generation ack=${if (clearAck) 1 else 0} glyph=" +
                if (overviewVehicle == null) 0 else 1,
        )
        return clearAck
    }

    internal fun mirrorReassertAnchor() {
        // Works only in phone nav; clearing the memory forces even an unchanged anchor to be
        // resent.
        if (!phoneNavActive) return
        lastPuckAnchor = null
        applyPuckAnchor()
    }

    internal fun mirrorFitOverview(points: DoubleArray) {
        // Fewer than two pairs is ignored without a log.
        if (points.size < 4) return
        fitCoordinates(listOf(points))
    }

    /**
      * Sends a map verb over the loopback messenger; the optional [onResult] receives whether
      * the map acknowledged it.
      */
    private fun invoke(
        method: String,
        args: Any?,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        // Without a messenger the verb is dropped and onResult never runs.
        val messenger = loopback ?: return
        // An ok reply whose result is false counts as refused; any other result counts as
        // acknowledged.
        messenger.invoke("liveev/nav_maplibre/-999", method, args) { ok, resolved ->
            val isOk = ok && resolved != false
            // Failed acks are logged for every verb except setVisibleInsets.
            if (!isOk && method != "setVisibleInsets")
                    CarLog.i("[aa] carMap $method ack=0")
            onResult?.invoke(isOk)
        }
    }

    // ---- guidance half ----

    override fun enterGuidance(coordinates: DoubleArray, congestion: DoubleArray?) {
        CarLog.i("[aa] guidance enter coords=${coordinates.size / 2}")
        // Guidance takes the map from browse, preview and a kept route alike.
        disarmFollowCanonical("guidance")
        clearPhoneBrowseRouteForCarPresentation()
        // The preview holds are released here; the preview itself is dropped just below.
        setCarPreviewHolds(false)
        cancelManualCameraRecovery("guidance")
        // An exit still in flight ends without follow-up, so it does not recenter the browse
        // camera.
        if (browseExitInFlight) onBrowseExitSettled(false, "guidance", false)
        previewRoutes = emptyList()
        previewSelectedId = null
        routeKeptDrawn = false
        routeKeptFitOwed = false
        // Arrival from an earlier session is cleared before the new one starts.
        setArrivedPresentation(false)
        // A new guidance session starts without the poses and guidance of an earlier one.
        lastServicePose = null
        lastServiceGuidance = null
        lastServiceProgress = null
        // Remembered so that listeners hear a follow change only if follow had been suspended.
        val wasFollowing = guidanceFollowing
        guidanceFollowing = true
        panArrowCenterPx = null
        // Set before the pin sync, marker push and overlay tick below, which read it.
        guidanceActive = true
        // The route is adopted before the takeover, which returns early without one.
        adoptGuidanceRoute(coordinates, congestion)
        hub.activateServiceGuidance()
        sendMarkerEmphasis(1.0)
        // A detached view gets its takeover later, from replayTripOnAttach.
        if (attached) takeOverForGuidance()
        syncAheadCameraPin()
        pushMarkers()
        // The overlay refreshes now and then every OVERLAY_TICK_MS while guidance lasts.
        scheduler.remove(overlayTick)
        // Running the tick directly refreshes now and starts the repeating loop, since
        // guidanceActive is already true.
        overlayTick.run()
        if (!wasFollowing) listeners.toList().forEach { it.onGuidanceFollowChanged(true) }
    }

    override fun installGuidanceRoute(coordinates: DoubleArray, congestion: DoubleArray?) {
        // Adopting the route opens a new route epoch even when detached; drawing waits for attach.
        val dropped = adoptGuidanceRoute(coordinates, congestion)
        CarLog.i("[aa] guidance route install coords=${coordinates.size / 2} epoch=$routeEpochSequence")
        if (!attached) return
        if (guidanceActive || routeKeptDrawn) {
            installKeptRoute(coordinates)
            sendDestination(coordinates)
            // Decorations of the previous route were dropped: their layers are cleared on the view.
            if (dropped) {
                sendJunctionFan()
                sendRouteDeck()
                sendCongestion()
            }
        }
    }

    /**
     * Records the route, keys the latched decorations to it and opens a new route epoch, so that
     * arrow centers and keyframes of the previous route no longer count. Returns whether
     * decorations of another route were dropped.
     */
    private fun adoptGuidanceRoute(coordinates: DoubleArray, congestion: DoubleArray?): Boolean {
        guidanceRoute = coordinates
        guidanceCongestion = congestion
        routeEpochSequence++
        panArrowCenterPx = null
        // Without a route key the latch is not told, and no drop is reported.
        val key = CarRouteKey.of(coordinates) ?: return false
        return decorations.onRouteInstalled(key)
    }

    override fun applyServicePose(pose: CarServicePose, guidance: CarGuidanceInfo?, progress: Double?) {
        // Poses outside car guidance are ignored.
        if (!guidanceActive) return
        lastServicePose = pose
        // A pose without guidance keeps the last guidance, so the overlay does not flicker.
        if (guidance != null) lastServiceGuidance = guidance
        lastServiceProgress = progress
        // Arrival latches once. Later poses still update the stored pose and guidance but send no
        // keyframes.
        if (guidance?.arrivedAtDestination == true) setArrivedPresentation(true)
        // After arrival the guidance camera is down, so no keyframe is sent.
        if (arrivedPresentation || !attached) return
        sendKeyframes(pose, lastServiceGuidance, progress)
        // Station requests along the route are throttled inside.
        requestGuidanceStations(pose, false)
    }

    /**
     * Sends the pose as a keyframe of the current camera generation, motion epoch and route
     * epoch; the first pose after a takeover goes as a primed pair so the view's timeline can
     * start at once. While the camera follows, the driver's camera record follows the keyframe.
     */
    private fun sendKeyframes(pose: CarServicePose, guidance: CarGuidanceInfo?, progress: Double?) {
        // The fence label is car- followed by the generation number.
        val fence = CarKeyframeComposer.Fence(
            guidanceGeneration,
            motionEpoch,
            routeEpochSequence,
            "car-$guidanceGeneration",
        )
        val frames = CarKeyframeComposer.keyframes(pose, guidance, progress, fence, prime = !timelinePrimed)
        // Priming happens once per takeover; teardown and takeover both reset it.
        timelinePrimed = true
        for (frame in frames) invoke("keyframe", frame)
        if (guidanceFollowing) {
            val last = frames.last()
            // The composer's last frame has to carry camLat, camLng and camZoom as doubles. That
            // frame becomes the camera record that station bounds are planned from.
            cameraLat = last["camLat"] as Double
            cameraLng = last["camLng"] as Double
            cameraZoom = last["camZoom"] as Double
        }
    }

    /**
     * Stations along the guidance view: only while guidance follows and before arrival, and at
     * most once every GUIDANCE_STATIONS_MIN_MS unless forced.
     */
    private fun requestGuidanceStations(pose: CarServicePose?, force: Boolean) {
        if (pose == null || !guidanceActive || arrivedPresentation || !guidanceFollowing) return
        val now = scheduler.elapsedMs()
        // Starting from Long.MIN_VALUE / 2 keeps this difference from overflowing, so the first
        // request passes. Example: with a 2000 ms minimum, a pose 1500 ms after the last request
        // is skipped.
        if (!force && now - lastGuidanceStationsAtMs < GUIDANCE_STATIONS_MIN_MS) return
        lastGuidanceStationsAtMs = now
        // The guidance request replaces a debounced one still waiting.
        scheduler.remove(stationRequest)
        requestStationsIfNeeded(force, guidance = true)
    }

    /** Turns the attached view into the guidance surface under a fresh camera generation. */
    private fun takeOverForGuidance() {
        // Without a route there is no takeover.
        val route = guidanceRoute ?: return
        releaseZoomHold(null, cancel = true)
        // Each takeover mints a new generation and motion epoch, resets priming and anchor memory,
        // and switches the view to nav cartography.
        guidanceGeneration = hub.mintTakeoverGeneration()
        motionEpoch = hub.mintServiceMotionEpoch()
        timelinePrimed = false
        lastPuckAnchor = null
        invoke("setSurfaceMode", mapOf("role" to "nav"))
        invoke("setNavCartography", mapOf("enabled" to true))
        val generation = guidanceGeneration
        invoke(
            "clearOverviewRoutes",
            mapOf("guidanceTakeover" to true, "cameraGeneration" to generation),
        ) { ok -> CarLog.i("[aa] guidance takeover G=$generation epoch=$motionEpoch ack=${if (ok) 1 else 0}") }
        // The route, the destination and every latched decoration are redrawn for the new surface
        // before the anchor is set.
        installKeptRoute(route)
        sendDestination(route)
        replayDecorations()
        applyPuckAnchor()
        // A rebuilt view gets the last pose at once, so the puck does not wait for the next one.
        lastServicePose?.let { if (!arrivedPresentation) sendKeyframes(it, lastServiceGuidance, lastServiceProgress) }
    }

    /** Arrival latch: the guidance camera comes down and the puck shows on the browse map. */
    private fun setArrivedPresentation(on: Boolean) {
        // Edge-triggered. The camera teardown happens only when entering arrival on an attached
        // view.
        if (arrivedPresentation == on) return
        arrivedPresentation = on
        CarLog.i("[aa] arrived presentation=${if (on) 1 else 0}")
        if (on && attached) tearDownGuidanceCamera()
        // Markers and overlay are always rebuilt, since the puck and the live overlay both depend
        // on arrival.
        pushMarkers()
        refreshOverlay()
        listeners.toList().forEach { it.onArrivedPresentationChanged(on) }
    }

    override fun holdGuidanceKeepRoute() {
        // Only live guidance can be held.
        if (!guidanceActive) return
        CarLog.i("[aa] guidance hold routeKept=1")
        // After arrival the camera is already down.
        if (!arrivedPresentation && attached) tearDownGuidanceCamera()
        guidanceActive = false
        setArrivedPresentation(false)
        routeKeptDrawn = true
        routeKeptFitOwed = true
        // Radars, alternatives and stops belong to live guidance; the kept route keeps the rest.
        invoke("clearRadars", null)
        invoke("clearGuidanceAlternatives", null)
        if (stopsDrawn) invoke("setStops", mapOf("stops" to emptyList<Any>()))
        stopsDrawn = false
        // With the guidance camera gone, follow state and the pan arrow are reset.
        guidanceFollowing = true
        panArrowCenterPx = null
        // The owed fit is paid now when attached, otherwise on the next attach.
        if (attached) fitKeptRoute()
        syncAheadCameraPin()
        pushMarkers()
        refreshOverlay()
    }

    override fun showRouteKept(coordinates: DoubleArray, congestion: DoubleArray?) {
        // During guidance a kept route goes through the guidance path: install, then hold.
        if (guidanceActive) {
            installGuidanceRoute(coordinates, congestion)
            holdGuidanceKeepRoute()
            return
        }
        CarLog.i("[aa] route kept coords=${coordinates.size / 2}")
        disarmFollowCanonical("carPresentation")
        clearPhoneBrowseRouteForCarPresentation()
        setCarPreviewHolds(false)
        // The preview's overview routes are cleared only if a preview was up.
        if (previewRoutes.isNotEmpty()) invoke("clearOverviewRoutes", null)
        previewRoutes = emptyList()
        previewSelectedId = null
        sendMarkerEmphasis(1.0)
        // Adoption keys decorations to the kept route and opens a new epoch even while detached;
        // replayTripOnAttach draws the route on attach.
        adoptGuidanceRoute(coordinates, congestion)
        routeKeptDrawn = true
        routeKeptFitOwed = true
        if (!attached) return
        installKeptRoute(coordinates)
        if (decorations.arrow != null) sendArrow()
        sendDestination(coordinates)
        fitKeptRoute()
    }

    /** Fits the camera to the kept route and pays the owed one-shot fit. */
    private fun fitKeptRoute() {
        // The fit counts as paid even when fitCoordinates refuses it as empty.
        val route = guidanceRoute ?: return
        routeKeptFitOwed = false
        fitCoordinates(listOf(route))
    }

    /** Draws the preview: the selected route, the others as overview routes and the destination. */
    private fun drawPreview(fit: Boolean) {
        val ordered = previewRoutesOrdered()
        // With no preview routes nothing is drawn.
        val selected = ordered.firstOrNull() ?: return
        val route = mutableMapOf<String, Any?>("coordinates" to selected.coordinates)
        selected.congestion?.takeIf { it.isNotEmpty() }?.let { route["congestionSpans"] = it }
        invoke("setRoute", route)
        val others = ordered.drop(1).map { it.coordinates }
        // The other choices are drawn as overview routes, or cleared when there is only one
        // choice.
        if (others.isEmpty()) invoke("clearOverviewRoutes", null)
        else invoke("setOverviewRoutes", mapOf("routes" to others))
        sendDestination(selected.coordinates)
        if (fit) fitCoordinates(ordered.map { it.coordinates })
        CarLog.i("[aa] preview routes=${ordered.size} selected=${selected.routeChoiceId} fit=${if (fit) 1 else 0}")
    }

    override fun clearRoute() {
        // Only a car presentation can be cleared; in any other state this is a no-op.
        val drawn = guidanceActive || routeKeptDrawn || previewRoutes.isNotEmpty() || arrivedPresentation
        if (!drawn) return
        CarLog.i("[aa] route cleared guidance=${if (guidanceActive) 1 else 0} kept=${if (routeKeptDrawn) 1 else 0}")
        // The guidance camera is torn down only if it is still up.
        if (guidanceActive && !arrivedPresentation && attached) tearDownGuidanceCamera()
        guidanceActive = false
        setArrivedPresentation(false)
        routeKeptDrawn = false
        routeKeptFitOwed = false
        previewRoutes = emptyList()
        previewSelectedId = null
        setCarPreviewHolds(false)
        guidanceRoute = null
        guidanceCongestion = null
        lastServicePose = null
        lastServiceGuidance = null
        lastServiceProgress = null
        panArrowCenterPx = null
        hub.deactivateServiceGuidance()
        invoke("setRoute", mapOf("coordinates" to DoubleArray(0)))
        invoke("clearOverviewRoutes", null)
        clearDecorationsAtTerminal()
        sendMarkerEmphasis(1.0)
        refreshOverlay()
        syncAheadCameraPin()
        val wasFollowing = guidanceFollowing
        // Guidance follow is reset to on; listeners hear about it at the end only if it had been
        // off.
        guidanceFollowing = true
        // Back to browse: follow the car again from a levelled camera.
        setFollowing(true)
        pushMarkers()
        // The exit eases the camera flat and north-up onto the car, and fixes wait until it
        // settles.
        exitToBrowseLevel()
        // An explicit owe covers the case where following was already true and setFollowing
        // changed nothing.
        oweFollowCanonical("terminal")
        if (attached) scheduleStationRequest()
        if (!wasFollowing) listeners.toList().forEach { it.onGuidanceFollowChanged(true) }
    }

    /** Recenter: the guidance camera resumes following, or the browse camera recenters on the car. */
    override fun resumeFollow() {
        // Under a nav camera the view is asked to resume follow; a refusal is only logged and not
        // retried.
        if (navCamera) {
            cancelManualCameraRecovery("recenter")
            releaseZoomHold("recenter")
            resumeGuidanceFollow("recenter") { ok ->
                if (!ok) CarLog.w("[aa] guidance resumeFollow refused")
            }
            return
        }
        recenter()
    }

    override fun applyPhoneGuidance(guidance: CarGuidanceInfo?) {
        // Phone guidance and speed are stored in every state, but refreshOverlay shows them only
        // in phone nav without car guidance.
        phoneOverlayGuidance = guidance
        refreshOverlay()
    }

    override fun notePhoneNavSpeed(speedMetersPerSecond: Double?) {
        phoneOverlaySpeedMps = speedMetersPerSecond
        refreshOverlay()
    }

    /**
     * Levels the camera back to browse after a guidance camera came down: a flat, north-up ease
     * onto the car (or the last camera). Fixes and phone camera moves wait until it settles.
     */
    private fun exitToBrowseLevel() {
        // The target is the fix at its landing zoom, otherwise the last camera position at its
        // zoom or at STREET_ZOOM. Without any position the exit is skipped.
        if (!attached) return
        val fix = lastFix
        val lat = fix?.lat ?: cameraLat ?: return
        val lng = fix?.lng ?: cameraLng ?: return
        val zoom = fix?.let { recenterLanding(it).mapLibreZoom } ?: cameraZoom ?: STREET_ZOOM
        val (offsetX, offsetY) = anchorOffsetDp()
        val center = CarViewportMath.cameraCenterForAnchor(lat, lng, zoom, offsetX, offsetY)
        // Each exit gets a serial. Only the ack of the newest exit settles it, and the backstop
        // settles it as not landed.
        val serial = ++browseExitSerial
        browseExitInFlight = true
        scheduler.remove(browseExitBackstop)
        scheduler.postDelayed(browseExitBackstop, BROWSE_EXIT_BACKSTOP_MS)
        CarLog.i("[aa] browse exit serial=$serial zoom=${"%.1f".format(zoom)}")
        invoke(
            "moveCamera",
            mapOf("lat" to center.first, "lng" to center.second, "zoom" to zoom, "bearing" to 0.0, "animated" to true),
        ) { landed -> if (serial == browseExitSerial) onBrowseExitSettled(landed, "ack") }
    }

    /**
     * Ends a browse exit. A landed exit pays the owed camera level; with [followUp] the follow
     * camera picks up the car and the station request that waited goes out.
     */
    private fun onBrowseExitSettled(landed: Boolean, reason: String, followUp: Boolean = true) {
        // A second settle, such as an ack after the backstop or the reverse, does nothing.
        if (!browseExitInFlight) return
        browseExitInFlight = false
        scheduler.remove(browseExitBackstop)
        // Only a landed exit pays the owed level.
        if (landed) cameraLevelOwed = false
        CarLog.i("[aa] browse exit settled landed=${if (landed) 1 else 0} reason=$reason")
        // Without follow-up, or when detached, neither the camera nor stations move.
        if (!followUp || !attached) return
        if (following) lastFix?.let { centerOn(it, animated = true, bearing = lastHeading) }
        scheduleStationRequest()
    }

    /** Before a view reports its own admission floor, the driver's last motion epoch stands in. */
    private fun defaultMotionFloor(): Int = motionEpoch
}
