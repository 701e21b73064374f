/*
 * Builds ordered request argument maps for route planning and place search, and turns loosely
 * typed response maps back into car models. Parsing requires `ok` to be exactly Boolean true, then
 * checks each field through CarPayloadValidators. A bad plan-level field rejects the whole plan,
 * while bad route or result rows are skipped one by one. startOutcomeAmbiguous uses activeTrip to
 * decide whether a trip start result can be trusted. The object holds no state.
 */
package com.velvenix.liveev.car

import java.util.Locale

object CarTripWire {
    /**
     * Caps the routes kept per plan. It is applied after validation, so five valid routes yield
     * the first three.
     */
    const val MAX_ROUTE_CHOICES = 3
    const val ARRIVAL_RADIUS_METERS = 90.0

    /** Canonical, locale-independent coordinate identity for a station. */
    fun stationPlaceId(lat: Double, lng: Double): String =
        "latlng:${String.format(Locale.US, "%.6f", lat)},${String.format(Locale.US, "%.6f", lng)}"

    /**
     * The label is cut to 256 characters, so a 300-character label sends only its first 256.
     */
    fun planArguments(
        origin: CarFix,
        dest: CarDestination,
        languageCode: String,
    ): Map<String, Any> = linkedMapOf(
        "origin" to linkedMapOf("lat" to origin.lat, "lng" to origin.lng),
        "destination" to linkedMapOf(
            "placeId" to dest.placeId,
            "label" to dest.label.take(256),
        ),
        "languageCode" to languageCode,
    )

    /**
     * The query is trimmed. The lat and lng keys are left out entirely when there is no fix,
     * rather than being sent as null values.
     */
    fun searchArguments(query: String, near: CarFix?, languageCode: String): Map<String, Any> = LinkedHashMap<String, Any>().apply {
        put("query", query.trim())
        put("languageCode", languageCode)
        if (near != null) {
            put("lat", near.lat)
            put("lng", near.lng)
        }
    }

    /**
     * Returns null when ok is missing or not true, when planId or planRevision fails validation,
     * when routes is not a list, or when no route survives filtering.
     */
    fun parsePlan(response: Map<*, *>?): CarPlan? {
        if (response?.get("ok") != true) return null
        val planId = CarPayloadValidators.token(response["planId"]) ?: return null
        val planRevision = CarPayloadValidators.strictLong(response["planRevision"])
            ?.toInt()
            ?: return null
        // A route entry is dropped if it is not a map or lacks a token id or a numeric coordinate
        // list. Optional fields pass through the validators and may be null.
        val routes = (response["routes"] as? List<*>)?.mapNotNull { value ->
            val map = value as? Map<*, *> ?: return@mapNotNull null
            val id = CarPayloadValidators.token(map["routeChoiceId"]) ?: return@mapNotNull null
            val coordinates = CarPayloadValidators.doubles(map["coordinates"]) ?: return@mapNotNull null
            // Entries with fewer than four coordinate values are discarded.
            if (coordinates.size < 4) return@mapNotNull null
            CarRouteChoice(
                routeChoiceId = id,
                coordinates = coordinates,
                distanceMeters = CarPayloadValidators.nonNegative(map["distanceMeters"]),
                durationSeconds = CarPayloadValidators.nonNegative(map["durationSeconds"]),
                summary = userVisibleRouteSummary(map["summary"] as? String),
                congestion = CarPayloadValidators.doubles(map["congestion"]),
                corridor = CarRouteCorridor.parse(map["corridor"]),
                routeFingerprint = CarPayloadValidators.token(map["routeFingerprint"]),
            )
        } ?: return null
        if (routes.isEmpty()) return null
        // Comparisons are optional: a missing or non-list value gives an empty list, and entries
        // that fail to parse are dropped.
        val comparisons = (response["routeComparisons"] as? List<*>)
            ?.mapNotNull { CarRouteComparison.parse(it) }
            ?: emptyList()
        return CarPlan(planId, planRevision, routes.take(MAX_ROUTE_CHOICES), comparisons)
    }

    /**
     * Trimmed route summary for display; blank summaries and the internal
     * experimental strategy token become null.
     */
    fun userVisibleRouteSummary(raw: String?): String? {
        val trimmed = raw?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        // Locale.ROOT lowercasing makes "Internal_Experimental" match on any device locale.
        if (trimmed.lowercase(Locale.ROOT) == "internal_experimental") return null
        return trimmed
    }

    /** Returns null when the response is not ok; missing results give an empty list. */
    fun parseSearch(response: Map<*, *>?): List<CarSearchResult>? {
        if (response?.get("ok") != true) return null
        // A not-ok response returns null, but a missing results field returns an empty list, so
        // callers can tell failure from no matches.
        val rows = response["results"] as? List<*> ?: return emptyList()
        return rows.mapNotNull { value ->
            val map = value as? Map<*, *> ?: return@mapNotNull null
            val placeId = CarPayloadValidators.token(map["placeId"]) ?: return@mapNotNull null
            // Rows need a non-blank trimmed primary label. The id falls back to placeId and kind
            // defaults to "place".
            val primary = (map["primary"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            CarSearchResult(
                id = (map["id"] as? String) ?: placeId,
                kind = (map["kind"] as? String) ?: "place",
                stationId = CarPayloadValidators.token(map["stationId"]),
                placeId = placeId,
                primary = primary,
                secondary = (map["secondary"] as? String)?.trim()?.takeIf(String::isNotEmpty),
                lat = CarPayloadValidators.finite(map["lat"]),
                lng = CarPayloadValidators.finite(map["lng"]),
            )
        }
    }

    /** The phone-issued active trip carried by [outcome], if valid. */
    fun activeTrip(outcome: CarTripOutcome): CarActiveTrip? =
        CarPayloadValidators.parseActiveTrip(outcome.response?.get("activeTrip"))

    /**
     * A start is ambiguous on timeout, a malformed response, a stale scene, a dartError,
     * or an OK guidance response without a valid activeTrip.
     */
    fun startOutcomeAmbiguous(outcome: CarTripOutcome): Boolean {
        // An ok outcome is ambiguous only when its status is guidance but it carries no valid
        // active trip.
        if (outcome.ok) return outcome.status == "guidance" && activeTrip(outcome) == null
        // A failed outcome with no error code counts as a definite failure.
        val code = outcome.errorCode ?: return false
        // The prefix test matches any code beginning with dartError, not only that exact string.
        return code == "timeout" || code == "malformedResponse" || code == "staleScene" || code.startsWith("dartError")
    }

    /** Delegates to CarBrowseModel. */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
        CarBrowseModel.distanceMeters(lat1, lng1, lat2, lng2)
}
