/*
 * Wraps one primary CarTripMap and at most one companion, sending route, pose, hold, kept-route,
 * decoration, alternative and stop calls to both and recording the latest of each. Other calls
 * reach only the primary and are not recorded. attachCompanion replays the records so that a
 * companion attached mid-trip catches up, and clearRoute wipes them all.
 */
package com.velvenix.liveev.car

/**
 * Mirrors guidance effects to the primary map and a single attached companion,
 * with a last-state snapshot replayed to a companion when it attaches.
 */
class CarTripMapFanout(private val primary: CarTripMap) : CarTripMap {
    /**
     * attachCompanion replaces this outright and makes no call to the companion it displaces.
     */
    private var companion: CarTripMap? = null

    val hasCompanion get() = companion != null
    override val guidanceActive get() = primary.guidanceActive

    /**
     * Holds the last route and congestion given to enterGuidance or installGuidanceRoute, and only
     * clearRoute sets it back to null.
     */
    private var route: Pair<DoubleArray, DoubleArray?>? = null
    private var routeKept: Pair<DoubleArray, DoubleArray?>? = null
    /**
     * Set by holdGuidanceKeepRoute and cleared only by enterGuidance or clearRoute, so
     * installGuidanceRoute during a hold leaves it set.
     */
    private var held = false
    private var lastPose: Triple<CarServicePose, CarGuidanceInfo?, Double?>? = null

    fun attachCompanion(map: CarTripMap) {
        companion = map
        val currentRoute = route
        val keptRoute = routeKept
        // Live guidance wins over a kept route. After showRouteKept with no hold, route is
        // non-null and held is false, so the companion gets enterGuidance and the kept route is
        // skipped.
        if (currentRoute != null && !held) map.enterGuidance(currentRoute.first, currentRoute.second) else if (keptRoute != null) map.showRouteKept(keptRoute.first, keptRoute.second)
        // A held route with no kept copy gets nothing from the branch above, so it replays only as
        // holdGuidanceKeepRoute.
        if (held && currentRoute != null && keptRoute == null) map.holdGuidanceKeepRoute()
        decorations?.let(map::onDecorations)
        alternatives?.let(map::onTripAlternatives)
        stops?.let { map.onTripStops(it.first, it.second) }
        // The pose replays only while guidance is live, so a held or cleared trip is never sent a
        // stale pose.
        lastPose?.let { (pose, guidance, progress) -> if (currentRoute != null && !held) map.applyServicePose(pose, guidance, progress) }
    }

    fun detachCompanion(map: CarTripMap? = null) {
        // With a map given, only detach if it is the current companion (identity).
        if (map == null || companion === map) companion = null
    }

    // Preview and interactive commands go to the primary only.
    override fun showPreview(routes: List<CarRouteChoice>, selectedId: String?) =
        primary.showPreview(routes, selectedId)
    override fun selectPreviewRoute(routeChoiceId: String) = primary.selectPreviewRoute(routeChoiceId)
    override fun clearRoute() { route = null; routeKept = null; held = false; lastPose = null
        decorations = null; alternatives = null; stops = null
        primary.clearRoute(); companion?.clearRoute() }
    override fun enterGuidance(coordinates: DoubleArray, congestion: DoubleArray?) {
        // Entering guidance drops any kept route and hold, so a later attach replays the trip as
        // live guidance.
        route = coordinates to congestion; routeKept = null; held = false
        primary.enterGuidance(coordinates, congestion)
        companion?.enterGuidance(coordinates, congestion)
    }
    override fun installGuidanceRoute(coordinates: DoubleArray, congestion: DoubleArray?) {
        route = coordinates to congestion
        primary.installGuidanceRoute(coordinates, congestion)
        companion?.installGuidanceRoute(coordinates, congestion)
    }
    override fun applyServicePose(pose: CarServicePose, guidance: CarGuidanceInfo?, progress: Double?) {
        lastPose = Triple(pose, guidance, progress)
        primary.applyServicePose(pose, guidance, progress)
        companion?.applyServicePose(pose, guidance, progress)
    }
    override fun applyPhoneGuidance(guidance: CarGuidanceInfo?) = primary.applyPhoneGuidance(guidance)
    override fun notePhoneNavSpeed(speedMetersPerSecond: Double?) = primary.notePhoneNavSpeed(speedMetersPerSecond)
    override fun holdGuidanceKeepRoute() {
        held = true
        primary.holdGuidanceKeepRoute()
        companion?.holdGuidanceKeepRoute()
    }
    override fun showRouteKept(coordinates: DoubleArray, congestion: DoubleArray?) {
        routeKept = coordinates to congestion
        primary.showRouteKept(coordinates, congestion)
        companion?.showRouteKept(coordinates, congestion)
    }
    override fun resumeFollow() = primary.resumeFollow()

    // Stop-arrival callouts go to the primary only.
    override fun setStopAlertPresented(presented: Boolean) = primary.setStopAlertPresented(presented)

    // Decorations accumulate into a merged view that replays to an attached companion.
    private var decorations: Map<Any?, Any?>? = null
    override fun onDecorations(payload: Map<*, *>) {
        // Later payloads override earlier keys. {a=1} followed by {a=2, b=3} leaves {a=2, b=3},
        // which a new companion receives in a single call.
        decorations = (decorations.orEmpty() + payload)
        primary.onDecorations(payload)
        companion?.onDecorations(payload)
    }
    private var alternatives: List<CarAlternativeRow>? = null
    override fun onTripAlternatives(rows: List<CarAlternativeRow>) {
        alternatives = rows
        primary.onTripAlternatives(rows)
        companion?.onTripAlternatives(rows)
    }
    private var stops: Pair<List<CarTripStop>, Set<String>>? = null
    override fun onTripStops(stops: List<CarTripStop>, completedIds: Set<String>) {
        this.stops = stops to completedIds
        primary.onTripStops(stops, completedIds)
        companion?.onTripStops(stops, completedIds)
    }
}
