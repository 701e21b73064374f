package com.velvenix.liveev.car

/**
 * A typed view of the active trip. The untyped source map is kept in [raw].
 */
data class CarActiveTrip(
    val phase: String?,
    val coordinates: DoubleArray,
    val distanceMeters: Double?,
    val durationSeconds: Double?,
    val destinationLabel: String?,
    val destinationLat: Double?,
    val destinationLng: Double?,
    val eventSequence: Long,
    val guidance: CarGuidanceInfo?,
    val lastPose: CarServicePose?,
    val congestion: DoubleArray?,
    val alternatives: List<CarAlternativeRow> = emptyList(),
    val orderedStops: List<CarTripStop> = emptyList(),
    val completedStopIds: List<String> = emptyList(),
    val heldArrivalStopId: String? = null,
    val raw: Map<*, *> = emptyMap<Any?, Any?>(),
) {
    // Equality covers only phase, coordinates (by content), eventSequence and
    // destinationLabel.
    override fun equals(other: Any?): Boolean =
        other is CarActiveTrip &&
            phase == other.phase &&
            coordinates.contentEquals(other.coordinates) &&
            eventSequence == other.eventSequence &&
            destinationLabel == other.destinationLabel

    /**
     * Hashes a subset of the fields that equals compares, so equal trips always hash alike. The
     * array is hashed by content because DoubleArray's own hashCode is by identity.
     */
    override fun hashCode(): Int = 31 * coordinates.contentHashCode() + eventSequence.hashCode()
}
