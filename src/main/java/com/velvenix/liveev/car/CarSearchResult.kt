package com.velvenix.liveev.car

/** One search result row. */
data class CarSearchResult(
    val id: String,
    val kind: String,
    val stationId: String?,
    val placeId: String,
    val primary: String,
    val secondary: String?,
    val lat: Double?,
    val lng: Double?
) {
    /** The row's display title: for station-backed places the operator title,
     * falling back to the place name; places without a station use the name. */
    val title: String
        get() = if (stationId != null) CarOperatorName.title(stationId, primary) ?: primary else primary

    /**
     * The destination takes title, not primary, so a station-backed row keeps its operator title.
     */
    fun toDestination() = CarDestination(
        placeId,
        title,
        lat,
        lng,
        stationId
    )
}
