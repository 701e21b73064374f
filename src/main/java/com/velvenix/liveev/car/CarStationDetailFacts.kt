package com.velvenix.liveev.car

/**
 * The detail screen's fact rows, as pure data so they are testable without
 * an Android context.
 *
 * - availability is spoken in the fresh voice only when the feed is fresh;
 *   otherwise it is marked stale;
 * - "verified" is a fact row of its own.
 *
 * Distance needs a fix; without one the row is omitted, never invented.
 * With no other fact, the station's name is the single row.
 */
internal object CarStationDetailFacts {
    /**
     * @param power formats the kW value; null omits the row
     * @param distance formats meters with the fix's accuracy; null omits the row
     */
    fun facts(
        row: CarStationRow,
        availabilityFresh: Boolean,
        fix: CarFix?,
        power: (Double) -> String?,
        distance: (Double, Double?) -> String?,
    ): List<CarDetailFact> = buildList(4) {
        // A row with no available count gets no availability fact; 3 available of 8 total reads
        // "3/8", with no total just "3".
        row.available?.let { available ->
            val text = row.total?.let { "$available/$it" } ?: available.toString()
            add(CarDetailFact(
                if (availabilityFresh) CarDetailFactKind.AVAILABILITY_FRESH
                else CarDetailFactKind.AVAILABILITY_STALE,
                text,
            ))
        }
        // The power fact needs both a kW value and a non-null formatter result.
        row.kw?.let { kw -> power(kw)?.let { add(CarDetailFact(CarDetailFactKind.MAX_POWER, it)) } }
        if (fix != null) {
            distance(
                CarBrowseModel.distanceMeters(fix.lat, fix.lng, row.lat, row.lng),
                fix.accuracyMeters,
            )?.let { add(CarDetailFact(CarDetailFactKind.DISTANCE, it)) }
        }
        if (row.verified) add(CarDetailFact(CarDetailFactKind.SOURCE_VERIFIED, null))
        // Checked last, so the name shows only when no other fact was added.
        if (isEmpty()) add(CarDetailFact(CarDetailFactKind.NAME, row.name))
    }
}
