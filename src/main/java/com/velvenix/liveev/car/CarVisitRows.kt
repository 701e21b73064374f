package com.velvenix.liveev.car

/**
 * Per-key freeze of computed values: each key is computed exactly once (`once`) and that result,
 * null included, is served on every later lookup. [chargerRows] freezes the station payloads too.
 *
 * This is a lifetime-bound FREEZE, not a TTL cache: nothing expires; contents live as long as this
 * object, and [copy] carries them over into a new one.
 */
internal class CarVisitRows {
    private val frozen = HashMap<String, Any?>()

    val size: Int get() = frozen.size

    /** Compute once per key (keys are prefixed by category, `row:` / `payload:`, so they never alias). */
    @Suppress("UNCHECKED_CAST")
    fun <T> once(key: String, compute: () -> T): T {
        // containsKey rather than a null check, so a frozen null is served as-is instead of being
        // recomputed.
        if (frozen.containsKey(key)) return frozen[key] as T
        val value = compute()
        frozen[key] = value
        return value
    }

    fun row(id: String, compute: () -> CarListRowContent): CarListRowContent =
        once("row:$id", compute)

    /**
     * The new object gets its own map with the same entries, so later keys added to either side
     * stay apart.
     */
    fun copy(): CarVisitRows = CarVisitRows().also { it.frozen.putAll(frozen) }

    companion object {
        /**
         * The chargers-section frozen loop: every ranked station's payload is frozen once per id, then
         * each visible id renders over the looked-up station or, when the lookup has none, over its
         * frozen payload, so such a station survives instead of being dropped. Ids with neither are
         * skipped. Row content is computed once per id.
         */
        fun chargerRows(
            visit: CarChargersVisit,
            frozen: CarVisitRows,
            ranked: List<CarRankedStation>,
            lookup: (String) -> CarStationRow?,
            content: (CarStationRow) -> CarListRowContent,
        ): List<Pair<CarStationRow, CarListRowContent>> {
            val ids = visit.rowIds(ranked.map { it.row.id })
            // Freezes ranked payloads before rendering; an id already frozen keeps its first
            // payload.
            for (station in ranked) frozen.once("payload:${station.row.id}") { station.row }
            return ids.mapNotNull { id ->
                val station = lookup(id) ?: frozen.once<CarStationRow?>("payload:$id") { null } ?: return@mapNotNull null
                // Row content stays as first computed, even if the lookup later returns a
                // different station.
                station to frozen.row(id) { content(station) }
            }
        }
    }
}
