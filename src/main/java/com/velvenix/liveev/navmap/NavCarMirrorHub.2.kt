package com.velvenix.liveev.navmap

internal enum class NavPhoneOverviewReturnTranslationAdmission {
    MINT,
    REUSE,
    REJECT,
}

/**
 * REJECT unless the source is current, guidance is positive, return is strictly after guidance and
 * the keyframe matches guidance. MINT only with no stored pair; REUSE only on an exact match of
 * both values. Any other stored pair rejects.
 */
internal fun navPhoneOverviewReturnTranslationAdmission(
    sourceIsCurrent: Boolean,
    sourceGuidance: Long,
    sourceReturn: Long,
    keyframeSourceGuidance: Long?,
    existingSourceGuidance: Long?,
    existingSourceReturn: Long?,
): NavPhoneOverviewReturnTranslationAdmission =
    if (
        !sourceIsCurrent ||
        sourceGuidance <= 0L ||
        sourceReturn <= sourceGuidance ||
        keyframeSourceGuidance != sourceGuidance
    ) {
        NavPhoneOverviewReturnTranslationAdmission.REJECT
    } else if (existingSourceGuidance == null || existingSourceReturn == null) {
        NavPhoneOverviewReturnTranslationAdmission.MINT
    } else if (
        existingSourceGuidance == sourceGuidance &&
        existingSourceReturn == sourceReturn
    ) {
        NavPhoneOverviewReturnTranslationAdmission.REUSE
    } else {
        NavPhoneOverviewReturnTranslationAdmission.REJECT
    }

/**
 * The hub base never drops below the mirror floor. For example, first incoming 3 with floor 7
 * gives 7.
 */
internal fun navPhoneMotionEpochHubBase(firstIncoming: Int, mirrorFloor: Int): Int =
    maxOf(firstIncoming, mirrorFloor)

/**
 * A snapshot is skipped on the service lane, without live phone guidance, or when a "keyframe" is
 * already buffered. Null entries never match.
 */
internal fun navPhonePoseSnapshotNeeded(
    serviceLane: Boolean,
    phoneGuidanceLive: Boolean,
    bufferedMethods: List<String?>,
): Boolean = !serviceLane && phoneGuidanceLive && !bufferedMethods.contains("keyframe")

internal fun navPhonePoseSnapshotPrimePair(
    snapshot: Map<String, Any?>,
    nowMs: Double,
): List<Map<String, Any?>> {
    val snapshotAtMs = (snapshot["atMs"] as? Number)?.toDouble()
    // A missing, non-finite or future atMs falls back to nowMs.
    val baseAtMs = snapshotAtMs
        ?.takeIf { it.isFinite() && it <= nowMs }
        ?: nowMs
    // Yields two copies stamped 80 ms apart. For example, atMs 1000 with now 1500 gives 920 and
    // 1000.
    return listOf(-80.0, 0.0).map { delta ->
        LinkedHashMap(snapshot).also { primed ->
            primed["atMs"] = baseAtMs + delta
            val rawAtMs = (snapshot["rawAtMs"] as? Number)?.toDouble()
            // rawAtMs moves by the same offset as atMs. Example: atMs 2000, now 1500, rawAtMs 1200
            // gives 620 and 700. Without an original atMs, rawAtMs is left as copied.
            if (rawAtMs != null && snapshotAtMs != null) {
                primed["rawAtMs"] = rawAtMs + (baseAtMs - snapshotAtMs) + delta
            }
        }
    }
}

/** Parse the car-ready Overview vehicle marker from the message's own wire contract. */
@Suppress("UNCHECKED_CAST")
internal fun navReadyOverviewVehicleMarker(payload: Map<*, *>?): Map<String, Any?>? {
    val markers = payload?.get("markers") as? List<*> ?: return null
    val vehicles = markers.mapNotNull { it as? Map<*, *> }
        .filter { it["id"] == "ov-vehicle" }
    // Zero or duplicate vehicle markers both reject.
    if (vehicles.size != 1) return null
    val marker = vehicles.single()
    if (marker["icon"] != "ov-vehicle" || marker["anchor"] != "center") return null
    val lat = (marker["lat"] as? Number)?.toDouble() ?: return null
    val lng = (marker["lng"] as? Number)?.toDouble() ?: return null
    val rotation = (marker["rotation"] as? Number)?.toDouble() ?: return null
    if (!lat.isFinite() || !lng.isFinite() || !rotation.isFinite()) return null
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    // Keys are stringified so the result is typed by String.
    return marker.entries.associate { it.key.toString() to it.value }
}

/**
 * Reuses the cached station markers when the incoming payload carries only endpoint markers
 * and no usable station feed.
 */
@Suppress("UNCHECKED_CAST")
internal fun navMergeBrowseMarkerPayload(
    cached: Map<String, Any?>?,
    incoming: Map<String, Any?>,
): Map<String, Any?> {
    fun markers(payload: Map<String, Any?>?): List<Map<*, *>> =
        (payload?.get("markers") as? List<*>)?.mapNotNull { it as? Map<*, *> }.orEmpty()
    fun id(marker: Map<*, *>) = marker["id"] as? String ?: ""

    val incomingMarkers = markers(incoming)
    // Every id other than "user" or "ov-vehicle" counts as a station, including a missing id,
    // which reads as "".
    val stationReady = incomingMarkers.any {
        val stationId = id(it)
        stationId != "user" && stationId != "ov-vehicle"
    }
    val incomingFeed = incoming["stationFeed"] as? Map<*, *>
    val incomingFeedUsable = incomingFeed?.get("state") == "ready" &&
        (
            incomingFeed["authority"] == "authoritative" ||
            incomingFeed["authority"] == "cache"
        )
    // Incoming passes through unchanged when it has stations, a usable feed, or there is no cache.
    if (stationReady || incomingFeedUsable || cached == null) return incoming

    val merged = LinkedHashMap(incoming)
    val reusedStations = markers(cached).filter {
        val stationId = id(it)
        stationId != "user" && stationId != "ov-vehicle"
    }
    val endpoints = incomingMarkers.filter { marker ->
        val markerId = id(marker)
        markerId == "user" || markerId == "ov-vehicle"
    }
    // Cached stations come first, then the incoming endpoints.
    merged["markers"] = reusedStations + endpoints

    // Fall back to the cached stems when the incoming payload has none or an empty array.
    val incomingStems = incoming["stems"] as? DoubleArray
    // A non-null stems value that is not a DoubleArray is kept.
    if (incoming["stems"] == null || incomingStems?.isEmpty() == true) {
        merged["stems"] = cached["stems"]
    }
    return merged
}

internal fun navBrowseMarkerPayloadsHaveSamePresentation(
    a: Map<String, Any?>, b: Map<String, Any?>,
): Boolean {
    // Marker lists compare structurally through List and Map equality.
    if (a["markers"] != b["markers"]) return false
    // Stem arrays compare by content rather than by identity.
    val aStems = a["stems"] as? DoubleArray
    val bStems = b["stems"] as? DoubleArray
    return if (aStems == null || bStems == null) a["stems"] == b["stems"] else aStems.contentEquals(bStems)
}

/** A phone source is current only when it is both the primary and the takeover source. */
internal fun navPhoneSourceIsCurrent(
    source: Any,
    primary: Any?,
    takeoverSource: Any?,
): Boolean = source === primary && source === takeoverSource

/**
 * A terminal clear is admitted only from the current source, with phone guidance evidence
 * and without a guidance hold.
 */
internal fun navPhoneTerminalClearIsAdmitted(
    sourceIsCurrent: Boolean,
    hasGuidanceHold: Boolean,
    hasPhoneGuidanceEvidence: Boolean,
): Boolean =
    sourceIsCurrent && !hasGuidanceHold && hasPhoneGuidanceEvidence

/**
 * Keeps the source's offset from its base. Example: incoming 12, sourceBase 10, hubBase 40 gives
 * 42.
 */
internal fun navTranslatedPhoneMotionEpoch(
    incoming: Int,
    sourceBase: Int,
    hubBase: Int,
): Int = hubBase + (incoming - sourceBase)
