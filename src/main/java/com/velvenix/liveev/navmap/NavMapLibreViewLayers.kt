/*
 * Sets up the MapLibre overlay for navigation and browsing, then turns app data into GeoJSON
 * strings for it. install must run on each newly loaded style; it creates every source with an
 * empty collection and stacks the line, symbol and circle layers that read them. After that,
 * setGeoJson swaps a source's whole collection for features built by lineFeature, pointFeature or
 * rowFeatures. roleColor, routeGradient and routeCasingColor turn route colour roles into paints,
 * with separate light and dark variants.
 */
package com.velvenix.liveev.navmap

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * The GeoJSON sources and style layers that [NavMapLibreView] draws its overlays into, and the
 * GeoJSON it fills them with. Every point feature carries `mid`, `icon`, `rot`, `op` (opacity) and
 * `pop` (scale), which the symbol layers read; line features carry `color`.
 */
internal object NavMapLibreViewLayers {
    /**
     * ROUTE_SOURCE is the only source created with line metrics, which the line-progress
     * expression from routeGradient needs.
     */
    const val ROUTE_SOURCE = "nav-route-src"
    const val ROUTE_CASING_LAYER = "nav-route-casing"
    const val ROUTE_LINE_LAYER = "nav-route-line"
    const val ROUTE_DECK_SOURCE = "nav-route-deck-src"
    const val OVERVIEW_SOURCE = "ov-alt-src"
    const val OVERVIEW_CONGESTION_SOURCE = "ov-alt-cong-src"
    const val OVERVIEW_LABEL_SOURCE = "ov-label-src"
    const val ALTERNATIVES_SOURCE = "guid-alt-src"
    const val ALTERNATIVE_LABEL_SOURCE = "guid-alt-label-src"
    const val RECOVERY_SOURCE = "nav-recovery-src"
    const val REROUTE_SOURCE = "nav-reroute-src"
    const val MANEUVER_ARROW_SOURCE = "nav-maneuver-arrow-src"
    const val JUNCTION_FAN_SOURCE = "nav-junction-fan-src"
    const val STREET_LABEL_SOURCE = "nav-street-labels-src"
    const val CONGESTION_LABEL_SOURCE = "nav-congestion-labels-src"
    const val ROUTE_START_SOURCE = "nav-route-start-src"
    const val DESTINATION_SOURCE = "nav-destination-src"
    const val STOPS_SOURCE = "nav-stops-src"
    const val RADARS_SOURCE = "nav-radars-src"
    const val AHEAD_CAMERA_SOURCE = "nav-ahead-camera-src"
    const val ROAD_REPORTS_SOURCE = "nav-road-reports-src"
    const val CALLOUTS_SOURCE = "nav-callouts-src"
    const val STEMS_SOURCE = "browse-stems-src"
    /**
     * Both the user puck and the browse markers live in this one source; the filters in install
     * split them into separate layers.
     */
    const val MARKERS_SOURCE = NavUserPuckPulseContract.SOURCE_ID
    const val MARKERS_LAYER = "browse-markers"
    const val VEHICLE_SOURCE = "nav-vehicle-src"
    /**
     * The layer and the image share one string, but layer ids and image names are kept apart by
     * the style, so they do not clash.
     */
    const val VEHICLE_LAYER = "nav-vehicle-arrow"
    const val VEHICLE_IMAGE = "nav-vehicle-arrow"

    /**
     * Every source starts with this valid, featureless collection, so layers can be added before
     * any data arrives.
     */
    private const val EMPTY = """{"type":"FeatureCollection","features":[]}"""

    /** Adds every source and layer, bottom to top, to a freshly loaded [style]. */
    fun install(style: Style, dark: Boolean, vehicleIconSize: Float) {
        // Both the overview alternatives and the guidance alternatives draw with these casing and
        // fill colours.
        val alternative = NavRouteStyleContract.alternativeColors(dark)
        for (id in listOf(
            OVERVIEW_SOURCE, OVERVIEW_CONGESTION_SOURCE, OVERVIEW_LABEL_SOURCE, ALTERNATIVES_SOURCE,
            ALTERNATIVE_LABEL_SOURCE, RECOVERY_SOURCE, REROUTE_SOURCE, ROUTE_DECK_SOURCE, MANEUVER_ARROW_SOURCE,
            JUNCTION_FAN_SOURCE, STREET_LABEL_SOURCE, CONGESTION_LABEL_SOURCE, ROUTE_START_SOURCE,
            DESTINATION_SOURCE, STOPS_SOURCE, RADARS_SOURCE, AHEAD_CAMERA_SOURCE, ROAD_REPORTS_SOURCE,
            CALLOUTS_SOURCE, STEMS_SOURCE, MARKERS_SOURCE, VEHICLE_SOURCE,
        )) {
            // Adding a source id that already exists would fail, so the check lets install run
            // again on the same style.
            if (style.getSource(id) == null) style.addSource(GeoJsonSource(id, EMPTY))
        }
        // line-gradient needs line metrics on its source.
        if (style.getSource(ROUTE_SOURCE) == null) {
            style.addSource(GeoJsonSource(ROUTE_SOURCE, EMPTY, GeoJsonOptions().withLineMetrics(true)))
        }
        // Each layer goes on top of the ones before it, so this call order is the draw order.
        // Alternatives sit under the main route, casings sit under their fills, and the vehicle is
        // drawn last. A 9-wide casing under a 6-wide fill leaves a 1.5 border on each side.
        add(style, line("ov-alt-casing", OVERVIEW_SOURCE, 9f, Expression.color(alternative.outline)))
        add(style, line("ov-alt-line", OVERVIEW_SOURCE, 6f, Expression.color(alternative.fill)))
        add(style, line("ov-alt-cong-line", OVERVIEW_CONGESTION_SOURCE, 6f, featureColor()))
        add(style, line("guid-alt-casing", ALTERNATIVES_SOURCE, 9f, Expression.color(alternative.outline)))
        add(style, line("guid-alt-line", ALTERNATIVES_SOURCE, 6f, Expression.color(alternative.fill)))
        add(style, line("nav-recovery-line", RECOVERY_SOURCE, 4f, featureColor()))
        add(style, line("nav-reroute-connector", REROUTE_SOURCE, 4f, featureColor()))
        add(style, line(ROUTE_CASING_LAYER, ROUTE_SOURCE, 11f, Expression.color(routeCasingColor(dark))))
        // Only a width is set here; the route's colour can come from routeGradient's step over
        // line-progress.
        add(style, LineLayer(ROUTE_LINE_LAYER, ROUTE_SOURCE).withProperties(PropertyFactory.lineWidth(8f)))
        add(style, line("nav-route-deck", ROUTE_DECK_SOURCE, 8f, featureColor()))
        add(style, line("nav-maneuver-arrow", MANEUVER_ARROW_SOURCE, 7f, Expression.color(MANEUVER_ARROW_COLOR)))
        add(style, line("nav-junction-fan", JUNCTION_FAN_SOURCE, 5f, featureColor()))
        add(style, symbol("ov-labels", OVERVIEW_LABEL_SOURCE))
        add(style, symbol("guid-alt-labels", ALTERNATIVE_LABEL_SOURCE))
        add(style, symbol("nav-street-labels", STREET_LABEL_SOURCE))
        add(style, symbol("nav-congestion-labels", CONGESTION_LABEL_SOURCE))
        add(style, symbol("nav-route-start", ROUTE_START_SOURCE))
        add(style, symbol("nav-destination", DESTINATION_SOURCE))
        add(style, symbol("nav-stops", STOPS_SOURCE))
        add(style, symbol("nav-radars", RADARS_SOURCE))
        add(style, symbol("nav-ahead-camera", AHEAD_CAMERA_SOURCE))
        add(style, symbol("nav-road-reports", ROAD_REPORTS_SOURCE))
        add(style, symbol("nav-maneuver-callouts", CALLOUTS_SOURCE))
        // The stems are added after the symbol layers, so they draw above the labels and icons.
        add(style, line("browse-stems", STEMS_SOURCE, 1.5f, featureColor()))
        // A feature is the user puck when its filter key equals the filter value. A feature
        // without that key fails this test and passes the negated one on MARKERS_LAYER, so each
        // marker feature is drawn by one group only.
        val isUser = Expression.eq(Expression.get(NavUserPuckPulseContract.FILTER_KEY), Expression.literal(NavUserPuckPulseContract.FILTER_VALUE))
        // Packs an opaque ARGB int from 0–255 components; for example, 0x12, 0x34, 0x56 gives
        // 0xFF123456. A component above 255 would spill into the next byte.
        val pulseColor = (0xFF shl 24) or (NavUserPuckPulseContract.COLOR_RED shl 16) or
            (NavUserPuckPulseContract.COLOR_GREEN shl 8) or NavUserPuckPulseContract.COLOR_BLUE
        // The accuracy circle is added first, so it sits beneath the pulse circle and the disc,
        // all in the same colour.
        add(
            style,
            CircleLayer(NavUserAccuracyCircleContract.LAYER_ID, MARKERS_SOURCE).withProperties(
                PropertyFactory.circleRadius(NavUserAccuracyCircleContract.radiusExpression()),
                PropertyFactory.circleColor(pulseColor),
                PropertyFactory.circleOpacity(NavUserAccuracyCircleContract.FILL_OPACITY.toFloat()),
            ).withFilter(isUser),
        )
        // The pulse circle's radius is fixed here at the minimum; nothing in this object animates
        // it.
        add(
            style,
            CircleLayer(NavUserPuckPulseContract.LAYER_ID, MARKERS_SOURCE).withProperties(
                PropertyFactory.circleRadius(NavUserPuckPulseContract.MIN_RADIUS_DP.toFloat()),
                PropertyFactory.circleColor(pulseColor),
            ).withFilter(isUser),
        )
        // The disc keeps the shared symbol paints and adds its own icon rotation and pitch
        // alignment.
        add(
            style,
            symbol(NavUserPuckPulseContract.DISC_LAYER_ID, MARKERS_SOURCE).withProperties(
                PropertyFactory.iconRotationAlignment(NavUserPuckPulseContract.DISC_ROTATION_ALIGNMENT),
                PropertyFactory.iconPitchAlignment(NavUserPuckPulseContract.DISC_PITCH_ALIGNMENT),
            ).withFilter(isUser),
        )
        add(style, symbol(MARKERS_LAYER, MARKERS_SOURCE).withFilter(Expression.neq(Expression.get(NavUserPuckPulseContract.FILTER_KEY), Expression.literal(NavUserPuckPulseContract.FILTER_VALUE))))
        // The vehicle uses a fixed image and size instead of the feature's icon and pop, but it
        // still turns by the feature's rot. Viewport alignment measures that angle against the
        // screen.
        add(
            style,
            symbol(VEHICLE_LAYER, VEHICLE_SOURCE).withProperties(
                PropertyFactory.iconImage(VEHICLE_IMAGE),
                PropertyFactory.iconSize(vehicleIconSize),
                PropertyFactory.iconRotationAlignment("viewport"),
            ),
        )
        // Road names sit under the route, as navRoadIdentityLabelLowerPlan orders them.
        val plan = navRoadIdentityLabelLowerPlan(style.layers.map { it.id })
        val anchor = plan.anchorId
        if (anchor != null && !plan.alreadyOrdered) {
            for (id in plan.moves) {
                val layer = style.getLayer(id) ?: continue
                style.removeLayer(layer)
                style.addLayerBelow(layer, anchor)
            }
        }
    }

    /** Replaces the GeoJSON of [sourceId], if the style has that source. */
    fun setGeoJson(style: Style?, sourceId: String, features: List<JSONObject>) {
        // Nothing happens when the style is null or has no GeoJsonSource under that id. Otherwise
        // the new collection replaces the old one; it is not merged.
        style?.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(collection(features))
    }

    /**
     * The features are wrapped as-is in a FeatureCollection and serialized to one string.
     */
    fun collection(features: List<JSONObject>): String =
        JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features)).toString()

    /** A LineString from interleaved lat/lng values; null when it has fewer than two points. */
    fun lineFeature(flat: DoubleArray, properties: Map<String, Any?> = emptyMap()): JSONObject? {
        // The input is lat,lng pairs, so fewer than four values means fewer than two points.
        // Output flips each pair to GeoJSON's lng,lat order: [52.0, 13.0, 52.1, 13.1] becomes
        // [[13.0, 52.0], [13.1, 52.1]]. A trailing odd value is ignored.
        if (flat.size < 4) return null
        val coordinates = JSONArray()
        var i = 0
        while (i + 1 < flat.size) {
            coordinates.put(JSONArray().put(flat[i + 1]).put(flat[i]))
            i += 2
        }
        return feature(JSONObject().put("type", "LineString").put("coordinates", coordinates), properties)
    }

    /** A Point; `op` and `pop` default to 1 so the symbol layers always read a number. */
    fun pointFeature(lat: Double, lng: Double, properties: Map<String, Any?> = emptyMap()): JSONObject {
        // GeoJSON puts longitude before latitude.
        val geometry = JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lng).put(lat))
        // The defaults are on the left of the map plus, so a caller's op or pop wins. A caller's
        // null still replaces the default, and feature then drops the key.
        return feature(geometry, mapOf("op" to 1.0, "pop" to 1.0) + properties)
    }

    /**
     * Point features from wire rows that carry `lat` and `lng`: their plain values become
     * properties, and `id` is copied to `mid`.
     */
    fun rowFeatures(rows: List<*>?): List<JSONObject> = rows.orEmpty().mapNotNull { raw ->
        val row = raw as? Map<*, *> ?: return@mapNotNull null
        // Rows that are not maps, or whose lat or lng is not a number, are dropped.
        val lat = (row["lat"] as? Number)?.toDouble() ?: return@mapNotNull null
        val lng = (row["lng"] as? Number)?.toDouble() ?: return@mapNotNull null
        val properties = LinkedHashMap<String, Any?>()
        for ((key, value) in row) {
            // Only string keys with string, number or boolean values are kept; nested maps, lists
            // and nulls are left out.
            if (key is String && (value is String || value is Number || value is Boolean)) properties[key] = value
        }
        // mid is set even when id is missing; the resulting null is then dropped by feature.
        properties["mid"] = row["id"]
        pointFeature(lat, lng, properties)
    }

    /** ARGB colour as the style spec's rgba() string. */
    fun rgba(color: Int): String =
        "rgba(${(color shr 16) and 0xFF}, ${(color shr 8) and 0xFF}, ${color and 0xFF}, ${((color ushr 24) and 0xFF) / 255f})"

    /** The paint of one route colour role. */
    fun roleColor(role: NavRouteColorRole, dark: Boolean): Int = when (role) {
        NavRouteColorRole.REMAINING -> if (dark) NavRouteStyleContract.ROUTE_DARK_COLOR else NavRouteStyleContract.ROUTE_LIGHT_COLOR
        NavRouteColorRole.SLOW -> if (dark) NavRouteStyleContract.ROUTE_SLOW_DARK_COLOR else NavRouteStyleContract.ROUTE_SLOW_LIGHT_COLOR
        NavRouteColorRole.HEAVY -> if (dark) NavRouteStyleContract.ROUTE_HEAVY_DARK_COLOR else NavRouteStyleContract.ROUTE_HEAVY_LIGHT_COLOR
        // The travelled part fades toward the ground like an alternative's fill.
        NavRouteColorRole.TRAVELED -> NavRouteStyleContract.mixTowardGround(
            roleColor(NavRouteColorRole.REMAINING, dark),
            if (dark) NavRouteStyleContract.MAP_GROUND_DARK_COLOR else NavRouteStyleContract.MAP_GROUND_LIGHT_COLOR,
            NavRouteStyleContract.ALTERNATIVE_FILL_GROUND_MIX,
        )
    }

    /** The route line's colours along its length: a step over line-progress at each plan stop. */
    fun routeGradient(plan: NavRouteCongestionGradientPlan, dark: Boolean): Expression =
        Expression.step(
            Expression.lineProgress(),
            Expression.color(roleColor(plan.fromRole, dark)),
            *plan.stops.map { Expression.stop(it.fraction, Expression.color(roleColor(it.role, dark))) }.toTypedArray(),
        )

    /**
     * The casing is the REMAINING paint mixed toward opaque black by the outline mix factor.
     */
    fun routeCasingColor(dark: Boolean): Int =
        NavRouteStyleContract.mixTowardGround(
            roleColor(NavRouteColorRole.REMAINING, dark),
            0xFF000000.toInt(),
            NavRouteStyleContract.ALTERNATIVE_OUTLINE_GROUND_MIX,
        )

    private const val MANEUVER_ARROW_COLOR = 0xFFFFFFFF.toInt()

    /**
     * Properties with null values are left out of the output.
     */
    private fun feature(geometry: JSONObject, properties: Map<String, Any?>): JSONObject {
        val props = JSONObject()
        for ((key, value) in properties) if (value != null) props.put(key, value)
        return JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", props)
    }

    /**
     * Reads each feature's "color" string and converts it to a colour, so line features must carry
     * a "color" property the style can parse.
     */
    private fun featureColor(): Expression = Expression.toColor(Expression.get("color"))

    private fun line(id: String, source: String, width: Float, color: Expression): LineLayer =
        LineLayer(id, source).withProperties(PropertyFactory.lineWidth(width), PropertyFactory.lineColor(color))

    /**
     * Every symbol layer reads icon, rot, pop, op and text from its features; callers can replace
     * some of these with withProperties.
     */
    private fun symbol(id: String, source: String): SymbolLayer =
        SymbolLayer(id, source).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconRotate(Expression.get("rot")),
            PropertyFactory.iconSize(Expression.get("pop")),
            PropertyFactory.iconOpacity(Expression.get("op")),
            PropertyFactory.textField(Expression.get("text")),
        )

    private fun add(style: Style, layer: Layer) {
        // When a layer with this id already exists, it is left as it is, keeping its position and
        // paints.
        if (style.getLayer(layer.id) == null) style.addLayer(layer)
    }
}
