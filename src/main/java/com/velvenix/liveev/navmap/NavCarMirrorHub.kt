package com.velvenix.liveev.navmap

import com.velvenix.liveev.trip.AndroidTripMainThread
import com.velvenix.liveev.trip.TripMainThread
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap

/**
 * Relays phone map-surface method-channel traffic to the car's mirrored map. The hub caches the
 * replayable phone state, promotes the car mirror between its browse and phone-navigation roles,
 * and retires a stale navigation overview when poses stop arriving.
 */
class NavCarMirrorHub(
    private val main: TripMainThread = AndroidTripMainThread,
    private val nowMs: () -> Double = { System.currentTimeMillis().toDouble() },
) {

    // Tuning constants, method-name sets and pure helpers shared by every hub instance; the sets
    // decide which phone verbs are isolated, cached, replayed, buffered or held back.
    companion object {
        /**
         * For 5000 ms after the last keyframe, guidancePoseAuthorityActive stays true, so
         * markersSanitizedForGuidance keeps stripping raw pose markers even when no guidance is
         * latched.
         */
        const val GUIDANCE_KEYFRAME_EVIDENCE_WINDOW_MS = 5000.0
        /**
         * Cap on the live verbs queued during a promotion; when a 241st entry arrives the oldest
         * is dropped, so at most the newest 240 are drained.
         */
        const val MIRROR_PROMOTION_FORWARD_BUFFER_LIMIT = 240
        /**
         * The count includes the first try, so a rejected takeover arm or promotion gets exactly
         * one retry, posted after MIRROR_PROMOTION_TAKEOVER_RETRY_DELAY_MS.
         */
        const val MIRROR_PROMOTION_TAKEOVER_MAXIMUM_ATTEMPTS = 2
        const val MIRROR_PROMOTION_TAKEOVER_RETRY_DELAY_MS = 250L
        const val MIRROR_VIEW_ID = -999
        /**
         * While armed, the pose-gap tick runs every 1000 ms; the overview is retired once the
         * newest pose evidence is more than 18000 ms old.
         */
        const val POSE_GAP_CHECK_MS = 1000L
        const val POSE_GAP_STALE_AFTER_MS = 18000.0
        /**
         * Grace period after the primary surface goes away before phone guidance is ended; a
         * primary admitted within it cancels the end.
         */
        const val PRIMARY_LOSS_DEBOUNCE_MS = 2500L
        /**
         * A phone fix within this distance of the last guidance keyframe fix is treated as the car
         * standing still.
         */
        const val STANDSTILL_RADIUS_METERS = 30.0

        /**
         * Only verbs in this set reach the car through the forwarding tail of recordAndForward;
         * any other verb stops after caching, ledger updates or its own dedicated path.
         */
        val FORWARDED: Set<String> = linkedSetOf(
            "setArrowImage", "setZoomLimits", "setRoute", "setRouteCongestion", "setGuidanceAlternatives",
            "clearGuidanceAlternatives", "setRouteStart", "clearRouteStart", "setDestination", "clearDestination",
            "setStops", "setRecoveryLine", "clearRecoveryLine", "setRerouteConnector", "clearRerouteConnector",
            "setManeuverArrow", "clearManeuverArrow", "setJunctionFan", "clearJunctionFan", "keyframe",
            "clearKeyframes", "resumeFollow", "setGuidanceLocationAvailable", "setMarkers", "setRouteStreetLabels",
            "clearRouteStreetLabels", "setRadars", "clearRadars", "setAheadCamera", "clearAheadCamera",
            "setRoadReports", "clearRoadReports",
        )
        /**
         * Both the set of verbs stored in replayCache and the order in which a promotion replays
         * them: setArrowImage and setZoomLimits go first, and setRoute comes before the layers
         * listed after it.
         */
        val REPLAY_ORDER: List<String> = listOf(
            "setArrowImage", "setZoomLimits", "setRoute", "setRouteCongestion", "setGuidanceAlternatives",
            "setRouteStart", "setDestination", "setStops", "setRecoveryLine", "setRerouteConnector",
            "setManeuverArrow", "setJunctionFan", "setMarkers", "setGuidanceLocationAvailable",
            "setRouteStreetLabels", "setRadars", "setRoadReports",
        )
        /**
         * Each clear verb deletes the cached payload of its set verb, so a later promotion does
         * not replay state the phone already cleared; for example clearDestination removes
         * replayCache["setDestination"].
         */
        val CLEARS: Map<String, String> = linkedMapOf(
            "clearGuidanceAlternatives" to "setGuidanceAlternatives",
            "clearRouteStart" to "setRouteStart",
            "clearDestination" to "setDestination",
            "clearRecoveryLine" to "setRecoveryLine",
            "clearRerouteConnector" to "setRerouteConnector",
            "clearManeuverArrow" to "setManeuverArrow",
            "clearJunctionFan" to "setJunctionFan",
            "clearRouteStreetLabels" to "setRouteStreetLabels",
            "clearRadars" to "setRadars",
            "clearAheadCamera" to "setAheadCamera",
            "clearRoadReports" to "setRoadReports",
        )
        /**
         * While service guidance owns the trip, phone calls with these names are dropped at the
         * start of recordAndForward without caching or forwarding; clearCarPlayGuidance is also
         * remembered so deactivateServiceGuidance can apply it later.
         */
        val SERVICE_ISOLATED_PHONE_METHODS: Set<String> = linkedSetOf(
            "setRoute", "setArrowImage", "setZoomLimits", "setRouteCongestion", "setGuidanceAlternatives",
            "clearGuidanceAlternatives", "setRouteStart", "clearRouteStart", "setDestination", "clearDestination",
            "setStops", "setRecoveryLine", "clearRecoveryLine", "setRerouteConnector", "clearRerouteConnector",
            "setManeuverArrow", "clearManeuverArrow", "setJunctionFan", "clearJunctionFan", "previewManeuver",
            "setManeuverPreviewCallouts", "clearManeuverPreview", "setRouteStreetLabels", "clearRouteStreetLabels",
            "setOverviewRoutes", "clearOverviewRoutes", "keyframe", "clearKeyframes", "resumeFollow",
            "setGuidanceLocationAvailable", "setCarPlayGuidance", "clearCarPlayGuidance", "moveCamera", "fitBounds",
            "provisionalGuidanceEntryDive", "setRadars", "clearRadars", "setAheadCamera", "clearAheadCamera",
            "presentStillThere", "setRoadReports", "clearRoadReports",
        )
        /**
         * Live camera verbs that are queued, already translated, while a promotion is in flight
         * and delivered after its replay; other forwarded verbs that arrive in that time are not
         * queued.
         */
        val PROMOTION_BUFFERED_LIVE_METHODS: Set<String> = linkedSetOf(
            "keyframe", "clearKeyframes", "resumeFollow", "setGuidanceLocationAvailable",
        )
        /**
         * Route-geometry verbs left out of the promotion replay while service guidance is active,
         * so the cached phone route layers are not redrawn over the service's trip.
         */
        val SERVICE_ACTIVATION_SKIPPED_REPLAY_METHODS: Set<String> = linkedSetOf(
            "setRoute", "setRouteCongestion", "setRouteStreetLabels", "setRerouteConnector", "setManeuverArrow",
            "setJunctionFan",
        )
        /**
         * Browse route verbs withheld from the car while a car-origin plan preview is live and a
         * browse surface writes to an idle car; the browse fields and the ledger still record
         * them.
         */
        val CAR_PREVIEW_HELD_BROWSE_ROUTE_FAMILY: Set<String> = linkedSetOf(
            "clearDestination", "clearRouteStart", "setDestination", "setRouteStart", "setOverviewRoutes",
            "clearOverviewRoutes",
        )
        /**
         * Route-preview verbs from a browse surface; they feed the browse replay fields and the
         * overview ledger and, while the mirror is in browse role, are applied to the car
         * directly.
         */
        val BROWSE_ROUTE_PREVIEW_FAMILY: Set<String> = linkedSetOf(
            "setOverviewRoutes", "clearOverviewRoutes", "setRouteStart", "clearRouteStart", "setDestination",
            "clearDestination",
        )
        /**
         * Marker ids that carry a raw vehicle pose; they are stripped from marker waves while any
         * guidance lane may own the pose.
         */
        val CAR_RAW_POSE_MARKER_IDS: Set<String> = setOf("user", "ov-vehicle")

        /**
         * Process-wide instance, built once on first access with the default main-thread wrapper
         * and wall clock; other instances can be constructed with their own.
         */
        val shared: NavCarMirrorHub by lazy { NavCarMirrorHub() }

        // Equirectangular approximation on a 6,371 km sphere; adequate for the short standstill radius.
        fun navDistanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // The longitude difference is scaled by the cosine of the mean latitude before the
            // Pythagorean sum. Example: a pure latitude step of 0.0001 degrees is 1.745e-6 rad,
            // which times 6,371,000 gives about 11.1 m, inside the 30 m standstill radius.
            val x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2))
            val y = Math.toRadians(lat2 - lat1)
            return Math.sqrt(x * x + y * y) * 6_371_000.0
        }

        /**
         * Marks a phone takeover: only clearOverviewRoutes with guidanceTakeover == true and a
         * positive numeric cameraGeneration qualifies. {guidanceTakeover: true, cameraGeneration:
         * 7} gives 7; a generation of 0, a missing flag or a string "true" gives null. A non-null
         * result makes tap wait for the phone's result and recordAndForward latch the takeover.
         */
        fun versionedTakeoverGeneration(method: String, args: Any?): Long? {
            if (method != "clearOverviewRoutes") return null
            val map = args as? Map<*, *> ?: return null
            if (map["guidanceTakeover"] != true) return null
            val generation = (map["cameraGeneration"] as? Number)?.toLong() ?: return null
            return if (generation > 0L) generation else null
        }

        /**
         * Recognises an exact guidance-to-overview return: clearKeyframes with that transition
         * profile and a return generation strictly above a positive camera generation. Camera 4
         * with return 5 is true; 5 with 5, or a missing returnGeneration, is false.
         */
        fun isExactProfiledPhoneOverviewReturn(method: String, args: Any?): Boolean {
            if (method != "clearKeyframes") return false
            val map = args as? Map<*, *> ?: return false
            if (map["transitionProfile"] != "guidanceToOverview") return false
            val cameraGeneration = (map["cameraGeneration"] as? Number)?.toLong() ?: return false
            val returnGeneration = (map["returnGeneration"] as? Number)?.toLong() ?: return false
            return cameraGeneration > 0L && returnGeneration > cameraGeneration
        }

        // A browse wave is complete unless it explicitly says otherwise.
        fun browsePayloadIsCompleteSnapshot(payload: Any?): Boolean =
            ((payload as? Map<*, *>)?.get("snapshotComplete") as? Boolean) ?: true

        /**
         * Identity used to tell a consumed phone route from a new offer: the content hash of the
         * coordinates DoubleArray plus its length, such as "<hash>:8" for four points. Arrays with
         * fewer than four values, or coordinates that are not a DoubleArray, give no identity;
         * equal contents always give equal identities.
         */
        fun phoneSetRouteIdentity(args: Any?): String? {
            val coords = (args as? Map<*, *>)?.get("coordinates") as? DoubleArray ?: return null
            if (coords.size < 4) return null
            return "${coords.contentHashCode()}:${coords.size}"
        }

        /**
         * Reads a lat/lng map into a pair; non-numeric, non-finite or out-of-range values yield
         * null, which callers hand to the ledger just as a clear verb does.
         */
        private fun payloadCoordinate(raw: Any?): Pair<Double, Double>? {
            val map = raw as? Map<*, *> ?: return null
            val lat = (map["lat"] as? Number)?.toDouble() ?: return null
            val lng = (map["lng"] as? Number)?.toDouble() ?: return null
            if (lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0) return lat to lng
            return null
        }
    }

    // Wall time of the last phone-led standstill fix; the pose-gap check uses the later of this
    // and the last keyframe time.
    private var anyLanePoseAdmissionWallMs = 0.0
    // The destination, overview, route and start browse fields hold the last browse route preview
    // written to an idle car and are replayed by seedBrowseMirror; they are cleared together on a
    // new browse route, at trip end, on a pose-gap retirement or when their writer surface goes
    // away.
    private var browseDestLast: Any? = null
    // Last complete browse marker wave, merged and with icons removed, used to reseed the car;
    // null until a browse surface sends a complete snapshot.
    private var browseMarkersLast: Map<String, Any?>? = null
    private var browseOverviewLast: Any? = null
    // Browse surface whose marker waves are cached; held weakly so a discarded surface is not kept
    // reachable by the hub.
    private var browsePrimaryRef: WeakReference<NavCarMirrorSurface>? = null
    private var browseRouteLast: Any? = null
    // Surface that last wrote browse route state; when it is disposed the browse route fields are
    // cleared and the mirror is told.
    private var browseRouteWriterRef: WeakReference<NavCarMirrorSurface>? = null
    private var browseStartLast: Any? = null
    // Counter for browse surface registrations; it skips 0 on wrap so that 0 always means an
    // unregistered surface.
    private var browseSurfaceGeneration = 0L
    // Set when the car has produced a browse marker state newer than the phone's last wave;
    // seeding and follow-mode restore then skip the phone's cached markers for the owning sink
    // until the next phone wave clears it.
    private var carCanonicalBrowseNewer = false
    private var carCanonicalOwnerRef: WeakReference<Any>? = null
    // True between connectCar and disconnectCar; promotion transactions and live takeover arms
    // require it.
    private var carFrameConnected = false
    // Identity of the route that was consumed when the route cache was last invalidated, compared
    // against later setRoute offers.
    private var consumedPhoneRouteIdentity: String? = null
    // Generation of the browse surface whose setMarkers were last accepted; waves from older
    // registrations are dropped, and 0 lets any registered surface in.
    private var currentBrowseSurfaceGeneration = 0L
    // Wall time of the last forwarded keyframe, also reset by a successful promotion so the pose
    // gap is measured from then.
    private var lastGuidanceKeyframeWallMs = 0.0
    // Phone-side camera generation of the latest latched takeover; only a strictly larger one
    // mints a new hub generation.
    private var lastPhoneTakeoverSourceGeneration = 0L
    // Snapshot generation of the cached complete browse wave; null puts the floor at 0, so any
    // numbered or unnumbered complete wave may replace the cache.
    private var lastPromotedSnapshotGeneration: Long? = null
    private var latestGuidanceKeyframeFix: Pair<Double, Double>? = null
    // Bumped to cancel in-flight live takeover arms and their retries; stillCurrent compares
    // against the captured value.
    private var liveTakeoverArmOperation = 0L
    internal var mirror: NavCarMirrorSink? = null
    // Bumped on every ownership change so a live arm started under an older owner is ignored.
    private var mirrorOwnershipGeneration = 0L
    // True from scheduling a promotion until its posted run starts; while set, live verbs are
    // buffered and further schedules are ignored.
    private var mirrorPromotionInFlight = false
    // Incremented by each role transition; a posted promotion runs only while the value it
    // captured is still current.
    private var mirrorPromotionOperation = 0L
    private var observerGeneration = 0L
    // Limits the pose-gap retirement to one firing per stale period; fresh poses, holds, arrival
    // and a new promotion clear it.
    private var overviewPoseGapFired = false
    // Overview vehicle glyph latched from a phone marker wave, tied to its source surface and
    // registration generation, and handed to the mirror when the takeover is armed.
    private var pendingPhoneTakeoverGlyph: PendingPhoneTakeoverGlyph? = null
    private var pendingTakeoverMotionEpoch: Int? = null
    // Records that the phone cleared guidance while the service owned the trip, so the clear can
    // be applied at service deactivation.
    private var phoneGuidanceClearSwallowedByService = false
    // Last positive-generation phone keyframe, paired with its phone camera generation, used to
    // prime the car's pose after a promotion that had no buffered keyframe.
    private var phoneGuidancePoseSnapshot: Pair<Long, Map<String, Any?>>? = null
    private var phoneGuidanceRetiredForPoseGap = false
    // Phone camera generation paired with the hub generation it was latched as; keyframe and
    // resumeFollow args are rewritten only when their generation equals the first value.
    private var phoneKeyframeGenerationTranslation: Pair<Long, Long>? = null
    // Standstill logging state: the last ignore reason suppresses repeated log lines, and the
    // witnessed flag logs the keeps-guidance message once per promotion.
    private var phoneLedStandstillIgnoredReason: String? = null
    private var phoneLedStandstillWitnessed = false
    // Fixed mapping of phone motion epochs into the hub's epoch range for one hub generation;
    // rebuilt when the hub generation changes.
    private var phoneMotionEpochTranslation: MotionEpochTranslation? = null
    private var phoneNavigationSurfaceGeneration = 0L
    // Mapping of one phone guidance/return generation pair onto hub generations, used for
    // clearKeyframes and fitBounds.
    private var phoneOverviewReturnGenerationTranslation: ReturnTranslation? = null
    // Hub generation of a promotion started by pose-gap recovery; if that promotion is abandoned,
    // recovery is re-armed.
    private var phonePoseGapRecoveryGeneration: Long? = null
    private var phonePoseGapRecoverySkippedReason: String? = null
    // Surface that last sent setCarReportMenu; reports from the car are sent back to it.
    private var phoneReportMenuView: WeakReference<NavCarMirrorSurface>? = null
    // True once the phone route has been taken out of the replay cache; only a setRoute with a
    // different identity re-arms it.
    private var phoneRouteConsumedByGo = false
    private var phoneTakeoverSourceRef: WeakReference<NavCarMirrorSurface>? = null
    // Guards against posting a second pose-gap tick chain.
    private var poseGapBackstopArmed = false
    // Incremented by each primary admission and each debounce schedule, so only the latest posted
    // primary-loss check can act.
    private var primaryLossEpoch = 0L
    private var primaryRef: WeakReference<NavCarMirrorSurface>? = null
    // Last service motion epoch handed out; kept above the mirror and phone floors.
    private var serviceMotionEpochCounter = 0
    // Hub-side generation counter shared by takeover latching, pose-gap recovery and
    // return-generation minting, so each hub generation is distinct.
    private var takeoverEdgeGeneration = 0L
    // Weak keys: a collected surface loses its registration even without an explicit dispose.
    private val browseSurfaceGenerations = WeakHashMap<NavCarMirrorSurface, Long>()
    // Records the adopted phone navigation surface generation and classifies each incoming one for
    // admitPhoneNavigationSource; reseated at 0 when the adopted surface is disposed.
    private var phoneNavigationSurfaceFence = NavPhoneSurfaceGenerationFence()
    private val phoneNavigationSurfaceGenerations = WeakHashMap<NavCarMirrorSurface, Long>()
    // Last payload for each REPLAY_ORDER verb, keyed by method name; replay iterates REPLAY_ORDER,
    // so insertion order here does not decide replay order.
    private val replayCache = LinkedHashMap<String, Any?>()
    // Icon payloads gathered from accepted setMarkers waves, later payloads overwriting earlier
    // ones under the same key; withMissingIcons offers the entries the sink has not yet received.
    private val browseIconsUnion = LinkedHashMap<String, Any?>()
    // Start, destination, primary route and alternative geometry tagged with browse or
    // phone-navigation authority; forwardPhoneFitToCarOverview fits the car to its points.
    private val overviewLedger = NavCarRouteOverviewLedger()
    // Ordered (method, translated args) pairs queued during a promotion.
    private val mirrorPromotionForwardBuffer = ArrayList<Pair<String, Any?>>()
    private val presenceObservers = WeakHashMap<NavCarMirrorPresenceObserver, Boolean>()
    // One Runnable instance, so every pose-gap postDelayed schedules the same callback object.
    private val poseGapTick = Runnable { evaluatePoseGapBackstop() }

    // Resolves through a weak reference, so it reads null once the primary surface has been
    // collected, even before disposal is reported.
    val primary: NavCarMirrorSurface? get() = primaryRef?.get()

    val browsePrimary: NavCarMirrorSurface? get() = browsePrimaryRef?.get()

    // Phone guidance map latched from setCarPlayGuidance with keys turned into strings; non-null
    // marks an active phone trip for promotion, pose-gap and primary-loss logic.
    var lastGuidance: Map<String, Any?>? = null
        private set

    internal val carAttachedForTesting: Boolean get() = mirror != null

    // True while the mirror is in the phone navigation role; set true only by a successful
    // promotion transaction.
    var navMirrorActive = false
        private set

    var serviceGuidanceActive = false
        private set

    // Set from outside; while true, browse route writes to an idle car are held back from the car
    // and setRoute revision announcements are suppressed when they run.
    var carOriginPlanPreviewLive = false

    // Set from outside; while true, unlabelled phone fitBounds calls are not turned into overview
    // fits.
    var previewFitActive = false

    // Hub generation of the takeover awaiting or holding the arm; scheduling a promotion requires
    // it, and guidance clears, flips to browse and service deactivation reset it.
    var pendingTakeoverCameraGeneration: Long? = null
        private set

    // Incremented, skipping 0 on wrap, on every phone navigation authority change; posted
    // promotions, live arms and revision announcements compare against it.
    var phoneNavigationAuthorityEpoch = 0L
        private set

    // Bumped by every admitted setRoute, plan-surface routes included; announceRouteRevision uses
    // it to coalesce notifications.
    var routeRevision = 0
        private set

    // A new listener immediately receives the current guidance.
    var onGuidance: ((Map<String, Any?>?) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(lastGuidance)
        }

    var onRouteRevisionChanged: (() -> Unit)? = null

    var onPhoneGuidance: ((Map<String, Any?>?) -> Unit)? = null

    var onPhoneUnreachable: ((String) -> Unit)? = null

    // Setting the same value is a no-op; each change to present mints a fresh connection id and
    // each change to absent clears it. Observers are notified from a copy of the keys, so one may
    // remove itself during its callback.
    var carScenePresent = false
        set(value) {
            if (field == value) return
            field = value
            carConnectionId = if (value) UUID.randomUUID().toString() else null
            log("scenePresence present=$value connectionId=${carConnectionId ?: "none"}")
            presenceObservers.keys.toList().forEach { it.carPresenceChanged() }
        }

    var carConnectionId: String? = null
        private set

    // Observers are weak keys, so registering one does not keep it alive.
    fun addPresenceObserver(observer: NavCarMirrorPresenceObserver) {
        presenceObservers[observer] = true
    }

    fun removePresenceObserver(observer: NavCarMirrorPresenceObserver) {
        presenceObservers.remove(observer)
    }

    // Registers a browse surface once; re-registering keeps its first generation, and later
    // surfaces get larger numbers.
    fun registerBrowseSurface(view: NavCarMirrorSurface) {
        if (browseSurfaceGenerations.containsKey(view)) return
        if (++browseSurfaceGeneration == 0L) browseSurfaceGeneration = 1L
        browseSurfaceGenerations[view] = browseSurfaceGeneration
    }

    private fun browseIngressGeneration(view: NavCarMirrorSurface): Long = browseSurfaceGenerations[view] ?: 0L

    // Phone navigation surfaces get their own generation sequence, skipping 0 on wrap; a later
    // registration gets a larger number, which the fence and the glyph latch use to refuse older
    // surfaces.
    fun registerPhoneNavigationSurface(view: NavCarMirrorSurface) {
        if (phoneNavigationSurfaceGenerations.containsKey(view)) return
        if (++phoneNavigationSurfaceGeneration == 0L) phoneNavigationSurfaceGeneration = 1L
        phoneNavigationSurfaceGenerations[view] = phoneNavigationSurfaceGeneration
    }

    private fun phoneNavigationIngressGeneration(view: NavCarMirrorSurface): Long {
        return phoneNavigationSurfaceGenerations[view] ?: 0L
    }

    // Admits the view as the phone navigation source. Adopting a new surface starts a fresh
    // ownership/authority epoch and keeps only a glyph latched by that same surface generation.
    private fun admitPhoneNavigationSource(view: NavCarMirrorSurface, context: String): NavPhoneSurfaceAdoptionDecision? {
        // An unregistered view presents generation 0 to the fence.
        val generation = phoneNavigationIngressGeneration(view)
        val decision = phoneNavigationSurfaceFence.admit(generation)
        if (decision == NavPhoneSurfaceAdoptionDecision.REJECT) {
            log("$context refused stalePhoneSurface registered=$generation adopted=${phoneNavigationSurfaceFence.adoptedGeneration}")
            return null
        }
        if (decision == NavPhoneSurfaceAdoptionDecision.ADOPT) {
            val pending = pendingPhoneTakeoverGlyph
            // Saved before the epoch change below because beginPhoneNavigationAuthorityEpoch
            // clears pendingPhoneTakeoverGlyph; the glyph survives only if this same view latched
            // it at this same generation.
            val nextPendingGlyph = if (pending == null || pending.source.get() !== view ||
                pending.surfaceGeneration != generation) null else pending
            beginMirrorOwnershipChange()
            beginPhoneNavigationAuthorityEpoch()
            pendingPhoneTakeoverGlyph = nextPendingGlyph
            phoneTakeoverSourceRef = WeakReference(view)
            lastPhoneTakeoverSourceGeneration = 0L
            phoneKeyframeGenerationTranslation = null
            phoneOverviewReturnGenerationTranslation = null
            pendingTakeoverCameraGeneration = null
            pendingTakeoverMotionEpoch = null
            phoneGuidancePoseSnapshot = null
        } else {
            // When the fence admits without adopting, the view must already be the takeover
            // source; any other surface is refused.
            if (phoneTakeoverSourceRef?.get() !== view) {
                log("$context refused identityMismatch")
                return null
            }
        }
        // Exactly one surface carries hubPrimary; bumping primaryLossEpoch cancels any pending
        // primary-loss debounce.
        primary?.hubPrimary = false
        view.hubPrimary = true
        primaryLossEpoch += 1
        primaryRef = WeakReference(view)
        return decision
    }

    private fun sourceIsCurrent(view: NavCarMirrorSurface): Boolean =
        navPhoneSourceIsCurrent(view, primary, phoneTakeoverSourceRef?.get())

    // Latches a single-marker overview vehicle wave as the takeover glyph while the mirror is not yet
    // driving phone navigation. Returns true when a non-browse wave has been consumed by the latch.
    private fun latchPhoneTakeoverGlyphIfNeeded(view: NavCarMirrorSurface, args: Any?): Boolean {
        // Once the mirror drives phone navigation and no promotion is pending, marker waves are
        // not latched.
        if (navMirrorActive && !mirrorPromotionInFlight) return false
        val map = args as? Map<*, *> ?: return false
        val markers = map["markers"] as? List<*> ?: return false
        if (markers.size != 1) return false
        val glyph = navReadyOverviewVehicleMarker(map) ?: return false
        val generation = phoneNavigationIngressGeneration(view)
        // Accepted only from the newest registered phone navigation surface whose generation is
        // not below the adopted one; a wave from generation 2 after generation 3 registered is
        // refused, and an equal or newer wave replaces an older latch.
        if (generation > 0L && generation == phoneNavigationSurfaceGeneration &&
            generation >= phoneNavigationSurfaceFence.adoptedGeneration
        ) {
            val pending = pendingPhoneTakeoverGlyph
            if (pending == null || pending.surfaceGeneration <= generation) {
                pendingPhoneTakeoverGlyph = PendingPhoneTakeoverGlyph(WeakReference(view), generation, glyph)
                log("takeoverGlyph latched registered=$generation")
            }
        } else {
            log("takeoverGlyph refused stalePhoneSurface registered=$generation adopted=${phoneNavigationSurfaceFence.adoptedGeneration}")
        }
        // Whether latched or refused, a single-glyph wave from a non-browse surface ends here and
        // is not forwarded; browse surfaces go on to their normal wave handling.
        return !view.isBrowseSurface
    }

    fun tap(
        view: NavCarMirrorSurface,
        method: String,
        args: Any?,
        rawResult: MethodChannel.Result,
    ): MethodChannel.Result {
        // Replication sinks and style calls bypass the hub and get the raw result.
        if (view.isReplicationSink || method == "styleReady" || method == "setAppearanceStyle") return rawResult
        try {
            if (versionedTakeoverGeneration(method, args) != null) {
                // A takeover is recorded only once the phone surface has accepted it.
                return object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a true phone result records the takeover; false, errors and
                        // notImplemented pass through without touching hub state.
                        if (result == true) {
                            barrier(method) { recordAndForward(view, method, args) }
                        }
                        // The phone result is passed on after recording, so hub state already
                        // reflects the takeover when the caller sees success.
                        rawResult.success(result)
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        rawResult.error(errorCode, errorMessage, errorDetails)
                    }

                    override fun notImplemented() = rawResult.notImplemented()
                }
            }
            if (isExactProfiledPhoneOverviewReturn(method, args)) {
                // The phone's result is answered with whether the car accepted the overview return.
                return object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // A non-true result skips the car and passes straight through; otherwise
                        // the raw result is answered later with the car's acceptance.
                        if (result != true) {
                            rawResult.success(result)
                            return
                        }
                        barrier(method) {
                            recordAndForward(view, method, args) { accepted -> rawResult.success(accepted) }
                        }
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        rawResult.error(errorCode, errorMessage, errorDetails)
                    }

                    override fun notImplemented() = rawResult.notImplemented()
                }
            }
            // Ordinary calls are recorded synchronously and the unwrapped raw result is returned
            // for the caller to answer.
            barrier(method) { recordAndForward(view, method, args) }
        } catch (throwable: RuntimeException) {
            // Catches failures outside barrier so the raw result is still returned to the channel.
            log("tap crash barrier method=$method ${throwable.javaClass.simpleName}")
        }
        return rawResult
    }

    // RuntimeExceptions from recording are logged with their message and swallowed; Errors
    // propagate.
    private inline fun barrier(method: String, work: () -> Unit) {
        try {
            work()
        } catch (throwable: RuntimeException) {
            log("recordAndForward crash barrier method=$method ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
    }

    @Volatile var onPresentStillThere: ((Map<*, *>, (String, String) -> Unit) -> Boolean)? = null

    @Volatile var onDismissStillThere: ((String?) -> Unit)? = null

    @Volatile var onPhoneReportMenu: ((Map<*, *>?) -> Unit)? = null

    // Completes with null when no report-menu surface is alive; otherwise the phone's answer goes
    // straight to completion.
    fun sendReportFromCarToPhone(args: Map<String, Any?>, completion: (Any?) -> Unit) {
        val phoneSurface = phoneReportMenuView?.get()
        if (phoneSurface == null) completion(null) else phoneSurface.invokeFromCar("reportFromCar", args, completion)
    }

    val phoneReportSurfaceAlive: Boolean get() = phoneReportMenuView?.get() != null

    // Presentation goes through onPresentStillThere; missing args, no presenter or a false return
    // answer the phone with refused immediately. The answer callback holds the view weakly and
    // does nothing once the view is gone.
    private fun handlePhoneStillThere(view: NavCarMirrorSurface, method: String, args: Any?) {
        if (method == "dismissStillThere") {
            onDismissStillThere?.invoke((args as? Map<*, *>)?.get("id") as? String)
            return
        }
        val map = args as? Map<*, *>
        val id = (map?.get("id") as? String) ?: ""
        val viewRef = WeakReference(view)
        val answerToPhone: (String, String) -> Unit = { answeredId, answer ->
            viewRef.get()?.invokeFromCar(
                "stillThereAnswered",
                mapOf("id" to answeredId, "answer" to answer, "presentation" to "android_auto_alert"),
                null,
            )
        }
        val presenter = onPresentStillThere
        if (map == null || presenter == null || !presenter(map, answerToPhone)) {
            NavCarMirrorLog.i("stillThere refused id=$id source=phone")
            answerToPhone(id, "refused")
        }
    }

    // Main routing for one phone call, in a fixed order: plan-surface and still-there filters,
    // service isolation, route admission and ledger writes, marker handling, takeover latching,
    // return-generation translation, browse route and camera forwarding, then primary-only
    // guidance, cache and forward steps. Each step may return early, and the finally block answers
    // any overview-return result callback not handed to a relay.
    fun recordAndForward(
        view: NavCarMirrorSurface,
        method: String,
        args: Any?,
        acceptedOverviewReturnResult: ((Boolean) -> Unit)? = null,
    ) {
        // Set once an overview-return relay owns the result callback; every other exit answers false.
        var returnResultDelegated = false
        try {
            // Plan surfaces contribute only routes; all their other calls are ignored.
            if (view.isPlanSurface && method != "setRoute") return
            // Under service guidance, presentStillThere falls into the isolated set below, while
            // dismissStillThere continues and ends without being forwarded.
            if (
                (method == "presentStillThere" || method == "dismissStillThere") &&
                !serviceGuidanceActive
            ) {
                handlePhoneStillThere(view, method, args)
                return
            }
            // The report-menu surface is remembered for sendReportFromCarToPhone whether or not
            // service guidance is active.
            if (method == "setCarReportMenu") {
                phoneReportMenuView = WeakReference(view)
                val mirroredArgs = args as? Map<*, *>
                NavCarMirrorLog.i(
                    "reportMenu source=phone available=${mirroredArgs?.get("available") == true}",
                )
                onPhoneReportMenu?.invoke(args as? Map<*, *>)
                return
            }
            if (serviceGuidanceActive) {
                if (method in SERVICE_ISOLATED_PHONE_METHODS) {
                    if (method == "clearCarPlayGuidance") phoneGuidanceClearSwallowedByService = true
                    return
                }
                // Under service guidance only browse surfaces may still send marker waves.
                if (method == "setMarkers" && !view.isBrowseSurface) return
            }
            // A plan route is cached and announced without source admission, ledger writes or
            // forwarding, and without the car-preview check.
            if (view.isPlanSurface && method == "setRoute") {
                notePhoneRouteReachingRouteCache(args)
                replayCache["setRoute"] = args
                routeRevision += 1
                announceRouteRevision(false)
                return
            }
            // Computed before any state changes so that browseWritesIdleCar reflects the state before
            // this call.
            val takeover = versionedTakeoverGeneration(method, args)
            // True while a browse surface writes to an idle car (no guidance, promotion or takeover).
            val browseWritesIdleCar = view.isBrowseSurface && !mirrorPromotionInFlight &&
                pendingTakeoverCameraGeneration == null && lastGuidance == null && takeover == null
            // Set when an idle browse route is withheld for a live car preview; it suppresses
            // caching and forwarding further down.
            var heldByCarPreview = false
            if (method == "setRoute") {
                // A refused source ends the call before routeRevision or any cache changes.
                if (admitPhoneNavigationSource(view, "setRoute") == null) return
                routeRevision += 1
                var coords = (args as? Map<*, *>)?.get("coordinates") as? DoubleArray
                // Only even-length arrays (lat/lng pairs) touch the ledger or browse fields; fewer
                // than four values, under two points, count as no route.
                if (coords != null && coords.size % 2 == 0) {
                    if (coords.size < 4) coords = null
                    if (view.isBrowseSurface && browseWritesIdleCar && carOriginPlanPreviewLive) {
                        heldByCarPreview = true
                    } else if (view.isBrowseSurface && browseWritesIdleCar) {
                        browseRouteWriterRef = WeakReference(view)
                        browseRouteLast = if (coords == null) null else args
                        browseOverviewLast = null
                        browseStartLast = null
                        browseDestLast = null
                        overviewLedger.replacePrimary(coords, NavCarOverviewAuthority.BROWSE)
                        val liveMirror = mirror
                        if (liveMirror != null && !navMirrorActive) {
                            liveMirror.applyMirrored("clearOverviewRoutes", null)
                            liveMirror.applyMirrored("clearRouteStart", null)
                            liveMirror.applyMirrored("clearDestination", null)
                        }
                    } else {
                        // Phone-navigation routes take over the ledger; an empty one also wipes
                        // the browse preview so neither authority keeps old geometry.
                        if (coords == null) {
                            browseRouteLast = null
                            browseOverviewLast = null
                            browseStartLast = null
                            browseDestLast = null
                            overviewLedger.replacePrimary(null, NavCarOverviewAuthority.BROWSE)
                        }
                        overviewLedger.replacePrimary(coords, NavCarOverviewAuthority.PHONE_NAVIGATION)
                    }
                }
            }
            // Guidance arriving before promotion tries to promote; scheduleNavMirrorPromotion does
            // nothing until a takeover generation is pending.
            if (method == "setCarPlayGuidance" && !navMirrorActive && carFrameConnected) {
                scheduleNavMirrorPromotion()
            }
            if (method == "setMarkers" && view.isBrowseSurface) {
                val ingressGeneration = browseIngressGeneration(view)
                // Stale browse fence: with surfaces registered as 2 and 3, once 3 has written,
                // waves from 2 are dropped; unregistered surfaces, which read 0, are always
                // dropped.
                if (ingressGeneration <= 0L || ingressGeneration < currentBrowseSurfaceGeneration) return
                currentBrowseSurfaceGeneration = ingressGeneration
            }
            if (method == "setMarkers") {
                ((args as? Map<*, *>)?.get("icons") as? Map<*, *>)?.forEach { (k, v) -> if (k is String) browseIconsUnion[k] = v }
            }
            // A consumed glyph latch ends the call for non-browse surfaces.
            if (method == "setMarkers" && latchPhoneTakeoverGlyphIfNeeded(view, args)) return
            if (method == "setMarkers" && view.isBrowseSurface) {
                // Browse marker waves are handled entirely by browseSurfaceSetMarkers and never
                // reach the replay cache or forwarding tail.
                browseSurfaceSetMarkers(view, args)
                return
            }
            if (takeover != null) {
                // Takeovers need admission and a view that is both primary and takeover source.
                if (admitPhoneNavigationSource(view, "guidanceTakeover") == null) return
                if (!sourceIsCurrent(view)) {
                    log("takeover refused staleSource")
                    return
                }
                // Only a strictly newer phone generation mints a hub generation: phone 7 after 5,
                // with takeoverEdgeGeneration at 11, latches hub 12, maps 7 to 12 and resets
                // return-translation and pose-gap recovery state.
                if (takeover > lastPhoneTakeoverSourceGeneration) {
                    mirror?.resetGuidanceSpeedReadout()
                    if (view.isBrowseSurface) overviewLedger.promoteBrowseToPhoneNavigation()
                    lastPhoneTakeoverSourceGeneration = takeover
                    pendingTakeoverCameraGeneration = ++takeoverEdgeGeneration
                    pendingTakeoverMotionEpoch = null
                    phoneKeyframeGenerationTranslation = takeover to takeoverEdgeGeneration
                    phoneOverviewReturnGenerationTranslation = null
                    phoneGuidanceRetiredForPoseGap = false
                    phonePoseGapRecoveryGeneration = null
                    log("takeover latched source=$takeover hub=$takeoverEdgeGeneration")
                }
                // For the latched generation, just minted or repeated, a browse-role mirror with a
                // connected frame is promoted; otherwise, with no promotion in flight and a mirror
                // attached, the takeover is armed live.
                if (takeover == lastPhoneTakeoverSourceGeneration) {
                    val liveMirror = mirror
                    val pendingGeneration = pendingTakeoverCameraGeneration
                    if (!navMirrorActive && carFrameConnected) {
                        scheduleNavMirrorPromotion()
                    } else if (!mirrorPromotionInFlight && pendingGeneration != null && liveMirror != null) {
                        armLivePhoneTakeover(liveMirror, pendingGeneration)
                    }
                }
            }
            // A return generation is translated only when its camera generation equals the
            // takeover generation latched from the phone. REJECT drops the whole call, including
            // caching and forwarding.
            if (method == "clearKeyframes" && sourceIsCurrent(view)) {
                // Missing generations read as 0, which fails the positivity checks, so such calls
                // are left untranslated.
                val mirroredArgs = args as? Map<*, *>
                val cameraGeneration = (mirroredArgs?.get("cameraGeneration") as? Number)?.toLong() ?: 0L
                val returnGeneration = (mirroredArgs?.get("returnGeneration") as? Number)?.toLong() ?: 0L
                val keyframeTranslation = phoneKeyframeGenerationTranslation
                if (cameraGeneration > 0L && returnGeneration > cameraGeneration &&
                    keyframeTranslation != null && cameraGeneration == keyframeTranslation.first
                ) {
                    val existing = phoneOverviewReturnGenerationTranslation
                    when (navPhoneOverviewReturnTranslationAdmission(
                        true,
                        cameraGeneration,
                        returnGeneration,
                        keyframeTranslation.first,
                        existing?.sourceGuidance,
                        existing?.sourceReturn,
                    )) {
                        // MINT pairs the hub guidance generation with a newly minted return
                        // generation: phone (7, 9), with keyframe translation 7→12 and the counter
                        // at 12, becomes (12, 13).
                        NavPhoneOverviewReturnTranslationAdmission.MINT -> {
                            phoneOverviewReturnGenerationTranslation = ReturnTranslation(
                                cameraGeneration,
                                returnGeneration,
                                keyframeTranslation.second,
                                mintTakeoverGeneration(),
                            )
                        }
                        NavPhoneOverviewReturnTranslationAdmission.REUSE -> Unit
                        NavPhoneOverviewReturnTranslationAdmission.REJECT -> return
                    }
                }
            }
            // Browse preview verbs update the browse replay fields only while writing to an idle
            // car, and the ledger authority follows the same test; they go to the car directly
            // only in browse role, when not held by a live preview, and when not carrying a
            // takeover.
            if (view.isBrowseSurface && method in BROWSE_ROUTE_PREVIEW_FAMILY) {
                if (browseWritesIdleCar) {
                    browseRouteWriterRef = WeakReference(view)
                    when (method) {
                        "setOverviewRoutes" -> browseOverviewLast = args
                        "clearOverviewRoutes" -> browseOverviewLast = null
                        "setRouteStart" -> browseStartLast = args
                        "clearRouteStart" -> browseStartLast = null
                        "setDestination" -> browseDestLast = args
                        "clearDestination" -> browseDestLast = null
                    }
                }
                recordLedgerFamily(
                    method,
                    args,
                    if (browseWritesIdleCar) NavCarOverviewAuthority.BROWSE else NavCarOverviewAuthority.PHONE_NAVIGATION,
                )
                val heldByPreview = carOriginPlanPreviewLive && browseWritesIdleCar &&
                    method in CAR_PREVIEW_HELD_BROWSE_ROUTE_FAMILY
                val routeMirror = mirror
                if (!heldByPreview && !navMirrorActive && routeMirror != null &&
                    versionedTakeoverGeneration(method, args) == null
                ) {
                    routeMirror.applyMirrored(method, args)
                }
            }
            // Station calls stop here, after browse preview handling and before the camera and
            // primary-only steps.
            if (method == "setCarPlayStations") return
            val cameraMirror = mirror
            // Browse camera calls reach the car only in browse role and when the driver does not
            // own the camera; fitBounds becomes a fit over the ledger points rather than a raw
            // camera move.
            if ((method == "moveCamera" || method == "fitBounds") && view.isBrowseSurface &&
                !navMirrorActive && cameraMirror != null && !cameraMirror.userOwnsCamera
            ) {
                if (method == "fitBounds") {
                    if (!previewFitActive) forwardPhoneFitToCarOverview("phoneBrowseFit")
                } else {
                    log("phone browse camera FORWARDED method=moveCamera")
                    cameraMirror.applyMirrored(method, args)
                }
            }
            // A primary phone fit carrying return labels is forwarded translated; an unlabelled
            // one becomes a ledger fit unless a preview fit is active.
            if (method == "fitBounds" && view === primary && !view.isBrowseSurface && mirror != null) {
                if (hasPhoneOverviewReturnLabels(args)) {
                    mirror?.applyMirrored(method, translatedMirrorForwardArgs(method, args))
                } else if (!previewFitActive) {
                    forwardPhoneFitToCarOverview("phoneNavFit")
                }
            }
            // Everything below applies only to the primary surface.
            if (view !== primary) {
                if (method == "clearCarPlayGuidance") {
                    log("phone guidance clear DROPPED reason=notPrimary senderBrowse=${if (view.isBrowseSurface) 1 else 0}")
                }
                return
            }
            // Guidance is latched and broadcast, phone listener first, but is neither cached nor
            // forwarded to the mirror.
            if (method == "setCarPlayGuidance") {
                val guidance = (args as? Map<*, *>)?.entries?.associate { (key, value) -> key.toString() to value }
                lastGuidance = guidance
                onPhoneGuidance?.invoke(guidance)
                onGuidance?.invoke(lastGuidance)
                return
            }
            // Ends the phone trip: ownership and authority move on, guidance and pending takeover
            // state are cleared, and the browse replay route and cached phone route are dropped;
            // the mirror role is not changed here.
            if (method == "clearCarPlayGuidance") {
                log("phone guidance clear ACCEPTED from primary")
                beginMirrorOwnershipChange()
                beginPhoneNavigationAuthorityEpoch()
                lastGuidance = null
                phoneGuidancePoseSnapshot = null
                onPhoneGuidance?.invoke(null)
                pendingTakeoverCameraGeneration = null
                pendingTakeoverMotionEpoch = null
                phoneOverviewReturnGenerationTranslation = null
                clearCarBrowseRouteReplay()
                invalidatePhoneRouteReplayCache("tripTerminal")
                onGuidance?.invoke(null)
                return
            }
            if (method == "clearKeyframes") {
                val overviewProfile = (args as? Map<*, *>)?.get("transitionProfile") == "guidanceToOverview"
                // Terminal only for a non-overview clear from the current source with no guidance
                // hold and with evidence of phone guidance: latched guidance or, outside service
                // guidance, a promotion or takeover pending.
                val terminalClear = !overviewProfile && navPhoneTerminalClearIsAdmitted(
                    sourceIsCurrent(view),
                    guidanceHoldActive(),
                    lastGuidance != null || !serviceGuidanceActive &&
                        (mirrorPromotionInFlight || pendingTakeoverCameraGeneration != null),
                )
                val promotionPending = mirrorPromotionInFlight || pendingTakeoverCameraGeneration != null
                if (terminalClear) {
                    if (promotionPending) {
                        log("promotion CANCELLED reason=phoneTerminalClear source=phone gen=${pendingTakeoverCameraGeneration ?: "nil"}")
                    }
                    beginMirrorOwnershipChange()
                    beginPhoneNavigationAuthorityEpoch()
                    lastGuidance = null
                    phoneGuidancePoseSnapshot = null
                    onPhoneGuidance?.invoke(null)
                    pendingTakeoverCameraGeneration = null
                    pendingTakeoverMotionEpoch = null
                    phoneOverviewReturnGenerationTranslation = null
                    // onGuidance is posted here, whereas the clearCarPlayGuidance path invokes it
                    // directly.
                    main.post { onGuidance?.invoke(null) }
                } else if (overviewProfile && promotionPending) {
                    log("promotion KEPT reason=incidentalClear source=phone gen=${pendingTakeoverCameraGeneration ?: "nil"}")
                    // An overview return during a pending promotion keeps the promotion and is
                    // relayed at once, skipping caching and buffering.
                    returnResultDelegated = beginPhoneOverviewReturnRelay(
                        view,
                        args,
                        acceptedOverviewReturnResult ?: { _: Boolean -> },
                    )
                    return
                }
            }
            // For exact overview returns the relay owns forwarding and the result, so the generic
            // forward below is skipped.
            val overviewReturnRelayed = if (method == "clearKeyframes") {
                beginPhoneOverviewReturnRelay(view, args, acceptedOverviewReturnResult ?: { _: Boolean -> })
            } else false
            returnResultDelegated = overviewReturnRelayed
            val held = heldByCarPreview || (carOriginPlanPreviewLive && view.isBrowseSurface &&
                browseWritesIdleCar && method in CAR_PREVIEW_HELD_BROWSE_ROUTE_FAMILY)
            if (held) {
                log("browse clear HELD reason=carPreviewLive method=$method")
            } else {
                // A new route drops the cached junction fan, so it is not replayed over a
                // different route.
                if (method == "setRoute") {
                    notePhoneRouteReachingRouteCache(args)
                    replayCache.remove("setJunctionFan")
                }
                // Set verbs store their args and clear verbs remove their set verb's entry.
                if (method in REPLAY_ORDER) replayCache[method] = args
                CLEARS[method]?.let { replayCache.remove(it) }
            }
            // Only alternatives whose coordinates are DoubleArrays reach the ledger; a missing
            // list leaves it untouched.
            if (method == "setGuidanceAlternatives") {
                val routes = (args as? Map<*, *>)?.get("alternatives") as? List<*>
                if (routes != null) {
                    overviewLedger.setAlternatives(
                        routes.mapNotNull {
                            ((it as? Map<*, *>)?.get("coordinates") as? DoubleArray)
                        },
                        NavCarOverviewAuthority.PHONE_NAVIGATION,
                    )
                }
            }
            if (method == "clearGuidanceAlternatives") {
                overviewLedger.setAlternatives(emptyList(), NavCarOverviewAuthority.PHONE_NAVIGATION)
            }
            // Phone-navigation start and destination feed the ledger here; browse surfaces already
            // did so through recordLedgerFamily.
            if (!view.isBrowseSurface) {
                when (method) {
                    "clearRouteStart" -> overviewLedger.setStart(null, NavCarOverviewAuthority.PHONE_NAVIGATION)
                    "setDestination" -> overviewLedger.setDestination(
                        payloadCoordinate(args),
                        NavCarOverviewAuthority.PHONE_NAVIGATION,
                    )
                    "clearDestination" -> overviewLedger.setDestination(
                        null,
                        NavCarOverviewAuthority.PHONE_NAVIGATION,
                    )
                    "setRouteStart" -> overviewLedger.setStart(
                        payloadCoordinate(args),
                        NavCarOverviewAuthority.PHONE_NAVIGATION,
                    )
                }
            }
            // Announced with the car-preview check.
            if (method == "setRoute") announceRouteRevision(true)
            if (method !in FORWARDED) return
            // Held and relayed calls were recorded above but are not forwarded.
            if (held) return
            if (overviewReturnRelayed) return
            if (method == "keyframe") {
                // Keyframes refresh the pose clock and fix, keep a snapshot only when their
                // generation is positive, and may restart a promotion retired by a pose gap.
                lastGuidanceKeyframeWallMs = nowMs()
                noteGuidanceKeyframeFix(args)
                (args as? Map<*, *>)?.let { map ->
                    val generation = (map["cameraGeneration"] as? Number)?.toLong() ?: 0L
                    if (generation > 0L) {
                        phoneGuidancePoseSnapshot = generation to map.entries.associate { (key, value) -> key.toString() to value }
                    }
                }
                recoverPhoneGuidanceAfterPoseGapIfNeeded(view, args)
            }
            // During a promotion only buffered live verbs survive; other forwarded verbs are not
            // sent, since the replay carries whatever is cached.
            if (mirrorPromotionInFlight) {
                // Live verbs arriving mid-promotion are delivered after the promotion transaction.
                if (method in PROMOTION_BUFFERED_LIVE_METHODS) {
                    mirrorPromotionForwardBuffer += (method to translatedMirrorForwardArgs(method, args))
                    // Args are translated when queued. With 240 queued, a new entry makes 241,
                    // overflow is 1 and the oldest is removed.
                    val overflow = mirrorPromotionForwardBuffer.size - MIRROR_PROMOTION_FORWARD_BUFFER_LIMIT
                    if (overflow > 0) {
                        repeat(overflow) { mirrorPromotionForwardBuffer.removeAt(0) }
                    }
                }
                return
            }
            val forwardMirror = mirror ?: return
            if (method == "setMarkers") {
                // Marker waves are skipped while the driver owns the camera; other verbs go out
                // with phone generations rewritten.
                if (forwardMirror.userOwnsCamera) return
                forwardMirror.applyMirrored(method, withMissingIcons(markersSanitizedForGuidance(args), view))
            } else {
                forwardMirror.applyMirrored(method, translatedMirrorForwardArgs(method, args))
            }
            // Anchor reassertion is posted and skipped if the mirror was replaced in the meantime.
            if (method == "resumeFollow" || method == "setRoute" || method == "clearKeyframes") {
                main.post {
                    if (mirror === forwardMirror) forwardMirror.reassertAnchor()
                }
            }
        } finally {
            // Every exit that did not delegate, early returns and thrown exceptions alike, answers
            // the overview-return callback with false.
            if (acceptedOverviewReturnResult != null && !returnResultDelegated) {
                acceptedOverviewReturnResult(false)
            }
        }
    }

    // A phone browse wave: cache complete snapshots for replay and mirror it while the car browses.
    private fun browseSurfaceSetMarkers(view: NavCarMirrorSurface, args: Any?) {
        // The surface becomes browse primary even when its wave is partial.
        browsePrimaryRef = WeakReference(view)
        val carWasNewer = carCanonicalBrowseNewer
        // A phone wave after a car-canonical state makes the phone canonical again.
        if (carWasNewer) { forgetCarCanonical(); log("browse canonical=phone (a newer phone wave)") }
        val previousMarkers = browseMarkersLast
        val wave = (args as? Map<*, *>)?.entries?.associate { (key, value) -> key.toString() to value } ?: emptyMap()
        val snapshotComplete = browsePayloadIsCompleteSnapshot(args)
        val snapshotGeneration = (wave["snapshotGeneration"] as? Number)?.toLong()
        // Icons are removed before merging and caching, and are added back only to the copy sent
        // to the car.
        val forwardedWave = LinkedHashMap(wave).apply { remove("icons") }
        val effectiveWave = navMergeBrowseMarkerPayload(previousMarkers, forwardedWave)
        // Complete snapshots older than the last cached one never replace the cache.
        if (snapshotComplete &&
            (snapshotGeneration == null || snapshotGeneration >= (lastPromotedSnapshotGeneration ?: 0L))
        ) {
            // With the last cached generation at 10, a complete wave numbered 9 is not cached
            // while 10 or 11 is; an unnumbered complete wave is always cached and resets the floor
            // to 0.
            browseMarkersLast = effectiveWave
            lastPromotedSnapshotGeneration = snapshotGeneration
        } else if (!snapshotComplete) {
            log("browse partial wave cache-skipped n=${(effectiveWave["markers"] as? List<*>)?.size ?: -1}")
        }
        val waveIcons = wave["icons"] as? Map<*, *>
        val hasIcons = waveIcons != null && waveIcons.isNotEmpty()
        // Forwarding is skipped when the merged wave presents the same as the previous one,
        // carries no icons and the car was not canonical.
        val samePresentation = !carWasNewer && !hasIcons && previousMarkers != null &&
            navBrowseMarkerPayloadsHaveSamePresentation(previousMarkers, effectiveWave)
        val liveMirror = mirror
        if (!navMirrorActive && liveMirror != null && !samePresentation) {
            if (liveMirror.userOwnsCamera) {
                log("browse wave presentation-skipped (driver owns camera)")
            } else {
                val mirroredWave = LinkedHashMap(effectiveWave)
                wave["icons"]?.let { mirroredWave["icons"] = it }
                liveMirror.applyMirrored(
                    "setMarkers",
                    markersSanitizedForGuidance(withMissingIcons(mirroredWave, view)),
                )
            }
        }
        // A browse wave that arrives while the mirror is still in nav role with no guidance, no
        // service lane and no pending takeover schedules a flip back to browse.
        if (navMirrorActive && lastGuidance == null && !serviceGuidanceActive && pendingTakeoverCameraGeneration == null && carFrameConnected) main.post {
            // Re-validate: guidance may have resumed before this post ran.
            if (navMirrorActive && lastGuidance == null && !serviceGuidanceActive && pendingTakeoverCameraGeneration == null) flipMirrorToBrowse()
        }
    }

    private fun recordLedgerFamily(
        method: String,
        args: Any?,
        authority: NavCarOverviewAuthority,
    ) {
        // Only setOverviewRoutes entries that are DoubleArrays become alternatives; a non-list
        // payload leaves the ledger alone.
        when (method) {
            "setRouteStart" -> overviewLedger.setStart(payloadCoordinate(args), authority)
            "clearRouteStart" -> overviewLedger.setStart(null, authority)
            "setDestination" -> overviewLedger.setDestination(payloadCoordinate(args), authority)
            "clearDestination" -> overviewLedger.setDestination(null, authority)
            "setOverviewRoutes" -> {
                val routes = (args as? Map<*, *>)?.get("routes") as? List<*>
                if (routes != null) {
                    overviewLedger.setAlternatives(routes.mapNotNull { it as? DoubleArray }, authority)
                }
            }
            "clearOverviewRoutes" -> overviewLedger.setAlternatives(emptyList(), authority)
        }
    }

    fun mintTakeoverGeneration(): Long {
        // Skips 0 on wrap so 0 never names a hub generation.
        if (++takeoverEdgeGeneration == 0L) takeoverEdgeGeneration = 1L
        return takeoverEdgeGeneration
    }

    fun mintServiceMotionEpoch(): Int {
        // Returns an epoch above the mirror's admission floor, the phone translation base and
        // every earlier result: floor 40, phone base 35 and counter 12 give 41, and the next call
        // gives 42.
        val base = maxOf(mirror?.greatestMotionEpochForServiceAdmission ?: 0, phoneMotionEpochTranslation?.hubBase ?: 0)
        serviceMotionEpochCounter = maxOf(serviceMotionEpochCounter, base) + 1
        return serviceMotionEpochCounter
    }

    // Rewrites phone camera/return generations and motion epochs into the hub's own namespace.
    private fun translatedMirrorForwardArgs(method: String, args: Any?): Any? {
        val map = args as? Map<*, *> ?: return args
        when (method) {
            "keyframe", "resumeFollow" -> {
                // keyframe and resumeFollow are rewritten only when their positive generation
                // equals the latched phone generation; anything else passes through unchanged.
                val sourceGeneration = (map["cameraGeneration"] as? Number)?.toLong() ?: return args
                val translation = phoneKeyframeGenerationTranslation ?: return args
                if (sourceGeneration <= 0L || sourceGeneration != translation.first) return args
                // Working on a copy leaves the caller's map and any cached copy unmodified.
                val translated = LinkedHashMap<Any?, Any?>(map)
                translated["cameraGeneration"] = translation.second
                if (method == "keyframe") {
                    val sourceEpoch = (map["motionEpoch"] as? Number)?.toInt() ?: 0
                    val motion = phoneMotionEpochTranslation
                    // The epoch base is fixed by the first keyframe of a hub generation: first
                    // phone epoch 3 with mirror floor 10 gives base 10, so epoch 3 maps to 10 and
                    // a later epoch 5 to 12.
                    if (motion == null || motion.hubGeneration != translation.second) {
                        val mirrorFloor = mirror?.greatestMotionEpochForServiceAdmission ?: 0
                        val hubBase = navPhoneMotionEpochHubBase(sourceEpoch, mirrorFloor)
                        phoneMotionEpochTranslation = MotionEpochTranslation(translation.second, sourceEpoch, hubBase)
                        log("phone motionEpoch xlate gen=${translation.second} source=$sourceEpoch hub=$hubBase mirrorFloor=$mirrorFloor")
                    }
                    phoneMotionEpochTranslation?.let {
                        translated["motionEpoch"] = navTranslatedPhoneMotionEpoch(
                            sourceEpoch,
                            it.sourceBase,
                            it.hubBase,
                        )
                    }
                }
                return translated
            }
            "clearKeyframes", "fitBounds" -> {
                // clearKeyframes and fitBounds are rewritten only when both generations exactly
                // match the recorded return translation.
                val sourceGeneration = (map["cameraGeneration"] as? Number)?.toLong() ?: return args
                val sourceReturn = (map["returnGeneration"] as? Number)?.toLong() ?: return args
                val translation = phoneOverviewReturnGenerationTranslation ?: return args
                if (sourceGeneration <= 0L || sourceReturn <= 0L ||
                    sourceGeneration != translation.sourceGuidance || sourceReturn != translation.sourceReturn) return args
                return LinkedHashMap<Any?, Any?>(map).also {
                    it["cameraGeneration"] = translation.hubGuidance
                    it["returnGeneration"] = translation.hubReturn
                }
            }
        }
        return args
    }

    private fun hasPhoneOverviewReturnLabels(args: Any?): Boolean {
        // Any camera or return generation key, even a non-numeric one, counts as a label.
        val map = args as? Map<*, *> ?: return false
        return map["cameraGeneration"] != null || map["returnGeneration"] != null
    }

    private fun beginMirrorRoleTransition() {
        // Invalidates posted promotions and live arms by bumping their operation counters, and
        // discards any buffered live verbs.
        liveTakeoverArmOperation += 1
        mirrorPromotionOperation += 1
        mirrorPromotionInFlight = false
        mirrorPromotionForwardBuffer.clear()
    }

    private fun beginMirrorOwnershipChange() {
        // Also ages out live arms captured under the previous owner.
        beginMirrorRoleTransition()
        mirrorOwnershipGeneration += 1
    }

    private fun beginPhoneNavigationAuthorityEpoch() {
        // Drops the latched glyph and pose-gap recovery state; the epoch skips 0 on wrap.
        pendingPhoneTakeoverGlyph = null
        phoneGuidanceRetiredForPoseGap = false
        phonePoseGapRecoveryGeneration = null
        if (++phoneNavigationAuthorityEpoch == 0L) phoneNavigationAuthorityEpoch = 1L
    }

    private fun scheduleNavMirrorPromotion() {
        // Needs a pending takeover generation and no promotion in flight; operation, source, epoch
        // and generation are captured now and checked when the posted run starts.
        if (mirrorPromotionInFlight) return
        val cameraGeneration = pendingTakeoverCameraGeneration ?: return
        beginMirrorOwnershipChange()
        val operation = mirrorPromotionOperation
        val source = phoneTakeoverSourceRef?.get()
        val epoch = phoneNavigationAuthorityEpoch
        mirrorPromotionInFlight = true
        main.post { performScheduledNavMirrorPromotion(1, operation, source, epoch, cameraGeneration) }
    }

    private fun performScheduledNavMirrorPromotion(
        attempt: Int,
        operation: Long,
        source: NavCarMirrorSurface?,
        epoch: Long,
        cameraGeneration: Long,
    ) {
        // Any change of operation, authority epoch, takeover source or pending generation since
        // scheduling cancels this run.
        if (!mirrorPromotionInFlight || mirrorPromotionOperation != operation || phoneNavigationAuthorityEpoch != epoch) return
        if (phoneTakeoverSourceRef?.get() !== source) return
        if (pendingTakeoverCameraGeneration != cameraGeneration) return
        // Cleared before the transaction, whose role transition also empties the live buffer, so
        // the queued verbs are copied out first.
        mirrorPromotionInFlight = false
        val buffered = ArrayList(mirrorPromotionForwardBuffer)
        mirrorPromotionForwardBuffer.clear()
        // If another path already promoted, the queued verbs are just delivered.
        if (navMirrorActive) {
            mirror?.let { drainPromotionForwardBuffer(buffered, it) }
            return
        }
        when (runNavMirrorPromotionTransaction(buffered, "phonePromotion")) {
            PromotionOutcome.PROMOTED -> Unit
            // Without a mirror, a connected frame or a pending generation, queued verbs go to
            // whatever mirror is attached.
            PromotionOutcome.UNAVAILABLE -> mirror?.let { drainPromotionForwardBuffer(buffered, it) }
            PromotionOutcome.TAKEOVER_REJECTED -> {
                // A rejected arm is retried once more after the delay, with the buffer restored
                // and the same operation number, provided nothing has moved in between.
                if (attempt < MIRROR_PROMOTION_TAKEOVER_MAXIMUM_ATTEMPTS && phoneNavigationAuthorityEpoch == epoch &&
                    phoneTakeoverSourceRef?.get() === source && pendingTakeoverCameraGeneration == cameraGeneration &&
                    !navMirrorActive
                ) {
                    mirrorPromotionForwardBuffer.addAll(buffered)
                    mirrorPromotionInFlight = true
                    val retryOperation = mirrorPromotionOperation
                    log("promotion retry gen=$cameraGeneration attempt=${attempt + 1}")
                    main.postDelayed(MIRROR_PROMOTION_TAKEOVER_RETRY_DELAY_MS) {
                        performScheduledNavMirrorPromotion(attempt + 1, retryOperation, source, epoch, cameraGeneration)
                    }
                    return
                }
                log("promotion abandoned gen=$cameraGeneration attempts=$attempt")
                // When the abandoned promotion came from pose-gap recovery, recovery is re-armed
                // so a later keyframe can try again.
                if (phonePoseGapRecoveryGeneration == cameraGeneration && !serviceGuidanceActive) {
                    phonePoseGapRecoveryGeneration = null
                    phoneGuidanceRetiredForPoseGap = true
                    log("poseGap recovery phone REARMED gen=$cameraGeneration")
                }
            }
        }
    }

    // Switches the mirror to the phone navigation role in one synchronous apply: replay the cached
    // state, arm the takeover, and roll back to browse if the mirror rejects it.
    private fun runNavMirrorPromotionTransaction(
        buffered: List<Pair<String, Any?>>,
        reason: String,
    ): PromotionOutcome {
        val cameraGeneration = pendingTakeoverCameraGeneration ?: return PromotionOutcome.UNAVAILABLE
        val liveMirror = mirror ?: return PromotionOutcome.UNAVAILABLE
        if (!carFrameConnected) return PromotionOutcome.UNAVAILABLE
        // Also clears the in-flight flag and empties the live buffer; callers pass their queued
        // verbs in as buffered.
        beginMirrorRoleTransition()
        // Read before the apply so the glyph is taken for the current takeover source.
        val glyph = currentTakeoverOverviewVehicleGlyph()
        liveMirror.beginSynchronousApply()
        liveMirror.onMirrorRoleChanged(NavCarMirrorRole.PHONE_NAV)
        liveMirror.applyMirrored("setSurfaceMode", mapOf("role" to "nav"))
        liveMirror.applyMirrored("setNavCartography", mapOf("enabled" to true))
        // Replays cached verbs in order, skipping service-excluded ones and entries cached as
        // null; a cached setMarkers is sanitized and completed with icons.
        for (replayMethod in REPLAY_ORDER) {
            if (serviceGuidanceActive && replayMethod in SERVICE_ACTIVATION_SKIPPED_REPLAY_METHODS ||
                !replayCache.containsKey(replayMethod)) continue
            val cached = replayCache[replayMethod] ?: continue
            val payload = if (replayMethod == "setMarkers") {
                withMissingIcons(markersSanitizedForGuidance(cached), null)
            } else cached
            liveMirror.applyMirrored(replayMethod, payload)
        }
        liveMirror.reassertAnchor()
        // On rejection the synchronous apply is closed, the mirror is switched back to browse and
        // navMirrorActive stays false; the buffered verbs are left to the caller.
        if (!liveMirror.armTakeoverSynchronously(cameraGeneration, pendingTakeoverMotionEpoch, glyph)) {
            liveMirror.endSynchronousApply()
            liveMirror.applyMirrored("setSurfaceMode", mapOf("role" to "browse"))
            liveMirror.applyMirrored("setNavCartography", mapOf("enabled" to false))
            liveMirror.onMirrorRoleChanged(NavCarMirrorRole.BROWSE)
            log("promotion takeoverRejected inPlace gen=$cameraGeneration reason=$reason")
            return PromotionOutcome.TAKEOVER_REJECTED
        }
        // The glyph is consumed only if it belongs to the current takeover source.
        if (pendingPhoneTakeoverGlyph?.source?.get() === phoneTakeoverSourceRef?.get()) {
            pendingPhoneTakeoverGlyph = null
        }
        liveMirror.endSynchronousApply()
        navMirrorActive = true
        // The pose gap is measured from the promotion, and standstill logging starts over.
        lastGuidanceKeyframeWallMs = nowMs()
        phoneLedStandstillWitnessed = false
        phoneLedStandstillIgnoredReason = null
        armPoseGapBackstop()
        // Queued live verbs go first; the stored pose snapshot is applied only if none of them was
        // a keyframe.
        drainPromotionForwardBuffer(buffered, liveMirror)
        applyPhoneGuidancePoseSnapshotIfStarved(buffered, liveMirror, "inPlace")
        log("promotion inPlace gen=$cameraGeneration reason=$reason")
        return PromotionOutcome.PROMOTED
    }

    private fun applyPhoneGuidancePoseSnapshotIfStarved(
        buffered: List<Pair<String, Any?>>,
        live: NavCarMirrorSink,
        site: String,
    ) {
        // Needed only on the phone lane, with guidance latched and no keyframe among the buffered
        // verbs.
        if (!navPhonePoseSnapshotNeeded(serviceGuidanceActive, lastGuidance != null, buffered.map { it.first })) return
        val snapshot = phoneGuidancePoseSnapshot
        if (snapshot == null) {
            log("phone pose snapshot UNAVAILABLE site=$site")
            return
        }
        val translation = phoneKeyframeGenerationTranslation
        // The snapshot's phone generation must equal the current latch; its two primed keyframes
        // are translated like live ones.
        if (translation != null && translation.first == snapshot.first) {
            val now = nowMs()
            // ageMs is only logged; a snapshot without atMs shows age 0.
            val ageMs = now - ((snapshot.second["atMs"] as? Number)?.toDouble() ?: now)
            for (keyframe in navPhonePoseSnapshotPrimePair(snapshot.second, now)) {
                live.applyMirrored("keyframe", translatedMirrorForwardArgs("keyframe", keyframe))
            }
            log("phone pose snapshot APPLIED site=$site gen=${snapshot.first} ageMs=${ageMs.toLong()}")
            return
        }
        val xlate = translation?.let { "${it.first}->${it.second}" } ?: "nil"
        log("phone pose snapshot SKIPPED reason=generation site=$site gen=${snapshot.first} xlate=$xlate")
    }

    private fun drainPromotionForwardBuffer(buffered: List<Pair<String, Any?>>, live: NavCarMirrorSink) {
        // Sends queued verbs in order; any clearKeyframes or resumeFollow among them triggers a
        // single posted anchor reassertion, skipped if the mirror changed.
        if (buffered.isEmpty()) return
        var reanchor = false
        for ((bufferedMethod, bufferedArgs) in buffered) {
            live.applyMirrored(bufferedMethod, bufferedArgs)
            if (bufferedMethod == "clearKeyframes" || bufferedMethod == "resumeFollow") reanchor = true
        }
        if (reanchor) {
            main.post {
                if (mirror === live) live.reassertAnchor()
            }
        }
    }

    private fun armLivePhoneTakeover(live: NavCarMirrorSink, cameraGeneration: Long) {
        // A new operation number cancels retries of any earlier arm.
        val operation = ++liveTakeoverArmOperation
        performLivePhoneTakeoverArm(
            live,
            operation,
            mirrorOwnershipGeneration,
            phoneNavigationAuthorityEpoch,
            phoneTakeoverSourceRef?.get(),
            cameraGeneration,
            1,
        )
    }

    private fun performLivePhoneTakeoverArm(
        live: NavCarMirrorSink,
        operation: Long,
        ownership: Long,
        authority: Long,
        source: NavCarMirrorSurface?,
        cameraGeneration: Long,
        attempt: Int,
    ) {
        // The arm only counts while nothing about the mirror, ownership or source has moved on.
        val stillCurrent = {
            liveTakeoverArmOperation == operation && mirrorOwnershipGeneration == ownership &&
                phoneNavigationAuthorityEpoch == authority && mirror === live && navMirrorActive &&
                carFrameConnected && pendingTakeoverCameraGeneration == cameraGeneration &&
                phoneTakeoverSourceRef?.get() === source
        }
        // The apply is closed in finally even if the arm throws.
        live.beginSynchronousApply()
        val accepted = try {
            live.armTakeoverSynchronously(cameraGeneration, pendingTakeoverMotionEpoch, currentTakeoverOverviewVehicleGlyph())
        } finally {
            live.endSynchronousApply()
        }
        // A result is ignored once any captured condition has changed.
        if (!stillCurrent()) return
        if (accepted) {
            if (pendingPhoneTakeoverGlyph?.source?.get() === source) pendingPhoneTakeoverGlyph = null
            log("takeoverArm accepted gen=$cameraGeneration attempt=$attempt")
            return
        }
        // With a maximum of 2, a rejected first attempt gets one retry after 250 ms, and
        // stillCurrent is checked again before it runs.
        if (attempt >= MIRROR_PROMOTION_TAKEOVER_MAXIMUM_ATTEMPTS) {
            log("takeoverArm rejected gen=$cameraGeneration attempts=$attempt")
            return
        }
        log("takeoverArm retry gen=$cameraGeneration attempt=${attempt + 1}")
        main.postDelayed(MIRROR_PROMOTION_TAKEOVER_RETRY_DELAY_MS) {
            if (stillCurrent()) {
                performLivePhoneTakeoverArm(live, operation, ownership, authority, source, cameraGeneration, attempt + 1)
            }
        }
    }

    private fun currentTakeoverOverviewVehicleGlyph(): Map<String, Any?>? {
        // Null unless the glyph's surface is alive, is the takeover source and was latched at the
        // adopted generation.
        val pending = pendingPhoneTakeoverGlyph ?: return null
        val source = pending.source.get() ?: return null
        if (source !== phoneTakeoverSourceRef?.get()) return null
        if (pending.surfaceGeneration != phoneNavigationSurfaceFence.adoptedGeneration) return null
        return pending.glyph
    }

    private fun flipMirrorToBrowse() {
        // No-op unless a mirror is attached in nav role; clears the pending takeover, resets the
        // speed readout and reseeds browse state.
        val liveMirror = mirror
        if (liveMirror == null || !navMirrorActive) return
        beginMirrorRoleTransition()
        navMirrorActive = false
        pendingTakeoverCameraGeneration = null
        pendingTakeoverMotionEpoch = null
        liveMirror.resetGuidanceSpeedReadout()
        liveMirror.onMirrorRoleChanged(NavCarMirrorRole.BROWSE)
        seedBrowseMirror(liveMirror, "flip")
        log("mirror flipped to browse")
    }

    // Makes this sink the mirror. Without any guidance, a leftover nav role is dropped and browse
    // state is seeded; with phone guidance a promotion is tried at once and, if the arm is
    // rejected, retried through the scheduled path; with service guidance nothing is built here.
    fun connectCar(sink: NavCarMirrorSink) {
        mirror = sink
        carFrameConnected = true
        if (lastGuidance == null && !serviceGuidanceActive) {
            if (navMirrorActive) {
                beginMirrorOwnershipChange()
                navMirrorActive = false
            }
            log("attach browse")
            seedBrowseMirror(sink, "attach")
            return
        }
        val lane = if (serviceGuidanceActive) "service" else "phone"
        val build = if (!serviceGuidanceActive) {
            when (runNavMirrorPromotionTransaction(emptyList(), "waitingDisplayServe")) {
                PromotionOutcome.PROMOTED -> "promoted"
                PromotionOutcome.UNAVAILABLE -> "unavailable"
                PromotionOutcome.TAKEOVER_REJECTED -> {
                    scheduleNavMirrorPromotion()
                    "takeoverRejected+phoneRetry"
                }
            }
        } else {
            "unattempted"
        }
        log("attach ARMING lane=$lane build=$build")
    }

    // True once a browse surface is primary and a complete wave has been cached.
    val phoneBrowseLive: Boolean get() = browsePrimary != null && browseMarkersLast != null

    fun noteCarCanonicalBrowse(owner: Any) {
        // The owner is updated on every call, even when the car was already newer.
        carCanonicalOwnerRef = WeakReference(owner)
        if (carCanonicalBrowseNewer) return
        carCanonicalBrowseNewer = true
        log("browse canonical=car (newer than the phone's last wave)")
    }

    // Applies only to the sink whose owner token matches the recorded owner.
    private fun carCanonicalNewerFor(mirror: NavCarMirrorSink): Boolean =
        carCanonicalBrowseNewer && carCanonicalOwnerRef?.get() === mirror.ownerToken

    private fun forgetCarCanonical() {
        carCanonicalBrowseNewer = false
        carCanonicalOwnerRef = null
    }

    // Replays the cached phone browse state (markers, route preview, camera) onto the mirror.
    private fun seedBrowseMirror(live: NavCarMirrorSink, site: String) {
        val browseSurface = browsePrimary
        if (browseSurface == null) {
            log("browse seed skipped site=$site reason=noPhoneBrowse")
            return
        }
        // The phone's markers are skipped when the car holds a newer canonical state for this
        // sink.
        val markers = browseMarkersLast?.takeUnless { carCanonicalNewerFor(live) }
        if (markers != null) {
            live.applyMirrored("setMarkers", markersSanitizedForGuidance(withMissingIcons(markers, browseSurface)))
        }
        var routeVerbs = 0
        browseRouteLast?.let {
            live.applyMirrored("setRoute", it)
            routeVerbs++
        }
        browseOverviewLast?.let {
            live.applyMirrored("setOverviewRoutes", it)
            routeVerbs++
        }
        browseStartLast?.let {
            live.applyMirrored("setRouteStart", it)
            routeVerbs++
        }
        browseDestLast?.let {
            live.applyMirrored("setDestination", it)
            routeVerbs++
        }
        // The camera is seeded only when the driver does not own it; the callback just logs
        // whether the car adopted it.
        val camera = browseSurface.browseCameraSnapshot()
        if (camera != null && !live.userOwnsCamera) {
            live.applyMirrored("moveCamera", camera) { adopted ->
                log("browse seed site=$site camera adopted=${if (adopted == true) 1 else 0}")
            }
        }
        // Logged as 1 when markers were sent, carNewer when cached markers were withheld for the
        // car, and 0 when none are cached.
        val markerState: Any = if (markers != null) 1 else if (browseMarkersLast != null) "carNewer" else 0
        log("browse seed site=$site markers=$markerState routeVerbs=$routeVerbs camera=${if (camera != null) 1 else 0}")
    }

    fun restoreFollowModeMarkers(onDelivered: (() -> Unit)? = null): Boolean {
        // Returns false without sending when there is no mirror, the mirror is in nav role, no
        // browse primary or cached markers exist, or the car's state is newer; onDelivered runs
        // from the mirror's completion.
        val liveMirror = mirror ?: return false
        if (navMirrorActive) return false
        val browseSurface = browsePrimary ?: return false
        val markers = browseMarkersLast ?: return false
        if (carCanonicalNewerFor(liveMirror)) return false
        liveMirror.applyMirrored(
            "setMarkers",
            markersSanitizedForGuidance(withMissingIcons(markers, browseSurface)),
        ) { onDelivered?.invoke() }
        log("browse follow markers restored")
        return true
    }

    fun noteBrowseSurfaceDisposed(view: NavCarMirrorSurface) {
        // Removing the surface from both registries puts currentBrowseSurfaceGeneration back to 0
        // when it held it, so any registered browse surface is accepted again, and reseats the
        // phone fence at 0 when it was adopted.
        browseSurfaceGenerations.remove(view)?.let { generation ->
            if (generation == currentBrowseSurfaceGeneration) currentBrowseSurfaceGeneration = 0L
        }
        phoneNavigationSurfaceGenerations.remove(view)?.let { generation ->
            if (generation == phoneNavigationSurfaceFence.adoptedGeneration) phoneNavigationSurfaceFence.reseat(0L)
        }
        // The browse route preview belongs to its writer and goes with it.
        if (browseRouteWriterRef?.get() === view) {
            browseRouteWriterRef = null
            browseRouteLast = null
            browseOverviewLast = null
            browseStartLast = null
            browseDestLast = null
            mirror?.onPhoneBrowseRouteGone()
        }
        if (browsePrimaryRef?.get() === view) {
            browseMarkersLast = null
            lastPromotedSnapshotGeneration = null
            forgetCarCanonical()
            // Prefer a non-plan surface, then the most recently registered one.
            val survivor = browseSurfaceGenerations.entries
                .filter { it.key !== view && !it.key.isReplicationSink }
                .sortedWith(
                    compareBy<Map.Entry<NavCarMirrorSurface, Long>>(
                        { if (it.key.isPlanSurface) 0 else 1 },
                        { it.value },
                    ),
                )
                .lastOrNull()?.key
            // Survivor order example: a plan surface at generation 5 and a non-plan surface at 2
            // sort as (0,5),(1,2), so the non-plan one wins; it starts with no cached markers
            // until it sends a complete wave.
            if (survivor != null) {
                browsePrimaryRef = WeakReference(survivor)
                log("browse primary moved to a surviving surface")
                return
            }
            browsePrimaryRef = null
            browseRouteLast = null
            browseOverviewLast = null
            browseStartLast = null
            browseDestLast = null
            log("browse surface gone")
            mirror?.onPhoneBrowseGone()
        }
    }

    fun disconnectCar(sink: NavCarMirrorSink) {
        // Only the attached sink can detach; navMirrorActive is left unchanged, and connectCar
        // resets it when no guidance is latched.
        if (mirror !== sink) return
        beginMirrorOwnershipChange()
        carFrameConnected = false
        mirror = null
        log("detach")
    }

    fun activateServiceGuidance() {
        // Idempotent; takes the mirror out of the nav role flag, starts new ownership and
        // authority epochs and drops the cached phone route.
        if (serviceGuidanceActive) return
        phoneGuidanceClearSwallowedByService = false
        beginMirrorOwnershipChange()
        beginPhoneNavigationAuthorityEpoch()
        serviceGuidanceActive = true
        navMirrorActive = false
        invalidatePhoneRouteReplayCache("serviceActivation")
        log("serviceGuidance activated")
    }

    fun deactivateServiceGuidance() {
        // Idempotent; ends service ownership with a new authority epoch, clears pending takeover
        // state and the phone route cache, and clears radars on the car.
        if (!serviceGuidanceActive) return
        serviceGuidanceActive = false
        beginPhoneNavigationAuthorityEpoch()
        pendingTakeoverCameraGeneration = null
        pendingTakeoverMotionEpoch = null
        // A phone guidance clear swallowed while the service owned the trip is applied now.
        if (phoneGuidanceClearSwallowedByService) {
            phoneGuidanceClearSwallowedByService = false
            clearLatchedPhoneGuidanceForTerminalBrowseRestore()
        }
        invalidatePhoneRouteReplayCache("tripTerminal")
        mirror?.applyMirrored("clearRadars", null)
        log("serviceGuidance deactivated")
    }

    fun clearLatchedPhoneGuidanceForTerminalBrowseRestore() {
        // The guidance broadcast is posted while onPhoneGuidance runs inline; pending takeover
        // state is cleared even when no guidance was latched.
        if (lastGuidance != null) {
            lastGuidance = null
            phoneGuidancePoseSnapshot = null
            onPhoneGuidance?.invoke(null)
            main.post { onGuidance?.invoke(null) }
            log("terminal restore cleared latched phone guidance")
        }
        pendingTakeoverCameraGeneration = null
        pendingTakeoverMotionEpoch = null
    }

    private fun armPoseGapBackstop() {
        // Each promotion clears the fired flag; only one tick chain is posted at a time.
        overviewPoseGapFired = false
        if (poseGapBackstopArmed) return
        poseGapBackstopArmed = true
        main.postDelayed(POSE_GAP_CHECK_MS, poseGapTick)
    }

    // Periodic check while phone navigation is mirrored: retire the overview once no pose has been
    // admitted for longer than the stale window (unless guidance is held or has arrived).
    private fun evaluatePoseGapBackstop() {
        // The chain ends when the mirror is gone, leaves the nav role or the service takes over;
        // otherwise the next tick is posted before evaluating.
        poseGapBackstopArmed = false
        if (mirror == null || !navMirrorActive || serviceGuidanceActive) return
        poseGapBackstopArmed = true
        main.postDelayed(POSE_GAP_CHECK_MS, poseGapTick)
        val arrived = lastGuidance?.get("arrived") == true || lastGuidance?.get("arrivedAtDestination") == true
        if (guidanceHoldActive() || arrived) {
            overviewPoseGapFired = false
            return
        }
        // Example: keyframe at 100000 ms, standstill fix at 110000 ms and now 125000 ms give age
        // 15000, which is fresh; at 130000 ms the age is 20000 and the overview is retired.
        val lastPoseMs = maxOf(lastGuidanceKeyframeWallMs, anyLanePoseAdmissionWallMs)
        val ageMs = nowMs() - lastPoseMs
        if (lastPoseMs > 0.0 && ageMs <= POSE_GAP_STALE_AFTER_MS) {
            overviewPoseGapFired = false
            return
        }
        // Fires once until fresh evidence, a hold or arrival resets the flag.
        if (overviewPoseGapFired) return
        overviewPoseGapFired = true
        val keyframeAgeMs = if (lastGuidanceKeyframeWallMs > 0.0) (nowMs() - lastGuidanceKeyframeWallMs).toLong() else -1L
        log("overviewRetired reason=poseGap ageMs=${ageMs.toLong()} kfAge=$keyframeAgeMs")
        retireStaleTripOverview()
    }

    private fun noteGuidanceKeyframeFix(args: Any?) {
        // Prefers rawLat/rawLng over lat/lng; a non-finite or exact (0, 0) fix is ignored.
        val map = args as? Map<*, *> ?: return
        val lat = ((map["rawLat"] ?: map["lat"]) as? Number)?.toDouble() ?: return
        val lng = ((map["rawLng"] ?: map["lng"]) as? Number)?.toDouble() ?: return
        if (!lat.isFinite() || !lng.isFinite()) return
        if (lat == 0.0 && lng == 0.0) return
        latestGuidanceKeyframeFix = lat to lng
    }

    // A phone fix near the last guidance keyframe counts as a live pose while the vehicle stands still.
    fun notePhoneLedStandstillFix(lat: Double, lng: Double) {
        if (!lat.isFinite() || !lng.isFinite()) return
        if (lat == 0.0 && lng == 0.0) return
        // Counts only while the phone lane drives an attached mirror.
        if (!navMirrorActive || serviceGuidanceActive || mirror == null) return
        val fix = latestGuidanceKeyframeFix
        if (fix == null) {
            notePhoneLedStandstillIgnored("noKeyframeFix")
            return
        }
        val movedMeters = navDistanceMeters(fix.first, fix.second, lat, lng)
        // Example: a fix 11 m from the last keyframe position admits a pose, while one 45 m away
        // is ignored and logged as moved45m.
        if (movedMeters > STANDSTILL_RADIUS_METERS) {
            notePhoneLedStandstillIgnored(String.format(Locale.US, "moved%.0fm", movedMeters))
            return
        }
        // Counts as pose evidence for the gap check and lets the gap fire again later.
        anyLanePoseAdmissionWallMs = nowMs()
        overviewPoseGapFired = false
        if (!phoneLedStandstillWitnessed) {
            phoneLedStandstillWitnessed = true
            log(String.format(Locale.US, "phone-led standstill keeps guidance movedM=%.1f", movedMeters))
        }
    }

    private fun notePhoneLedStandstillIgnored(reason: String) {
        // Logs each distinct reason once until it changes.
        if (phoneLedStandstillIgnoredReason == reason) return
        phoneLedStandstillIgnoredReason = reason
        log("phone-led standstill fix ignored reason=$reason")
    }

    private fun retireStaleTripOverview() {
        // Drops the browse route replay, flags recovery only when the phone lane owned the trip,
        // then flips the mirror to browse.
        if (mirror == null || !navMirrorActive) return
        clearCarBrowseRouteReplay()
        phoneGuidanceRetiredForPoseGap = !serviceGuidanceActive
        flipMirrorToBrowse()
    }

    // After a pose-gap retirement, a keyframe from the current phone source re-promotes the mirror.
    private fun recoverPhoneGuidanceAfterPoseGapIfNeeded(view: NavCarMirrorSurface, args: Any?) {
        // Acts only after a retirement, with the mirror out of nav role and no promotion pending;
        // service ownership cancels recovery outright.
        if (!phoneGuidanceRetiredForPoseGap || navMirrorActive || mirrorPromotionInFlight) return
        if (serviceGuidanceActive) {
            phoneGuidanceRetiredForPoseGap = false
            notePhonePoseGapRecoverySkipped("serviceOwnsTrip")
            return
        }
        if (!carFrameConnected || mirror == null) {
            notePhonePoseGapRecoverySkipped("noDisplay")
            return
        }
        if (!sourceIsCurrent(view)) {
            notePhonePoseGapRecoverySkipped("staleSource")
            return
        }
        val sourceGeneration = ((args as? Map<*, *>)?.get("cameraGeneration") as? Number)?.toLong()
        // The keyframe must carry the phone generation of the last latched takeover.
        if (sourceGeneration == null || sourceGeneration <= 0L || sourceGeneration != lastPhoneTakeoverSourceGeneration) {
            notePhonePoseGapRecoverySkipped("generationMismatch")
            return
        }
        phoneGuidanceRetiredForPoseGap = false
        phonePoseGapRecoverySkippedReason = null
        // Recovery mints a fresh hub generation, remaps the phone generation to it and remembers
        // it so an abandoned promotion re-arms recovery.
        pendingTakeoverCameraGeneration = ++takeoverEdgeGeneration
        pendingTakeoverMotionEpoch = null
        phoneKeyframeGenerationTranslation = sourceGeneration to takeoverEdgeGeneration
        phoneOverviewReturnGenerationTranslation = null
        phonePoseGapRecoveryGeneration = takeoverEdgeGeneration
        log("poseGap recovery phone SCHEDULED gen=$takeoverEdgeGeneration source=$sourceGeneration mirror=${if (mirror != null) 1 else 0}")
        scheduleNavMirrorPromotion()
    }

    private fun notePhonePoseGapRecoverySkipped(reason: String) {
        // Logs each distinct skip reason once.
        if (phonePoseGapRecoverySkippedReason == reason) return
        phonePoseGapRecoverySkippedReason = reason
        log("poseGap recovery phone SKIPPED reason=$reason")
    }

    fun notePrimarySurfaceDisposed(view: NavCarMirrorSurface) {
        // The view may be destroyed on any thread; all state mutation happens on the main thread.
        main.post {
            // Drops the glyph and takeover state tied to the disposed view.
            if (pendingPhoneTakeoverGlyph?.source?.get() === view) pendingPhoneTakeoverGlyph = null
            if (phoneTakeoverSourceRef?.get() === view) {
                phoneTakeoverSourceRef = null
                lastPhoneTakeoverSourceGeneration = 0L
                phoneKeyframeGenerationTranslation = null
                phoneOverviewReturnGenerationTranslation = null
            }
            // When another surface is primary, only a collected reference is cleared; the loss
            // debounce is scheduled either way.
            if (primary !== view) {
                if (primaryRef?.get() == null) primaryRef = null
            } else {
                primaryRef = null
            }
            schedulePrimaryLossGuidanceEnd()
        }
    }

    // Debounce: a transient primary loss (e.g. surface recreation) must not end a live trip; end
    // phone guidance only if no primary has returned after the grace window.
    private fun schedulePrimaryLossGuidanceEnd() {
        // Does nothing without latched guidance or a nav-role mirror.
        if (lastGuidance == null && !navMirrorActive) return
        val epoch = ++primaryLossEpoch
        main.postDelayed(PRIMARY_LOSS_DEBOUNCE_MS) {
            // A later schedule or primary admission changes the epoch and cancels this run, as
            // does a primary that has come back.
            if (primaryLossEpoch != epoch) return@postDelayed
            if (primary != null) return@postDelayed
            if (lastGuidance == null && !navMirrorActive) return@postDelayed
            // Ends the phone trip: new authority epoch, takeover source and translations dropped,
            // guidance cleared, phone route cache invalidated, mirror flipped to browse and
            // listeners told.
            beginPhoneNavigationAuthorityEpoch()
            phoneTakeoverSourceRef = null
            lastPhoneTakeoverSourceGeneration = 0L
            phoneKeyframeGenerationTranslation = null
            phoneOverviewReturnGenerationTranslation = null
            lastGuidance = null
            phoneGuidancePoseSnapshot = null
            onPhoneGuidance?.invoke(null)
            log("primary loss: phone guidance ended")
            invalidatePhoneRouteReplayCache("primaryLoss")
            flipMirrorToBrowse()
            onGuidance?.invoke(null)
        }
    }

    fun invokeOnPhone(method: String, args: Any?, completion: ((Any?) -> Unit)? = null) {
        // Prefers the browse primary over the navigation primary; with neither, completion gets
        // null at once and onPhoneUnreachable is posted with the method name.
        val phoneSurface = browsePrimary ?: primary
        if (phoneSurface == null) {
            log("DROPPED $method: no phone surface")
            completion?.invoke(null)
            main.post { onPhoneUnreachable?.invoke(method) }
            return
        }
        phoneSurface.invokeFromCar(method, args, completion)
    }

    private fun guidanceHoldActive(): Boolean = guidanceHoldProbe()

    // Supplied from outside; while it reports true, terminal clears are refused and the pose-gap
    // check does not retire the overview.
    var guidanceHoldProbe: () -> Boolean = { false }

    // Relays an exact guidance-to-overview return to the live mirror; the completion reports whether
    // the car accepted it. Returns false when the args are not such a return.
    private fun beginPhoneOverviewReturnRelay(
        view: NavCarMirrorSurface,
        args: Any?,
        completion: (Boolean) -> Unit,
    ): Boolean {
        // Args that are not an exact return are not relayed.
        if (!isExactProfiledPhoneOverviewReturn("clearKeyframes", args)) return false
        val liveMirror = mirror
        // Forwarded only from the primary to a mirror in nav role; the car's reply becomes a
        // boolean, and an anchor reassertion is posted.
        if (liveMirror != null && navMirrorActive && view === primary) {
            liveMirror.applyMirrored("clearKeyframes", translatedMirrorForwardArgs("clearKeyframes", args)) { accepted ->
                completion(accepted == true)
            }
            main.post {
                if (mirror === liveMirror) liveMirror.reassertAnchor()
            }
            return true
        }
        // Otherwise the phone is answered true without involving the car.
        completion(true)
        return true
    }

    private fun forwardPhoneFitToCarOverview(source: String) {
        val liveMirror = mirror ?: return
        // Nothing is sent when the ledger has no points; points are flat lat/lng pairs, so n
        // counts positions.
        val points = overviewLedger.points() ?: return
        log("overview fit FORWARDED source=$source n=${points.size / 2}")
        liveMirror.fitOverview(points, source)
    }

    private fun announceRouteRevision(checkCarPreview: Boolean) {
        // Revision, observer generation and authority epoch are captured and rechecked after the
        // post, so two setRoutes before it runs notify once, for the later revision; service
        // guidance and, when asked, a live car preview suppress the callback.
        val callback = onRouteRevisionChanged ?: return
        val revision = routeRevision
        val observer = observerGeneration
        val epoch = phoneNavigationAuthorityEpoch
        main.post {
            if (routeRevision == revision && observerGeneration == observer && phoneNavigationAuthorityEpoch == epoch &&
                !serviceGuidanceActive && (!checkCarPreview || !carOriginPlanPreviewLive)
            ) {
                callback()
            }
        }
    }

    fun invalidatePhoneRouteReplayCache(reason: String) {
        val cachedRoute = replayCache["setRoute"]
        // Already consumed with nothing cached is a no-op; otherwise the cached route's identity
        // is remembered as consumed, the route dropped and the consumed flag set.
        if (cachedRoute == null && phoneRouteConsumedByGo) return
        phoneSetRouteIdentity(cachedRoute)?.let { consumedPhoneRouteIdentity = it }
        replayCache.remove("setRoute")
        phoneRouteConsumedByGo = true
        log("phone route cache CLEARED reason=$reason rev=$routeRevision")
    }

    // A consumed route stays consumed until the phone offers a route with a different identity.
    private fun notePhoneRouteReachingRouteCache(args: Any?) {
        val identity = phoneSetRouteIdentity(args) ?: return
        // While not consumed, any identified route clears the remembered identity.
        if (!phoneRouteConsumedByGo) {
            consumedPhoneRouteIdentity = null
            return
        }
        // A different route re-arms offers.
        if (identity != consumedPhoneRouteIdentity) {
            phoneRouteConsumedByGo = false
            consumedPhoneRouteIdentity = null
            log("phone route offer RE-ARMED rev=$routeRevision")
            return
        }
        // The same route stays consumed; the refusal is logged only when the cache does not
        // already hold it.
        if (phoneSetRouteIdentity(replayCache["setRoute"]) != identity) {
            log("phone route re-arm REFUSED reason=consumedRouteReAnnounced rev=$routeRevision")
        }
    }

    private fun clearCarBrowseRouteReplay() {
        // Clears only the browse route replay fields; the ledger and the car are left as they are.
        browseRouteLast = null
        browseOverviewLast = null
        browseStartLast = null
        browseDestLast = null
    }

    // True while any guidance lane may own the vehicle pose, including a short window after the last keyframe.
    private val guidancePoseAuthorityActive: Boolean
        get() {
            // Latched guidance, the service lane, the nav role, an in-flight promotion or a
            // pending takeover each count.
            if (lastGuidance != null || serviceGuidanceActive || navMirrorActive || mirrorPromotionInFlight) return true
            if (pendingTakeoverCameraGeneration != null) return true
            // Example: a keyframe 3000 ms ago still counts, one 6000 ms ago does not, and no
            // keyframe yet means false.
            return if (lastGuidanceKeyframeWallMs > 0.0) nowMs() - lastGuidanceKeyframeWallMs < GUIDANCE_KEYFRAME_EVIDENCE_WINDOW_MS
                else false
        }

    // Drops raw pose markers from a marker wave while guidance owns the pose.
    private fun markersSanitizedForGuidance(args: Any?): Any? {
        if (!guidancePoseAuthorityActive) return args
        val map = args as? Map<*, *> ?: return args
        val markers = map["markers"] as? List<*> ?: return args
        val filtered = markers.filterNot { marker ->
            (marker as? Map<*, *>)?.get("id") in CAR_RAW_POSE_MARKER_IDS
        }
        // Returns the original args when nothing was removed, so unchanged waves are not copied.
        if (filtered.size == markers.size) return args
        return LinkedHashMap<Any?, Any?>(map).apply { put("markers", filtered) }
    }

    // Adds every icon payload the mirror has not yet received, from the icon union, the wave itself,
    // and the source surface's installed marker icons.
    private fun withMissingIcons(args: Any?, from: NavCarMirrorSurface?): Any? {
        // Nothing is added without a mirror or a map payload.
        val sink = mirror ?: return args
        val m = args as? Map<*, *> ?: return args
        val merged = LinkedHashMap<String, Any?>()
        // Union icons the sink already has are skipped; the wave's own icons are then laid over
        // them.
        for ((k, v) in browseIconsUnion) if (!sink.hasReceivedIcon(k)) merged[k] = v
        @Suppress("UNCHECKED_CAST")
        (m["icons"] as? Map<String, Any?>)?.let { merged.putAll(it) }
        // Falls back to the primary, then the browse primary, when no source surface is given.
        val src = from ?: primary ?: browsePrimary
        val markers = m["markers"] as? List<*>
        if (src != null && markers != null) {
            var snap: Map<String, Any?>? = null
            for (mk in markers) {
                val ic = (mk as? Map<*, *>)?.get("icon") as? String ?: continue
                if (sink.hasReceivedIcon(ic) || ic in merged) continue
                // The surface's installed icons are fetched at most once per call, and only when a
                // marker needs one.
                if (snap == null) snap = src.installedMarkerIconPayloads()
                snap[ic]?.let { merged[ic] = it }
            }
        }
        if (merged.isEmpty()) return args
        val out = LinkedHashMap<Any?, Any?>(m)
        out["icons"] = merged
        return out
    }

    internal fun log(message: String) {
        // Tags every hub log line.
        NavCarMirrorLog.i("[cphub] $message")
    }

    // Test accessors expose the live collections, not copies.
    internal val replayCacheForTesting: Map<String, Any?> get() = replayCache
    internal val mirrorPromotionInFlightForTesting: Boolean get() = mirrorPromotionInFlight
    internal val promotionBufferForTesting: List<Pair<String, Any?>> get() = mirrorPromotionForwardBuffer

    // Phone-to-hub motion epoch offset for one hub generation: hub epoch = hubBase + (phone epoch
    // − sourceBase).
    private class MotionEpochTranslation(
        val hubGeneration: Long,
        val sourceBase: Int,
        val hubBase: Int,
    )

    // Takeover glyph latch: the source surface held weakly, with the registration generation it
    // was latched under.
    private class PendingPhoneTakeoverGlyph(
        val source: WeakReference<NavCarMirrorSurface>,
        val surfaceGeneration: Long,
        val glyph: Map<String, Any?>,
    )

    // PROMOTED: mirror now in nav role; UNAVAILABLE: no mirror, frame or pending generation;
    // TAKEOVER_REJECTED: the arm was refused and the mirror rolled back to browse.
    private enum class PromotionOutcome {
        PROMOTED,
        UNAVAILABLE,
        TAKEOVER_REJECTED,
    }

    // One phone guidance/return generation pair and the hub pair it is rewritten to.
    private class ReturnTranslation(
        val sourceGuidance: Long,
        val sourceReturn: Long,
        val hubGuidance: Long,
        val hubReturn: Long,
    )
}

/**
 * REJECT for a stale source, non-positive guidance, a return not above guidance, or guidance that
 * differs from the keyframe latch; MINT when nothing is recorded; REUSE for the same pair; REJECT
 * for a different pair. Example: with (7, 9) recorded, incoming (7, 9) is reused and (7, 10)
 * rejected.
 */
internal fun navPhoneOverviewReturnTranslationAdmission(
    sourceIsCurrent: Boolean,
    sourceGuidance: Long,
    sourceReturn: Long,
    keyframeSourceGuidance: Long?,
    existingSourceGuidance: Long?,
    existingSourceReturn: Long?,
): NavPhoneOverviewReturnTranslationAdmission =
    if (
        !sourceIsCurrent ||
        sourceGuidance <= 0L ||
        sourceReturn <= sourceGuidance ||
        keyframeSourceGuidance != sourceGuidance
    ) {
        NavPhoneOverviewReturnTranslationAdmission.REJECT
    } else if (existingSourceGuidance == null || existingSourceReturn == null) {
        NavPhoneOverviewReturnTranslationAdmission.MINT
    } else if (
        existingSourceGuidance == sourceGuidance &&
        existingSourceReturn == sourceReturn
    ) {
        NavPhoneOverviewReturnTranslationAdmission.REUSE
    } else {
        NavPhoneOverviewReturnTranslationAdmission.REJECT
    }

/**
 * Example: first phone epoch 3 with mirror floor 10 gives base 10, while first epoch 15 with floor
 * 10 gives 15.
 */
internal fun navPhoneMotionEpochHubBase(firstIncoming: Int, mirrorFloor: Int): Int =
    maxOf(firstIncoming, mirrorFloor)

/**
 * True only on the phone lane, with guidance live and no keyframe queued.
 */
internal fun navPhonePoseSnapshotNeeded(
    serviceLane: Boolean,
    phoneGuidanceLive: Boolean,
    bufferedMethods: List<String?>,
): Boolean = !serviceLane && phoneGuidanceLive && !bufferedMethods.contains("keyframe")

internal fun navPhonePoseSnapshotPrimePair(
    snapshot: Map<String, Any?>,
    nowMs: Double,
): List<Map<String, Any?>> {
    val snapshotAtMs = (snapshot["atMs"] as? Number)?.toDouble()
    val baseAtMs = snapshotAtMs
        ?.takeIf { it.isFinite() && it <= nowMs }
        ?: nowMs
    // Builds two keyframes 80 ms apart ending at the base time. Snapshot atMs 1000, rawAtMs 990,
    // now 5000: atMs 920 and 1000, rawAtMs 910 and 990. A future atMs of 6000 falls back to base
    // 5000, giving 4920 and 5000, and rawAtMs is shifted by −1000.
    return listOf(-80.0, 0.0).map { delta ->
        LinkedHashMap(snapshot).also { primed ->
            primed["atMs"] = baseAtMs + delta
            val rawAtMs = (snapshot["rawAtMs"] as? Number)?.toDouble()
            if (rawAtMs != null && snapshotAtMs != null) {
                primed["rawAtMs"] = rawAtMs + (baseAtMs - snapshotAtMs) + delta
            }
        }
    }
}

/** Parse the car-ready Overview vehicle marker from the message's own wire contract. */
@Suppress("UNCHECKED_CAST")
internal fun navReadyOverviewVehicleMarker(payload: Map<*, *>?): Map<String, Any?>? {
    val markers = payload?.get("markers") as? List<*> ?: return null
    val vehicles = markers.mapNotNull { it as? Map<*, *> }
        .filter { it["id"] == "ov-vehicle" }
    // Exactly one ov-vehicle marker must exist, using the ov-vehicle icon and center anchor, with
    // finite in-range position and a finite rotation.
    if (vehicles.size != 1) return null
    val marker = vehicles.single()
    if (marker["icon"] != "ov-vehicle" || marker["anchor"] != "center") return null
    val lat = (marker["lat"] as? Number)?.toDouble() ?: return null
    val lng = (marker["lng"] as? Number)?.toDouble() ?: return null
    val rotation = (marker["rotation"] as? Number)?.toDouble() ?: return null
    if (!lat.isFinite() || !lng.isFinite() || !rotation.isFinite()) return null
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    // The returned copy has stringified keys.
    return marker.entries.associate { it.key.toString() to it.value }
}

/**
 * Reuses the cached station markers when the incoming payload carries only endpoint markers
 * and no usable station feed.
 */
@Suppress("UNCHECKED_CAST")
internal fun navMergeBrowseMarkerPayload(
    cached: Map<String, Any?>?,
    incoming: Map<String, Any?>,
): Map<String, Any?> {
    fun markers(payload: Map<String, Any?>?): List<Map<*, *>> =
        (payload?.get("markers") as? List<*>)?.mapNotNull { it as? Map<*, *> }.orEmpty()
    fun id(marker: Map<*, *>) = marker["id"] as? String ?: ""

    val incomingMarkers = markers(incoming)
    // Any marker other than the two endpoint ids counts as a station.
    val stationReady = incomingMarkers.any {
        val stationId = id(it)
        stationId != "user" && stationId != "ov-vehicle"
    }
    val incomingFeed = incoming["stationFeed"] as? Map<*, *>
    val incomingFeedUsable = incomingFeed?.get("state") == "ready" &&
        (
            incomingFeed["authority"] == "authoritative" ||
            incomingFeed["authority"] == "cache"
        )
    // The incoming payload wins when it has stations, a ready feed with authoritative or cache
    // authority, or nothing is cached.
    if (stationReady || incomingFeedUsable || cached == null) return incoming

    val merged = LinkedHashMap(incoming)
    val reusedStations = markers(cached).filter {
        val stationId = id(it)
        stationId != "user" && stationId != "ov-vehicle"
    }
    val endpoints = incomingMarkers.filter { marker ->
        val markerId = id(marker)
        markerId == "user" || markerId == "ov-vehicle"
    }
    // Cached stations come first, then the incoming endpoints.
    merged["markers"] = reusedStations + endpoints

    // Fall back to the cached stems when the incoming payload has none or an empty array.
    val incomingStems = incoming["stems"] as? DoubleArray
    if (incoming["stems"] == null || incomingStems?.isEmpty() == true) {
        merged["stems"] = cached["stems"]
    }
    return merged
}

internal fun navBrowseMarkerPayloadsHaveSamePresentation(
    a: Map<String, Any?>, b: Map<String, Any?>,
): Boolean {
    // Markers are compared with list equality.
    if (a["markers"] != b["markers"]) return false
    // Stem arrays compare by content rather than by identity.
    val aStems = a["stems"] as? DoubleArray
    val bStems = b["stems"] as? DoubleArray
    return if (aStems == null || bStems == null) a["stems"] == b["stems"] else aStems.contentEquals(bStems)
}

/** A phone source is current only when it is both the primary and the takeover source. */
internal fun navPhoneSourceIsCurrent(
    source: Any,
    primary: Any?,
    takeoverSource: Any?,
): Boolean = source === primary && source === takeoverSource

/**
 * A terminal clear is admitted only from the current source, with phone guidance evidence
 * and without a guidance hold.
 */
internal fun navPhoneTerminalClearIsAdmitted(
    sourceIsCurrent: Boolean,
    hasGuidanceHold: Boolean,
    hasPhoneGuidanceEvidence: Boolean,
): Boolean =
    sourceIsCurrent && !hasGuidanceHold && hasPhoneGuidanceEvidence

/**
 * Example: incoming 5, sourceBase 3 and hubBase 10 give 12.
 */
internal fun navTranslatedPhoneMotionEpoch(
    incoming: Int,
    sourceBase: Int,
    hubBase: Int,
): Int = hubBase + (incoming - sourceBase)
