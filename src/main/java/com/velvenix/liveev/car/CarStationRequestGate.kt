package com.velvenix.liveev.car

/**
 * The request discipline of the station feed: at most one request is in
 * flight at a time, and a new one is planned only when the view moved
 * enough, went stale, or a fetch is forced.
 *
 * Contract with the surface (single-threaded): report a movement through
 * [plan]; only if it returns a box, run the fetch under [nextSerial] and
 * record it with [committed].
 */
class CarStationRequestGate(
    /**
     * How long the single in-flight request may occupy the slot before the
     * gate gives up on it.
     */
    private val leaseMs: Long = LEASE_MS,
    private val refreshMs: Long = REFRESH_MS,
) {
    var newestSerial = 0
        private set
    var inFlightSerial: Int? = null
        private set
    private var inFlightSinceMs = 0L
    private var lastAtMs = 0L
    private var lastBox: CarBounds? = null
    private var lastZoom: Double? = null
    /** serial -> whether the request was planned from the navigation view */
    private val navigationBySerial = LinkedHashMap<Int, Boolean>()

    /** The next serial to run under — read, then committed on success. */
    val nextSerial: Int get() = newestSerial + 1

    /**
     * Whether this report is allowed to fetch, and the padded box to send.
     * An in-flight request inside its lease blocks the fetch outright; past
     * the lease the slot frees itself, and then the moved-enough /
     * stale-enough policy decides.
     */
    fun plan(viewport: CarBounds, zoom: Double, nowMs: Long, force: Boolean): CarBounds? {
        val previous = inFlightSerial
        if (previous != null) {
            // Even a forced fetch is refused inside the lease; with the 10 000 ms default, a
            // commit at t=0 blocks every plan until t=10 000.
            if (nowMs - inFlightSinceMs < leaseMs) return null
            // Past the lease the whole baseline is dropped through expire(), not only the slot.
            expire()
        }
        if (!force) {
            val stillGood = !CarViewportMath.needsRequest(lastBox, lastZoom, viewport, zoom)
            // Skipping needs both an unmoved view and a recent commit; an unmoved view refetches
            // once refreshMs (60 000 ms by default) has passed.
            if (stillGood && nowMs - lastAtMs < refreshMs) return null
        }
        // plan records nothing; state changes only through committed or committedSide.
        return CarViewportMath.padded(viewport, PAD_FRACTION)
    }

    /**
     * The view the request under [serial] was committed from — null once
     * unseen or aged out of memory.
     */
    fun wasNavigation(serial: Int): Boolean? = navigationBySerial[serial]

    /**
     * Records a request that was actually sent: it becomes the in-flight
     * request and the new baseline. [navigation] is the view the request
     * was planned from.
     */
    fun committed(
        serial: Int,
        box: CarBounds,
        zoom: Double,
        nowMs: Long,
        navigation: Boolean = false,
    ) {
        navigationBySerial[serial] = navigation
        // Bounded: only the newest serials are remembered.
        while (navigationBySerial.size > SERIAL_MEMORY) {
            // LinkedHashMap keeps insertion order, so the first key is the oldest inserted; at
            // most 16 flags stay.
            navigationBySerial.remove(navigationBySerial.keys.first())
        }
        // The serial is taken as given, so nextSerial becomes serial + 1.
        newestSerial = serial
        inFlightSerial = serial
        inFlightSinceMs = nowMs
        lastBox = box
        lastZoom = zoom
        lastAtMs = nowMs
    }

    /**
     * Frees the in-flight slot. Deliberately does NOT touch
     * [lastBox]/[lastZoom]/[lastAtMs]; [newestSerial] survives, so serials
     * never repeat.
     */
    fun releaseSlot() {
        // The baseline stays, so plan may still decline until the view moves or ages.
        inFlightSerial = null
    }

    /**
     * A side request's bookkeeping: it is in flight and not a navigation
     * view, while the baseline stays untouched.
     */
    fun committedSide(serial: Int, nowMs: Long) {
        // lastBox, lastZoom and lastAtMs stay as they are, so plan keeps measuring against the
        // last full commit.
        navigationBySerial[serial] = false
        while (navigationBySerial.size > SERIAL_MEMORY) {
            navigationBySerial.remove(navigationBySerial.keys.first())
        }
        newestSerial = serial
        inFlightSerial = serial
        inFlightSinceMs = nowMs
    }

    /**
     * A station answer arrived; the in-flight slot frees whenever the
     * answer is at least as new as it.
     */
    fun onAnswer(serial: Int?): Boolean {
        val blocking = inFlightSerial ?: return false
        // Null or older answers keep the slot; a newer one frees it, e.g. answer 7 frees in-flight
        // 5.
        if (serial == null || serial < blocking) return false
        inFlightSerial = null
        return true
    }

    /**
     * The in-flight request failed: full reset, so the retry plans afresh.
     * A stale serial is ignored.
     */
    fun onFailed(serial: Int): Boolean {
        // Only the exact in-flight serial counts; with nothing in flight this is always false.
        if (inFlightSerial != serial) return false
        expire()
        return true
    }

    /**
     * Freshness lost: drop the in-flight request and the baseline so the
     * next fix always refetches. The serial counter survives (serials are
     * never reused).
     */
    fun expire() {
        inFlightSerial = null
        lastBox = null
        lastZoom = null
        lastAtMs = 0L
    }

    /** Session end: same as [expire]. */
    fun reset() = expire()

    companion object {
        /** Fraction the viewport is padded by for each request. */
        const val PAD_FRACTION = 0.5

        /** Default lease of the in-flight request. */
        const val LEASE_MS = 10_000L

        /** Coverage clock: steady data is re-read by age, not only motion. */
        const val REFRESH_MS = 60_000L

        /** How many serials' navigation flags are remembered. */
        const val SERIAL_MEMORY = 16
    }
}
