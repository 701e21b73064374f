package com.velvenix.liveev.car

// One selectable route choice from the engine, with the ordered
// coordinate payload used to draw a preview line.
data class CarRouteChoice(
    val routeChoiceId: String,
    val coordinates: DoubleArray,
    val distanceMeters: Double?,
    val durationSeconds: Double?,
    val summary: String?,
    // Traffic-congestion values for the route, when supplied.
    val congestion: DoubleArray?,
    /**
     * A short road-level label for this route, or null when unnamed.
     */
    val corridor: CarRouteCorridor? = null,
    /**
     * Fingerprint identifying the route line, or null when absent.
     */
    val routeFingerprint: String? = null,
) {
    /**
     * Compares id plus coordinate content, since a data class would compare the arrays by
     * reference. Distance, duration, summary and other fields are ignored.
     */
    override fun equals(other: Any?): Boolean =
        other is CarRouteChoice &&
            routeChoiceId == other.routeChoiceId &&
            coordinates.contentEquals(other.coordinates)

    /**
     * An id-only hash stays consistent with equals, because equal choices always share an id.
     */
    override fun hashCode(): Int = routeChoiceId.hashCode()
}
