package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarMirrorHub
import java.util.Locale

class CarMapDriver(
    private val scheduler: CarScheduler,
    private val stations: CarStationsRequester,
    private val ringPng: () -> ByteArray,
    private val hub: NavCarMirrorHub,
) : CarTripMap {

    interface Listener {
        fun onFollowChanged(following: Boolean) {}
        fun onGuidanceFollowChanged(following: Boolean) {}
        fun onArrivedPresentationChanged(on: Boolean) {}
        fun onBrowseModelChanged(result: CarBrowseApply) {}
        fun onStationTapped(row: CarStationRow) {}
        fun onPhoneNavChanged(active: Boolean) {}
    }

    private var arrivedPresentation = false
    private var browseExitInFlight = false
    private var cameraCenteredOnce = false
    private var cameraLat: Double? = null
    private var cameraLng: Double? = null
    private var cameraZoom: Double? = null
    private var canonicalCarMarkers: List<Map<String, Any?>>? = null
    private var canonicalCarStems: Any? = null

    // Serials at or below this were asked before the current follow edge;
    // their answers are not applied.
    private var canonicalFenceSerial = 0

    // A canonical request is owed but not yet launched.
    private var canonicalOwed = false
    private var canonicalSerial: Int? = null
    private var iconDelivery: CarIconDelivery? = null
    private var lastFix: CarFix? = null

    // Fallback puck rotation when the fix carries no bearing.
    private var lastHeading: Double? = null
    private var lastServicePose: CarServicePose? = null
    private var listSideFollowCanonical = false
    private var listSideSerial: Int? = null
    private var phoneBrowseRows: List<Map<String, Any?>>? = null
    private var phoneBrowseStems: Any? = null
    private var phoneWaveClearedDataset = false
    private var phoneWaveRows: List<Map<String, Any?>>? = null
    private var showCanonicalCarMarkers = false
    private var surfaceHeightPx = 0
    private var surfaceWidthPx = 0

    private val model = CarBrowseModel()
    private val listeners = LinkedHashSet<Listener>()
    private var following = false
    private var density = 0f

    // Request epoch: the gate decides which answers are still ours and
    // which requests to send.
    private lateinit var stationGate: CarStationRequestGate
    private lateinit var stationRequest: Runnable
    private lateinit var stationLeaseExpiry: Runnable
    private var guidanceFollowing = false

    /** Last clustersStripped count logged; the line fires on change only. */
    private var lastClustersStripped = -1

    // Icons that ride the same setMarkers call as the phone browse rows.
    private val phoneBrowseIcons = LinkedHashMap<String, ByteArray>()

    // The last stations answer taken for the list side.
    private var lastListRows: List<CarStationRow>? = null
    private val requestKindBySerial = LinkedHashMap<Int, Char>()
    private var appliedRequestKind = 'O'
    private lateinit var canonicalKick: Runnable

    fun onMarkersReady(payload: Any?) {
        val feed = CarBrowseModel.parseFeed((payload as? Map<*, *>)?.get("stationFeed"))
        val serial = feed?.requestSerial
        val guidanceBrowseAnswer =
            guidanceActive && serial != null && stationGate.wasNavigation(serial) == false
        // An answer to a request sent at or before the follow edge is dropped while the canonical
        // request is owed but not yet sent. The gate still hears of it, so pacing and any queued
        // request carry on.
        val fenced = canonicalOwed && canonicalSerial == null && serial != null && serial <= canonicalFenceSerial
        val listSide = serial != null && serial == listSideSerial
        val listSideCanonical = listSide && listSideFollowCanonical
        if (listSide) {
            listSideSerial = null
        }
        if (fenced) {
            val more = stationGate.onAnswer(serial)
            CarLog.i("[aa] stations serial=$serial fenced (asked before the follow edge)")
            if (more && attached) {
                scheduleStationRequest()
            }
            return
        }
        // Only a full apply replaces markers; guidance browse answers and non-canonical list-side
        // answers update rows only.
        val apply =
            if (!guidanceBrowseAnswer && (!listSide || listSideCanonical)) {
                model.apply(payload, stationGate.newestSerial)
            } else {
                model.applyRowsOnly(payload, stationGate.newestSerial)
            }
        if (listSide && (apply == CarBrowseApply.APPLIED || apply == CarBrowseApply.ROWS_ONLY)) {
            lastListRows = model.rows.toList()
        }
        // Serials with no recorded kind count as 'O', so they never feed the canonical car
        // markers.
        val kind = serial?.let { requestKindBySerial[it] } ?: 'O'
        if (apply == CarBrowseApply.APPLIED) {
            appliedRequestKind = kind
        }
        if (serial != null && !carOwnsMapPresentation && (kind == 'F' || kind == 'L')) {
            val markers =
                when {
                    apply == CarBrowseApply.APPLIED -> model.markers
                    // A list-side answer the main model would not take is parsed into a throwaway
                    // model with newest serial 0, only to keep its markers as the canonical car
                    // set.
                    listSide ->
                        CarBrowseModel()
                            .takeIf { it.apply(payload, 0) == CarBrowseApply.APPLIED }
                            ?.markers
                    else -> null
                }
            if (markers != null) {
                canonicalCarMarkers = markers.toList()
                canonicalCarStems =
                    if (apply == CarBrowseApply.APPLIED) model.stems else (payload as? Map<*, *>)?.get("stems")
            }
        }
        val waveRows = phoneWaveRows
        // A phone wave that has not cleared the dataset is merged into the car's own station
        // field, so the fresh follow answer does not drop it.
        if (apply == CarBrowseApply.APPLIED && (kind == 'F' || kind == 'L') && phoneBrowseRows != null &&
            waveRows != null && !phoneWaveClearedDataset && following && !carOwnsMapPresentation
        ) {
            val field = carOwnStationField()
            phoneBrowseRows =
                if (field != null) CarMarkerRows.mergePhoneWaveIntoCarField(field.first, waveRows) else waveRows
            phoneBrowseStems = field?.second ?: model.stems
        }
        val more = stationGate.onAnswer(serial)
        val applied = model.feed
        CarLog.i(
            "[aa] stations serial=${applied?.requestSerial ?: -1} rows=${model.rows.size} " +
                "markers=${model.markers.size} state=${applied?.state ?: "-"} " +
                "authority=${applied?.authority ?: "-"} apply=${apply.name.lowercase(Locale.ROOT)}",
        )
        val canonical = canonicalSerial
        // The first answer at or after the canonical serial settles the owed request either way.
        // It is adopted only if it applied while following, the car does not own the map, and it
        // was not a navigation request.
        if (canonicalOwed && canonical != null && serial != null && serial >= canonical) {
            val adopt =
                apply == CarBrowseApply.APPLIED && following && !carOwnsMapPresentation &&
                    stationGate.wasNavigation(serial) != true
            disarmFollowCanonical(if (adopt) null else "answer=${apply.name.lowercase(Locale.ROOT)}")
            if (adopt) {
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
        if (apply == CarBrowseApply.APPLIED) {
            showCanonicalCarMarkers = false
        }
        if (apply == CarBrowseApply.APPLIED) {
            pushMarkers()
        }
        if (apply == CarBrowseApply.APPLIED || apply == CarBrowseApply.ROWS_ONLY) {
            listeners.toList().forEach { it.onBrowseModelChanged(apply) }
        }
        // A list-side answer that is not canonical leaves the request loop alone. Any other answer
        // ends the lease and lets the gate send what is still pending.
        if (more && attached && (!listSide || listSideCanonical)) {
            scheduler.remove(stationLeaseExpiry)
            // While guidance follows, the next request is a guidance request from the last service
            // pose, not the debounced one.
            if (guidanceBrowseAnswer && apply == CarBrowseApply.ROWS_ONLY && guidanceFollowing) {
                requestGuidanceStations(lastServicePose, true)
                return
            }
            scheduleStationRequest()
        }
    }

    fun onEngineAvailabilityChanged(available: Boolean) {
        CarLog.i("[aa] engine available=${if (available) 1 else 0}")
        scheduler.remove(stationLeaseExpiry)
        // Availability changes restart the gate epoch, so answers to earlier serials are not
        // treated as current.
        stationGate.reset()
        if (available) {
            requestStationsIfNeeded(force = true)
        }
    }

    private fun scheduleStationRequest() {
        // Removing before posting folds bursts of calls into one request 400 ms after the last.
        scheduler.remove(stationRequest)
        scheduler.postDelayed(stationRequest, 400L)
    }

    fun requestStationsIfNeeded(force: Boolean, guidance: Boolean = false) {
        if (!attached || phoneNavActive) return
        val lat = cameraLat ?: return
        val lng = cameraLng ?: return
        val zoom = cameraZoom ?: return
        val bounds = CarViewportMath.bounds(lat, lng, zoom, surfaceWidthPx, surfaceHeightPx, density) ?: return
        val now = scheduler.elapsedMs()
        // The owed canonical request goes out regardless of the gate's pacing.
        val canonical = canonicalOwed && canonicalSerial == null && following && !carOwnsMapPresentation
        // The owed canonical request is forced past the gate's pacing; a null plan means there is
        // nothing to send.
        val box = stationGate.plan(bounds, zoom, now, force || canonical) ?: return
        val serial = stationGate.nextSerial
        val sent =
            stations.request(box, zoom, serial) { failedSerial ->
                if (canonicalSerial == failedSerial) {
                    disarmFollowCanonical("failed")
                }
                if (stationGate.onFailed(failedSerial)) {
                    scheduler.remove(stationLeaseExpiry)
                    scheduler.remove(stationRequest)
                    scheduler.postDelayed(stationRequest, 5000L)
                }
            }
        // An unsent request is never committed, tagged or made canonical.
        if (!sent) {
            CarLog.i("[aa] stations request skipped reason=noEngine")
            return
        }
        stationGate.committed(serial, box, zoom, now, guidanceActive)
        // 'O' when the car owns the map, 'F' while following, 'E' otherwise; only 'F' and 'L' can
        // feed the canonical car markers.
        noteRequestKind(serial, if (carOwnsMapPresentation) 'O' else if (following) 'F' else 'E')
        if (canonical) {
            canonicalSerial = serial
            // The canonical request is now in flight, so the kick that would launch it is
            // cancelled.
            scheduler.remove(canonicalKick)
        }
        scheduler.remove(stationLeaseExpiry)
        // Each committed request restarts a 10 s lease; an answer or failure removes it.
        scheduler.postDelayed(stationLeaseExpiry, 10_000L)
        CarLog.i(
            "[aa] stations request serial=$serial z=${"%.2f".format(zoom)}" + (if (guidance) " guidance=1" else ""),
        )
    }

    private fun pushMarkers() {
        val delivery = iconDelivery
        if (delivery == null || phoneNavActive) return
        val phoneRows = if (phoneBrowseMarkersShown) phoneBrowseRows else null
        // The extra slot is for the user puck row.
        val rows = ArrayList<Map<String, Any?>>((phoneRows?.size ?: model.markers.size) + 1)
        if (phoneRows != null) {
            // Resetting to -1 makes the next guidance push log its stripped count again.
            lastClustersStripped = -1
            rows.addAll(phoneRows)
        } else {
            val canonical = canonicalCarMarkers
            // Row priority: phone browse rows, then canonical car markers outside guidance, then
            // cluster-free markers in guidance, then the model's markers.
            if (showCanonicalCarMarkers && !guidanceActive && canonical != null) {
                lastClustersStripped = -1
                rows.addAll(canonical)
            } else if (guidanceActive) {
                val individual = CarMarkerRows.withoutClusters(model.markers)
                val stripped = model.markers.size - individual.size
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
            val ringKey = CarPuckArt.iconKey(dark)
            // The ring art is offered only until the delivery reports it as sent.
            if (!delivery.hasDelivered(ringKey)) {
                offered[ringKey] = ringPng()
            }
            rows.add(userRow(fix, ringKey))
        }
        // Phone browse icons go out only with phone rows, are marked delivered, and are cleared so
        // each is sent once.
        val icons = LinkedHashMap(delivery.iconsForNextSetMarkers(offered))
        if (phoneRows != null && phoneBrowseIcons.isNotEmpty()) {
            icons.putAll(phoneBrowseIcons)
            delivery.noteReceived(phoneBrowseIcons.keys)
            phoneBrowseIcons.clear()
        }
        val args = LinkedHashMap<String, Any?>()
        args["markers"] = rows
        args["stems"] =
            when {
                phoneRows != null -> phoneBrowseStems
                showCanonicalCarMarkers && !guidanceActive && canonicalCarMarkers != null -> canonicalCarStems
                else -> model.stems
            }
        if (icons.isNotEmpty()) {
            args["icons"] = icons
        }
        invoke("setMarkers", args)
    }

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

    private fun recenterLanding(fix: CarFix): CarRecenterLanding {
        val (width, height) = visibleSizeDp()
        return CarPuckMath.recenterLanding(fix.accuracyMeters, fix.lat, width, height)
    }

    private fun centerOn(fix: CarFix, animated: Boolean, zoom: Double? = null, bearing: Double? = null) {
        // A pending browse exit is settled before the camera moves.
        if (browseExitInFlight) {
            onBrowseExitSettled(false, "moveCamera", false)
        }
        val targetZoom = zoom ?: cameraZoom ?: 15.0
        val (offsetX, offsetY) = anchorOffsetDp()
        // The camera center is shifted so the fix lands on the anchor offset, not the surface
        // center.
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
        invoke("moveCamera", moveMap) { acked ->
            if (acked) cameraCenteredOnce = true
        }
    }

    fun recenter() {
        cancelManualCameraRecovery("recenter")
        val fix = lastFix ?: return
        val landing = recenterLanding(fix)
        CarLog.i("[aa] recenter mode=${landing.modeWire} zoom=${"%.1f".format(landing.mapLibreZoom)}")
        // Follow is switched on before the move, so listeners see it before the camera lands.
        setFollowing(true)
        centerOn(fix, true, landing.mapLibreZoom, lastHeading)
    }

    /**
     * Signed with one decimal and a dot separator, e.g. 0.5 gives "+0.5" and -1.0 gives "-1.0".
     */
    private fun zoomStepText(step: Double): String = String.format(Locale.US, "%+.1f", step)
}
