/*
 * Turns loosely typed decoded wire data (maps, lists, boxed numbers and strings) into typed car
 * models, or into a reject or null when a field breaks the rules. validateEvent checks the
 * envelope, then sends the payload by kind to parseActiveTrip, parsePose and parseGuidance, and
 * parseGuidance in turn calls parseRadarBanner and parseJunction. One mutable unknown list is
 * passed down through these calls, so a single event gathers `scope.key` entries from every nested
 * object it visits. parseBrowseRadarUx is a separate entry point that reuses the banner parser.
 * The object holds no mutable state, and the key sets and primitive checkers at the bottom are
 * shared by every parser.
 */
package com.velvenix.liveev.car

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Validators for the car wire payloads: envelope headers, pose events,
 * active-trip snapshots, guidance, junctions and radar banners.
 *
 * Malformed field kinds and non-finite or range-invalid numbers are
 * rejections. Unknown keys are collected as `scope.key` entries so callers
 * can report them; the browse radar body rejects them outright.
 */
object CarPayloadValidators {
    /** Known keys per wire object; anything outside is collected as unknown. */
    val envelopeKeys = setOf(
        "sceneSessionId", "tripSessionId", "eventSequence", "kind", "payload",
        "installationEpoch", "serviceEpoch",
    )
    /**
     * Checked only for the guidanceSnapshot and location kinds. Payloads of the other kinds are
     * never scanned for unknown keys.
     */
    val poseEventPayloadKeys = setOf(
        "pose", "guidance", "durableState", "radars", "guidanceAlternativeRoutes",
        "maneuverArrow", "routeStreetLabels", "routeCongestion", "routeCongestionLabels",
        "targetStation", "junctionFan", "routeDeck",
    )
    /**
     * parsePose reads only lat, lng, capturedAt, heading, speed and accuracy. The remaining keys
     * are listed so they are not reported, and they stay reachable through the raw map kept on the
     * pose.
     */
    val poseKeys = setOf(
        "lat", "lng", "heading", "speedMetersPerSecond", "accuracyMeters",
        "capturedAt", "rawLat", "rawLng", "courseDegrees", "routeBearingDegrees",
        "alongMeters", "wrongWayCourseDegrees", "camZoomDelta", "camPitchOverride",
    )
    /**
     * Shared by guidanceKeys and browseRadarUxKeys, so the banner fields count as known in both
     * the live guidance and the browse preview.
     */
    val radarBannerKeys = setOf(
        "radarApproachId", "radarApproachMeters", "radarApproachIsMobile",
        "radarApproachTitle", "radarApproachCountText", "radarApproachLimitText",
        "radarApproachRtl",
    )
    /**
     * Some keys here, such as targetId or currentTraffic, are never read by parseGuidance. Listing
     * them only keeps them out of the unknown report.
     */
    val guidanceKeys = setOf(
        "maneuverGlyphId", "maneuverGlyphCodepoint", "roundaboutExit",
        "instructionVariants", "targetId", "targetName",
        "targetLat", "targetLng", "isDestination", "instruction", "maneuver", "stepIndex",
        "nextInstruction", "nextManeuver", "maneuverRoundaboutExitTurnDegrees",
        "maneuverIsRoundaboutExit", "nextManeuverRoundaboutExitTurnDegrees",
        "nextManeuverIsRoundaboutExit", "distanceToManeuverMeters",
        "distanceToTargetMeters", "currentAlongRouteMeters",
        "remainingRouteMeters", "remainingDurationSeconds",
        "trafficDelaySeverity", "trafficDelayAheadSeconds", "arrivalAt", "roadName",
        "currentTraffic", "offRoute", "wrongDirection", "lowConfidenceLocation",
        "arrivedAtDestination", "arrivedAtStop", "targetStation",
        "speedLimitKph", "overSpeedLimit", "limitSource", "junction",
    ) + radarBannerKeys
    /**
     * parseJunction returns null for any kind outside this set, and the comparison is
     * case-sensitive after trimming.
     */
    val junctionKinds = setOf(
        "RAMP_UP", "RAMP_DOWN", "STAY_ON_DECK", "FORK", "MULTI_SPLIT",
        "SECOND_EXIT", "UTURN_OPENING", "ROUNDABOUT", "MERGE",
    )
    /**
     * Of these, only progressAlongRouteMeters is value-checked in validateEvent. The other two are
     * only kept from being reported as unknown.
     */
    val durableStateKeys = setOf("progressAlongRouteMeters", "completedStopIds", "heldArrivalStopId")
    val activeTripKeys = setOf(
        "phase", "routeChoiceId", "routeFingerprint", "phoneDirectionsRouteFingerprint",
        "selectedDirectionsRoute", "guidanceSnapshot", "coordinates", "distanceMeters",
        "durationSeconds", "summary", "originLabel", "destinationLabel", "destinationLat", "destinationLng",
        "orderedStops", "completedStopIds", "heldArrivalStopId", "progressAlongRouteMeters",
        "lastPose", "startedAtEpochMs", "expiresAtEpochMs", "eventSequence",
        "alternativeRoutes", "routeComparisons", "congestion",
    )
    /** Browse preview's banner field set plus the display-only decoration extras. */
    val browseRadarUxKeys = radarBannerKeys + setOf(
        "speedKph", "speedLimitKph", "limitSource", "overSpeedLimit",
        "cameraId", "cameraLat", "cameraLng", "cameraIcon",
    )

    /**
     * Validate the envelope header and payload for one trip's event. Returns the
     * typed reason on failure; unrecognised kinds are accepted as ignored events.
     */
    fun validateEvent(raw: Any?): CarValidation {
        // No id or sequence can be read from a non-map, so both are null in the rejection.
        val map = raw as? Map<*, *> ?: return reject("envelopeNotMap", null, null)
        val unknown = mutableListOf<String>()
        // Unknown keys are gathered before any check, but a rejection drops the list because
        // Rejected does not carry it.
        collectUnknown("envelope", map, envelopeKeys, unknown)
        // Both values are read before either is checked, so a missing trip id can still report the
        // sequence.
        val tripSessionId = token(map["tripSessionId"])
        val eventSequence = strictLong(map["eventSequence"])
        if (tripSessionId == null) return reject("tripSessionId", null, eventSequence)
        // strictLong accepts only integral boxes, so a sequence sent as 3.0 is rejected here just
        // like -1.
        if (eventSequence == null || eventSequence < 0L) return reject("eventSequence", tripSessionId, null)
        val kind = token(map["kind"]) ?: return reject("kind", tripSessionId, eventSequence)
        val payload = map["payload"] as? Map<*, *> ?: return reject("payload", tripSessionId, eventSequence)
        // Shadows the three-argument reject for the branches below, fixing the already validated
        // id and sequence into every branch rejection.
        fun reject(field: String) = CarValidation.Rejected(field, tripSessionId, eventSequence)
        val event: CarWireEvent = when (kind) {
            "rerouteStatus" -> {
                val state = token(payload["state"])
                    ?: return reject("rerouteStatus.state")
                // Optional: a missing or non-integral value becomes null rather than a reject.
                // toInt keeps only the low 32 bits of a larger Long.
                val retryInSeconds = strictLong(payload["retryInSeconds"])?.toInt()
                CarWireEvent.RerouteStatus(
                    tripSessionId = tripSessionId,
                    eventSequence = eventSequence,
                    state = state,
                    code = token(payload["code"]),
                    retryInSeconds = retryInSeconds,
                )
            }
            "routeAdopted" -> {
                val trip = parseActiveTrip(payload["activeTrip"], unknown)
                    ?: return reject("routeAdopted.activeTrip")
                // Three outcomes: a present pose that parses is used, a present pose that fails to
                // parse rejects through the elvis branch, and an absent pose leaves null.
                val pose = payload["pose"]?.let { parsePose(it, unknown) }
                    ?: payload["pose"]?.let { return reject("routeAdopted.pose") }
                CarWireEvent.RouteAdopted(tripSessionId, eventSequence, trip, pose)
            }
            "stopContinued" -> {
                val trip = parseActiveTrip(payload["activeTrip"], unknown)
                    ?: return reject("stopContinued.activeTrip")
                CarWireEvent.StopContinued(tripSessionId, eventSequence, trip)
            }
            "runtimeError" -> {
                val code = token(payload["code"])
                    ?: return reject("runtimeError.code")
                // Optional, and a non-string message becomes null instead of rejecting.
                val message = payload["message"] as? String
                CarWireEvent.RuntimeError(tripSessionId, eventSequence, code, message)
            }
            "guidanceSnapshot", "location" -> {
                collectUnknown("payload", payload, poseEventPayloadKeys, unknown)
                // Both pose kinds need a valid current pose, and its unknown keys go into the same
                // list.
                val pose = parsePose(payload["pose"], unknown) ?: return reject("pose")
                val durableRaw = payload["durableState"]
                if (durableRaw != null) {
                    val durable = durableRaw as? Map<*, *> ?: return reject("durableState")
                    collectUnknown("durableState", durable, durableStateKeys, unknown)
                    // Optional, but a present-but-malformed progress value is a reject.
                    val progress = durable["progressAlongRouteMeters"]
                    // The progress value is only checked here. The event carries the whole payload
                    // map, so consumers read durableState from there.
                    if (progress != null && nonNegative(progress) == null) {
                        return reject("durableState.progress")
                    }
                }
                val guidance = payload["guidance"]?.let { parseGuidance(it, unknown) }
                // A guidance object that is present but invalid rejects both kinds. Absence is
                // allowed only for location, as the next line enforces.
                if (payload["guidance"] != null && guidance == null) return reject("guidance")
                if (kind == "guidanceSnapshot" && guidance == null) return reject("guidance")
                // The raw payload is kept so fields not parsed here, such as radars or routeDeck,
                // stay reachable.
                CarWireEvent.Pose(tripSessionId, eventSequence, kind, pose, guidance, payload)
            }
            else -> CarWireEvent.Ignored(tripSessionId, eventSequence, kind)
        }
        // The unknown list can hold entries from several scopes, for example envelope.x and
        // guidance.y together.
        return CarValidation.Accepted(event, unknown)
    }

    /** Validate one active-trip snapshot object. Null on any violation. */
    fun parseActiveTrip(raw: Any?, unknown: MutableList<String> = mutableListOf()): CarActiveTrip? {
        val map = raw as? Map<*, *> ?: return null
        collectUnknown("activeTrip", map, activeTripKeys, unknown)
        // Coordinates are flat coordinate pairs; a non-finite element is a reject.
        val coordinates = doubles(map["coordinates"]) ?: return null
        // At least two points are needed, and the pairs must be complete. For example, 6 values (3
        // points) pass, while 5 values or 2 values return null.
        if (coordinates.size < 4 || coordinates.size % 2 != 0) return null
        var i = 0
        // Steps through the array by pairs, so coordinates[i] is a latitude and coordinates[i + 1]
        // its longitude.
        while (i < coordinates.size) {
            // Range-invalid pairs are a reject, never a silent clamp.
            if (!validLatLng(coordinates[i], coordinates[i + 1])) return null
            i += 2
        }
        // Required, and it must be an integral box, as in the envelope.
        val eventSequence = strictLong(map["eventSequence"]) ?: return null
        // Unlike the pose events, invalid guidance here just becomes null and does not fail the
        // trip.
        val guidance = (map["guidanceSnapshot"])?.let { parseGuidance(it, unknown) }
        // Uses the lenient durable parser, and it does not add to the unknown list.
        val lastPose = map["lastPose"]?.let { parseDurablePose(it) }
        // A non-list value gives an empty list. The rows themselves are parsed by
        // CarAlternativeRow.parseAll.
        val alternatives = (map["alternativeRoutes"] as? List<*>)?.let { CarAlternativeRow.parseAll(it) }
            ?: emptyList()
        // Stops that CarTripStop.parse returns null for are dropped silently, not rejected.
        val stops = (map["orderedStops"] as? List<*> ?: emptyList<Any?>())
            .mapNotNull { CarTripStop.parse(it) }
        // Apart from coordinates and eventSequence, malformed optional fields become null or empty
        // here instead of failing the trip.
        return CarActiveTrip(
            phase = map["phase"] as? String,
            coordinates = coordinates,
            distanceMeters = nonNegative(map["distanceMeters"]),
            durationSeconds = nonNegative(map["durationSeconds"]),
            destinationLabel = (map["destinationLabel"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            destinationLat = finite(map["destinationLat"]),
            destinationLng = finite(map["destinationLng"]),
            eventSequence = eventSequence,
            guidance = guidance,
            lastPose = lastPose,
            congestion = doubles(map["congestion"]),
            alternatives = alternatives,
            orderedStops = stops,
            completedStopIds = (map["completedStopIds"] as? List<*> ?: emptyList<Any?>())
                .mapNotNull { token(it) },
            heldArrivalStopId = token(map["heldArrivalStopId"]),
            // Keep the validated wire map alongside the parsed fields.
            raw = map,
        )
    }

    /** Validate a current camera pose. Null on any violation. */
    fun parsePose(raw: Any?, unknown: MutableList<String> = mutableListOf()): CarServicePose? {
        // Unlike parseDurablePose, this parser requires capturedAt and rejects malformed optional
        // numbers.
        val map = raw as? Map<*, *> ?: return null
        collectUnknown("pose", map, poseKeys, unknown)
        val lat = finite(map["lat"]) ?: return null
        val lng = finite(map["lng"]) ?: return null
        // Finite but out-of-range values such as lat 91.0 are rejected here.
        if (!validLatLng(lat, lng)) return null
        val capturedAt = map["capturedAt"] as? String ?: return null
        // capturedAt must match the strict ISO pattern, and a string that does not match returns
        // null for the whole pose.
        val capturedAtMs = parseIso8601Ms(capturedAt) ?: return null
        // Pattern used for the optional numbers: absent gives null, and present but invalid
        // returns null from parsePose itself. Heading is not range-limited.
        val heading = map["heading"]?.let { finite(it) ?: return null }
        val speed = map["speedMetersPerSecond"]?.let { nonNegative(it) ?: return null }
        val accuracy = map["accuracyMeters"]?.let { nonNegative(it) ?: return null }
        return CarServicePose(lat, lng, heading, speed, accuracy, capturedAtMs, map)
    }

    /**
     * Validate the pose of a durable snapshot's `lastPose`: location fields are
     * validated (range-invalid lat/lng rejects), while a missing or unparseable
     * `captured_at`/`capturedAt` timestamp falls back to 0 and malformed optional
     * numbers become null. Null on a non-Map pose or invalid location.
     */
    private fun parseDurablePose(raw: Any?): CarServicePose? {
        // Used only for an active trip's lastPose, so unknown keys are not collected.
        val map = raw as? Map<*, *> ?: return null
        val lat = finite(map["lat"]) ?: return null
        val lng = finite(map["lng"]) ?: return null
        if (!validLatLng(lat, lng)) return null
        // The snake_case key is checked first and wins when both spellings are present.
        val capturedAtRaw = map["captured_at"] ?: map["capturedAt"]
        // A missing, non-string or unparseable timestamp gives 0, not a reject.
        val capturedAtMs = (capturedAtRaw as? String)?.let { parseIso8601Ms(it) } ?: 0L
        return CarServicePose(
            lat = lat,
            lng = lng,
            headingDegrees = finite(map["heading"]),
            speedMetersPerSecond = nonNegative(map["speedMetersPerSecond"]),
            accuracyMeters = nonNegative(map["accuracyMeters"]),
            capturedAtMs = capturedAtMs,
            raw = map,
        )
    }

    /** Validate one guidance payload. Null on any field violation. */
    fun parseGuidance(raw: Any?, unknown: MutableList<String> = mutableListOf()): CarGuidanceInfo? {
        val map = raw as? Map<*, *> ?: return null
        collectUnknown("guidance", map, guidanceKeys, unknown)
        // The only required field. It is not trimmed, so an empty string is accepted.
        val instruction = map["instruction"] as? String ?: return null
        // These stay optional, but non-null wrong kinds are failures.
        fun stringOrAbsent(key: String): Boolean = map[key] == null || map[key] is String
        fun booleanOrAbsent(key: String): Boolean = map[key] == null || map[key] is Boolean
        for (key in listOf(
            "maneuver", "maneuverGlyphId", "roadName", "nextInstruction", "nextManeuver",
            "targetName", "trafficDelaySeverity", "arrivalAt",
        )) {
            if (!stringOrAbsent(key)) return null
        }
        for (key in listOf("isDestination", "offRoute", "arrivedAtDestination", "arrivedAtStop")) {
            if (!booleanOrAbsent(key)) return null
        }
        // Three policies are mixed below. Some present but invalid values (roundaboutExit, the
        // optNonNegative distances, stepIndex, a non-list instructionVariants) return null for the
        // whole guidance. Others (speedLimitKph outside 1..300, turn degrees, glyph codepoint)
        // only become null. Flags are true only for a literal Boolean true.
        return CarGuidanceInfo(
            instruction = instruction,
            instructionVariants = when (val variants = map["instructionVariants"]) {
                // For a list, non-string and blank elements are dropped and the rest are trimmed.
                // Any other non-null value returns null for the whole guidance.
                null -> emptyList()
                is List<*> -> variants.mapNotNull {
                    (it as? String)?.trim()?.takeIf(String::isNotEmpty)
                }
                else -> return null
            },
            maneuver = map["maneuver"] as? String,
            maneuverGlyphId = map["maneuverGlyphId"] as? String,
            roundaboutExit = map["roundaboutExit"]
                ?.let { (strictLong(it)?.toInt() ?: return null).takeIf { value -> value > 0 } },
            roadName = (map["roadName"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            distanceToManeuverMeters = map.optNonNegative("distanceToManeuverMeters")
                .getOrElse { return null },
            remainingRouteMeters = map.optNonNegative("remainingRouteMeters")
                .getOrElse { return null },
            remainingDurationSeconds = map.optNonNegative("remainingDurationSeconds")
                .getOrElse { return null },
            arrivalAtEpochMs = (map["arrivalAt"] as? String)?.let { parseIso8601Ms(it) },
            trafficDelaySeverity = map["trafficDelaySeverity"] as? String,
            stepIndex = map["stepIndex"]?.let { strictLong(it)?.toInt() ?: return null },
            nextInstruction = map["nextInstruction"] as? String,
            nextManeuver = map["nextManeuver"] as? String,
            targetName = (map["targetName"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            isDestination = map["isDestination"] == true,
            currentAlongRouteMeters = map.optNonNegative("currentAlongRouteMeters")
                .getOrElse { return null },
            offRoute = map["offRoute"] == true,
            arrivedAtDestination = map["arrivedAtDestination"] == true,
            arrivedAtStop = map["arrivedAtStop"] == true,
            speedLimitKph = strictLong(map["speedLimitKph"])?.toInt()?.takeIf { it in 1..300 },
            overSpeedLimit = map["overSpeedLimit"] == true,
            limitSource = token(map["limitSource"]),
            radarBanner = parseRadarBanner(map),
            junction = parseJunction(map["junction"]),
            // Malformed present values of these optional fields become null.
            maneuverRoundaboutExitTurnDegrees = finite(map["maneuverRoundaboutExitTurnDegrees"]),
            nextManeuverRoundaboutExitTurnDegrees = finite(
                map["nextManeuverRoundaboutExitTurnDegrees"],
            ),
            maneuverGlyphCodepoint = strictLong(map["maneuverGlyphCodepoint"])
                ?.toInt()
                ?.takeIf { it > 0 },
        )
    }

    /** Optional nonnegative double: success(null) when absent, failure when present but invalid. */
    private fun Map<*, *>.optNonNegative(key: String): Result<Double?> =
        this[key]?.let { raw ->
            nonNegative(raw)?.let(Result.Companion::success)
                ?: Result.failure(IllegalArgumentException(key))
        } ?: Result.success(null)

    /**
     * Validate an optional junction decision. A wrong kind on any present
     * string field fails the whole junction; `then` is followed one level deep.
     */
    fun parseJunction(raw: Any?, nested: Boolean = false): CarJunctionInfo? {
        // kind, code and head are required. For example, kind "fork" fails because the set holds
        // only upper-case names.
        val j = raw as? Map<*, *> ?: return null
        val kind = token(j["kind"])?.takeIf { it in junctionKinds } ?: return null
        val code = token(j["code"]) ?: return null
        val head = (j["head"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        for (key in listOf("short", "towardText", "level", "warning", "glyphId")) {
            // A present non-string value in any of these fields rejects the junction.
            if (j[key] != null && j[key] !is String) return null
        }
        val rungs = when (val value = j["rungs"]) {
            // Missing rungs default to [head]. A list whose elements are all blank or non-string,
            // such as ["", 5], also falls back to [head].
            null -> listOf(head)
            is List<*> -> value.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
                .ifEmpty { listOf(head) }
            else -> return null
        }
        // The decision sub-object is read leniently, so wrong shapes there become nulls and do not
        // fail the junction.
        val decision = j["decision"] as? Map<*, *>
        val osrmType = (decision?.get("osrm") as? Map<*, *>)?.get("type") as? String
        val osrmModifier = (decision?.get("osrm") as? Map<*, *>)?.get("modifier") as? String
        val towardSource = (decision?.get("toward") as? Map<*, *>)?.get("source")
        // code and glyphId are upper-cased with Locale.ROOT. level keeps only up, down or deck.
        // short falls back to head. A nested `then` that fails to parse leaves then null without
        // failing the parent junction.
        return CarJunctionInfo(
            kind = kind,
            code = code.uppercase(Locale.ROOT),
            rungKeys = rungs,
            head = head,
            short = (j["short"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: head,
            towardText = (j["towardText"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            towardInferred = towardSource == "inferred",
            level = (j["level"] as? String)?.takeIf { it == "up" || it == "down" || it == "deck" },
            warning = (j["warning"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            glyphId = token(j["glyphId"])?.uppercase(Locale.ROOT),
            side = decision?.get("side") as? String,
            osrmType = osrmType, osrmModifier = osrmModifier,
            // A count below 1 is dropped rather than failing the junction.
            count = strictLong(decision?.get("count"))?.toInt()?.takeIf { it >= 1 },
            // Only one level of `then` is parsed.
            then = if (nested) null else parseJunction(j["then"], nested = true),
        )
    }

    /**
     * Validate the browse preview's `browseRadarUx` body. Unlike the live
     * guidance, it fails closed on unknown keys. The radar-banner subset reuses
     * the live guidance predicates exactly.
     */
    fun parseBrowseRadarUx(
        raw: Any?,
        unknown: MutableList<String> = mutableListOf(),
    ): CarBrowseRadarUx? {
        // Unlike parseRadarBanner, this takes the raw body and applies its own key check.
        val g = raw as? Map<*, *> ?: return null
        // An empty map fails explicitly. The banner check below would also fail it, because the id
        // is missing.
        if (g.isEmpty()) return null
        collectUnknown("browseRadarUx", g, browseRadarUxKeys, unknown)
        // Checks the whole list it was given, so a caller's list that already holds entries also
        // makes this return null.
        if (unknown.isNotEmpty()) return null
        // Without a complete banner (id, title and count text), the body is rejected.
        val banner = parseRadarBanner(g) ?: return null
        // Wrong-kind present values fail the whole body.
        return CarBrowseRadarUx(
            banner = banner,
            speedKph = g["speedKph"]?.let { strictLong(it)?.toInt() ?: return null },
            speedLimitKph = g["speedLimitKph"]?.let { strictLong(it)?.toInt() ?: return null },
            limitSource = g["limitSource"].let {
                // limitSource, unlike the banner strings, is kept untrimmed.
                if (it != null && it !is String) return null
                it as? String
            },
            over = g["overSpeedLimit"].let {
                if (it != null && it !is Boolean) return null
                // A missing value counts as false, and only a literal true sets the flag.
                it == true
            },
            cameraId = g["cameraId"]?.let { token(it) ?: return null },
            cameraLat = g["cameraLat"]?.let { finite(it) ?: return null },
            cameraLng = g["cameraLng"]?.let { finite(it) ?: return null },
            cameraIcon = g["cameraIcon"]?.let { token(it) ?: return null },
        )
    }

    /**
     * The upcoming-speed-camera banner: id, meters, moving-camera flag,
     * primary/secondary display strings, limit text and RTL hint. Null when the
     * id or either display string is absent or malformed, or when a present
     * field has the wrong kind.
     */
    fun parseRadarBanner(g: Map<*, *>): CarRadarBannerInfo? {
        // The id goes through token, so it is trimmed and limited to 256 characters.
        val id = token(g["radarApproachId"]) ?: return null
        val primary = (g["radarApproachTitle"] as? String)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return null
        val secondary = (g["radarApproachCountText"] as? String)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return null
        // Meters are optional and must be finite when present. A negative value is not rejected.
        val meters = g["radarApproachMeters"]?.let { finite(it) ?: return null }
        return CarRadarBannerInfo(
            id = id,
            meters = meters,
            isMobile = g["radarApproachIsMobile"].let {
                // The same present-but-wrong-kind rule applies to all three optional fields, and
                // any such value returns null for the whole banner.
                if (it != null && it !is Boolean) return null
                it == true
            },
            title = primary,
            countText = secondary,
            limitText = g["radarApproachLimitText"].let {
                // A present string is trimmed, and a blank one becomes null rather than a failure.
                if (it != null && it !is String) return null
                (it as? String)?.trim()?.takeIf { text -> text.isNotEmpty() }
            },
            rtl = g["radarApproachRtl"].let {
                if (it != null && it !is Boolean) return null
                // A missing value counts as false, so the RTL hint is off unless it is sent as
                // true.
                it == true
            },
        )
    }

    /**
     * Top-level rejection used before the trip id and sequence are validated. After that point,
     * the local one-argument overload inside validateEvent is used.
     */
    private fun reject(
        reason: String,
        tripId: String?,
        sequence: Long?,
    ): CarValidation.Rejected = CarValidation.Rejected(reason, tripId, sequence)

    /**
     * Appends to the caller's list and never removes entries, so results build up across nested
     * calls.
     */
    private fun collectUnknown(
        scope: String,
        map: Map<*, *>,
        known: Set<String>,
        unknown: MutableList<String>,
    ) {
        for (key in map.keys) {
            // A non-string key cannot match a known name and is recorded as `scope.?`.
            val name = key as? String ?: "?"
            if (name !in known) unknown.add("$scope.$name")
        }
    }

    /**
     * For example, "  abc  " gives "abc", while "   " or a string longer than 256 characters after
     * trimming gives null.
     */
    fun token(v: Any?): String? {
        val s = v as? String ?: return null
        val t = s.trim()
        return t.takeIf { it.isNotEmpty() && it.length <= 256 }
    }

    /** Integral boxed types only; floating-point values are never accepted. */
    fun strictLong(v: Any?): Long? = when (v) {
        is Int -> v.toLong()
        is Long -> v
        is Short -> v.toLong()
        is Byte -> v.toLong()
        else -> null
    }

    /**
     * Accepts any Number box, including Int and Long, so 3 and 3.0 both give 3.0. NaN and
     * infinities give null.
     */
    fun finite(v: Any?): Double? {
        val d = (v as? Number)?.toDouble() ?: return null
        return d.takeIf { it.isFinite() }
    }

    /**
     * -0.0 passes, because -0.0 >= 0.0 is true in IEEE comparison.
     */
    fun nonNegative(v: Any?): Double? = finite(v)?.takeIf { it >= 0.0 }

    /** Finite latitude within ±90 and longitude within ±180. */
    private fun validLatLng(lat: Double, lng: Double): Boolean =
        lat.isFinite() && lng.isFinite() && kotlin.math.abs(lat) <= 90.0 &&
            kotlin.math.abs(lng) <= 180.0

    /**
     * An existing DoubleArray is returned directly, without the per-element finite check that list
     * input gets.
     */
    fun doubles(v: Any?): DoubleArray? {
        if (v is DoubleArray) return v
        val list = v as? List<*> ?: return null
        // An empty list gives an empty array. The coordinate size check in parseActiveTrip then
        // rejects it.
        val out = DoubleArray(list.size)
        // One bad element, such as a string or NaN, discards the whole array.
        list.forEachIndexed { i, item ->
            out[i] = finite(item) ?: return null
        }
        return out
    }

    /** Strict ISO-8601 timestamp with optional fraction and offset. */
    private val ISO = Regex(
        """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?""",
    )

    fun parseIso8601Ms(text: String): Long? {
        // Surrounding whitespace is allowed, but everything else must match. Offsets may be
        // written as +05:30 or +0530.
        val match = ISO.matchEntire(text.trim()) ?: return null
        // Optional groups that did not match come back as empty strings, which the checks below
        // test with isNotEmpty.
        val (year, month, day, hour, minute, second, fraction, offset) = match.destructured
        // Assemble in UTC then cancel the explicit offset if present; a bare
        // timestamp is treated as UTC.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Clears the current time's fields, including milliseconds, so only the parsed fields
        // count. Calendar is lenient by default, so month 13 rolls into the next year rather than
        // failing.
        cal.clear()
        cal.set(
            year.toInt(), month.toInt() - 1, day.toInt(),
            hour.toInt(), minute.toInt(), second.toInt(),
        )
        var millis = cal.timeInMillis
        if (fraction.isNotEmpty()) {
            // The digits are read as a decimal fraction and then truncated. For example, "5" gives
            // 500 ms and "123456789" gives 123 ms.
            millis += ("0.$fraction".toDouble() * 1000.0).toLong()
        }
        if (offset.isNotEmpty() && offset != "Z") {
            val sign = if (offset[0] == '-') -1 else 1
            val digits = offset.substring(1).replace(":", "")
            // For "+05:30" the digits become "0530", which is 5 * 60 + 30 = 330 minutes.
            val offsetMinutes = digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt()
            // The local wall time is moved back to UTC. For example, 12:00+02:00 subtracts
            // 7,200,000 ms to give 10:00Z, while a '-' sign adds instead.
            millis -= sign * offsetMinutes * 60_000L
        }
        return millis
    }
}
