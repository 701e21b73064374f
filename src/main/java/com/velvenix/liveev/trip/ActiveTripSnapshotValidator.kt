/*
 * Parses a JSON snapshot of an active trip, checks its v2 envelope, then checks the selected
 * route, any alternative routes, stops, progress, pose and optional fields, and returns the parsed
 * map with a durable identity. Route checking goes through canonicalRouteProjection, which both
 * validates a route and builds a fixed ten-key map; encoding those maps to JSON strings is how
 * duplicate alternatives are found. Most failures throw ActiveTripJournalRequestError with code
 * "malformed_snapshot" via malformedSnapshot, while integer and saneToken use "malformed_request".
 * The object keeps no mutable state, so calls are independent of each other.
 */
package com.velvenix.liveev.trip

import kotlin.math.abs

internal object ActiveTripSnapshotValidator {
    /**
     * Measured in UTF-8 bytes with utf8Length, not in characters, and applied to
     * route_fingerprint.
     */
    const val MAXIMUM_FINGERPRINT_UTF8_BYTES = 8 * 1024 * 1024
    const val MAXIMUM_SNAPSHOT_UTF8_BYTES = 16 * 1024 * 1024
    /**
     * With the selected route this allows at most three mutually distinct routes in one snapshot.
     */
    const val MAXIMUM_ALTERNATIVE_ROUTES = 2
    const val MAXIMUM_CORRIDORS = 12
    const val MAXIMUM_DECK_SECTIONS = 512
    /**
     * Compared with the length of the decision's JSON encoding in validateStepDecision.
     */
    const val MAXIMUM_STEP_DECISION_BYTES = 16 * 1024

    /**
     * Chooses the key sets canonicalRouteProjection applies: SELECTED for the top-level route,
     * SIDECAR_ALTERNATIVE for alternative_routes entries, NESTED_ALTERNATIVE for entries of the
     * selected route's routes list.
     */
    enum class RouteWireShape { SELECTED, SIDECAR_ALTERNATIVE, NESTED_ALTERNATIVE }
    /**
     * Deck section objects may use only these keys; a missing key still fails, because the lookup
     * yields null and snapshotInteger rejects null.
     */
    val deckSectionKeys = setOf("start_distance_meters", "end_distance_meters", "deck")

    /**
     * The envelope must contain every key here and nothing outside this set and
     * envelopeOptionalKeys; a key present with a null value still counts as present.
     */
    val envelopeRequiredKeys = setOf(
        "v", "generation", "revision", "phase", "route", "route_fingerprint",
        "destination_text", "origin_text", "ordered_stops", "progress_along_route_m",
        "last_pose", "started_at", "expires_at", "session_id",
    )
    val envelopeOptionalKeys = setOf(
        "alternative_routes", "event_sequence", "completed_stop_ids",
        "held_arrival_stop_id", "superseded_plan_owner",
    )

    /**
     * Base route keys, widened per shape by routeRequiredKeys and routeOptionalKeys.
     */
    val routeRequiredBaseKeys =
        setOf("route_index", "polyline", "points", "route_sections", "steps", "start_location", "end_location")
    val routeOptionalBaseKeys = setOf(
        "summary", "corridors", "speed_limit_sections", "camera_limit_sections",
        "no_traffic_duration_seconds", "timing_provider", "route_camera_nodes", "deck_sections",
    )
    val corridorRequiredKeys = setOf(
        "name", "corridor_type", "start_distance_meters", "end_distance_meters", "confidence", "source",
    )
    val corridorOptionalKeys = setOf("name_ar", "road_reference")
    /**
     * Closed vocabularies: a corridor whose corridor_type or source is outside these sets is
     * rejected.
     */
    val corridorTypes = setOf("motorway", "bridge", "tunnel", "majorRoad")
    val corridorSources = setOf("internalGraph", "osrm", "tomtom", "googleDescription")
    val sectionRequiredKeys =
        setOf("start_distance_meters", "end_distance_meters", "label", "normalized_label")
    val sectionOptionalKeys = setOf("sample_distance_meters", "source", "confidence", "label_ar")
    val stepRequiredKeys =
        setOf("index", "start_distance_meters", "end_distance_meters")
    val stepOptionalKeys = setOf(
        "distance_meters", "duration_seconds", "polyline", "points", "start_location",
        "end_location", "maneuver", "instructions", "localized_distance",
        "localized_duration", "travel_mode", "decision",
    )
    val trafficRequiredKeys = setOf("start_distance_meters", "end_distance_meters")
    val trafficOptionalKeys =
        setOf("delay_seconds", "magnitude", "category", "effective_speed_kmh")
    /**
     * validateStops compares key sets for equality, so a stop needs exactly these five keys, no
     * more and no fewer.
     */
    val stopKeys = setOf("id", "name", "lat", "lng", "custom")
    val poseRequiredKeys = setOf("lat", "lng", "heading", "captured_at")
    /**
     * These camelCase keys must match exactly; snake_case spellings are rejected as unexpected.
     */
    val poseOptionalKeys = setOf("speedMetersPerSecond", "accuracyMeters")

    /**
     * Decoding failures get the same message as parse failures, so invalid UTF-8 and invalid JSON
     * look alike to callers.
     */
    fun parseSnapshot(bytes: ByteArray): ActiveTripParsedSnapshot {
        val text = try {
            TripJson.decodeUtf8(bytes)
        } catch (_: TripJson.MalformedJson) {
            throw malformedSnapshot("snapshotJson is not valid JSON.")
        }
        return parseSnapshot(text)
    }

    /**
     * Checks run in a fixed order (key set, scalar fields, time order, nested structures, optional
     * fields) and the first failure throws.
     */
    fun parseSnapshot(text: String): ActiveTripParsedSnapshot {
        val raw = try {
            TripJson.parse(text)
        } catch (_: TripJson.MalformedJson) {
            throw malformedSnapshot("snapshotJson is not valid JSON.")
        }
        // A top-level array or scalar fails this cast and is reported as not being one object.
        val map = raw as? LinkedHashMap<String, Any?>
            ?: throw malformedSnapshot("snapshotJson must contain one JSON object.")
        val keys = map.keys
        if (!keys.containsAll(envelopeRequiredKeys) ||
            keys.any { it !in envelopeRequiredKeys && it !in envelopeOptionalKeys }
        ) throw malformedSnapshot("snapshotJson has an invalid v2 snapshot envelope.")
        // v must equal 2, generation and revision must be integers of at least 0, the fingerprint
        // must be non-empty and within the byte cap, and both timestamps must parse.
        if (snapshotInteger(map["v"], 2) != 2L ||
            snapshotIntegerOrNull(map["generation"], 0) == null ||
            snapshotIntegerOrNull(map["revision"], 0) == null ||
            (map["phase"] as? String).let { it != "routeMode" && it != "guidance" } ||
            map["destination_text"] !is String || map["origin_text"] !is String ||
            (map["route_fingerprint"] as? String).let { it == null || it.isEmpty() || utf8Length(it) > MAXIMUM_FINGERPRINT_UTF8_BYTES } ||
            (map["session_id"] as? String).let { it == null || !isSaneToken(it) } ||
            (map["started_at"] as? String).let { it == null || TripIsoDate.parseEpochMillis(it) == null } ||
            (map["expires_at"] as? String).let { it == null || TripIsoDate.parseEpochMillis(it) == null }
        ) throw malformedSnapshot("snapshotJson has an invalid v2 snapshot envelope.")
        // The casts and !! here rely on the previous check having proved both strings parse; equal
        // start and expiry pass, and only an expiry before the start fails.
        if (TripIsoDate.parseEpochMillis(map["started_at"] as String)!! >
            TripIsoDate.parseEpochMillis(map["expires_at"] as String)!!
        ) throw malformedSnapshot("snapshotJson has an invalid v2 snapshot envelope.")

        // validateAlternativeRoutes projects the selected route again to get its identity, so it
        // runs after validateRoute has already rejected a bad route.
        validateRoute(map["route"]); validateAlternativeRoutes(map, map["route"]); validateStops(map["ordered_stops"])
        validateProgress(map["progress_along_route_m"]); validatePose(map["last_pose"])

        // The result is discarded; the call only enforces a non-negative integer.
        if (map.containsKey("event_sequence")) snapshotInteger(map["event_sequence"], 0)
        if (map.containsKey("completed_stop_ids")) {
            val completed = map["completed_stop_ids"] as? List<*>
                ?: throw malformedSnapshot("completed_stop_ids is invalid.")
            // An empty list passes; every entry must be a string accepted by isSaneToken.
            if (completed.any { (it as? String)?.let(::isSaneToken) != true }) {
                throw malformedSnapshot("completed_stop_ids is invalid.")
            }
        }
        if (map.containsKey("held_arrival_stop_id")) {
            // saneToken reports a failure with code malformed_request and the field name in the
            // message.
            saneToken(map["held_arrival_stop_id"], "held_arrival_stop_id")
        }
        // This is the only optional field carried into the identity; an absent key gives null.
        val supersededPlanOwner = if (map.containsKey("superseded_plan_owner")) {
            saneToken(map["superseded_plan_owner"], "superseded_plan_owner")
        } else {
            null
        }

        // obj is the parsed map as received, not the canonical projections built during
        // validation.
        return ActiveTripParsedSnapshot(
            obj = map,
            identity = ActiveTripDurableIdentity(
                sessionId = map["session_id"] as String,
                routeFingerprint = map["route_fingerprint"] as String,
                startedAt = map["started_at"] as String,
                supersededPlanOwner = supersededPlanOwner,
            ),
        )
    }

    /**
     * The projection is thrown away; only the exceptions it raises matter here.
     */
    private fun validateRoute(value: Any?) {
        canonicalRouteProjection(value, RouteWireShape.SELECTED)
    }

    /**
     * Two routes count as the same when their canonical projections encode to equal JSON strings.
     */
    private fun validateAlternativeRoutes(
        envelope: Map<String, Any?>,
        selectedRoute: Any?,
    ) {
        // An absent key passes, but a key present with null fails the list cast below.
        if (!envelope.containsKey("alternative_routes")) return
        val alternatives = envelope["alternative_routes"] as? List<*>
            ?: throw malformedSnapshot("alternative_routes must be a bounded list.")
        if (alternatives.size > MAXIMUM_ALTERNATIVE_ROUTES) {
            throw malformedSnapshot("alternative_routes must be a bounded list.")
        }
        // The selected route uses the SELECTED shape and alternatives the SIDECAR_ALTERNATIVE
        // shape. The projection keeps only ten fields, so two routes that differ only in corridors
        // or traffic_sections get the same identity and are rejected as duplicates.
        val selectedIdentity = routeChoiceIdentity(selectedRoute, RouteWireShape.SELECTED)
        val seen = HashSet<String>()
        alternatives.forEach { route ->
            val identity = routeChoiceIdentity(route, RouteWireShape.SIDECAR_ALTERNATIVE)
            // HashSet.add returns false for a repeat, so the second copy of an identity throws, as
            // does any alternative equal to the selected route.
            if (identity == selectedIdentity || !seen.add(identity)) {
                throw malformedSnapshot("alternative_routes contains a duplicate route.")
            }
        }
    }

    /**
     * Validates a route and returns a map with ten keys in a fixed order; absent distance,
     * duration and summary become null, so projections of different routes always have the same
     * keys and encode comparably.
     */
    fun canonicalRouteProjection(value: Any?, shape: RouteWireShape): Map<String, Any?> {
        val map = value as? Map<String, Any?>
            ?: throw malformedSnapshot("Route value is not an object.")
        val required = routeRequiredKeys(shape)
        val optional = routeOptionalKeys(shape)
        if (!map.keys.containsAll(required) || map.keys.any { it !in required && it !in optional }) {
            throw malformedSnapshot("Route envelope has unexpected fields.")
        }
        val routeIndex = snapshotInteger(map["route_index"], 0)
        val polyline = canonicalString(map["polyline"], "route polyline")
        // At least two points are required, each turned into a fresh lat/lng map by
        // canonicalCoordinate.
        val points = (map["points"] as? List<*>)
            ?.takeIf { it.size >= 2 }
            ?.map { canonicalCoordinate(it) }
            ?: throw malformedSnapshot("Route points are invalid.")
        val startLocation = canonicalCoordinate(map["start_location"])
        val endLocation = canonicalCoordinate(map["end_location"])
        val sections = canonicalRouteSections(map["route_sections"])
        val steps = canonicalRouteSteps(map["steps"])
        // These keys are required for sidecar alternatives by their key set and optional for the
        // other shapes.
        val distanceMeters = if (map.containsKey("distance_meters")) snapshotInteger(map["distance_meters"], 0) else null
        val durationSeconds = if (map.containsKey("duration_seconds")) snapshotInteger(map["duration_seconds"], 0) else null
        val summary = if (map.containsKey("summary")) canonicalString(map["summary"], "route summary") else null
        // Traffic sections, timing fields, corridors and deck sections are validated but left out
        // of the returned projection.
        if (map.containsKey("traffic_sections")) canonicalTrafficSections(map["traffic_sections"])
        if (map.containsKey("no_traffic_duration_seconds")) {
            snapshotInteger(map["no_traffic_duration_seconds"], 0)
        }
        if (map.containsKey("timing_provider")) {
            canonicalString(map["timing_provider"], "route timing provider")
        }
        if (map.containsKey("corridors")) validateRouteCorridors(map["corridors"])
        if (map.containsKey("deck_sections")) validateRouteDeckSections(map["deck_sections"])
        // Only SELECTED allows the routes key, and each entry is checked with NESTED_ALTERNATIVE,
        // which does not allow routes, so nesting stops at one level; an empty or non-list value
        // is rejected.
        if (map.containsKey("routes")) {
            (map["routes"] as? List<*>)?.takeIf(List<*>::isNotEmpty)
                ?.forEach { canonicalRouteProjection(it, RouteWireShape.NESTED_ALTERNATIVE) }
                ?: throw malformedSnapshot("Nested routes are invalid.")
        }
        // A sidecar alternative's last point must match end_location within 1e-9 degrees on each
        // axis; for example, latitudes 25.2048 and 25.20481 differ by 1e-5 and are rejected.
        if (shape == RouteWireShape.SIDECAR_ALTERNATIVE) {
            val tail = points.last()
            if (abs((tail["lat"] as Double) - (endLocation["lat"] as Double)) > 0.000000001 ||
                abs((tail["lng"] as Double) - (endLocation["lng"] as Double)) > 0.000000001
            ) {
                throw malformedSnapshot("Alternative route does not terminate at its end location.")
            }
        }
        // The insertion order is fixed so the JSON encoding in routeChoiceIdentity is
        // deterministic for equal content.
        return linkedMapOf<String, Any?>(
            "route_index" to routeIndex,
            "polyline" to polyline,
            "points" to points,
            "route_sections" to sections,
            "steps" to steps,
            "start_location" to startLocation,
            "end_location" to endLocation,
            "distance_meters" to distanceMeters,
            "duration_seconds" to durationSeconds,
            "summary" to summary,
        )
    }

    fun routeRequiredKeys(shape: RouteWireShape) = when (shape) {
        RouteWireShape.SELECTED, RouteWireShape.NESTED_ALTERNATIVE -> routeRequiredBaseKeys
        // Sidecar alternatives must carry distance and duration; the other shapes may omit them.
        RouteWireShape.SIDECAR_ALTERNATIVE -> routeRequiredBaseKeys +
            setOf("distance_meters", "duration_seconds")
    }

    /**
     * Only SELECTED may carry a routes list; sidecar alternatives add only traffic_sections,
     * because distance and duration are already required for them.
     */
    fun routeOptionalKeys(shape: RouteWireShape) = when (shape) {
        RouteWireShape.SELECTED -> routeOptionalBaseKeys + setOf(
            "distance_meters", "duration_seconds", "traffic_sections", "routes",
        )
        RouteWireShape.SIDECAR_ALTERNATIVE -> routeOptionalBaseKeys + setOf("traffic_sections")
        RouteWireShape.NESTED_ALTERNATIVE -> routeOptionalBaseKeys + setOf(
            "distance_meters", "duration_seconds", "traffic_sections",
        )
    }

    /**
     * An empty list passes, end may equal start, and deck may be any integer including negatives,
     * since its minimum is Long.MIN_VALUE.
     */
    private fun validateRouteDeckSections(value: Any?) {
        val sections = value as? List<*>
            ?: throw malformedSnapshot("deck_sections must be a bounded list.")
        if (sections.size > MAXIMUM_DECK_SECTIONS) {
            throw malformedSnapshot("deck_sections must be a bounded list.")
        }
        sections.forEach { raw ->
            val section = raw as? Map<String, Any?>
                ?: throw malformedSnapshot("deck_sections contains an invalid object.")
            if (section.keys.any { it !in deckSectionKeys }) {
                throw malformedSnapshot("deck_sections contains an invalid object.")
            }
            val start = snapshotInteger(section["start_distance_meters"], 0)
            val end = snapshotInteger(section["end_distance_meters"], 0)
            snapshotInteger(section["deck"], Long.MIN_VALUE)
            if (end < start) throw malformedSnapshot("deck_sections range is invalid.")
        }
    }

    /**
     * Each corridor needs the required keys, a non-empty name within 120 graphemes, a known type
     * and source, and a confidence between 0.0 and 1.0 inclusive.
     */
    private fun validateRouteCorridors(value: Any?) {
        val corridors = value as? List<*>
            ?: throw malformedSnapshot("corridors must be a bounded list.")
        if (corridors.size > MAXIMUM_CORRIDORS) {
            throw malformedSnapshot("corridors must be a bounded list.")
        }
        corridors.forEach { raw ->
            val corridor = raw as? Map<String, Any?>
            if (corridor == null ||
                !corridor.keys.containsAll(corridorRequiredKeys) ||
                corridor.keys.any { it !in corridorRequiredKeys && it !in corridorOptionalKeys }
            ) {
                throw malformedSnapshot("corridors contains an invalid object.")
            }
            val name = corridor["name"] as? String
            val type = corridor["corridor_type"] as? String
            val source = corridor["source"] as? String
            val confidence = TripJson.finiteNumber(corridor["confidence"])
            val valid = name != null && name.isNotEmpty() &&
                TripJson.graphemeCountAtMost(name, 120) &&
                type in corridorTypes && source in corridorSources &&
                confidence != null && confidence in 0.0..1.0
            if (!valid) throw malformedSnapshot("corridors contains an invalid object.")
            val start = snapshotInteger(corridor["start_distance_meters"], 0)
            // An end minimum of 1 together with the check below means a corridor always covers at
            // least one meter, for example 0 to 1.
            val end = snapshotInteger(corridor["end_distance_meters"], 1)
            if (end <= start) throw malformedSnapshot("corridor range is invalid.")
            // The in operator tests for the key, so a name_ar present as null fails.
            if ("name_ar" in corridor) {
                val value = corridor["name_ar"] as? String
                if (value == null || value.isEmpty() || !TripJson.graphemeCountAtMost(value, 120)) {
                    throw malformedSnapshot("corridor Arabic name is invalid.")
                }
            }
            if ("road_reference" in corridor) {
                val value = corridor["road_reference"] as? String
                // The road reference is limited to 32 graphemes, against 120 for the names.
                if (value == null || value.isEmpty() || !TripJson.graphemeCountAtMost(value, 32)) {
                    throw malformedSnapshot("corridor reference is invalid.")
                }
            }
        }
    }

    /**
     * Requires exactly the keys lat and lng with finite values inside inclusive bounds, so 90 and
     * -180 pass, and returns a new map built from the values finiteNumber returned.
     */
    private fun canonicalCoordinate(value: Any?): Map<String, Any?> {
        val coordinate = value as? Map<String, Any?>
        val latitude = coordinate?.get("lat")?.let(TripJson::finiteNumber)
        val longitude = coordinate?.get("lng")?.let(TripJson::finiteNumber)
        if (coordinate == null || coordinate.keys != setOf("lat", "lng") ||
            latitude == null || longitude == null || abs(latitude) > 90 || abs(longitude) > 180
        ) {
            throw malformedSnapshot("Route coordinate is invalid.")
        }
        return linkedMapOf("lat" to latitude, "lng" to longitude)
    }

    /**
     * An empty list passes, but each section needs end greater than start, which is stricter than
     * the rule for steps.
     */
    private fun canonicalRouteSections(value: Any?): List<Map<String, Any?>> {
        val sections = value as? List<*>
            ?: throw malformedSnapshot("route_sections must be a list.")
        return sections.map { raw ->
            val section = raw as? Map<String, Any?>
                ?: throw malformedSnapshot("route_sections contains a non-object.")
            if (!section.keys.containsAll(sectionRequiredKeys) ||
                section.keys.any { it !in sectionRequiredKeys && it !in sectionOptionalKeys }
            ) throw malformedSnapshot("route_sections contains unexpected fields.")
            val start = snapshotInteger(section["start_distance_meters"], 0)
            val end = snapshotInteger(section["end_distance_meters"], 0)
            if (end <= start) throw malformedSnapshot("route_sections range is invalid.")
            linkedMapOf(
                "start_distance_meters" to start,
                "end_distance_meters" to end,
                "label" to canonicalString(section["label"], "route section label"),
                "normalized_label" to canonicalString(section["normalized_label"], "route section normalized label"),
                "sample_distance_meters" to if (section.containsKey("sample_distance_meters")) {
                    snapshotInteger(section["sample_distance_meters"], 0)
                } else {
                    null
                },
                "source" to if (section.containsKey("source")) {
                    canonicalString(section["source"], "route section source")
                } else {
                    null
                },
                "confidence" to if (section.containsKey("confidence")) {
                    // Unlike corridor confidence, this value has no range check; it only has to be
                    // finite.
                    TripJson.finiteNumber(section["confidence"]) ?: throw malformedSnapshot("route section confidence is invalid.")
                } else {
                    null
                },
                "label_ar" to if ("label_ar" in section) {
                    canonicalString(section["label_ar"], "route section Arabic label")
                } else {
                    null
                },
            )
        }
    }

    /**
     * Steps may have zero length (end equal to start) and the list may be empty. An absent
     * polyline becomes an empty string and absent points an empty list, while the other absent
     * optional fields become null.
     */
    private fun canonicalRouteSteps(value: Any?): List<Map<String, Any?>> {
        val steps = value as? List<*>
            ?: throw malformedSnapshot("steps must be a list.")
        return steps.map { raw ->
            val step = raw as? Map<String, Any?>
                ?: throw malformedSnapshot("steps contains a non-object.")
            if (!step.keys.containsAll(stepRequiredKeys) ||
                step.keys.any { it !in stepRequiredKeys && it !in stepOptionalKeys }
            ) throw malformedSnapshot("steps contains unexpected fields.")
            // The index only has to be a non-negative integer.
            val index = snapshotInteger(step["index"], 0)
            val start = snapshotInteger(step["start_distance_meters"], 0)
            val end = snapshotInteger(step["end_distance_meters"], 0)
            // The message carries the index and both distances to identify the step that failed.
            if (end < start) throw malformedSnapshot(
                "step range is invalid. index=$index start=$start end=$end.",
            )
            val distanceMeters = canonicalOptionalInteger(step, "distance_meters", 0)
            val durationSeconds = canonicalOptionalInteger(step, "duration_seconds", 0)
            val polyline = if ("polyline" in step) canonicalString(step["polyline"], "step polyline") else ""
            // If the points key is present its list must be non-empty; the throw belongs to the
            // present-key branch, so an absent key still yields an empty list.
            val points = if ("points" in step) (step["points"] as? List<*>)
                ?.takeIf { it.isNotEmpty() }?.map(::canonicalCoordinate)
                ?: throw malformedSnapshot("step points are invalid.") else emptyList()
            // The decision is validated but not copied into the canonical step.
            if ("decision" in step) validateStepDecision(step["decision"])
            linkedMapOf(
                "index" to index,
                "start_distance_meters" to start,
                "end_distance_meters" to end,
                "distance_meters" to distanceMeters,
                "duration_seconds" to durationSeconds,
                "polyline" to polyline,
                "points" to points,
                "start_location" to canonicalOptionalCoordinate(step, "start_location"),
                "end_location" to canonicalOptionalCoordinate(step, "end_location"),
                "maneuver" to canonicalOptionalString(step, "maneuver", "step maneuver"),
                "instructions" to canonicalOptionalString(step, "instructions", "step instructions"),
                "localized_distance" to canonicalOptionalString(step, "localized_distance", "step localized distance"),
                "localized_duration" to canonicalOptionalString(step, "localized_duration", "step localized duration"),
                "travel_mode" to canonicalOptionalString(step, "travel_mode", "step travel mode"),
            )
        }
    }

    /**
     * Unlike route_sections, this list must not be empty, and each range needs end greater than
     * start.
     */
    private fun canonicalTrafficSections(value: Any?): List<Map<String, Any?>> {
        val sections = (value as? List<*>)?.takeIf { it.isNotEmpty() }
            ?: throw malformedSnapshot("traffic_sections must be a nonempty list.")
        return sections.map { raw ->
            val section = raw as? Map<String, Any?>
                ?: throw malformedSnapshot("traffic_sections contains a non-object.")
            if (!section.keys.containsAll(trafficRequiredKeys) ||
                section.keys.any { it !in trafficRequiredKeys && it !in trafficOptionalKeys }
            ) throw malformedSnapshot("traffic_sections contains unexpected fields.")
            val start = snapshotInteger(section["start_distance_meters"], 0)
            val end = snapshotInteger(section["end_distance_meters"], 0)
            if (end <= start) throw malformedSnapshot("traffic section range is invalid.")
            linkedMapOf(
                "start_distance_meters" to start,
                "end_distance_meters" to end,
                "delay_seconds" to canonicalOptionalInteger(section, "delay_seconds", 0),
                "magnitude" to canonicalOptionalString(section, "magnitude", "traffic magnitude"),
                "category" to canonicalOptionalString(section, "category", "traffic category"),
                "effective_speed_kmh" to if ("effective_speed_kmh" in section) {
                    // A speed of zero is accepted; only negative or non-finite values throw.
                    TripJson.finiteNumber(section["effective_speed_kmh"])?.takeIf { it >= 0 }
                        ?: throw malformedSnapshot("traffic effective speed is invalid.")
                } else {
                    null
                },
            )
        }
    }

    /**
     * The optional-field helpers share one rule: an absent key gives null, while a key present
     * with null fails the underlying check.
     */
    private fun canonicalOptionalInteger(
        value: Map<String, Any?>,
        key: String,
        minimum: Long,
    ): Long? = if (value.containsKey(key)) snapshotInteger(value[key], minimum) else null

    private fun canonicalOptionalString(
        value: Map<String, Any?>,
        key: String,
        field: String,
    ): String? = if (value.containsKey(key)) canonicalString(value[key], field) else null

    private fun canonicalOptionalCoordinate(
        value: Map<String, Any?>,
        key: String,
    ): Map<String, Any?>? = if (value.containsKey(key)) canonicalCoordinate(value[key]) else null

    /**
     * This checks only the type, so an empty string is accepted.
     */
    private fun canonicalString(value: Any?, field: String): String =
        value as? String ?: throw malformedSnapshot("$field is not a string.")

    /**
     * A decision must be an object with a non-empty kind whose JSON encoding fits in 16 KiB; an
     * exception raised by encoding is caught and treated as invalid.
     */
    private fun validateStepDecision(value: Any?) {
        val decision = value as? Map<String, Any?>
        val kind = decision?.get("kind") as? String
        val encodedSize = decision?.let { runCatching { TripJson.encodeBytes(it).size }.getOrNull() }
        if (decision == null || kind.isNullOrEmpty() || encodedSize == null || encodedSize > MAXIMUM_STEP_DECISION_BYTES) {
            throw malformedSnapshot("step decision is invalid.")
        }
    }

    /**
     * A JSON encoding of the canonical projection; an IllegalArgumentException from encoding
     * becomes a malformed snapshot error.
     */
    private fun routeChoiceIdentity(value: Any?, shape: RouteWireShape): String {
        val projection = canonicalRouteProjection(value, shape)
        return try {
            TripJson.encode(projection)
        } catch (_: IllegalArgumentException) {
            throw malformedSnapshot("Route identity is not valid JSON.")
        }
    }

    /**
     * An empty list passes; ids must be sane tokens, unique within the list, and custom must be a
     * value TripJson.swiftBool turns into a Boolean.
     */
    private fun validateStops(value: Any?) {
        val stops = value as? List<*>
            ?: throw malformedSnapshot("ordered_stops must be a list.")
        val seenIds = HashSet<String>()
        for (raw in stops) {
            val stop = raw as? Map<String, Any?>
            val id = stop?.get("id") as? String
            if (stop == null || stop.keys != stopKeys || id == null || !isSaneToken(id) ||
                !seenIds.add(id) || stop["name"] !is String ||
                !validLatitude(stop["lat"]) || !validLongitude(stop["lng"]) ||
                TripJson.swiftBool(stop["custom"]) == null
            ) {
                throw malformedSnapshot("ordered_stops contains an invalid stop.")
            }
        }
    }

    /**
     * The envelope requires the key, but an explicit null passes; zero is accepted and negative
     * distances are rejected.
     */
    private fun validateProgress(value: Any?) {
        if (value == null) return
        val progress = TripJson.finiteNumber(value)
        if (progress == null || progress < 0) {
            throw malformedSnapshot("progress_along_route_m is invalid.")
        }
    }

    /**
     * A null pose passes. heading may be null but its key must be present, while the speed and
     * accuracy keys may be absent or null.
     */
    private fun validatePose(value: Any?) {
        if (value == null) return
        val pose = value as? Map<String, Any?>
        val accepted = pose != null && pose.keys.containsAll(poseRequiredKeys) &&
            pose.keys.all { it in poseRequiredKeys || it in poseOptionalKeys } &&
            validLatitude(pose["lat"]) && validLongitude(pose["lng"]) &&
            (pose["heading"] == null || TripJson.finiteNumber(pose["heading"]) != null) &&
            (pose["speedMetersPerSecond"] == null || TripJson.finiteNumber(pose["speedMetersPerSecond"]) != null) &&
            (pose["accuracyMeters"] == null || TripJson.finiteNumber(pose["accuracyMeters"]) != null) &&
            (pose["captured_at"] as? String)?.let(TripIsoDate::parseEpochMillis) != null
        if (!accepted) throw malformedSnapshot("last_pose is invalid.")
    }

    /**
     * The bounds are inclusive, matching canonicalCoordinate.
     */
    private fun validLatitude(value: Any?): Boolean {
        val number = TripJson.finiteNumber(value); return number != null && abs(number) <= 90
    }

    private fun validLongitude(value: Any?): Boolean {
        val number = TripJson.finiteNumber(value); return number != null && abs(number) <= 180
    }

    /**
     * Only Int or Long values pass, so a JSON number parsed as 3.0 is rejected; for example, (5,
     * 0) returns 5L and (-1, 0) throws.
     */
    fun snapshotInteger(value: Any?, minimum: Long) =
        snapshotIntegerOrNull(value, minimum) ?: throw malformedSnapshot("Expected a bounded integer.")

    private fun snapshotIntegerOrNull(value: Any?, minimum: Long) =
        integralValue(value)?.takeIf { it >= minimum }

    /**
     * This is the same integer check as snapshotInteger but fails with code malformed_request
     * instead of malformed_snapshot.
     */
    fun integer(value: Any?, minimum: Long) =
        integralValue(value)?.takeIf { it >= minimum }
            ?: throw ActiveTripJournalRequestError("malformed_request", "Expected a bounded integer.")

    private fun integralValue(value: Any?): Long? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        else -> null
    }

    fun saneToken(value: Any?, field: String): String =
        (value as? String)?.takeIf(::isSaneToken)
            ?: throw ActiveTripJournalRequestError("malformed_request", "$field is invalid.")

    /**
     * A token must be non-empty, at most 256 graphemes, and pass TripJson.isTrimmed.
     */
    fun isSaneToken(value: String) =
        value.isNotEmpty() && TripJson.graphemeCountAtMost(value, 256) && TripJson.isTrimmed(value)

    /**
     * Counts UTF-8 bytes without encoding the string: "aé€" plus one emoji counts 1 + 2 + 3 + 4 =
     * 10. A lone surrogate counts as 3.
     */
    fun utf8Length(value: String): Int {
        var length = 0
        var index = 0
        while (index < value.length) {
            val character = value[index]
            length += when {
                character.code < 0x80 -> 1
                character.code < 0x800 -> 2
                // The extra increment skips the low surrogate, so a valid pair is counted once as
                // four bytes.
                character.isHighSurrogate() && index + 1 < value.length &&
                        value[index + 1].isLowSurrogate() -> { index++; 4 }
                else -> 3
            }
            index++
        }
        return length
    }

    /**
     * This only builds the error; callers must throw it themselves.
     */
    fun malformedSnapshot(message: String) =
        ActiveTripJournalRequestError("malformed_snapshot", message)
}
