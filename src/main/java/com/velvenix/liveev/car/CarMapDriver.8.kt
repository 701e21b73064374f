package com.velvenix.liveev.car

import android.view.View
import android.view.ViewGroup
import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.navmap.NavCarMirrorRole
import org.maplibre.android.maps.MapView

internal class CarMapDriver(
  private val scheduler: CarScheduler,
  private val hub: NavCarMirrorHub,
) : CarTripMap {

  private var aheadCameraPinId: String? = null
  private var browseExitInFlight: Boolean = false
  private var cameraLevelOwed: Boolean = false
  private var cameraZoom: Double? = null
  private var guidanceGeneration: Long = 0L
  private var lastFix: CarFix? = null
  private var lastHeading: Double? = null
  private var lastPuckAnchor: Triple<Long, Double, Double>? = null
  private var loopback: CarLoopbackMessenger? = null
  private var panArrowCenterPx: CarPointF? = null
  private var pendingPhoneBrowseZoom: Double? = null
  private var timelinePrimed: Boolean = false
  private val listeners = LinkedHashSet<Listener>()
  private var following: Boolean = false
  private val stationRequest: Runnable
  private val stationLeaseExpiry: Runnable
  private var mirrorRole: NavCarMirrorRole
  private var motionFloor: () -> Int = { 0 }
  private var guidanceFollowing: Boolean = false
  /** Marker rows adopted from the phone's browse surface; null while the car's own field paints. */
  private var phoneBrowseRows: List<Map<String, Any?>>? = null
  private var phoneBrowseStems: Any? = null
  /** The last logged (car, phone) row counts of a merged wave. */
  private var lastPhoneWaveMergeLog: Pair<Int, Int>? = null
  /** True when the phone's ready, authoritative station feed reported no stations. */
  private var phoneWaveClearedDataset: Boolean = false
  private var phoneWaveRows: List<Map<String, Any?>>? = null
  /** Icons sent with phone waves, keyed by name; kept across waves until the phone browse is forgotten. */
  private val phoneBrowseIcons = LinkedHashMap<String, ByteArray>()
  /** Route verbs the phone browse surface drew on the car map. */
  private val phoneBrowseRouteVerbs = LinkedHashSet<String>()
  /** Adopted wave counter — for the 50-wave heartbeat breadcrumb. */
  private var phoneBrowseWaves: Int = 0

  /**
   * Adopts a marker wave from the phone's browse surface. Returns false when the payload
   * doesn't carry a marker list.
   */
  private fun adoptPhoneBrowseMarkers(args: Any?): Boolean {
    val m = args as? Map<*, *> ?: return false
    // Non-map entries are dropped and keys are turned into strings; a payload with no marker list
    // returns false without touching any state.
    val rows = (m["markers"] as? List<*>)?.mapNotNull {
      (it as? Map<*, *>)
        // Raw pose markers never join the browse field.
        ?.takeUnless { marker -> marker["id"] in NavCarMirrorHub.CAR_RAW_POSE_MARKER_IDS }
        ?.mapKeys { (k, _) -> k.toString() }
    } ?: return false
    val firstAdoption = phoneBrowseRows == null
    val feed = m["stationFeed"] as? Map<*, *>
    // Counts as a cleared dataset only when the feed is ready, authoritative and the wave is
    // empty; then the car field is not patched and the empty phone rows are shown as they are.
    val cleared = feed?.get("state") == "ready" &&
      feed["authority"] == "authoritative" && rows.isEmpty()
    phoneWaveRows = rows
    phoneWaveClearedDataset = cleared
    // When the car has its own station field, phone rows are merged into it and stems come from
    // the car field; otherwise the phone rows and stems are adopted unchanged.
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
    phoneBrowseWaves += 1
    val shown = phoneBrowseMarkersShown
    // Log the first adoption, then every 50th wave.
    if (firstAdoption || phoneBrowseWaves % 50 == 0) {
      CarLog.i("[aa] phone browse markers adopted n=${phoneBrowseRows?.size ?: 0} waves=$phoneBrowseWaves shown=${if (shown) 1 else 0}")
    }
    // State is updated even when the markers are not shown; they are only repainted when shown.
    if (shown) pushMarkers()
    return true
  }

  private fun adoptPhoneBrowseCamera(args: Any?): Boolean {
    val m = args as? Map<*, *> ?: return false
    // Ignored unless following, and never while the car owns the presentation or a browse exit is
    // in flight.
    if (!following || carOwnsMapPresentation || browseExitInFlight) return false
    // A delta builds on 15.0 when no zoom is known yet; for example, a delta of -1 gives 14.0
    // before clamping.
    val base = cameraZoom ?: 15.0
    // Prefer the phone's absolute zoom; fall back to its delta on the car's current zoom.
    val zoom = when {
      m["zoom"] is Number -> (m["zoom"] as Number).toDouble()
      m["zoomDelta"] is Number -> base + (m["zoomDelta"] as Number).toDouble()
      else -> return false
    }
    // NaN and infinite zooms are rejected before clamping.
    if (zoom.isNaN() || zoom.isInfinite()) return false
    val clamped = CarGestureMath.clampZoom(zoom)
    val fix = lastFix
    if (fix == null) {
      // No fix yet: keep the zoom until the first fix arrives.
      pendingPhoneBrowseZoom = clamped
      // cameraZoom is stored now so a later zoomDelta builds on this value even before any fix.
      cameraZoom = clamped
      CarLog.i("[aa] phone browse camera adopted zoom=${"%.2f".format(clamped)} pending=firstFix")
      return true
    }
    // A fix exists, so the camera is centred now and no pending zoom is left.
    pendingPhoneBrowseZoom = null
    CarLog.i("[aa] phone browse camera adopted zoom=${"%.2f".format(clamped)} from=${"%.2f".format(base)}")
    cameraZoom = clamped
    centerOn(fix, m["animated"] as? Boolean ?: true, clamped, lastHeading)
    return true
  }

  /**
   * Fits the car camera over a route drawn by the phone's browse surface; skipped unless
   * the car is following and doesn't own the map presentation.
   */
  internal fun phoneBrowseFit(points: DoubleArray, source: String) {
    // Fewer than four values means fewer than two coordinate pairs; the log counts points as size
    // / 2.
    if (points.size < 4 || carOwnsMapPresentation || !following) {
      CarLog.i("[aa] phone browse fit skipped source=$source reason=" +
        if (points.size < 4) "noPoints" else if (!following) "driverCamera" else "carPresentation")
      return
    }
    cancelManualCameraRecovery("phoneBrowseFit")
    setFollowing(false)
    CarLog.i("[aa] phone browse fit source=$source points=${points.size / 2}")
    fitCoordinates(listOf(points))
  }

  /** The phone's browse route surface went away. */
  internal fun onPhoneBrowseRouteGone() {
    if (phoneBrowseRouteDrawn && !carOwnsMapPresentation) clearPhoneBrowseRoute("phoneSurfaceGone")
  }

  /** The phone's browse surface went away: the car's own markers take over. */
  internal fun onPhoneBrowseGone() {
    if (phoneBrowseRouteDrawn && !carOwnsMapPresentation) clearPhoneBrowseRoute("phoneGone")
    // Read before forgetPhoneBrowse nulls it; markers are re-pushed only if phone rows had been
    // adopted.
    val had = phoneBrowseRows != null
    forgetPhoneBrowse()
    if (had) {
      CarLog.i("[aa] phone browse gone: car browse markers")
      pushMarkers()
    }
  }

  private fun forgetPhoneBrowse() {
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
    // The verbs are snapshotted and cleared first. Overview routes, start and destination are
    // always cleared, but route, street labels and stops only when the phone drew them.
    val verbs = phoneBrowseRouteVerbs.toList()
    phoneBrowseRouteVerbs.clear()
    CarLog.i("[aa] phone browse route cleared reason=$reason verbs=${verbs.joinToString(",")}")
    if ("setRoute" in verbs) invoke("setRoute", mapOf("coordinates" to DoubleArray(0)))
    invoke("clearOverviewRoutes", null)
    invoke("clearRouteStart", null)
    invoke("clearDestination", null)
    if ("setRouteStreetLabels" in verbs) invoke("clearRouteStreetLabels", null)
    if ("setStops" in verbs) invoke("setStops", mapOf("stops" to emptyList<Map<String, Any?>>()))
  }

  /** Sets the hub's plan-preview and preview-fit holds together. */
  private fun setCarPreviewHolds(on: Boolean) {
    // No-op when both holds already match, so the log only records real changes.
    if (hub.carOriginPlanPreviewLive == on &&
        hub.previewFitActive == on) return
    hub.carOriginPlanPreviewLive = on
    hub.previewFitActive = on
    CarLog.i("[aa] car preview holds=${if (on) 1 else 0}")
  }

  /** Whether the user, rather than follow mode, owns the mirrored camera. */
  internal fun getMirrorUserOwnsCamera(): Boolean =
    if (phoneNavActive) !guidanceFollowing else !following

  internal fun mirrorMotionEpochFloor(): Int = motionFloor()

  internal fun onMirrorRoleChanged(role: NavCarMirrorRole) {
    // A repeated role is ignored, so each transition's teardown runs once.
    if (mirrorRole == role) return
    if (role == NavCarMirrorRole.PHONE_NAV) {
      // Phone guidance owns the map: stop car-side camera work and station requests.
      mirrorRole = role; cancelManualCameraRecovery("phoneNav"); releaseZoomHold(null, cancel = true)
      scheduler.remove(stationRequest); scheduler.remove(stationLeaseExpiry)
      guidanceFollowing = true
      panArrowCenterPx = null; lastPuckAnchor = null
      CarLog.i("[aa] mirror role=phoneNav")
      if (aheadCameraPinId != null) invoke("clearAheadCamera", null)
      aheadCameraPinId = null; disarmFollowCanonical("phoneNav")
      // Listeners are copied before notifying, so a listener may unsubscribe during its callback.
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
    // A generation of 0 means no takeover was armed, so there are no phone keyframes to clear.
    if (g0 > 0L) {
      val r = hub.mintTakeoverGeneration()
      invoke(
        "clearKeyframes", mapOf("cameraGeneration" to g0, "returnGeneration" to r),
      ) { ack -> CarLog.i("[aa] phone guidance clearKeyframes G=$g0 R=$r ack=${if (ack) 1 else 0}") }
    }
    invoke("setNavCartography", mapOf("enabled" to false))
    invoke("setSurfaceMode", mapOf("role" to "browse"))
    invoke("setRoute", mapOf("coordinates" to DoubleArray(0)))
    for (verb in listOf(
      "clearOverviewRoutes", "clearRouteStart", "clearDestination",
      "clearGuidanceAlternatives", "clearRecoveryLine", "clearRerouteConnector",
      "clearManeuverArrow", "clearRouteStreetLabels", "clearRadars")) invoke(verb, null)
    invoke("setStops", mapOf("stops" to emptyList<Map<String, Any?>>()))
    timelinePrimed = false
    cameraLevelOwed = true
    guidanceFollowing = true
    CarLog.i("[aa] mirror role=browse routeInstall coords=0")
    pushMarkers()
    exitToBrowseLevel()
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
    guidanceGeneration = generation; guidanceFollowing = true
    panArrowCenterPx = null; lastPuckAnchor = null; applyPuckAnchor()
    // Holds only what the ack callback set before invoke returned; an ack delivered later doesn't
    // change the returned value, and with no loopback this returns false.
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
    if (!phoneNavActive) return
    lastPuckAnchor = null
    applyPuckAnchor()
  }

  internal fun mirrorFitOverview(points: DoubleArray) {
    // Fewer than two coordinate pairs can't be fitted.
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
    // With no loopback attached the verb is dropped and onResult never runs, so callers keep their
    // default result.
    val messenger = loopback ?: return
    // Only a true ok with a resolved value other than false counts as acknowledged; a null or
    // non-Boolean resolved value still passes.
    messenger.invoke("liveev/nav_maplibre/-999", method, args) { ok, resolved ->
      val isOk = ok && resolved != false
      // Failed acks are logged for every verb except setVisibleInsets.
      if (!isOk && method != "setVisibleInsets")
          CarLog.i("[aa] carMap $method ack=0")
      onResult?.invoke(isOk)
    }
  }

  companion object {
    /** Depth-first search for the first [MapView] under [root]. */
    private fun findMapView(root: View): MapView? {
      // Returns the root itself when it is a MapView; otherwise the first match in child order.
      if (root is MapView) return root
      if (root !is ViewGroup) return null
      for (i in 0 until root.childCount) {
        findMapView(root.getChildAt(i))?.let { return it }
      }
      return null
    }
  }

  private enum class FocusReturn {
    FOLLOW,
    REFIT,
    HAND_BACK,
    STAY,
  }

  interface Listener {
    fun onArrivedPresentationChanged(on: Boolean) {}

    fun onBrowseModelChanged(result: CarBrowseApply) {}

    fun onFollowChanged(following: Boolean) {}

    fun onGuidanceFollowChanged(following: Boolean) {}

    fun onPhoneNavChanged(active: Boolean) {}

    fun onStationTapped(row: CarStationRow) {}
  }
}
