/*
 * Tracks one trip session's event sequence and hands events to the apply callback strictly in
 * sequence order. onEvent validates each raw payload, and accept then routes it: another session's
 * events are acked as stale, old sequences as duplicate, the next sequence is applied and buffered
 * successors drained, and a gap is buffered and triggers a governor recovery request. Between
 * beginAdoption and adopt or adoptionFailed, events with no session yet are buffered rather than
 * refused. adopt sets the baseline, prunes the buffer and drains it, while release wipes all state
 * and resets the governor.
 */
package com.velvenix.liveev.car

import kotlin.math.max

/**
 * One guidance session's custody over sequenced trip events: adoption with
 * attach→adopt buffering, contiguous-sequence application, duplicate/stale
 * rejection, bounded gap buffering, gap→recovery, and end-trip release.
 */
internal class CarGuidanceCustody(
    private val governor: CarRecoveryGovernor,
    private val apply: (CarWireEvent) -> Unit,
    private val onUnknownKeys: (List<String>) -> Unit = {},
) {
    var tripSessionId: String? = null
        private set
    // -1 means no baseline, so while no session is held any sequence from 0 upward passes the
    // duplicate check.
    var lastSequence: Long = -1
        private set
    var adoptionPending: Boolean = false
        private set
    private val buffer = ArrayList<CarWireEvent>()
    private var lastUnknownSignature: String? = null

    val bufferedCount: Int
        get() = buffer.size

    fun beginAdoption() {
        adoptionPending = true
    }

    /** Adopts the surface's current trip session. */
    fun adopt(tripId: String, eventSequence: Long) {
        adoptionPending = false
        if (tripSessionId != tripId) {
            // A different session (or the first one): fresh baseline.
            tripSessionId = tripId
            lastSequence = eventSequence
        } else {
            // Re-adopting the same session never moves backward: with lastSequence 12 and
            // eventSequence 10, it stays 12.
            lastSequence = max(lastSequence, eventSequence)
        }
        // Drops buffered events from other sessions or ones already covered by the new baseline,
        // so drain sees only candidates.
        buffer.removeAll { it.tripSessionId != tripId || it.eventSequence <= lastSequence }
        governor.onAnswered(true)
        drain()
    }

    fun adoptionFailed() {
        adoptionPending = false
    }

    fun release() {
        tripSessionId = null
        lastSequence = -1
        adoptionPending = false
        buffer.clear()
        governor.reset()
    }

    /** Validates, classifies, and applies one platform event; returns the ack value. */
    fun onEvent(raw: Any?): Map<String, Any?> {
        when (val validation = CarPayloadValidators.validateEvent(raw)) {
            is CarValidation.Rejected -> {
                // A rejected event from another session is merely stale.
                val session = tripSessionId
                // Stale only when both the held session and the event's session are known and
                // differ.
                if (session != null && validation.tripSessionId != null &&
                    validation.tripSessionId != session
                ) {
                    return ack("stale")
                }
                CarLog.w("[aa] wire rejected reason=${validation.reason} seq=${validation.eventSequence ?: -1L}")
                // Malformed live events mean custody lost trust: request a recovery.
                if (session != null) governor.request("malformed:${validation.reason}")
                return ack("recover_required", reason = validation.reason)
            }
            is CarValidation.Accepted -> {
                reportUnknown(validation.unknownKeys)
                return accept(validation.event)
            }
        }
    }

    private fun accept(event: CarWireEvent): Map<String, Any?> {
        // With no session, events are held only while an adoption is pending, otherwise refused as
        // not_guiding.
        val session = tripSessionId ?: return if (adoptionPending) {
            bufferEvent(event)
            ack("buffered")
        } else {
            ack("not_guiding")
        }
        return when {
            event.tripSessionId != session -> ack("stale")
            event.eventSequence <= lastSequence -> ack("duplicate")
            // With lastSequence 4, event 5 is applied, then drain applies buffered 6 and 7 if
            // present.
            event.eventSequence == lastSequence + 1 -> {
                lastSequence = event.eventSequence
                apply(event)
                drain()
                ack("applied", delivered = true)
            }
            else -> {
                // Gap: buffer the event and request a recovery;
                // missing deltas are never synthesized.
                bufferEvent(event)
                CarLog.w("[aa] guidance gap expected=${lastSequence + 1} got=${event.eventSequence}")
                governor.request("gap")
                ack("buffered")
            }
        }
    }

    private fun bufferEvent(event: CarWireEvent) {
        // Keep one entry per session and sequence.
        if (buffer.any { it.tripSessionId == event.tripSessionId && it.eventSequence == event.eventSequence }) return
        buffer.add(event)
        // Keeps ascending order so the eviction below removes the lowest sequence first; a ninth
        // entry drops the smallest.
        if (buffer.size > 1) buffer.sortBy { it.eventSequence }
        while (buffer.size > BUFFER_LIMIT) buffer.removeAt(0)
    }

    private fun drain() {
        val session = tripSessionId ?: return
        while (true) {
            // Linear scan is cheap since the buffer holds at most BUFFER_LIMIT entries.
            val next = buffer.firstOrNull {
                it.tripSessionId == session && it.eventSequence == lastSequence + 1
            } ?: break
            buffer.remove(next)
            lastSequence = next.eventSequence
            apply(next)
        }
        buffer.removeAll { it.tripSessionId != session || it.eventSequence <= lastSequence }
    }

    private fun reportUnknown(keys: List<String>) {
        if (keys.isEmpty()) return
        // Sorting makes the same key set in any order produce one signature; only a repeat of the
        // immediately previous set is suppressed.
        val signature = keys.sorted().joinToString(",")
        if (signature == lastUnknownSignature) return
        lastUnknownSignature = signature
        CarLog.i("[aa] wire unknownKey=$signature")
        onUnknownKeys(keys)
    }

    private fun ack(
        status: String,
        delivered: Boolean = false,
        reason: String? = null,
    ): Map<String, Any?> {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        // ok is true for applied, duplicate and buffered; stale, not_guiding and recover_required
        // return false.
        map["ok"] = delivered || status == "duplicate" || status == "buffered"
        map["status"] = status
        if (reason != null) map["reason"] = reason
        return map
    }

    companion object {
        const val BUFFER_LIMIT = 8
    }
}
