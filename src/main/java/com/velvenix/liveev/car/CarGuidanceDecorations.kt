package com.velvenix.liveev.car

/**
 * Guidance decorations latched from tick payloads so they persist between
 * ticks. Each piece is only replaced when its key is present and valid; an
 * absent key keeps the last value.
 *
 *  - `radars`, `maneuverArrow` and `guidanceAlternativeRoutes` are latched whole.
 *  - `routeStreetLabels`, `routeCongestion`, `routeCongestionLabels`,
 *    `junctionFan` and `routeDeck` are latched together with the route they
 *    arrived for; [onRouteInstalled] drops them once a different route is
 *    installed, and the `...For(route)` accessors only return them for their
 *    own route.
 *  - An empty `junctionFan` map clears the latched fan.
 */
class CarGuidanceDecorations {
    var radars: List<Map<String, Any?>>? = null
        private set
    var arrow: CarManeuverArrow? = null
        private set
    var streetLabels: List<Map<String, Any?>>? = null
        private set
    var streetLabelsRoute: CarRouteKey? = null
        private set
    var congestionSpans: DoubleArray? = null
        private set
    var congestionRoute: CarRouteKey? = null
        private set
    var congestionLabels: List<CarCongestionLabel>? = null
        private set
    var congestionLabelsRoute: CarRouteKey? = null
        private set
    var alternatives: List<CarAlternativeRow>? = null
        private set
    var junctionFan: Map<String, Any?>? = null
        private set
    var junctionFanRoute: CarRouteKey? = null
        private set
    var routeDeck: DoubleArray? = null
        private set
    var routeDeckRoute: CarRouteKey? = null
        private set

    /**
     * Per-piece flags for what one latch call replaced; `any` tells the caller whether a repaint
     * is due. A junction-fan clear also sets its flag.
     */
    data class Delta(
        val radars: Boolean = false,
        val arrow: Boolean = false,
        val streetLabels: Boolean = false,
        val congestion: Boolean = false,
        val congestionLabels: Boolean = false,
        val alternatives: Boolean = false,
        val junctionFan: Boolean = false,
        val routeDeck: Boolean = false,
    ) {
        val any: Boolean
            get() = radars || arrow || streetLabels || congestion ||
                congestionLabels || alternatives || junctionFan || routeDeck
    }

    /** Latch whatever the tick payload carries; [route] keys the route-scoped pieces. */
    fun latch(payload: Map<*, *>, route: CarRouteKey?): Delta {
        var delta = Delta()
        // A key that is present but holds the wrong type (null included) changes nothing, so the
        // last radars stay latched.
        if (payload.containsKey(CarGuidanceDecorations.KEY_RADARS)) {
            (payload[CarGuidanceDecorations.KEY_RADARS] as? List<*>)?.let { raw ->
                radars = raw.mapNotNull { stringKeyed(it) }
                delta = delta.copy(radars = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_ARROW)) {
            (payload[CarGuidanceDecorations.KEY_ARROW] as? Map<*, *>)?.let {
                arrow = CarManeuverArrow.parse(it)
                delta = delta.copy(arrow = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_STREET_LABELS)) {
            (payload[CarGuidanceDecorations.KEY_STREET_LABELS] as? List<*>)?.let { raw ->
                streetLabels = raw.mapNotNull { stringKeyed(it) }
                // [route] may be null here; the labels then stay unreadable through
                // streetLabelsFor until onRouteInstalled gives them a route.
                streetLabelsRoute = route
                delta = delta.copy(streetLabels = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_CONGESTION)) {
            CarPayloadValidators.doubles(payload[CarGuidanceDecorations.KEY_CONGESTION])
                ?.let { spans ->
                    if (spans.size % 3 == 0) {
                        congestionSpans = spans
                        congestionRoute = route
                        delta = delta.copy(congestion = true)
                    }
                }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_CONGESTION_LABELS)) {
            (payload[CarGuidanceDecorations.KEY_CONGESTION_LABELS] as? List<*>)?.let { raw ->
                congestionLabels = raw.mapNotNull { CarCongestionLabel.parse(it) }
                congestionLabelsRoute = route
                delta = delta.copy(congestionLabels = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_ALTERNATIVES)) {
            (payload[CarGuidanceDecorations.KEY_ALTERNATIVES] as? List<*>)?.let {
                alternatives = CarAlternativeRow.parseAll(it)
                delta = delta.copy(alternatives = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_JUNCTION_FAN)) {
            (payload[CarGuidanceDecorations.KEY_JUNCTION_FAN] as? Map<*, *>)?.let { fan ->
                // An empty map clears the slot rather than latching an empty fan.
                junctionFan = if (fan.isEmpty()) null else stringKeyed(fan)
                // Key the fan to the route it arrived for so a later install of
                // a different route retracts it.
                junctionFanRoute = if (junctionFan != null) route else null
                // Set even when the fan was cleared, since a clear also needs a repaint.
                delta = delta.copy(junctionFan = true)
            }
        }
        if (payload.containsKey(CarGuidanceDecorations.KEY_ROUTE_DECK)) {
            CarPayloadValidators.doubles(payload[CarGuidanceDecorations.KEY_ROUTE_DECK])
                ?.let { deck ->
                    if (deck.size % 3 == 0) {
                        routeDeck = deck
                        routeDeckRoute = route
                        delta = delta.copy(routeDeck = true)
                    }
                }
        }
        return delta
    }

    /** Replaces the latched alternative rows outside of a tick payload. */
    fun latchAlternatives(rows: List<CarAlternativeRow>) {
        // Returns no Delta and leaves every route key untouched.
        alternatives = rows
    }

    /**
     * A route install: route-scoped decorations that have no route yet adopt
     * [route]; those keyed to a different route are dropped. Returns true when
     * anything was dropped so the caller can repaint.
     */
    fun onRouteInstalled(route: CarRouteKey): Boolean {
        var changed = false
        // Adoption has to run before the drop checks below; a piece latched with a null route then
        // matches [route] and survives instead of being dropped.
        if (congestionSpans != null && congestionRoute == null) congestionRoute = route
        if (congestionLabels != null && congestionLabelsRoute == null) {
            congestionLabelsRoute = route
        }
        if (streetLabels != null && streetLabelsRoute == null) streetLabelsRoute = route
        if (junctionFan != null && junctionFanRoute == null) junctionFanRoute = route
        if (routeDeck != null && routeDeckRoute == null) routeDeckRoute = route
        // Radars, arrow and alternatives carry no route key and are never dropped here.
        if (congestionRoute != null && congestionRoute != route) {
            congestionSpans = null
            congestionRoute = null
            changed = true
        }
        if (congestionLabelsRoute != null && congestionLabelsRoute != route) {
            congestionLabels = null
            congestionLabelsRoute = null
            changed = true
        }
        if (streetLabelsRoute != null && streetLabelsRoute != route) {
            streetLabels = null
            streetLabelsRoute = null
            changed = true
        }
        if (junctionFanRoute != null && junctionFanRoute != route) {
            junctionFan = null
            junctionFanRoute = null
            changed = true
        }
        if (routeDeckRoute != null && routeDeckRoute != route) {
            routeDeck = null
            routeDeckRoute = null
            changed = true
        }
        // Adopting a route alone does not count as a change.
        return changed
    }

    /** The cache iff it belongs to [route]; null otherwise. */
    fun congestionFor(route: CarRouteKey?): DoubleArray? =
        congestionSpans?.takeIf { route != null && congestionRoute == route }

    /**
     * A null [route] or a null stored key always yields null, even while labels are latched.
     */
    fun congestionLabelsFor(route: CarRouteKey?): List<CarCongestionLabel>? =
        congestionLabels?.takeIf { route != null && congestionLabelsRoute == route }

    fun streetLabelsFor(route: CarRouteKey?): List<Map<String, Any?>>? =
        streetLabels?.takeIf { route != null && streetLabelsRoute == route }

    /** The cached junction fan iff it belongs to [route]; null otherwise. */
    fun junctionFanFor(route: CarRouteKey?): Map<String, Any?>? =
        junctionFan?.takeIf { route != null && junctionFanRoute == route }

    /** The cached deck iff it belongs to [route] — the same discipline. */
    fun routeDeckFor(route: CarRouteKey?): DoubleArray? =
        routeDeck?.takeIf { route != null && routeDeckRoute == route }

    /** True when nothing is latched. */
    fun isEmpty(): Boolean =
        radars == null && arrow == null && streetLabels == null &&
            congestionSpans == null && congestionLabels == null &&
            alternatives == null && junctionFan == null && routeDeck == null

    /** Drops every latched decoration and its route key. */
    fun forget() {
        radars = null
        arrow = null
        streetLabels = null
        streetLabelsRoute = null
        congestionSpans = null
        congestionRoute = null
        congestionLabels = null
        congestionLabelsRoute = null
        alternatives = null
        junctionFan = null
        junctionFanRoute = null
        routeDeck = null
        routeDeckRoute = null
    }


    companion object {
        const val KEY_RADARS = "radars"
        const val KEY_ARROW = "maneuverArrow"
        const val KEY_STREET_LABELS = "routeStreetLabels"
        const val KEY_CONGESTION = "routeCongestion"
        const val KEY_CONGESTION_LABELS = "routeCongestionLabels"
        const val KEY_ALTERNATIVES = "guidanceAlternativeRoutes"
        const val KEY_JUNCTION_FAN = "junctionFan"
        const val KEY_ROUTE_DECK = "routeDeck"

        /** Copies [raw] as a String-keyed map; null if it is not a map or has a non-String key. */
        private fun stringKeyed(raw: Any?): Map<String, Any?>? {
            val map = raw as? Map<*, *> ?: return null
            val out = LinkedHashMap<String, Any?>()
            for ((k, v) in map) {
                // One non-String key rejects the whole map, not only that entry; insertion order
                // is kept.
                out[(k as? String) ?: return null] = v
            }
            return out
        }
    }
}
