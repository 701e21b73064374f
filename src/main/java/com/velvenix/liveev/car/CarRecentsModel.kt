/*
 * Decodes an untyped map into a CarRecent or null: decodeRow checks the exact key set first, then
 * both text fields through strictText, then the coordinate pair.
 */
package com.velvenix.liveev.car

/** Recent visits with a strict decode: each row must carry EXACTLY `placeId`+`label`
 *  (alone OR with `lat`/`lng` numbers, both present). */
object CarRecentsModel {
    const val LIMIT = 6

    private fun strictText(v: Any?): String? {
        val s = v as? String ?: return null
        // Rejects empty, over-256-character, padded or control-character text; " Ab" fails because
        // trimming changes it.
        if (s.isEmpty() || s.length > 256 || s.trim() != s || s.any { it.code < 0x20 || it.code == 0x7f }) {
            return null
        }
        return s
    }

    /** null = reject. */
    fun decodeRow(raw: Any?): CarRecent? {
        val record = raw as? Map<*, *> ?: return null
        val keys = record.keys
        // A map holding lat but not lng beside placeId and label matches neither set and is
        // rejected.
        if (keys != setOf("placeId", "label") &&
            keys != setOf("placeId", "label", "lat", "lng")) return null
        val placeId = strictText(record["placeId"]) ?: return null
        val label = strictText(record["label"]) ?: return null
        if ("lat" !in keys) return CarRecent(placeId, label, null, null)
        val lat = CarPayloadValidators.finite(record["lat"]) ?: return null
        val lng = CarPayloadValidators.finite(record["lng"]) ?: return null
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return CarRecent(placeId, label, lat, lng)
    }
}
