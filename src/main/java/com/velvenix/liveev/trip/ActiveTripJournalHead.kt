/*
 * Models the journal head, which points at slot a or b or marks a tombstone, and converts it to
 * and from version 2 JSON. parse returns null rather than throwing on any malformed or ill-shaped
 * input. parseRecordEnvelope takes only the generation and revision from a record.
 */
package com.velvenix.liveev.trip

data class ActiveTripJournalHead(
    val generation: Long,
    val revision: Long,
    val slot: String,
    val tombstone: Boolean,
    val endAttempted: Boolean = false,
) {
    fun jsonObject(): Map<String, Any> = linkedMapOf<String, Any>(
        "v" to 2L,
        "generation" to generation,
        "revision" to revision,
        "slot" to slot,
        "tombstone" to tombstone,
    ).apply {
        // endAttempted is written only when true, and parse reads its absence as false.
        if (endAttempted) put("endAttempted", true)
    }

    companion object {
        fun parse(data: ByteArray): ActiveTripJournalHead? { return try {
            val dictionary = TripJson.parse(data) as? Map<*, *> ?: return null
            val keysBesidesEndAttempted = dictionary.keys.filter { it != "endAttempted" }
            // Any missing or extra key rejects the head, e.g. a head without revision returns
            // null.
            if (keysBesidesEndAttempted.toSet() != setOf("v", "generation", "revision", "slot", "tombstone")) return null
            if (ActiveTripSnapshotValidator.integer(dictionary["v"], 2) != 2L) return null

            val tombstone = TripJson.swiftBool(dictionary["tombstone"]) ?: return null
            val slot = dictionary["slot"] as? String ?: return null

            val generation = ActiveTripSnapshotValidator.integer(dictionary["generation"], 1)
            val revision = ActiveTripSnapshotValidator.integer(dictionary["revision"], 1)

            // A tombstone must have an empty slot, and a live head must name slot a or b.
            val correctlyShaped = if (tombstone) {
                slot.isEmpty()
            } else {
                slot == "a" || slot == "b"
            }
            if (!correctlyShaped) return null

            ActiveTripJournalHead(
                generation = generation,
                revision = revision,
                slot = slot,
                tombstone = tombstone,
                endAttempted = TripJson.swiftBool(dictionary["endAttempted"]) == true,
            )
        } catch (_: TripJson.MalformedJson) {
            // Malformed JSON and errors of this request type both become null instead of escaping.
            null
        } catch (_: ActiveTripJournalRequestError) {
            null
        } }

        /**
         * Unlike parse, this does not check the key set, so extra keys are ignored.
         */
        fun parseRecordEnvelope(data: ByteArray): Pair<Long, Long>? { return try {
            val dictionary = TripJson.parse(data) as? Map<*, *> ?: return null
            // exact `v: 2` is required.
            if (ActiveTripSnapshotValidator.integer(dictionary["v"], 2) != 2L) return null
            val generation = ActiveTripSnapshotValidator.integer(dictionary["generation"], 1)
            val revision = ActiveTripSnapshotValidator.integer(dictionary["revision"], 1)
            generation to revision
        } catch (_: TripJson.MalformedJson) {
            null
        } catch (_: ActiveTripJournalRequestError) {
            null
        } }
    }
}
