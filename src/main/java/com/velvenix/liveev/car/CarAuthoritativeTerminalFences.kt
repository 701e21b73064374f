package com.velvenix.liveev.car

import com.velvenix.liveev.trip.NavigationTripAuthority
import com.velvenix.liveev.trip.NavigationTripTerminalLatch
import com.velvenix.liveev.trip.NavigationTripTerminalLatchObserving

/**
 * In-memory ledger of trip ids whose terminal latch should fence the map until acknowledged.
 * Every active terminal latch arms a fence; the ledger is hard-capped and keeps the oldest entries.
 */
class CarAuthoritativeTerminalFences : NavigationTripTerminalLatchObserving {
    /**
     * Set once and never cleared outside clearForTesting, so a second observe call, even with a
     * different authority, registers nothing.
     */
    private var observing = false

    private val ids: LinkedHashSet<String> = LinkedHashSet()

    /** Idempotent: registers with the authority only once. */
    @Synchronized
    fun observe(authority: NavigationTripAuthority) {
        if (observing) return
        observing = true
        authority.addTerminalLatchObserver(this)
    }

    /**
     * Not synchronized itself. arm takes the lock, and the duplicate and capacity checks run under
     * it.
     */
    override fun navigationTripTerminalLatchChanged(latch: NavigationTripTerminalLatch?) {
        // A null latch leaves the ledger untouched; only active terminal latches arm fences.
        val terminal = latch ?: return
        arm(terminal.tripId)
    }

    @Synchronized
    fun arm(tripId: String) {
        // A repeated id keeps its original place, so re-arming never moves it behind newer fences.
        if (ids.contains(tripId)) return
        // With 32 ids held, every new id is logged and dropped until acknowledge frees room.
        if (ids.size >= LIMIT) {
            // Keep the oldest fences and reject the new one.
            CarLog.w("[aa] terminal fence ledger full (kept the oldest $LIMIT) dropped=$tripId")
            return
        }
        ids.add(tripId)
    }

    /** The trip ids to fence right now. */
    @Synchronized
    fun pending(): List<String> = ids.toList()

    /** Drops the given trip ids once their terminal screens have been presented. */
    @Synchronized
    fun acknowledge(tripIds: List<String>) {
        // Ids that are not in the ledger are ignored.
        ids.removeAll(tripIds.toSet())
    }

    @Synchronized
    internal fun clearForTesting() {
        ids.clear()
        observing = false
    }

    companion object {
        val shared: CarAuthoritativeTerminalFences = CarAuthoritativeTerminalFences()

        /** Maximum number of fences kept at once. */
        const val LIMIT = 32
    }
}
