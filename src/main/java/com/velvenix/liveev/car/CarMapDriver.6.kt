package com.velvenix.liveev.car

import android.content.Context
import com.velvenix.liveev.navmap.NavCarMirrorHub

/**
 * Drives the car map surface: guidance camera follow and recovery, the puck
 * anchor, route fitting, preview selection, the overlay refresh and the
 * decoration and stop updates.
 */
class CarMapDriver(context: Context) : CarTripMap {

    private val hub = NavCarMirrorHub.get(context.applicationContext)
    private val listeners = LinkedHashSet<Listener>()
    private val decorations = CarGuidanceDecorations()

    private var overlays: CarOverlaySink? = null
    /**
     * Starts as the empty model, so a first refresh with nothing to show is treated as unchanged
     * and renders nothing.
     */
    private var lastOverlay = CarOverlayModel(null, null, null, null, 0.0)
    private var bannerRefusalWitnessed: String? = null
    private var browseRadarUx: CarBrowseRadarUx? = null
    private var browseWitnessed = false

    private var cameraLevelOwed = false
    private var fitSerial = 0
    private var guidanceGeneration = 0L
    private var guidanceRoute: DoubleArray? = null
    private var guidanceFollowing = true
    private var timelinePrimed = false
    private var lastPuckAnchor: Triple<Long, Double, Double>? = null
    private var panArrowCenterPx: CarPointF? = null

    private var lastServiceGuidance: CarGuidanceInfo? = null
    private var lastServicePose: CarServicePose? = null
    private var phoneOverlayGuidance: CarGuidanceInfo? = null
    private var phoneOverlaySpeedMps: Double? = null

    private var stableArea: CarRect? = null
    private var visibleArea: CarRect? = null
    private var surfaceWidthPx = 0
    private var surfaceHeightPx = 0
    private var density = 1f

    private var tripStops: List<CarTripStop> = emptyList()
    private var completedStops: Set<String> = emptySet()

    // Preview (pick) candidates.
    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var previewSelectedId: String? = null

    /**
     * The chosen route kept after a route pick. [routeKeptFitOwed] holds a
     * one-shot camera fit that is paid the next time the car surface presents.
     */
    private var routeKeptFitOwed = false
    private var routeKeptDrawn = false

    /**
     * The arrival presentation latch: while set, the guidance speed and camera
     * overlays stay off and a rebuilt view tears the guidance camera down.
     */
    private var arrivedPresentation = false

    interface Listener {
        fun onArrivedPresentationChanged(on: Boolean) {}

        fun onBrowseModelChanged(result: CarBrowseApply) {}

        fun onFollowChanged(following: Boolean) {}

        fun onGuidanceFollowChanged(following: Boolean) {}

        fun onPhoneNavChanged(active: Boolean) {}

        fun onStationTapped(row: CarStationRow) {}
    }

    /**
     * Follow state flips only on a positive ack while not already following. The caller's onAnswer
     * always receives the raw ack, even when nothing changed here.
     */
    private fun resumeGuidanceFollow(reason: String, onAnswer: (Boolean) -> Unit) {
        invoke("resumeFollow", mapOf("cameraGeneration" to guidanceGeneration)) { ok ->
            if (ok && !guidanceFollowing) {
                guidanceFollowing = true
                CarLog.i("[aa] guidance follow=1 reason=$reason")
                onGuidanceFollowResumed()
                refreshOverlay()
                // Iterate a copy so a listener can add or remove listeners during the callback
                // without a ConcurrentModificationException.
                for (l in listeners.toList()) l.onGuidanceFollowChanged(true)
            }
            onAnswer(ok)
        }
    }

    private fun onGuidanceFollowResumed() {
        panArrowCenterPx = null
        requestGuidanceStations(lastServicePose, true)
    }

    private fun tearDownGuidanceCamera() {
        releaseZoomHold("guidanceDown", cancel = true)
        val generation = guidanceGeneration
        // Generation 0 means no guidance camera was ever taken over, so there are no keyframes to
        // clear.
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
        // Reset so the next guidance takeover starts from an unprimed timeline, with a camera
        // level owed to the browse surface.
        timelinePrimed = false
        cameraLevelOwed = true
    }

    private fun applyPuckAnchor() {
        if (surfaceWidthPx > 0 && surfaceHeightPx > 0 && guidanceGeneration > 0L &&
            (stableArea != null || visibleArea != null)
        ) {
            val rect = CarOverlayLayout.area(stableArea, visibleArea, surfaceWidthPx, surfaceHeightPx) ?: return
            // Fractions of the surface, clamped to 0..1. A rect centered at 400 px on an 800 px
            // surface gives x = 0.5.
            val x = (rect.exactCenterX / surfaceWidthPx).coerceIn(0.0, 1.0)
            val y = (CarGuidanceAnchorLayout.arrowCenterY(rect, density) / surfaceHeightPx).coerceIn(0.0, 1.0)
            // The generation is part of the key, so a new guidance generation resends the anchor
            // even when the fractions are unchanged.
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
            val wasFollowing = guidanceFollowing
            if (!wasFollowing) {
                guidanceFollowing = true
                panArrowCenterPx = null
                CarLog.i("[aa] guidance follow=1 reason=viewRebuilt")
            }
            // Take over first so the overlay refresh and listeners below see the rebuilt guidance
            // camera.
            takeOverForGuidance()
            if (!wasFollowing) {
                refreshOverlay()
                for (l in listeners.toList()) l.onGuidanceFollowChanged(true)
            }
            // An arrival latched before the rebuild must not leave the freshly taken-over guidance
            // camera running.
            if (arrivedPresentation) {
                tearDownGuidanceCamera()
                pushMarkers()
            }
        } else if (routeKeptDrawn) {
            val route = guidanceRoute
            if (route != null) {
                installKeptRoute(route)
                // Resend the arrow only when one is latched. The destination always goes with the
                // kept route.
                if (decorations.arrow != null) {
                    sendArrow()
                }
                sendDestination(route)
                // The one-shot fit stays owed until fitKeptRoute pays it.
                if (routeKeptFitOwed) {
                    fitKeptRoute()
                }
            }
        } else if (previewRoutes.isNotEmpty()) {
            setCarPreviewHolds(true)
            sendMarkerEmphasis(0.55)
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
            // A trailing unpaired value is ignored. Pairs with NaN or infinite parts are skipped
            // and not counted.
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
        // Fewer than two finite points give no usable bounds. The camera is left untouched.
        if (points < 2) {
            CarLog.i("[aa] fit refused reason=empty")
            return
        }
        // A fit takes the camera, so manual recovery is cancelled and follow is dropped before the
        // bounds are sent.
        cancelManualCameraRecovery("fit")
        setFollowing(false)
        val area = visibleArea
        val args = linkedMapOf<String, Any>(
            "minLat" to minLat,
            "minLng" to minLng,
            "maxLat" to maxLat,
            "maxLng" to maxLng,
            "padding" to 40.0,
        )
        if (area != null && surfaceWidthPx > 0 && surfaceHeightPx > 0) {
            // Insets are sent in dp. A visible area starting at 160 px with density 2 pads 80 on
            // the left.
            args["padLeft"] = area.left.toDouble() / density
            args["padTop"] = area.top.toDouble() / density
            // Clamped at zero so a visible area reaching past the surface edge never yields a
            // negative pad.
            args["padRight"] = (surfaceWidthPx - area.right).coerceAtLeast(0).toDouble() / density
            args["padBottom"] = (surfaceHeightPx - area.bottom).coerceAtLeast(0).toDouble() / density
        }
        // Each fit gets a fresh id so its ack can be told apart in the log.
        val fitId = ++fitSerial
        args["fitId"] = fitId
        args["flat"] = true
        invoke("fitBounds", args) { ok ->
            CarLog.i("[aa] fit routes=${routes.size} id=$fitId flat=1 ack=${if (ok) 1 else 0}")
        }
    }

    override fun selectPreviewRoute(routeChoiceId: String) {
        // An id not among the current candidates is ignored and the selection is kept.
        if (previewRoutes.any { it.routeChoiceId == routeChoiceId }) {
            previewSelectedId = routeChoiceId
            drawPreview(false)
        }
    }

    private fun refreshOverlay() {
        var guidance = lastServiceGuidance
        // Reaching an intermediate stop counts as arrival. Reaching a stop that is the destination
        // does not, unless arrivedAtDestination is set.
        val arrived = guidance != null &&
            (guidance.arrivedAtDestination || guidance.arrivedAtStop && !guidance.isDestination)
        val serviceLive = guidanceActive && !arrived && !arrivedPresentation
        // Priority is service guidance, then phone guidance, then browse radar. Each lower source
        // is used only while every higher one is inactive.
        val phoneGuidance = phoneOverlayGuidance?.takeIf { phoneNavActive && !guidanceActive }
        val phoneLive = phoneGuidance != null && !phoneGuidance.arrivedAtDestination &&
            (!phoneGuidance.arrivedAtStop || phoneGuidance.isDestination)
        val radarUx = browseRadarUx?.takeIf { !guidanceActive && !phoneNavActive }

        val speed = when {
            serviceLive -> CarSpeedModel.of(lastServicePose, guidance)
            phoneLive -> CarSpeedModel.of(phoneOverlaySpeedMps, phoneGuidance)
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

        val arrowCenter = if (guidanceFollowing) null else panArrowCenterPx
        if (!serviceLive) {
            guidance = if (phoneLive) phoneGuidance else null
        }
        // The road pill shows only while following or while a pan arrow position is known.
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
        val refusal = if (banner == null) {
            null
        } else {
            CarCameraBannerLayout.refusal(
                CarOverlayLayout.area(stableArea, visibleArea, surfaceWidthPx, surfaceHeightPx),
                density,
            )
        }

        val unchanged = model == lastOverlay
        // A refusal change alone only updates the logs. The sink re-renders only when the model
        // itself changed.
        if (!unchanged || refusal != bannerRefusalWitnessed) {
            val oldSpeed = lastOverlay.speed
            if ((oldSpeed == null) != (speed == null)) {
                CarLog.i("[aa] speed overlay shown=${if (speed != null) 1 else 0}")
            }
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
            // Drawn or refused is logged only on a change in refusal, and only while a banner
            // exists.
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

    val overlayModel: CarOverlayModel
        get() = lastOverlay

    override fun onDecorations(payload: Map<*, *>) {
        val delta = decorations.latch(payload, CarRouteKey.of(guidanceRoute))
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
            // Radars and alternatives go out only during live guidance before arrival. The other
            // layers also apply to a kept route.
            if (delta.radars && guidanceActive && !arrivedPresentation) {
                sendRadars()
            }
            if (delta.alternatives && guidanceActive && !arrivedPresentation) {
                sendAlternatives()
            }
        }
    }

    override fun onTripStops(stops: List<CarTripStop>, completedIds: Set<String>) {
        // Stops are kept even when not sent, so the latest set is held while guidance is off or
        // the surface is detached.
        tripStops = stops
        completedStops = completedIds
        if (guidanceActive && attached) {
            sendStops()
        }
    }
}
