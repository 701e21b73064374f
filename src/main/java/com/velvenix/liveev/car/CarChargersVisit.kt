package com.velvenix.liveev.car

/**
 * State for one visit of the chargers list: waits for a feed at or past the awaited
 * serial (or a timeout) and freezes the first non-empty row order it shows.
 */
internal class CarChargersVisit(
    /** Feed serial this visit waits for; null means no round-trip is awaited. */
    private val awaitSerial: Int?,
    modelHasRows: Boolean,
) {
    /** The ONLY order on screen while set; null = adopt the live model. */
    var frozenIds: List<String>? = null
        private set

    /** Set by [onTimeout]; cleared when a matching feed arrives. */
    var timedOutWithoutAnswer = false
        private set

    /**
     * True once the visit may show rows: at start when nothing is awaited and the model
     * already has rows, else after the first model push with a serial at-or-past
     * [awaitSerial], or a timeout. Older feeds are ignored.
     */
    var answered: Boolean = awaitSerial == null && modelHasRows
        private set

    fun onModelChanged(feedSerial: Int?): Boolean {
        // With nothing awaited any model push answers. A push without a serial never answers an
        // awaited visit. With awaitSerial 7, feed 6 is ignored and 7 or 8 answers.
        if (awaitSerial == null || (feedSerial != null && feedSerial >= awaitSerial)) {
            answered = true
            // A matching feed arriving after the timeout clears the timed-out flag.
            timedOutWithoutAnswer = false
        }
        // Stays true once answered, even for later older feeds.
        return answered
    }

    /** Marks the visit answered and timed out; returns false if it was already answered. */
    fun onTimeout(): Boolean {
        // A timeout after an answer changes nothing.
        if (answered) return false
        answered = true
        timedOutWithoutAnswer = true
        return true
    }

    /** The id order the panel shows now: the frozen snapshot while set, else `ranked`
     * (snapshotted when it is not empty). */
    fun rowIds(ranked: List<String>): List<String> {
        // Once frozen, later rankings, even empty ones, never change the order shown.
        frozenIds?.let { return it }
        // An empty ranking is not frozen, so the first non-empty one is what gets captured.
        if (ranked.isNotEmpty()) frozenIds = ranked
        return ranked
    }

    companion object {
        /** Loading timeout of a visit. */
        const val LOADING_TIMEOUT_MS: Long = 5_000
    }
}
