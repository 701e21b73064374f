package com.velvenix.liveev.navmap

import java.util.Locale

internal const val NAV_APP_LANGUAGE_PREFERENCES_FILE = "FlutterSharedPreferences"
internal const val NAV_APP_LANGUAGE_PREFERENCES_KEY = "flutter.settings.language_code:v1"
internal const val NAV_ROUTE_LABEL_WALL_BOX_DP = 16.0f
internal const val NAV_ROUTE_LABEL_WALL_IMAGE_NAME = "nav-route-label-wall-img"
internal const val NAV_ROUTE_LABEL_WALL_LAYER_ID = "nav-route-label-wall"
internal const val NAV_ROUTE_LABEL_WALL_SOURCE_ID = "nav-route-label-wall-src"
internal const val NAV_ROUTE_LABEL_WALL_SPACING_DP = 14.0f

/** Alternative route overlay layer ids. */
internal val NAV_ROUTE_ALTERNATIVE_LAYER_IDS =
    listOf("ov-alt-casing", "ov-alt-line", "ov-alt-cong-line", "guid-alt-casing", "guid-alt-line")

/** Place and water label layers kept above the route. */
internal val NAV_CARTOGRAPHY_LABEL_IDS_RAISED_ABOVE_ROUTE =
    listOf(
        "waterway_line_label",
        "water_name_point_label",
        "water_name_line_label",
        "label_other",
        "label_village",
        "label_town",
        "label_state",
        "label_city",
        "label_city_capital",
        "label_country_3",
        "label_country_2",
        "label_country_1",
    )

/** Road-name, shield and label-wall layers placed directly below the route anchor, bottom → top. */
internal val NAV_CARTOGRAPHY_LABEL_IDS_BELOW_ROUTE =
    listOf(
        "highway-name-minor-alt",
        "highway-name-major-alt",
        "highway-name-path",
        "highway-name-minor",
        "highway-name-major",
        "highway-shield-non-us",
        "highway-shield-us-interstate",
        "road_shield_us",
        "nav-route-label-wall",
    )

/** Road-name symbol layers whose text field follows the app language. */
internal val NAV_ROAD_NAME_PRIMARY_LAYER_IDS =
    listOf("highway-name-major", "highway-name-minor", "highway-name-path")
/**
 * These layers show the opposite language of the primary road-name layers.
 */
internal val NAV_ROAD_NAME_ALTERNATE_LAYER_IDS =
    listOf("highway-name-major-alt", "highway-name-minor-alt")

/** Road-name layers that navigation cartography hides: the second-language names. */
internal val NAV_GUIDANCE_HIDDEN_ROAD_NAME_LAYER_IDS = NAV_ROAD_NAME_ALTERNATE_LAYER_IDS

/**
 * Plan for lowering road-name labels below the route: anchor = the first alternate route layer present,
 * else `nav-route-casing`.
 */
internal fun navRoadIdentityLabelLowerPlan(orderedLayerIds: List<String>): NavRoadLabelLowerPlan {
    val firstAltIndex = orderedLayerIds.indexOfFirst { it in NAV_ROUTE_ALTERNATIVE_LAYER_IDS }
    val anyAltPresent = firstAltIndex >= 0
    // Without the route casing there is no anchor, so nothing is moved.
    if (!orderedLayerIds.contains("nav-route-casing")) {
        return NavRoadLabelLowerPlan(
            anchorId = null,
            altsPresent = anyAltPresent,
            moves = emptyList(),
            alreadyOrdered = true,
        )
    }
    // The first alternate layer in list order becomes the anchor, so labels land below every
    // alternate layer.
    val anchorId = if (anyAltPresent) orderedLayerIds[firstAltIndex] else "nav-route-casing"
    // This keeps the bottom-to-top order of the constant and drops layers missing from the style.
    val base = NAV_CARTOGRAPHY_LABEL_IDS_BELOW_ROUTE.filter { it in orderedLayerIds }
    val anchorIndex = orderedLayerIds.indexOf(anchorId)
    // Already ordered when the moved layers sit, in order, right below the anchor.
    val alreadyOrdered =
        base.size <= anchorIndex &&
            orderedLayerIds.subList(anchorIndex - base.size, anchorIndex) == base
    return NavRoadLabelLowerPlan(
        anchorId = anchorId,
        altsPresent = anyAltPresent,
        moves = base,
        alreadyOrdered = alreadyOrdered,
    )
}

/** Whether the stored app language code is Arabic (starts with `ar`). */
internal fun navAppLanguageIsArabic(storedLanguageCode: String?): Boolean =
    (storedLanguageCode ?: "").trim().lowercase(Locale.ROOT).startsWith("ar")

/**
 * Text-field expression for road-name layers: primary layers show the preferred language,
 * alternate layers show the other one.
 */
internal fun navRoadNameTextFieldJson(arabicPrimary: Boolean, alternate: Boolean): String {
    // Alternate expressions drop the plain `name` fallback, so a missing field shows no alternate
    // text rather than repeating the base name.
    val arabic = if (alternate) "[\"get\",\"name:ar\"]" else "[\"coalesce\",[\"get\",\"name:ar\"],[\"get\",\"name\"]]"
    val latin =
        if (alternate) "[\"coalesce\",[\"get\",\"name:latin\"],[\"get\",\"name_en\"]]"
        else "[\"coalesce\",[\"get\",\"name:latin\"],[\"get\",\"name_en\"],[\"get\",\"name\"]]"
    // Arabic is shown when exactly one flag is set. Primary layers with Arabic preferred show
    // Arabic, and alternate layers with Latin preferred show Arabic.
    return if (arabicPrimary != alternate) arabic else latin
}
