package com.velvenix.liveev.car

class CarMapDriver(
    private val model: CarBrowseModel,
    private val art: CarMapArt,
    private val decorations: CarGuidanceDecorations,
) : CarTripMap {

    /** Messenger that forwards mirrored map calls to the car view.
     *  Null = no phone-owned map exists. */
    private var loopback: CarLoopbackMessenger? = null

    /** The mirror sink currently bound to this driver. */
    private var mirrorSink: CarMirrorSinkAdapter? = null

    /** Tracks which icon images the car view has already received. */
    private var iconDelivery: CarIconDelivery? = null

    private var arrivedPresentation = false
    private var routeKeptDrawn = false
    private var following = false

    private var guidanceRoute: DoubleArray? = null
    private var guidanceCongestion: DoubleArray? = null

    private var previewRoutes: List<CarRouteChoice> = emptyList()
    private var previewSelectedId: String? = null

    private var tripStops: List<CarTripStop> = emptyList()
    private var completedStops: Set<String> = emptySet()
    private var stopsDrawn = false
    private var stopsPending = false

    private var congestionPillsPending = false
    private var destinationPending = false

    /** Kind of the last applied browse request; 'E' hides the model's
     *  markers in favour of the canonical car set. */
    private var appliedRequestKind: Char = '\u0000'

    // The canonical car marker/stem sets; null = never sent.
    private var canonicalCarMarkers: List<Map<String, Any?>>? = null
    private var canonicalCarStems: Any? = null
    private var showCanonicalCarMarkers = false

    /** The phone's held browse markers (wire marker maps); null until the
     *  phone's first browse share. */
    private var phoneBrowseRows: List<Map<String, Any?>>? = null

    /** Route-shaped "set" verbs mirrored from the phone browse. */
    private val phoneBrowseRouteVerbs = LinkedHashSet<String>()

    /** method|reason pairs already logged as dropped. */
    private val phoneBrowseDropLogged = HashSet<String>()

    private fun sendStops() {
        val stops = tripStops
        if (stops.isEmpty()) {
            // A clear goes out only if stops were drawn earlier, so an empty list with nothing on
            // screen sends nothing.
            if (stopsDrawn) invoke("setStops", mapOf("stops" to emptyList<Any>()))
            stopsDrawn = false
            stopsPending = false
            return
        }
        // One icon per distinct stop state; missing art leaves the stops
        // on the fallback look until it arrives.
        val localIcons = LinkedHashMap<String, ByteArray>()
        // Becomes true if any distinct state lacks art. onArtArrived then resends the stops, but
        // only while guidance is active.
        var pending = false
        val out = stops.map { stop ->
            val done = stop.id in completedStops
            val state = CarMapArt.stopState(done, stop.custom)
            // Icons are keyed by state, so each state's art is fetched at most once per send. A
            // state whose art is missing is asked for again by the next stop in that state.
            if (state !in localIcons) {
                val key = CarMapArt.stopKey(done, stop.custom)
                val request = CarMapArt.stopRequest(done, stop.custom)
                val art = art.getOrRequest(key, request)
                if (art == null) pending = true else localIcons[state] = art
            }
            // Each stop is sent with its state even without art, so the view can match it to an
            // icon when one exists.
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
        // At most two rows are kept. Extra rows are dropped here, before latching.
        decorations.latchAlternatives(rows.take(2))
        if (guidanceActive && attached) sendAlternatives()
    }

    private fun sendAlternatives() {
        val rows = decorations.alternatives ?: return
        if (rows.isEmpty()) invoke("clearGuidanceAlternatives", null)
        else invoke("setGuidanceAlternatives",
            mapOf("alternatives" to rows.map { it.toWire() }))
        // lastAlternativeRows is -1 after a terminal clear, so the next send always logs, even
        // with zero rows.
        if (rows.size != lastAlternativeRows) {
            // maxOf hides the -1 reset marker, so the log reads 0 -> n instead of -1 -> n.
            CarLog.i("[aa] guidanceAlternatives rows=${maxOf(lastAlternativeRows, 0)}" +
                " -> ${rows.size}")
            lastAlternativeRows = rows.size
        }
    }

    // Committed alternative-row count for change-only logging (-1 =
    // reset at terminal).
    private var lastAlternativeRows = 0

    /** Replay whatever decorations are latched for the current guidance
     *  route. */
    private fun replayDecorations() {
        // Only decorations latched for the current guidance route are replayed. Street labels are
        // always attempted because sendStreetLabels returns early when none are latched.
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
        // Nothing is sent without a guidance route key.
        val routeKey = CarRouteKey.of(guidanceRoute) ?: return
        // Span sources in order: latched spans for this route, then guidanceCongestion, then an
        // empty array. An empty array clears any spans shown.
        val codes = decorations.congestionFor(routeKey) ?: guidanceCongestion
            ?: DoubleArray(0)
        var pending = 0
        val labels = mutableListOf<Map<String, Any?>>()
        for (label in decorations.congestionLabelsFor(routeKey).orEmpty()) {
            val id = CarMapArt.pillImageName(label.id, dark)
            val png = art.getOrRequest(id, CarMapArt.pillRequest(
                label.text, label.severity, dark, label.rtl))
            // Pills without art are left out of this send. congestionPillsPending makes
            // onArtArrived resend them.
            if (png == null) pending++
            else labels += mapOf("lat" to label.lat, "lng" to label.lng,
                "id" to id, "png" to png)
        }
        congestionPillsPending = pending > 0
        invoke("setRouteCongestion", mapOf("spans" to codes, "labels" to labels))
        // The log counts spans as three doubles each. For example, 9 doubles log as spans=3.
        CarLog.i("[aa] congestion spans=${codes.size / 3} labels=${labels.size}" +
            if (pending > 0) " artPending=$pending" else "")
    }

    /** Send the latched radars; a refusal by the surface is only logged. */
    private fun sendRadars() {
        val radars = decorations.radars ?: return
        when {
            radars.isEmpty() -> {
                invoke("clearRadars", null)
                CarLog.i("[aa] radars n=0")
            }
            else -> {
                // A refusal is only logged. The radars stay latched and are not retried here.
                invoke("setRadars", mapOf("radars" to radars)) { applied ->
                    if (!applied) CarLog.w("[aa] radars refused n=${radars.size}")
                }
                CarLog.i("[aa] radars n=${radars.size}")
            }
        }
    }

    /** Draw a kept route with its congestion and deck spans. */
    private fun installKeptRoute(route: DoubleArray) {
        val routeKey = CarRouteKey.of(route)
        val map = mutableMapOf<String, Any?>("coordinates" to route)
        val codes = decorations.congestionFor(routeKey) ?: guidanceCongestion
        // congestionSpans is omitted when there are no codes or the array is empty.
        if (!codes.isNullOrEmpty()) {
            map["congestionSpans"] = codes
        }
        putRouteDeck(map, route)
        invoke("setRoute", map)
        sendStreetLabels()
        if (decorations.junctionFanFor(routeKey) != null) sendJunctionFan()
    }

    /** Attach the route deck spans latched for this route, if any. */
    private fun putRouteDeck(args: MutableMap<String, Any?>,
        route: DoubleArray) {
        val deck = decorations.routeDeckFor(CarRouteKey.of(route))
        if (!deck.isNullOrEmpty()) args["deckSpans"] = deck
    }

    /** Null payload = an explicit clear. */
    private fun sendJunctionFan() {
        val payload = decorations.junctionFanFor(CarRouteKey.of(guidanceRoute))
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
        val spans = decorations.routeDeckFor(routeKey) ?: DoubleArray(0)
        invoke("setRouteDeck", mapOf("spans" to spans))
        CarLog.i("[aa] routeDeck spans=${spans.size / 3}")
    }

    private fun sendArrow() {
        val arrow = decorations.arrow
        if (arrow == null) {
            invoke("clearManeuverArrow", null)
            CarLog.i("[aa] maneuverArrow clear")
        } else {
            invoke("setManeuverArrow", mapOf("coordinates" to arrow.coordinates,
                "bearing" to arrow.bearing))
            // Coordinates count as lat/lng pairs, so 10 doubles log as pts=5.
            CarLog.i("[aa] maneuverArrow set pts=${arrow.coordinates.size / 2}")
        }
    }

    /** Push the street labels latched for the current guidance route. */
    private fun sendStreetLabels() {
        val labels = decorations.streetLabelsFor(CarRouteKey.of(guidanceRoute)) ?: return
        invoke("setRouteStreetLabels", mapOf("labels" to labels))
        CarLog.i("[aa] streetLabels n=${labels.size}")
    }

    /** Place the destination pin at the route's last coordinate pair;
     *  without art the pin goes out without an image and is resent once
     *  the art arrives. */
    private fun sendDestination(route: DoubleArray) {
        // At least two coordinate pairs are required. For a 6-double route, the pin goes at
        // indices 4 (lat) and 5 (lng).
        if (route.size < 4) return
        val pin = art.getOrRequest("destination",
            CarMapArt.destinationRequest())
        // The pin is still placed without art. This flag lets onArtArrived resend it with the
        // image.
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
        if (!attached) return
        // Pills are only resent while guidance runs or a kept route is drawn. Otherwise the flag
        // stays set until the next sendCongestion or terminal clear.
        if (congestionPillsPending && (guidanceActive || routeKeptDrawn)) sendCongestion()
        // Stops are only resent during guidance.
        if (stopsPending && guidanceActive) sendStops()
        if (destinationPending) {
            // Guidance route first, then the selected preview route, then
            // the first preview route.
            val route = guidanceRoute
                ?: previewRoutes.find { it.routeChoiceId == previewSelectedId }
                    ?.coordinates
                ?: previewRoutes.firstOrNull()?.coordinates
            if (route != null) sendDestination(route)
        }
    }

    /** Clear every guidance decoration on the car view and forget the
     *  latched state. */
    private fun clearDecorationsAtTerminal() {
        // Clears go to the view whether or not each decoration was shown. The exception is stops,
        // which are cleared only if drawn.
        invoke("clearManeuverArrow", null)
        invoke("clearJunctionFan", null)
        invoke("clearRadars", null)
        invoke("setRouteCongestion", mapOf("spans" to DoubleArray(0),
            "labels" to emptyList<Any>()))
        congestionPillsPending = false
        invoke("clearGuidanceAlternatives", null)
        // -1 forces the next alternatives send to log its row count.
        lastAlternativeRows = -1
        if (stopsDrawn) invoke("setStops", mapOf("stops" to emptyList<Any>()))
        stopsDrawn = false
        stopsPending = false
        tripStops = emptyList()
        completedStops = emptySet()
        invoke("clearDestination", null)
        destinationPending = false
        // This logs only when something was latched, so it must run before forget().
        if (!decorations.isEmpty) {
            CarLog.i("[aa] decorations forgotten reason=terminal")
        }
        decorations.forget()
    }

    /**
     * This is an identity check, and it holds only while attached.
     */
    internal fun isMirrorSink(sink: CarMirrorSinkAdapter): Boolean =
        attached && mirrorSink === sink

    /** Forwards a road-report call to the car view; false when no
     *  messenger exists. */
    internal fun onEngineRoadReports(method: String, args: Any?): Boolean {
        // Returning false tells the caller no messenger exists to carry the call.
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
        // Icon names are recorded before the call completes, whatever its outcome.
        if (method == "setMarkers") noteIconsReceived(args)
        // A failed call reports null, not the partial result.
        loopback.invoke("liveev/nav_maplibre/-999", method, args) { ok, result ->
            onResult?.invoke(if (ok) result else null)
        }
    }

    internal fun viewHasIcon(name: String): Boolean =
        iconDelivery?.hasDelivered(name) == true

    /** Records the icon names carried by a setMarkers payload. */
    private fun noteIconsReceived(args: Any?) {
        // Arguments that are not a map, or that have no icons map, record nothing.
        val icons = (args as? Map<*, *>)?.get("icons") as? Map<*, *> ?: return
        val names = icons.keys.filterIsInstance<String>()
        if (names.isNotEmpty()) iconDelivery?.noteReceived(names)
    }

    private val phoneBrowseRouteDrawn: Boolean
        get() = phoneBrowseRouteVerbs.isNotEmpty()

    /** Does the car own the map presentation right now (guidance, arrival,
     *  preview, kept route or phone navigation)? */
    private val carOwnsMapPresentation: Boolean
        get() = guidanceActive || arrivedPresentation ||
            previewRoutes.isNotEmpty() || routeKeptDrawn ||
            phoneNavActive

    private fun carOwnStationField(): Pair<List<Map<String, Any?>>, Any?>? {
        // Shown canonical marks win; otherwise the model's markers unless
        // the applied request kind is 'E'; otherwise any canonical marks.
        canonicalCarMarkers?.let { markers ->
            if (showCanonicalCarMarkers && markers.isNotEmpty()) return markers to canonicalCarStems
        }
        val modelMarkers = model.markers
        // Kind 'E' skips the model's markers even when it has some.
        if (modelMarkers.isNotEmpty() && appliedRequestKind != 'E') {
            return modelMarkers to model.stems
        }
        canonicalCarMarkers?.let { markers ->
            if (markers.isNotEmpty()) return markers to canonicalCarStems
        }
        // Null means there are no car-side markers to show.
        return null
    }

    private val phoneBrowseMarkersShown: Boolean
        get() = phoneBrowseRows != null && following && !carOwnsMapPresentation

    /** Routes a phone browse call by verb: markers and camera are adopted,
     *  route verbs and clearRadars are mirrored, anything else is dropped. */
    internal fun applyPhoneBrowse(method: String, args: Any?,
        onResult: ((Any?) -> Unit)?) {
        // setMarkers and moveCamera are adopted locally and never forwarded through applyMirrored.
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
                onResult?.invoke(false)
                return
            }
            // Only set verbs are remembered, so phoneBrowseRouteDrawn stays true once any route
            // was mirrored. Clear verbs do not remove entries.
            if (method.startsWith("set")) phoneBrowseRouteVerbs.add(method)
            applyMirrored(method, args, onResult)
            return
        }
        // clearRadars is forwarded even while the car owns the presentation.
        if (method == "clearRadars") {
            applyMirrored(method, args, onResult)
            return
        }
        logPhoneBrowseDrop(method, "notMirrored")
        onResult?.invoke(false)
    }

    /** Logs each dropped method|reason pair once. */
    private fun logPhoneBrowseDrop(method: String, reason: String) {
        // add returns false for a pair already seen, so each method|reason pair is logged once per
        // driver.
        if (phoneBrowseDropLogged.add("$method|$reason")) {
            CarLog.i("[aa] phone browse forward dropped method=$method reason=$reason")
        }
    }

}
