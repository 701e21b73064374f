package com.velvenix.liveev.car

import android.view.View
import android.view.ViewGroup
import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.navmap.NavCarMirrorRole
import org.maplibre.android.maps.MapView

/**
 * Map driver for the car screen. The default stations requester reads
 * CarChannelHost.navigationUnderway on every request, not once at construction, so a request made
 * mid-trip carries the current navigation state.
 */
class CarMapDriver(
    initialDark: Boolean,
    private val debuggable: Boolean,
    private val icons: CarIconUnion,
    private val scheduler: CarScheduler = CarMainScheduler(),
    private val stations: CarStationsRequester = CarStationsRequester { box, limit, serial, onFailure ->
        CarChannelHost.requestViewportStations(
            box,
            limit,
            serial,
            CarChannelHost.navigationUnderway,
            onFailure,
        )
    },
    private val ringPng: () -> ByteArray = { CarPuckArt.renderPng() },
    private val arrowImage: () -> CarArrowImage = { defaultArrowImage() },
    private val hub: NavCarMirrorHub = NavCarMirrorHub.shared,
) : CarTripMap {

    // Every callback has an empty default body, so a listener overrides only the events it cares
    // about.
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

    // This is the requested appearance from the gate, which may not yet be what the map shows.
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
        // A fresh list per call, so unknown keys from an earlier payload never appear in this log
        // line.
        val unknown = ArrayList<String>()
        val parsed = CarPayloadValidators.parseBrowseRadarUx(payload, unknown)
        // An empty payload clears the pin without logging. When parsing fails but no unknown keys
        // were collected, the log reads "shape".
        if (payload.isNotEmpty() && parsed == null) {
            CarLog.w(
                "[aa] bcam reject unknown=" +
                    unknown.joinToString(",").ifEmpty { "shape" },
            )
        }
        // A rejected payload still replaces the previous triage, so a bad update clears the pin
        // rather than keeping a stale one.
        browseRadarUx = parsed
        syncAheadCameraPin()
        refreshOverlay()
    }

    private fun syncAheadCameraPin() {
        val current = browseRadarUx
        val desired = if (current == null || guidanceActive || phoneNavActive || !current.hasPin) {
            null
        } else {
            current
        }
        val nextId = desired?.cameraId
        // Only a change of camera id is pushed. A new position or icon under the same id is not
        // re-sent.
        if (nextId == aheadCameraPinId) return
        // Recorded before the ack arrives, and the ack callback only logs, so a failed set is not
        // retried until the id changes.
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

    val model: CarBrowseModel = CarBrowseModel()
    private val listeners = LinkedHashSet<Listener>()
    // Adding the same listener twice has no effect. Listeners stay in registration order.
    fun addListener(listener: Listener) { listeners += listener }
    fun removeListener(listener: Listener) { listeners -= listener }

    // ---- collaborators ----

    val art = CarMapArt(scheduler).also { it.onArrived = { onArtArrived() } }
    val decorations = CarGuidanceDecorations()
    var overlays: CarOverlaySink? = null
        set(value) {
            field = value
            // Replays the last overlay at once, so a newly attached sink shows current state
            // without waiting for the next refresh.
            value?.render(lastOverlay)
        }
    // Stays HIDDEN until the first overlay refresh.
    private var lastOverlay: CarOverlayModel = CarOverlayModel.HIDDEN
    // Built on first use and reused after that.
    private val arrow: CarArrowImage by lazy { arrowImage() }
    private val touches = CarTouchSynth()
    private var touchSink: CarTouchSink? = null
    // Runnables are held as fields so the scheduler can cancel or repost the same instance.
    private val touchIdleEnd = Runnable { endTouchIfIdle() }
    private var manualCameraRecoveryArmed = false
    private var manualCameraLastActivityMs = 0L
    private var manualCameraRecoveryDeferralLogged: String? = null
    private var zoomHoldLateSuspensionArmed = false
    private var zoomHoldKeptLogged = false
    private val zoomHoldCheck = Runnable { checkZoomHoldSuspension() }
    private var browseExitInFlight = false
    private var browseExitSerial = 0
    private val browseExitBackstop = Runnable {
        onBrowseExitSettled(false, "timeout")
    }
    private val manualCameraRecovery = Runnable { attemptManualCameraRecovery() }
    private var mirrorSink: CarMirrorSinkAdapter? = null
    private var loopback: CarLoopbackMessenger? = null
    private val attached get() = loopback != null
    private var attachGeneration = 0
    private var iconDelivery: CarIconDelivery? = null
    private var surfaceWidthPx = 0
    private var surfaceHeightPx = 0
    private var density = 1f
    private var stableArea: CarRect? = null
    private var visibleArea: CarRect? = null
    private var panArrowCenterPx: CarPointF? = null
    private var cameraCenteredOnce = false
    private var cameraLevelOwed = false
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null
    private var cameraZoom: Double? = null
    private var fitSerial = 0
    /** Whether the follow-me camera is live. */
    var following = true
        private set
    var lastFix: CarFix? = null
        private set
    private var lastHeading: Double? = null
    /** Freshest puck anchor: (receipt time, lat, lng). */
    private var lastPuckAnchor: Triple<Long, Double, Double>? = null
    private var mirrorRole = NavCarMirrorRole.BROWSE
    private var motionFloor: () -> Int = { defaultMotionFloor() }
    private var motionEpoch = 1
    private var markerEmphasis = 1.0

    // ---- guidance ----

    override var guidanceActive = false
        private set
    private var guidanceFollowing = true
    private var guidanceGeneration = 0L
    private var guidanceRoute: DoubleArray? = null
    private var guidanceCongestion: DoubleArray? = null
    private var lastServiceGuidance: CarGuidanceInfo? = null
    private var lastServicePose: CarServicePose? = null
    private var lastServiceProgress: Double? = null
    private var arrivedPresentation = false
    private var routeEpochSequence = 0
    private var routeKeptDrawn = false
    private var routeKeptFitOwed = false
    private var destinationPending = false
    private var congestionPillsPending = false
    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var previewSelectedId: String? = null
    // -1 never equals a real row count, so the first count, even 0, always differs.
    private var lastAlternativeRows = -1

    // -- Multi-stop tour overlay --
    /** Ordered stops of the current tour. Empty = no tour. */
    private var tripStops: List<CarTripStop> = emptyList()
    /** Completed-stop ids; replaced on each update. */
    private var completedStops: Set<String> = emptySet()
    private var stopsDrawn = false
    private var stopsPending = false
    private var stopAlertPresented = false
    private var timelinePrimed = false

    // ---- phone browse ----

    private var phoneBrowseRows: List<Map<String, Any?>>? = null
    private var phoneBrowseStems: Any? = null
    private var phoneBrowseWaves = 0
    private var phoneWaveRows: List<Map<String, Any?>>? = null
    private var phoneWaveClearedDataset = false
    private var lastPhoneWaveMergeLog: Pair<Int, Int>? = null
    private var pendingPhoneBrowseZoom: Double? = null
    private var phoneOverlayGuidance: CarGuidanceInfo? = null
    private var phoneOverlaySpeedMps: Double? = null
    private val phoneBrowseIcons = LinkedHashMap<String, ByteArray>()
    private val phoneBrowseRouteVerbs = LinkedHashSet<String>()
    private val phoneBrowseDropLogged = HashSet<String>()

    // ---- canonical markers ----

    private var canonicalCarMarkers: List<Map<String, Any?>>? = null
    private var canonicalCarStems: Any? = null
    private var canonicalFenceSerial = 0
    private var canonicalOwed = false
    private var canonicalSerial: Int? = null
    private var showCanonicalCarMarkers = false
    // Same -1 sentinel: no real strip count can match it.
    private var lastClustersStripped = -1
    private var splitPaintDuringScaleSent = false
    private var listSideFollowCanonical = false
    private var listSideSerial: Int? = null
    private var lastListRows: List<CarStationRow> = emptyList()

    private val requestKindBySerial = LinkedHashMap<Int, Char>()
    // Starts as REQUEST_OTHER ('O').
    private var appliedRequestKind = 'O'
    private var browseWitnessed = false
    private var chromeHiddenWitnessed: Boolean? = null
    private var bannerRefusalWitnessed: String? = null

    // ---- stations ----

    /** Far in the past so the first guidance stations request isn't throttled. */
    private var lastGuidanceStationsAtMs = Long.MIN_VALUE / 2
    private val stationGate = CarStationRequestGate()
    private val stationRequest = Runnable { requestStationsIfNeeded(false) }
    private val stationLeaseExpiry = Runnable {
        // Read before expire() so the log can name the lapsed serial. It logs -1 when nothing was
        // in flight.
        val serial = stationGate.inFlightSerial
        CarLog.i("[aa] stations lease expired serial=${serial ?: -1}")
        stationGate.expire()
        requestStationsIfNeeded(false)
    }

    /** Requests the owed canonical batch; retries while a browse exit is still settling. */
    private val canonicalKick = object : Runnable {
        override fun run() {
            // Acts only while a canonical batch is owed and none has been requested yet.
            if (canonicalOwed && canonicalSerial == null) {
                if (browseExitInFlight) {
                    // `this` here is this Runnable, so the same object is reposted. It retries
                    // every 300 ms with no cap while browseExitInFlight stays true.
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
            refreshOverlay()
            // One last refresh runs after guidance ends, then ticking stops.
            if (guidanceActive) scheduler.postDelayed(this, OVERLAY_TICK_MS)
        }
    }

    private var frameMapView: MapView? = null
    private val frameListener =
        MapView.OnDidFinishRenderingFrameListener { _, _, _ -> onRenderedFrame() }
    private var framesInWindow = 0
    private var maxFrameGapMs = 0L
    private var lastFrameAtMs = 0L
    private val frameReport = object : Runnable {
        override fun run() {
            // Returns without reposting, so the report chain ends once detached.
            if (!attached) return
            // A window with no frames logs nothing, but its counters are still reset.
            if (framesInWindow > 0) CarLog.i("[aa] frames n=$framesInWindow/${FRAME_REPORT_MS}ms maxGapMs=$maxFrameGapMs")
            framesInWindow = 0
            maxFrameGapMs = 0L
            scheduler.postDelayed(this, FRAME_REPORT_MS)
        }
    }

    private val chromeWitness = Runnable { chromeWitnessTick() }
    private val focusRelease = Runnable { focusReleaseTick() }
    private var focusReturn: FocusReturn? = null
    private var focusSerial = 0

    private enum class FocusReturn {
        FOLLOW,
        REFIT,
        HAND_BACK,
        STAY,
    }

    companion object {
        /**
         * Must match the "-999" suffix of CHANNEL.
         */
        const val VIEW_ID = -999
        const val CHANNEL = "liveev/nav_maplibre/-999"
        const val USER_MARKER_ID = "user"
        const val PREVIEW_MARKER_EMPHASIS = 0.55
        const val DEFAULT_LAT = 30.0444   // Cairo
        const val DEFAULT_LNG = 31.2357
        const val DEFAULT_ZOOM = 12.0
        const val STREET_ZOOM = 15.0
        const val STATION_FOCUS_ZOOM = 14.0
        const val FIT_PADDING_DP = 40.0
        const val CLUSTER_TAP_ZOOM_STEP = 2.0
        /** Keys recording which kind of request produced a serial. */
        const val REQUEST_LIST = 'L'
        const val REQUEST_FOLLOW = 'F'
        const val REQUEST_EXPLORE = 'E'
        const val REQUEST_OTHER = 'O'
        const val CANONICAL_KICK_MS = 1200L
        const val CANONICAL_KICK_RETRY_MS = 300L
        const val GUIDANCE_STATIONS_MIN_MS = 2000L
        const val STATION_REQUEST_DEBOUNCE_MS = 400L
        const val STATION_RETRY_MS = 5000L
        const val OVERLAY_TICK_MS = 1_000L
        const val FRAME_REPORT_MS = 2000L
        const val BROWSE_EXIT_BACKSTOP_MS = 2000L
        const val MANUAL_CAMERA_RECOVERY_MS = 5000L
        const val MANUAL_CAMERA_RECOVERY_BROWSE_RETRY_MS = 1000L
        const val MANUAL_CAMERA_RECOVERY_GUIDANCE_RETRY_MS = 250L
        const val ZOOM_HOLD_SUSPENSION_WINDOW_MS = 2500L
        /**
         * 0.05° of latitude is about 5.6 km. Longitude spans shrink by cos(latitude): about 4.8 km
         * at the default 30° N.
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
            // Pre-order: a MapView returns before its own children are searched.
            if (root is MapView) return root
            // A plain View has no children to search.
            if (root !is ViewGroup) return null
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                // Children are visited in index order, and the first match wins.
                val view = findMapView(child)
                if (view != null) return view
            }
            return null
        }
    }
}
