package com.velvenix.liveev.car

/**
 * Deduped marker-icon delivery: remembers which icon keys have already been
 * handed out so each set only carries icons not delivered before.
 */
class CarIconDelivery(private val union: CarIconUnion) {
    private val delivered = HashSet<String>()

    /**
     * Icon bytes the next set needs: every union entry and every [extra] entry
     * whose key has not been delivered yet. The returned keys are marked as
     * delivered.
     */
    fun iconsForNextSetMarkers(extra: Map<String, ByteArray> = emptyMap()): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        for ((key, bytes) in union.snapshot()) {
            // add() is false for a key already delivered, so each key goes out once. Bytes
            // replaced later in the union under the same key are not re-sent.
            if (delivered.add(key)) out[key] = bytes
        }
        for ((key, bytes) in extra) {
            // A key present in both the union and [extra] is sent with the union's bytes.
            if (delivered.add(key)) out[key] = bytes
        }
        return out
    }

    fun hasDelivered(key: String): Boolean = key in delivered

    /** Marks [keys] as delivered. */
    fun noteReceived(keys: Collection<String>) {
        // Keys marked here are skipped by later sets without ever being returned.
        delivered.addAll(keys)
    }
}
